/**
 * A monster. GameEngine.loadMonsters reads the records; a fight works on copies and picks every
 * action by itself: mostly a normal attack, sometimes one of its skills (ids of table 2) that it can pay for.
 */
public class Enemy extends Combatant {
   public Enemy() {
   }

   public Enemy(Enemy other) {
      super(other);
      // monster records carry no anger limit; anger fills the enemies' gauge
      baseMaxAnger = 100;
   }

   public int selectAction(boolean auto) {
      if (skillIds.length > 0 && MathUtil.random(99) < 30 && selectSkill(auto) != null) {
         return 2;
      }
      return 1;
   }

   public Item selectSkill(boolean auto) {
      int start = MathUtil.random(skillIds.length - 1);
      for (int i = 0; i < skillIds.length; i++) {
         Item skill = ItemTable.get(2, skillIds[(start + i) % skillIds.length]);
         if (checkCost(2, skill)) {
            return skill;
         }
      }
      return null;
   }

   public Item selectItem(Party own, boolean auto) {
      return null;
   }

   public void afterAttacked(Party own, Party enemies, Combatant attacker) {
      if (!alive) {
         sprite.visible = false;
      }
   }

   public void setAction(int action) {
      sprite.setAction(action, action == 0);
   }
}
