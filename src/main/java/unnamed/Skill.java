/*
 * Describes a skill built from tables that loadSkills reads from /skill.dat. Each Skill copies one
 * id's row of stats, hit timing and follow-up tables into fields. It composes a '|'-separated
 * description from the hotkey, the level progress taken from the world state, and the teacher and
 * master text. loadSkills must run before any constructor call, because the constructor indexes
 * the static arrays directly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Skill {

   /**
    * 技能类型
    */
	public short kind;
	public int level;
	public int skillId;
	/**
	 * 技能名字
	 */
	public String name;
	public String description;
	/**
	 * 技能师承描述
	 */
	private String teacher;
	/**
	 * 技能消耗
	 */
	public short cost;
	public short attackPowerBonus;
	public short armorBonus;
	public short critChanceBonus;
	public short dodgeChanceBonus;
	public short maxHpBonus;
	public short maxManaBonus;
	public short[] hitTimings;
	public short actionIndex;
	public short flashColor;
	public short[] followUpHits;
	private short hotkey;
	private String master;
	public short powerPercent;
	public short statPercent;
	public short flatBonus;
	private static short[] skillKinds;
	private static short[] skillFlags;
	private static short[] skillCosts;
	private static short[] attackPowerBonuses;
	private static short[] armorBonuses;
	private static short[] critChanceBonuses;
	private static short[] dodgeChanceBonuses;
	private static short[] maxHpBonuses;
	private static short[] maxManaBonuses;
	private static short[] powerPercents;
	private static short[] statPercents;
	private static short[][] hitTimingTables;
	private static short[] actionIndices;
	private static short[] flashColors;
	private static short[][] followUpHitTables;
	public static short skillCount;
	private static String[] skillNames;
	private static String[] skillMasters;
	private static String[] skillTeachers;
	private static short[] flatBonuses;
	/**
	 * Hotkey number per skill id, shown only for kind-0 skills. Ids beyond the first ten map to
	 * -1.
	 */
	private static short[] hotkeys = new short[] {1, 1, 1, 2, 3, 4, 5, 6, 7, 7, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

	public Skill(int id, int level) {
		// Only skillNames.length bounds the id, so the other tables, hotkeys included, must be at
		// least as long.
		if(id >= 0 && id < skillNames.length) {
			this.skillId = id;
			this.kind = skillKinds[id];
			this.name = skillNames[id];
			this.master = skillMasters[id];
			this.cost = skillCosts[id];
			this.attackPowerBonus = attackPowerBonuses[id];
			this.armorBonus = armorBonuses[id];
			this.critChanceBonus = critChanceBonuses[id];
			this.dodgeChanceBonus = dodgeChanceBonuses[id];
			this.maxHpBonus = maxHpBonuses[id];
			this.maxManaBonus = maxManaBonuses[id];
			this.teacher = skillTeachers[id];
			this.powerPercent = powerPercents[id];
			this.statPercent = statPercents[id];
			this.flatBonus = flatBonuses[id];
			this.hitTimings = hitTimingTables[id];
			this.actionIndex = actionIndices[id];
			this.flashColor = flashColors[id];
			this.followUpHits = followUpHitTables[id];
			this.level = level;
			this.hotkey = hotkeys[id];
			StringBuffer text = new StringBuffer();
			// Only kind-0 skills get a hotkey line, and kind 1 is what isActive tests for.
			if(this.kind == 0) {
				text.append("快捷按键：");
				text.append(this.hotkey);
				text.append("|");
			}

			// For high-tier kind-0 skills, progress is shown as current and needed experience.
			// Without a world state, both numbers are left out, giving text such as "(/)".
			if(ItemData.isHighTier(id) && this.kind == 0) {
				text.append("技能等级：");
				text.append(level);
				text.append(" (");
				if(GameWorld.getWorldState() != null) {
					text.append(GameWorld.getWorldState().getEquipExp(id));
				}

				text.append("/");
				if(GameWorld.getWorldState() != null) {
					text.append(GameWorld.getWorldState().getEquipExpNeeded(id));
				}

				text.append(")");
				text.append("|");
			}

			text.append("技能师承：");
			text.append(this.teacher);
			text.append("|");
			text.append(this.master);
			this.description = text.toString();
		} else {
			SoundTools.showError(new StringBuffer().append("skill not found. id = ").append(id).toString(), new IllegalArgumentException());
		}

	}

	/**
	 * Reads the tables in a fixed order that must match the file layout exactly, because each
	 * reader consumes the stream sequentially. Reordering any call shifts every later table.
	 */
	public static void loadSkills() throws IOException {
		DataInputStream stream = SoundTools.createStream("/skill.dat");
		skillNames = TextDataReader.readStringArray(stream);
		skillMasters = TextDataReader.readStringArray(stream);
		skillKinds = TextDataReader.readShortArray2(stream);
		skillFlags = TextDataReader.readShortArray2(stream);
		skillCosts = TextDataReader.readShortArray2(stream);
		attackPowerBonuses = TextDataReader.readShortArray2(stream);
		armorBonuses = TextDataReader.readShortArray2(stream);
		critChanceBonuses = TextDataReader.readShortArray2(stream);
		dodgeChanceBonuses = TextDataReader.readShortArray2(stream);
		maxHpBonuses = TextDataReader.readShortArray2(stream);
		maxManaBonuses = TextDataReader.readShortArray2(stream);
		skillTeachers = TextDataReader.readStringArray(stream);
		powerPercents = TextDataReader.readShortArray2(stream);
		statPercents = TextDataReader.readShortArray2(stream);
		hitTimingTables = TextDataReader.readShortMatrix(stream);
		actionIndices = TextDataReader.readShortArray2(stream);
		flashColors = TextDataReader.readShortArray2(stream);
		followUpHitTables = TextDataReader.readShortMatrix(stream);
		flatBonuses = TextDataReader.readShortArray2(stream);
		// skillCount follows the name table, not the other tables.
		skillCount = (short)skillNames.length;
		stream.close();
	}

	public static boolean isActive(Skill skill) {
		// Kind 1 is the active kind. Kind-0 skills are the ones given hotkeys in their
		// description.
		return skill.kind == 1;
	}
}
