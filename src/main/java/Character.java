public class Character extends Combatant {
   public int exp;
   public boolean inBattle, available;
   public int[] skillCache = new int[0];

   public void initStats() {
   }

   public void equip(int slot, Item item) {
   }

   public Item getEquipment(int slot) {
      return null;
   }

   public Item[] getCandidates(Item current, int slot) {
      return new Item[0];
   }

   public int[] getStatDelta(Item item) {
      return new int[7];
   }

   public int[] getStats() {
      return new int[7];
   }

   public Item[] getSkills() {
      return new Item[0];
   }

   public boolean canUse(int type, Item item) {
      return false;
   }

   public void useItem(Party party, Item item) {
   }

   public int selectAction(boolean auto) {
      return -1;
   }

   public Item selectSkill(boolean auto) {
      return null;
   }

   public Item selectItem(Party own, boolean auto) {
      return null;
   }

   public void afterAttacked(Party own, Party enemies, Combatant attacker) {
   }

   public void setAction(int action) {
   }
}
