package unnamed;

public final class GameData {
	public static final short[] levelIndices = { 0, 1, 2, 3, 4, 5, 6, 8, 9 };
	public static final short[] unitCounts = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	public static final short[] singleSlot = { 36 };
	public static final short[] pairSlot = { 2 };
	public static final short[] sceneLevels = { 1, 2, 10, 6, 14, 1, 1, 22, 26, 34, 1, 38, 18, 43, 48, 30, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1 };
	public static final short[] sceneDrops = { 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	public static final int[] colors = { 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0x000000 };
	public static final String[] zoneNames = { "民居", "渔村1-4级", "赤壁南9-12级", "妖精宫5-8级", "赤壁北13-16级", "刘营", "营房",
			"荒林一21-24级", "荒林二25-28级", "隆中道33-36级", "隆中", "试炼窟37-40级", "蜀道一17-20级", "蜀道二41-45级", "蜀道三46-50级",
			"通天塔29-32级", "关卡1", "关卡1", "关卡1", "关卡1", "关卡1", "关卡1", "关卡1", "关卡1", "关卡1" };
	
	public static final int[][] pageLayouts = {
		{ 10, 16, 22, 28, 36 },
		{ 10, 16, 22, 28, 11, 17, 23, 29, 36 },
		{ 10, 16, 22, 28, 11, 17, 23, 29, 12, 18, 24, 30, 36 },
		{ 10, 16, 22, 28, 11, 17, 23, 29, 12, 18, 24, 30, 13, 19, 25, 31, 36, 49 },
		{ 13, 19, 25, 31, 36 }
	};
	
	public static final int[][] stages = {
		{ 1, 36, 80 },
		{ 8, 49, 80 },
		{ 12, 36, 80 },
		{ 20, 36, 80 },
		{ 30, 41, 100 },
		{ 10, 36, 80 },
		{ 20, 36, 80 },
		{ 30, 36, 80 },
		{ 50, 36, 80 },
		{ 40, 36, 80 },
		{ 42, 49, 80 },
		{ 46, 36, 80 },
		{ 50, 49, 80 }
	};

	public static final String[][] enemyTable;
	static
	{
		enemyTable = new String[][] {
			{ "吴兵", "f_enemy01", "教学",
				"#0000FF屏幕左边的键盘对应战斗指令：1键攻击，2-6键特殊技，8键消耗药品回血。只需按顺序输入你所希望的战斗指令即可构成连招。每个指令都会消耗真气，每回合真气耗尽时会立刻开战，指令数量达到上限或按下左软件也会立刻开战。每回合回复的真气量随角色等级增加，请妥善搭配连招组合，以最小的消耗施展最帅最猛的连招吧！关于技能的详细说明请战斗结束后去背包菜单中技能页查阅。##（触屏手机直接点击图标即可）"},
			{ "吴国杀手", "f_enemy01", "", "" },
			{ "吴国将领", "f_enemy01", "", "" },
			{ "魔天", "f_enemy06", "", "" },
			{ "守灵妖女", "f_enemy08", "", "" },
			{ "张飞", "f_enemy04", "", "" },
			{ "张飞", "f_enemy04", "", "" },
			{ "张飞", "f_enemy04", "", "" },
			{ "魔天", "f_enemy06", "", "" },
			{ "张飞", "f_enemy04", "", "" },
			{ "妖王", "f_enemy09", "", "" },
			{ "鬼吕布", "f_enemy09", "", "" },
			{ "鬼吕布", "f_enemy09", "", "" }
		};
	}
	
	public static final String[] monsterNames = { "怪物名字1", "吴兵", "僵尸怪", "女妖", "吴国逃兵", "妖火", "鬼女", "血尸怪", "媚魔", "食尸鬼", "怪物名字1", "女偶", "冰女", "魔兵", "幽鬼", "傀儡兵", "冥火怪", "幽幽子", "媚魔女",
		"？？？", "怪物名字1", "怪物名字1", "怪物名字1", "怪物名字1", "怪物名字1" };

	public static final String[] spriteNames = { "f_enemy01", "f_enemy01", "f_enemy09", "f_enemy08", "f_enemy01",
			"f_enemy09", "f_enemy08", "f_enemy09", "f_enemy08", "f_enemy09", "f_enemy01", "f_enemy08", "f_enemy08",
			"f_enemy01", "f_enemy09", "f_enemy01", "f_enemy09", "f_enemy08", "f_enemy06", "f_enemy02", "f_enemy01",
			"f_enemy01", "f_enemy01", "f_enemy01", "f_enemy01", "f_enemy01", "f_enemy01", "f_enemy01", "f_enemy01",
			"f_enemy01" };

	public static final String[][] dialogues;
	static
	{
		dialogues = new String[][] { { "公子，你由我来保护！", "战斗中不集中精神可是会死的！", "净化一切的烈焰，化身为剑去战斗吧！", "胜利是属于我们的，我一直坚信着！", "不杀就是被杀，就是这么简单。" },
			{ "为什么而战？什么才是必须与之战斗的？", "活下去也是一种战斗。", "战斗，只有一方被毁灭了才能结束。", "即使花开得再美，人也会将它摧毁。", "到底是力量孕育了战争？还是人心？", }
		};
	}
	
	public static final int[] unlockLevels = { 3, 6, 8, 9 };

	public static final int[][] skillGroups = { { 5, 6 }, { 5 }, { 5, 6 }, { 5, 6 } };
	
	public static final int[] mapPoints = { 109, 118, 109, 118, 103, 89, 82, 100, 79, 65, 59, 79, 59, 79, 90, 45, 109, 49, 63,
			48, 35, 42, 12, 38, 50, 94, 38, 113, 31, 132, 130, 45 };

	public static final int[] sceneMapPoints = { 0, 2, 7, 5, 12, 15, 14, 10, 11, 10, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0 };
	
	public static final String[] skillDescriptions;
	static
	{
		skillDescriptions = new String[] { 
			"吞食天地：可以激活特殊模式，将地图上遇到的敌人立刻吃掉并转化为金钱，奔走三国一路畅通。7键控制开和关（触屏手机点击屏幕左上角图标即可开关）",
			"少女杀手：每次战斗胜利可额外增加出战美眉的好感。好感除了增强铸剑属性外，还会影响美眉们的状态以及多重结局的达成。", 
			"剑神一笑：战斗中每回合回满真气，更快更潇洒的一套连招秒杀敌人甚至BOSS。速刷技能等级时，将不再为真气贫乏而烦恼。" };
		
	}

	public static final String[] tips = {
		"请按1键输入普通攻击指令，普通攻击可以为您积攒怒气。触屏版直接点击图标即可",
		"请按1键输入派生攻击指令，派生攻击会改变攻击动作并追加伤害。触屏版直接点击图标即可",
		"请按1键输入收束攻击指令，收束攻击将使攻击伤害最大化。触屏版直接点击图标即可", 
		"请按2键输入神技斗转星移，神技比攻击消耗更多真气，拥有更好的效果。触屏版直接点击图标即可", 
		"请按3键输入神技悲痛莫名，神技和奥义将依照使用次数升级并增强效果。触屏版直接点击图标即可"
	};
	
	public static int timesTen(int x)
	{
		return x * 10;
	}
	
	/**
	 * Damage is a percentage of the caster's attack plus a percentage of the caster's max HP, plus
	 * a flat bonus. Each percentage term truncates on its own, e.g. attack 45 at 150% gives 67.
	 */
	public static int calcDamage(Vitals caster, Skill skill)
	{
		int base = caster.attackPower * skill.powerPercent / 100;
		int bonus = skill.statPercent * caster.maxHp / 100;
		return base + skill.flatBonus + bonus;
	}

	/**
	 * Only the part of the enemy's attack above three times the heroine's armor counts, and it
	 * never goes below zero. The enemy's level is then added unchanged.
	 */
	public static int calcDamageTaken(Vitals enemy, Heroine hero)
	{
		int penetration = Math.max(0, enemy.attackPower - hero.armor * 3);
		return penetration + enemy.level;
	}

	public static int calcMaxHp(Heroine hero)
	{
		return calcStat(hero, Heroine.hpBase, Heroine.hpPerLevel);
	}

	// Linear stat: start value plus growth per point of level.
	private static int calcStat(Heroine hero, int start, int growth)
	{
		return hero.level * growth + start;
	}

	/**
	 * The gain shrinks as the two level values drift apart, but it is always at least 1.
	 * For example, 20 against 14 gives 20 - 6 = 14.
	 */
	public static int calcXpGain(Heroine hero, Enemy enemy)
	{
		int delta = Math.abs(hero.level - enemy.level);
		return Math.max(1, enemy.level - delta);
	}

	/**
	 * The times-seven multiplier applies only to a boss in a story battle. The squared term divides
	 * by hpDivisor, which must not be zero.
	 */
	public static int calcEnemyMaxHp(Enemy enemy, boolean boss)
	{
		int mult = enemy.storyBattle && boss ? 7 : 1;
		int base = Enemy.hpBase + Enemy.hpPerLevel * enemy.level;
		int scale = (enemy.level * enemy.level) * 100 / Enemy.hpDivisor;
		return mult * (base + scale);
	}

	/**
	 * This divides by the heroine's level, so a zero value throws ArithmeticException. The
	 * gap turns negative once the two values differ by more than 10, and the result is then
	 * clamped to 0.
	 */
	public static int calcGoldGain(Heroine hero, Enemy enemy)
	{
		// Integer division means a level above 50 makes the ratio 0, so the gold is
		// 0.
		int ratio = 50 / hero.level;
		int power = enemy.level;
		int gap = 10 - Math.abs(power - hero.level);
		return Math.max(0, ratio * power * gap / 10);
	}

	/**
	 * The stat helpers below cast to short, so results above 32767 wrap around.
	 */
	public static short calcMaxMana(Heroine hero)
	{
		return (short) calcStat(hero, Heroine.manaBase, Heroine.manaPerLevel);
	}

	/**
	 * The charge term is added only for a boss in a story battle. The squared term
	 * divides by attackDivisor, which must not be zero. The sum is narrowed to short, so large values
	 * wrap around.
	 */
	public static short calcEnemyAttack(Enemy enemy, boolean boss)
	{
		int charge = enemy.storyBattle && boss ? enemy.level * 5 : 0;
		int quadratic = (enemy.level * enemy.level) / Enemy.attackDivisor;
		int linear = Enemy.attackPerLevel * enemy.level;
		return (short) (charge + (Enemy.attackBase + linear + quadratic));
	}

	/**
	 * The growth term grows with level, so the exp needed rises with its square. With expGrowth 50
	 * and level 10, growth is 5.
	 */
	public static int calcExpNeeded(Heroine hero)
	{
		int growth = Heroine.expGrowth * hero.level / 100;
		return (Heroine.expBase + growth) * hero.level;
	}

	public static short calcAttack(Heroine hero)
	{
		return (short) calcStat(hero, Heroine.attackBase, Heroine.attackPerLevel);
	}

	public static short calcDefense(Heroine hero)
	{
		return (short) calcStat(hero, Heroine.armorBase, Heroine.armorPerLevel);
	}

	public static short calcCritChance(Heroine hero)
	{
		return (short) calcStat(hero, Heroine.critChanceBase, Heroine.critChancePerLevel);
	}

	public static short calcDodgeChance(Heroine hero)
	{
		return (short) calcStat(hero, Heroine.dodgeChanceBase, Heroine.dodgeChancePerLevel);
	}

	/**
	 * This truncates toward zero, so levels 0 through 7 regenerate nothing. Level 50 gives 7.
	 */
	public static int calcRegen(int level)
	{
		return level * 14 / 100;
	}

	public static int baseSwordAttack(int companion)
	{
		return companion == 0 ? 7 : 15;
	}

	// Success threshold is 100 / swordLevel plus a script variable bonus, clamped to 0..100.
	public static boolean rollForge(int companion, int swordLevel)
	{
		if (swordLevel == 0)
		{
			return true;
		}

		int base = 100 / swordLevel;
		// Companion 0 reads script variable 5; the other reads variable 6.
		int bonus = companion == 0 ? base + ScriptEngine.variables[5] / 5 : base + ScriptEngine.variables[6] / 5;
		bonus = SoundTools.clamp(bonus, 0, 100);
		// The comparison uses <=, so a threshold of 0 can still pass when the roll lands exactly
		// on 0.
		return SoundTools.randomInRange(0, 100) <= bonus;
	}

	public static int baseSwordArmor(int companion)
	{
		return companion == 0 ? 10 : 6;
	}

	/**
	 * Companion 0 reads script variable 3; the other reads variable 4. With variable 3 at 20,
	 * swordAttackGain gives 10 and swordArmorGain gives 4.
	 */
	public static int swordAttackGain(int companion)
	{
		return companion == 0 ? ScriptEngine.variables[3] / 4 + 5 : ScriptEngine.variables[4] / 4 + 5;
	}

	public static int swordArmorGain(int companion)
	{
		return companion == 0 ? ScriptEngine.variables[3] / 10 + 2 : ScriptEngine.variables[4] / 10 + 2;
	}
}
