public class Battle {
   public static Battle instance;
   public static int state;
   public static int flags;
   public Party allies, enemies;
   public boolean comboMode;

   public void checkEnd() {
   }

   public void updateStatus() {
   }

   public void update() {
   }
}
