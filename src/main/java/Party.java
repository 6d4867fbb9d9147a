import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The player's team (GameEngine.team) and each side of a battle. The team also holds the money
 * and the equipment counts (one per equipment id); item counts live in GameEngine.itemCounts.
 * OwnTeam.bin: money (int), member count, starting equipment count (shorts), then per piece its
 * id and count (shorts).
 */
public class Party {
   public Combatant[] members = new Combatant[0];
   public int memberCount;
   public int money;
   public boolean escaped;
   public int protectTime;
   public int gauge;
   public int formationScore;
   private byte[] equipment = new byte[0];

   public void load(DataInputStream d) {
      equipment = new byte[ItemTable.tables[0].length];
      try {
         money = d.readInt();
         memberCount = d.readShort();
         int n = d.readShort();
         for (int i = 0; i < n; i++) {
            addEquipment(d.readShort(), d.readShort());
         }
      } catch (IOException e) {
      }
   }

   public void writeSave(DataOutputStream d) throws IOException {
      d.writeInt(money);
      d.writeShort(equipment.length);
      d.write(equipment);
      d.writeShort(memberCount);
      for (int i = 0; i < memberCount; i++) {
         ((Character) members[i]).writeSave(d);
      }
   }

   /**
    * The members are the first memberCount mates, as newGame sets them.
    */
   public void readSave(DataInputStream d) throws IOException {
      money = d.readInt();
      equipment = new byte[d.readShort()];
      d.readFully(equipment);
      memberCount = d.readShort();
      members = new Character[memberCount];
      for (int i = 0; i < memberCount; i++) {
         members[i] = GameEngine.mates[i];
         ((Character) members[i]).readSave(d);
      }
   }

   public void addItem(int id, int count) {
      GameEngine.itemCounts[id] = (byte) Math.min(99, GameEngine.itemCounts[id] + count);
   }

   public void removeItem(int id, int count) {
      GameEngine.itemCounts[id] = (byte) Math.max(0, GameEngine.itemCounts[id] - count);
   }

   public void addEquipment(int id, int count) {
      equipment[id] = (byte) Math.min(99, equipment[id] + count);
   }

   public void removeEquipment(int id, int count) {
      equipment[id] = (byte) Math.max(0, equipment[id] - count);
   }

   /**
    * Selling: the count owned. Buying: how many more fit under 99.
    */
   public int getTradeLimit(int id, int table, boolean selling) {
      int owned = table == 0 ? equipment[id] : GameEngine.itemCounts[id];
      return selling ? owned : 99 - owned;
   }

   // owned equipment of the given slots, slot by slot
   public Item[] listEquipment(int[] slots) {
      Vector list = new Vector();
      for (int s = 0; s < slots.length; s++) {
         for (int id = 0; id < equipment.length; id++) {
            Item item = ItemTable.get(0, id);
            if (equipment[id] > 0 && item.slot == slots[s]) {
               item.count = equipment[id];
               list.addElement(item);
            }
         }
      }
      return toItems(list);
   }

   /**
    * Owned items of the given kinds, kind by kind. Without all, only those usable in the party
    * menu.
    */
   public Item[] listItems(int[] kinds, boolean all) {
      Vector list = new Vector();
      Item[] table = ItemTable.tables[1];
      for (int k = 0; k < kinds.length; k++) {
         for (int id = 0; id < table.length; id++) {
            if (GameEngine.itemCounts[id] > 0 && table[id].kind == kinds[k] && (all || table[id].usable)) {
               table[id].count = GameEngine.itemCounts[id];
               list.addElement(table[id]);
            }
         }
      }
      return toItems(list);
   }

   private static Item[] toItems(Vector list) {
      Item[] items = new Item[list.size()];
      list.copyInto(items);
      return items;
   }

   public int aliveCount() {
      int n = 0;
      for (int i = 0; i < members.length; i++) {
         if (members[i].alive) {
            n++;
         }
      }
      return n;
   }

   private Combatant[] candidates(int flags) {
      Vector list = new Vector();
      for (int i = 0; i < members.length; i++) {
         if (members[i].canAct(flags)) {
            list.addElement(members[i]);
         }
      }
      Combatant[] c = new Combatant[list.size()];
      list.copyInto(c);
      return c;
   }

   public Combatant[] select(int flags, Combatant attacker, int count) {
      return GameScreen.selectHeroes(candidates(flags), count, true);
   }

   // up to count different candidates at random
   public Combatant[] autoSelect(int flags, Combatant attacker, int count) {
      Combatant[] c = candidates(flags);
      Combatant[] picked = new Combatant[Math.min(count, c.length)];
      for (int i = 0; i < picked.length; i++) {
         int j = i + MathUtil.random(c.length - 1 - i);
         picked[i] = c[j];
         c[j] = c[i];
      }
      return picked;
   }

   public void reviveAll() {
      for (int i = 0; i < members.length; i++) {
         members[i].beginTurn();
      }
   }

   /**
    * formationScore is the average turn order of the members who fight (every member of a side
    * that holds no Character).
    */
   public void refreshStats() {
      int sum = 0;
      int n = 0;
      for (int i = 0; i < members.length; i++) {
         if (!(members[i] instanceof Character) || ((Character) members[i]).inBattle) {
            sum += members[i].turnOrder;
            n++;
         }
      }
      formationScore = n > 0 ? sum / n : 0;
   }
}
