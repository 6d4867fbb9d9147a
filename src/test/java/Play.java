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
      waitFor(method, 50);
      pause(100);
   }

   private static void waitFor(String method, int poll) {
      long end = System.currentTimeMillis() + 10000;
      while (!method.equals(screen())) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the game did not reach " + method + " but stands in " + screen());
         }
         pause(poll);
      }
   }

   /** Holds an arrow until the player has walked the given number of tiles, then lets go. */
   public static void walk(int key, int tiles) {
      Sprite player = GameEngine.scene.player;
      int x = player.tileX, y = player.tileY;
      int code = GameEngine.screen.getKeyCode(key);
      long end = System.currentTimeMillis() + 10000;
      GameEngine.screen.keyPressed(code);
      while (Math.abs(player.tileX - x) + Math.abs(player.tileY - y) < tiles) {
         if (System.currentTimeMillis() > end) {
            GameEngine.screen.keyReleased(code);
            throw new AssertionError("the player stands at " + player.tileX + "," + player.tileY);
         }
         pause(5);
      }
      GameEngine.screen.keyReleased(code);
      // the last step takes four frames
      pause(300);
   }

   /** In the party menu: holds right until the menu has turned to the next tab. */
   public static void nextTab() {
      int code = GameEngine.screen.getKeyCode(RIGHT);
      GameEngine.screen.keyPressed(code);
      try {
         waitFor("runPartyMenu", 5);
         // the menu has read the held key; the next tab reads it a frame later
         pause(15);
      } finally {
         GameEngine.screen.keyReleased(code);
      }
   }

   /** Waits until the map loop runs a scene other than the one left. */
   public static void waitForScene(Redrawable left) {
      long end = System.currentTimeMillis() + 10000;
      while (GameEngine.scene == left || !"execute".equals(screen())) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("no new scene; the game stands in " + screen());
         }
         pause(50);
      }
   }

   /** To the title menu from the start (music off) or from the map (main menu 退出游戏). */
   public static void toTitle() {
      if (GameEngine.state == 0) {
         press(LEFT_SOFT);
         waitFor("runMainMenu");
         press(UP);
         press(FIRE);
         waitFor("waitForKey");
         press(FIRE);
      } else if (ItemTable.tables[0].length == 0) {
         waitFor("showSoundPrompt");
         press(RIGHT_SOFT);
      }
      waitFor("runTitleMenu");
   }

   /** A new game from the start or the map, standing on the map of scene 13. */
   public static void newGame() {
      toTitle();
      press(FIRE);
      waitFor("execute");
   }

   /** On the map of scene 13: a new game unless one stands there. */
   public static void onMap13() {
      if (GameEngine.state != 0 || GameEngine.sceneId != 13 || !screen().equals("execute")) {
         newGame();
      }
   }

   /** Heroes that always hit and fell whatever they hit, from now on. */
   public static void strong() {
      for (int i = 0; i < GameEngine.team.memberCount; i++) {
         Combatant c = GameEngine.team.members[i];
         c.attack = c.defence = c.turnAttack = c.turnDefence = 5000;
         c.attackRate = 2000;
      }
   }

   /**
    * From the map of scene 13, steps between the fence gap and the grass below, every grass step
    * meeting monsters, up to the first hero's battle menu.
    */
   public static void toFight() throws Exception {
      java.lang.reflect.Field rate = Redrawable.class.getDeclaredField("encounterRate");
      rate.setAccessible(true);
      rate.setInt(GameEngine.scene, 400);
      if (GameEngine.scene.player.tileY >= 15) {
         holdWhile(UP, 15);
      }
      holdWhile(DOWN, 0);
      waitFor("runMenuCursor");
   }

   /** Holds an arrow until a fight starts or the player stands above the row. */
   public static void holdWhile(int key, int row) {
      int code = GameEngine.screen.getKeyCode(key);
      GameEngine.screen.keyPressed(code);
      long end = System.currentTimeMillis() + 20000;
      while (Battle.instance == null && GameEngine.scene.player.tileY >= row
            && System.currentTimeMillis() < end) {
         pause(20);
      }
      GameEngine.screen.keyReleased(code);
   }

   /** The hero whose battle menu is open: the living one of highest turn order yet to act. */
   public static Character hero() {
      Party side = Battle.instance.allies;
      Character best = null;
      for (int i = 0; i < side.memberCount; i++) {
         Character c = (Character) side.members[i];
         if (c.alive && !c.turnDone && (best == null || c.turnOrder > best.turnOrder)) {
            best = c;
         }
      }
      return best;
   }

   /** Attacks at every menu and skips the messages until the map is back. */
   public static void endFight() {
      long end = System.currentTimeMillis() + 30000;
      String s;
      while (!(s = screen()).equals("execute") || Battle.instance != null) {
         if (s.equals("runMenuCursor") || s.equals("selectHeroes") || s.equals("showTimedMessage")) {
            press(FIRE);
         }
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the fight did not end but stands in " + s);
         }
         pause(50);
      }
   }
}
