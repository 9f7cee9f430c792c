package unnamed;

public final class Item {

   public short id;
   public short type;
   public String name;
   public short price;
   public String description;
   public short attackPowerBonus;
   public short requiredLevel;
   public short armorBonus;
   public short critChanceBonus;
   public short dodgeChanceBonus;
   public short maxHpBonus;
   public short maxManaBonus;
   public short goldBonus;
   public short expBonus;
   public short quantity;
   public static short[] prices;
   public static short[] itemValues;
   public static String[] itemNames;
   public static String[] itemDescs;
   public static short[] itemTypes;
   public static short[] itemLevels;
   public static short[] itemFlags;
   public static short[] itemSlots;
   public static short defaultRank;
   public static short[] sellRates;
   public static short[] buyRates;
   public static short[] maxLevels;
   public static short[] extraValues;
   public static short[] rankValues;

   /**
    * For an out-of-range id, an error is reported and the fields keep their defaults. The count is
    * truncated to short.
    */
   public Item(int id, int count) {
      if(id >= 0 && id < itemValues.length) {
         this.id = (short) id;
         this.type = itemValues[id];
         this.name = itemNames[id];
         this.price = prices[id];
         this.description = itemDescs[id];
         this.attackPowerBonus = itemTypes[id];
         this.requiredLevel = itemLevels[id];
         this.armorBonus = itemFlags[id];
         this.critChanceBonus = itemSlots[id];
         this.dodgeChanceBonus = sellRates[id];
         this.maxHpBonus = buyRates[id];
         this.maxManaBonus = maxLevels[id];
         this.goldBonus = extraValues[id];
         this.expBonus = rankValues[id];
         this.quantity = (short) count;
      } else {
         SoundTools.showError(new StringBuffer().append("item not found. id = ").append(id).toString(),
               new IllegalArgumentException());
      }

   }

   public static boolean isEquipment(Item item) {
      short type = item.type;
      // Types 1 to 4 count as equipment and type 0 is a plain item. Any other type is neither.
      return type == 1 || type == 2 || type == 3 || type == 4;
   }

   public static boolean isPlainItem(Item item) {
      return item.type == 0;
   }

   /** Titles: neither equipment nor a plain item. */
   public static boolean isWeapon(Item item) {
      return !isEquipment(item) && !isPlainItem(item);
   }
}
