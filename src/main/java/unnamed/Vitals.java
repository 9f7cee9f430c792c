/*
 * Base for anything with hit points. damage and heal clamp hp to 0..maxHp and return the signed
 * change actually applied.
 */
package unnamed;

/**
 * 生命体，包含生命值和一些共有属性
 */
public abstract class Vitals {
   public String name;
   public short attackPower;
   public short level;
   public int hp;
   public int maxHp;

   public abstract int calcDamage(Vitals attacker, Skill skill);

   public final boolean isDead() {
      return this.hp <= 0;
   }

   public final int damage(int amount) {
      // For example, with hp 5 and maxHp 20, damage(8) leaves hp at 0 and returns -5.
      int previous = this.hp;
      this.hp -= amount;
      this.hp = SoundTools.clamp(this.hp, 0, this.maxHp);
      return this.hp - previous;
   }

   public final int heal(int amount) {
      int previous = this.hp;
      this.hp += amount;
      this.hp = SoundTools.clamp(this.hp, 0, this.maxHp);
      return this.hp - previous;
   }
}
