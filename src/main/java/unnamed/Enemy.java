package unnamed;

public final class Enemy extends Vitals {
    public static short hpBase;
    public static short attackBase;
    public static short hpPerLevel;
    public static short attackPerLevel;
    public static short hpDivisor;
    public static short attackDivisor;
    public boolean storyBattle;
    private boolean boss;

    /**
     * Attack and maximum health are derived once at construction from the given level and
     * boss flag, and health starts full.
     */
    public Enemy(boolean storyBattle, short level,
            boolean boss) {
        this.storyBattle = storyBattle;
        this.level = level;
        this.boss = boss;
        // Attack comes from calcEnemyAttack and maxHp from calcEnemyMaxHp with the same arguments.
        this.attackPower = GameData.calcEnemyAttack(this, this.boss);
        this.maxHp = GameData.calcEnemyMaxHp(this, this.boss);
        // Health starts at the maxHp computed just above, so maxHp must be set first.
        this.hp = this.maxHp;
    }

    @Override
    public final int calcDamage(Vitals attacker, Skill skill) {
        // Damage is taken entirely from the shared game rules, not computed per instance.
        return GameData.calcDamage(attacker, skill);
    }

    @Override
    public final String toString() {
        return super.toString();
    }
}
