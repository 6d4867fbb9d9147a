import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Party {
   public Combatant[] members = new Combatant[0];
   public int memberCount;
   public int money;
   public boolean escaped;
   public int protectTime;
   public int gauge;
   public int formationScore;

   public void load(DataInputStream d) {
   }

   public void writeSave(DataOutputStream d) throws IOException {
   }

   public void readSave(DataInputStream d) throws IOException {
   }

   public void addItem(int id, int count) {
   }

   public void removeItem(int id, int count) {
   }

   public void addEquipment(int id, int count) {
   }

   public void removeEquipment(int id, int count) {
   }

   public int getTradeLimit(int id, int table, boolean selling) {
      return 0;
   }

   public Item[] listEquipment(int[] slots) {
      return new Item[0];
   }

   public Item[] listItems(int[] kinds, boolean all) {
      return new Item[0];
   }

   public int aliveCount() {
      return 0;
   }

   public Combatant[] select(int flags, Combatant attacker, int count) {
      return null;
   }

   public Combatant[] autoSelect(int flags, Combatant attacker, int count) {
      return null;
   }

   public void reviveAll() {
   }

   public void refreshStats() {
   }
}
