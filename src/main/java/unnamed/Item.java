/*
 * Describes one inventory item. Each instance copies one row of parallel static stat tables,
 * indexed by item id, into fields. The id is kept, and the count is stored as quantity. The static
 * helpers sort items by their type code.
 */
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
   public static short[] itemTypes;
   public static String[] itemNames;
   public static String[] itemDescs;
   public static short[] attackPowerBonuses;
   public static short[] requiredLevels;
   public static short[] armorBonuses;
   public static short[] critChanceBonuses;
   public static short itemCount;
   public static short[] dodgeChanceBonuses;
   public static short[] maxHpBonuses;
   public static short[] maxManaBonuses;
   public static short[] goldBonuses;
   public static short[] expBonuses;

   /**
    * The precondition is that every static table is filled and at least as long as itemTypes,
    * because only itemTypes.length bounds the id.
    */
   public Item(int id, int count) {
      if(id >= 0 && id < itemTypes.length) {
         this.id = (short) id;
         this.type = itemTypes[id];
         this.name = itemNames[id];
         this.price = prices[id];
         this.description = itemDescs[id];
         this.attackPowerBonus = attackPowerBonuses[id];
         this.requiredLevel = requiredLevels[id];
         this.armorBonus = armorBonuses[id];
         this.critChanceBonus = critChanceBonuses[id];
         this.dodgeChanceBonus = dodgeChanceBonuses[id];
         this.maxHpBonus = maxHpBonuses[id];
         this.maxManaBonus = maxManaBonuses[id];
         this.goldBonus = goldBonuses[id];
         this.expBonus = expBonuses[id];
         this.quantity = (short) count;
      } else {
         // An out-of-range id reports an error, and the object keeps default fields (type 0, null
         // name).
         SoundTools.showError(new StringBuffer().append("item not found. id = ").append(id).toString(),
               new IllegalArgumentException());
      }

   }

   public static boolean isEquipment(Item item) {
      short type = item.type;
      // Type codes 1 to 4 count as equipment, and 0 counts as a plain item.
      return type == 1 || type == 2 || type == 3 || type == 4;
   }

   public static boolean isPlainItem(Item item) {
      return item.type == 0;
   }

   /** Titles: neither equipment nor a plain item. */
   public static boolean isWeapon(Item item) {
      // This matches every other type code, such as 5 or a negative value.
      return !isEquipment(item) && !isPlainItem(item);
   }
}
