public class Enemy extends Combatant {
   public Enemy() {
   }

   public Enemy(Enemy other) {
      super(other);
   }

   public int selectAction(boolean auto) {
      return 1;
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
