import javax.microedition.lcdui.Canvas;

/**
 * Plays the running game as a player does: presses keys on its canvas and waits until the game
 * thread stands in a given screen loop.
 */
public class Play {
   public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
   public static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT,
         RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;

   private static final String[] HELPERS = {"sleepFrame", "waitMillis", "flush", "loadImage",
         "getCachedImage", "createImageSafe", "redrawBattle", "update", "paint", "setCaption"};

   /** A game action (UP, FIRE, ...), a soft key or a number key code. */
   public static void press(int key) {
      int code = key == LEFT_SOFT || key == RIGHT_SOFT || key >= Canvas.KEY_NUM0 ? key
            : GameEngine.screen.getKeyCode(key);
      GameEngine.screen.keyPressed(code);
      pause(150);
      GameEngine.screen.keyReleased(code);
      pause(150);
   }

   public static void press(int key, int times) {
      for (int i = 0; i < times; i++) {
         press(key);
      }
   }

   /** Holds an arrow for the given time, as walking does. */
   public static void hold(int key, int millis) {
      int code = GameEngine.screen.getKeyCode(key);
      GameEngine.screen.keyPressed(code);
      pause(millis);
      GameEngine.screen.keyReleased(code);
      pause(150);
   }

   public static void pause(int millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
      }
   }

   /** The screen loop the game thread runs now: its innermost frame that is no drawing helper. */
   public static String screen() {
      java.util.Iterator stacks = Thread.getAllStackTraces().values().iterator();
      while (stacks.hasNext()) {
         StackTraceElement[] stack = (StackTraceElement[]) stacks.next();
         for (int i = 0; i < stack.length; i++) {
            String c = stack[i].getClassName();
            String m = stack[i].getMethodName();
            if (c.indexOf('.') < 0 && !c.equals("Play") && !c.equals("ScreenDraw")
                  && !c.equals("MathUtil") && !c.equals("Sprite") && !m.startsWith("draw")
                  && !m.startsWith("fill") && !isHelper(m) && onGameThread(stack)) {
               return m;
            }
         }
      }
      return "";
   }

   private static boolean isHelper(String m) {
      for (int i = 0; i < HELPERS.length; i++) {
         if (m.equals(HELPERS[i])) {
            return true;
         }
      }
      return false;
   }

   private static boolean onGameThread(StackTraceElement[] stack) {
      for (int i = stack.length - 1; i >= 0; i--) {
         if (stack[i].getClassName().equals("GameEngine") && stack[i].getMethodName().equals("run")) {
            return true;
         }
      }
      return false;
   }

   /** Waits until the game stands in the named screen loop (10 s at most). */
   public static void waitFor(String method) {
      long end = System.currentTimeMillis() + 10000;
      while (!method.equals(screen())) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the game did not reach " + method + " but stands in " + screen());
         }
         pause(50);
      }
      pause(100);
   }

   /** From the start to the title menu, music off. */
   public static void toTitle() {
      waitFor("showSoundPrompt");
      press(RIGHT_SOFT);
      waitFor("runTitleMenu");
   }

   /** A new game from the title, standing on the map of scene 13. */
   public static void newGame() {
      toTitle();
      press(FIRE);
      waitFor("execute");
   }
}
