package unnamed;

/**
 * Quest records from mission.dat, held in static parallel tables indexed by quest number; they
 * must be filled before the index constructor runs.
 */
public final class ItemData {
	public static short[] maxCounts;
	public static short[] rates;
	public static short[] values;
	public static short[] limits;
	public static String[] names;
	public static String[] descriptions;
	public static String[] icons;
	public static short[] levels;
	public String name;
	private String description;
	public short level;
	public short maxCount;
	public short rate;
	public String descriptionCopy;

	public ItemData() {
	}

	public ItemData(int index) {
		this.name = names[index];
		this.description = descriptions[index];
		this.level = levels[index];
		this.maxCount = maxCounts[index];
		this.rate = rates[index];
		// Independent String copy of the description.
		this.descriptionCopy = new StringBuffer().append(this.description).toString();
	}

	/**
	 * Tiers 3 and up count as high.
	 */
	public static boolean isHighTier(int tier) {
		return tier > 2;
	}
}
