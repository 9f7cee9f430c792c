package unnamed;

public final class Enemy extends Vitals {
    public static short maxHp2;
    public static short maxMp;
    public static short attackSpeed;
    public static short moveSpeed;
    public static short critRate;
    public static short dodgeRate;
    public boolean facingLeft;
    private boolean refreshAttributes;

    /**
     * Attack and maximum health are derived once at construction from the given defense and
     * refresh flag, and health starts full.
     */
    public Enemy(boolean facing, short physicalDefense,
            boolean refreshStats) {
        this.facingLeft = facing;
        this.defensePower = physicalDefense;
        this.refreshAttributes = refreshStats;
        // Attack comes from calcSkillCost and maxHp from calcSkillPower with the same arguments.
        this.attackPower = GameData.calcSkillCost(this, this.refreshAttributes);
        this.maxHp = GameData.calcSkillPower(this, this.refreshAttributes);
        this.hp = this.maxHp;
    }

    @Override
    public final int pickAction(Vitals attacker, Skill targetSkill) {
        // Damage is taken entirely from the shared game rules, not computed per instance.
        return GameData.calcDamage(attacker, targetSkill);
    }

    @Override
    public final String toString() {
        return super.toString();
    }
}
