public class ItemTable {
   public static void load(String path, int table) {
   }

   public static Item get(int table, int id) {
      return null;
   }

   public static Item[] getShopItems(int table, short[] ids) {
      return new Item[0];
   }
}
