/*
 * Reads the item tables as binary resources into static arrays and looks entries up by table and
 * id. load reads one table's records in file order, with no field tags. So each read must match
 * the file's layout, and a single misread field shifts every later record. get and getShopItems
 * return the stored Item objects themselves, so any change to one is seen by every later lookup.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The three item tables, indexed by id: 0 equipment, 1 items, 2 skills.
 * File layout: a short count, then per record name, description (UTF) and kind (short), then
 * for tables 0 and 1 price (int), sellPrice, minLevel (shorts), the table's own fields and the
 * seven stats (ints); for table 2 the skill fields in the order read below.
 */
public class ItemTable {
   /**
    * Each table starts as an empty array, so a lookup before its load throws rather than returning
    * null.
    */
   public static Item[][] tables = new Item[3][0];

   public static void load(String path, int table) {
      try {
         DataInputStream d = new DataInputStream(path.getClass().getResourceAsStream(path));
         // The record count is a short, so a table holds at most 32767 records.
         Item[] items = new Item[d.readShort()];
         for (int i = 0; i < items.length; i++) {
            Item it = new Item();
            // The id is the record's position in the file, which is what lets get index the array
            // directly by id.
            it.id = (short) i;
            it.name = d.readUTF();
            it.description = d.readUTF();
            it.kind = d.readShort();
            // Skills share only the name, description and kind header with the other tables; their
            // remaining fields are read in this fixed order.
            if (table == 2) {
               it.targetType = d.readShort();
               it.targetCount = d.readShort();
               it.affectsDead = d.readBoolean();
               it.hpCost = d.readInt();
               it.hpCostPercent = d.readInt();
               it.qiCost = d.readInt();
               it.qiCostPercent = d.readInt();
               it.angerCost = d.readInt();
               it.angerCostPercent = d.readInt();
               it.effectKind = d.readShort();
               it.damageBonus = d.readInt();
               it.castEffect = d.readShort();
               it.hitEffect = d.readShort();
               it.focusTiming = d.readShort();
               it.effectDelay = d.readShort();
               it.shakeMode = d.readShort();
               it.flashMode = d.readShort();
               it.dimBackground = d.readBoolean();
               it.highlightCaster = d.readBoolean();
               it.highlightTarget = d.readBoolean();
               it.centerSprites = d.readBoolean();
               it.freezeChance = d.readShort();
               it.freezeTurns = d.readShort();
               it.burnChance = d.readShort();
               it.burnTurns = d.readShort();
               it.chaosChance = d.readShort();
               it.chaosTurns = d.readShort();
               it.heal = d.readInt();
               it.healPercent = d.readInt();
               it.qiHeal = d.readInt();
               it.qiHealPercent = d.readInt();
               it.buffTurns = d.readShort();
               it.attackBuffPercent = d.readShort();
               it.defenceBuffPercent = d.readShort();
            } else {
               it.price = d.readInt();
               it.sellPrice = d.readShort();
               it.minLevel = d.readShort();
               // Equipment reads only slot and role here; items read their use and restore fields
               // instead.
               if (table == 0) {
                  it.slot = d.readShort();
                  it.role = d.readShort();
               } else {
                  it.usable = d.readBoolean();
                  it.targetType = d.readShort();
                  it.affectsDead = d.readBoolean();
                  it.consumesTurn = d.readBoolean();
                  it.escape = d.readBoolean();
                  it.hpRestore = d.readInt();
                  it.hpRestorePercent = d.readInt();
                  it.qiRestore = d.readInt();
                  it.qiRestorePercent = d.readInt();
                  it.angerRestore = d.readInt();
                  it.angerRestorePercent = d.readInt();
                  it.curesFreeze = d.readBoolean();
                  it.curesBurn = d.readBoolean();
                  it.curesChaos = d.readBoolean();
               }
               // Only tables 0 and 1 read stats, so a skill keeps the seven zeros of Item's own
               // array.
               for (int j = 0; j < it.stats.length; j++) {
                  it.stats[j] = d.readInt();
               }
            }
            items[i] = it;
         }
         // The table is replaced only once every record has been read; if an IOException is
         // thrown, the previous array stays.
         tables[table] = items;
         d.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public static Item get(int table, int id) {
      // An id outside the loaded range throws ArrayIndexOutOfBoundsException.
      return tables[table][id];
   }

   /**
    * The result keeps the order of ids, and a repeated id gives the same Item object twice.
    */
   public static Item[] getShopItems(int table, short[] ids) {
      Item[] items = new Item[ids.length];
      for (int i = 0; i < ids.length; i++) {
         items[i] = tables[table][ids[i]];
      }
      return items;
   }
}
