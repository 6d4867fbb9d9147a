/*
 * Each test either sets static game state and calls a GameEngine, MathUtil or Party method
 * directly, or starts a private GameScreen method on its own thread through run() and presses fire
 * through fireUntilDone until it returns. Drawing checks draw into an offscreen 240 by 320 Image
 * and read back single pixels or count pixels of a colour. Tests that change settings kept in the
 * second record (bonus switches, ranks, gold, score) put them back and save again in finally,
 * since the record store lasts for the whole test class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Rules outside the fights' turns: the save records, the trade limit and discount, MathUtil's
 * clamp and line splitting, and the drawing of the battle background and the level-up bars.
 * Screens that wait for a key run on a thread of their own while the map plays on; fire there
 * (facing an empty tile) does nothing, so fire can be pressed until the screen is done.
 */
@RunWith(InGame.class)
public class GameRulesTest {
   @Test
   public void theSaveRecordBringsBackTheTeamAndItsMembers() {
      Play.onMap13();
      Character c = GameEngine.mates[0];
      c.level = 9;
      c.exp = 33;
      c.anger = 44;
      c.baseAttack = 321;
      c.skillIds = new short[] {0, 127};
      c.equip(1, ItemTable.get(0, 18));
      GameEngine.team.money = 4321;
      GameEngine.itemCounts[6] = 3;
      GameEngine.flags[21] = 1;
      // Slot 1 holds the game record; every field changed below is reset afterwards, so only
      // loadGame can bring the values back.
      GameEngine.saveGame(1);
      c.level = 1;
      c.exp = c.anger = c.baseAttack = 0;
      c.skillIds = new short[0];
      c.equip(1, null);
      GameEngine.team.money = 0;
      GameEngine.itemCounts[6] = 0;
      GameEngine.flags[21] = 0;

      // loadGame builds a new team, so c is taken from it again.
      assertTrue(GameEngine.loadGame());
      c = (Character) GameEngine.team.members[0];
      assertEquals(9, c.level);
      assertEquals(33, c.exp);
      assertEquals(44, c.anger);
      assertEquals(321, c.baseAttack);
      assertArrayEquals(new short[] {0, 127}, c.skillIds);
      assertEquals(18, c.getEquipment(1).id);
      assertEquals(4321, GameEngine.team.money);
      // two pieces to start with, one worn
      assertEquals(1, GameEngine.team.getTradeLimit(18, 0, true));
      assertEquals(3, GameEngine.itemCounts[6]);
      assertEquals(1, GameEngine.flags[21]);
   }

   @Test
   public void aShortSettingsRecordLoadsItsLeadingFieldsAndNoCarriedMoney() throws Exception {
      Play.onMap13();
      // Saving first makes sure the store holds the game record before the settings record is
      // written.
      GameEngine.saveGame(1);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(bytes);
      // flight, three others, save; gold; ranks, tier, score; carried money; nothing after
      d.write(new byte[] {1, 0, 0, 0, 1});
      d.writeShort(120);
      d.write(new byte[] {2, 2, 1, 7});
      d.writeInt(777);
      RecordStore store = RecordStore.openRecordStore(GameEngine.RMSNAME, true);
      // The store may hold only the game record, so the short settings record is added as record 2
      // or written over it.
      if (store.getNumRecords() < 2) {
         store.addRecord(bytes.toByteArray(), 0, bytes.size());
      } else {
         store.setRecord(2, bytes.toByteArray(), 0, bytes.size());
      }
      store.closeRecordStore();
      try {
         assertTrue(GameEngine.loadGame());
         assertTrue(GameEngine.bonusE);
         assertTrue(GameEngine.bonusC);
         assertEquals(120, GameEngine.gold);
         assertEquals(2, GameEngine.mainRank);
         assertEquals(2, GameEngine.thirdRank);
         assertEquals(7, GameEngine.score);
         assertEquals(0, GameEngine.inheritedGold);
      } finally {
         // Puts the settings back to these values and writes record 2 again, so later tests load
         // them.
         GameEngine.bonusE = GameEngine.bonusC = false;
         GameEngine.gold = 60;
         GameEngine.mainRank = GameEngine.thirdRank = 1;
         GameEngine.tier = 2;
         GameEngine.score = 0;
         GameEngine.saveGame(2);
      }
   }

   @Test
   public void buyingStopsAt99AndPaysThePriceByTheDiscountRank() throws Exception {
      Play.onMap13();
      Party team = GameEngine.team;
      team.addEquipment(42, 5);
      // Five owned: five can be sold, and 99 - 5 = 94 more bought.
      assertEquals(5, team.getTradeLimit(42, 0, true));
      assertEquals(94, team.getTradeLimit(42, 0, false));
      Item potion = ItemTable.get(1, 13);
      GameEngine.itemCounts[13] = 99;
      team.money = 1000;
      // mode 3: buying an item
      Thread buy = run("showBuyDialog", new Object[] {offscreen(), new Integer(3), potion});
      buy.join(5000);
      assertFalse(buy.isAlive());
      assertEquals(99, GameEngine.itemCounts[13]);
      // Nothing more can be bought at the cap of 99.
      assertEquals(0, team.getTradeLimit(13, 1, false));

      GameEngine.itemCounts[13] = 0;
      // Discount rank 2: the potion costs half its price.
      GameEngine.thirdRank = 2;
      try {
         buy = run("showBuyDialog", new Object[] {offscreen(), new Integer(3), potion});
         fireUntilDone(buy, "showBuyDialog");
      } finally {
         GameEngine.thirdRank = 1;
      }
      assertEquals(1, GameEngine.itemCounts[13]);
      assertEquals(1000 - potion.price / 2, team.money);
   }

   @Test
   public void clampTakesItsBoundsInEitherOrder() {
      // Bounds given high first: 200 clamps to 80, -5 to 0.
      assertEquals(80, MathUtil.clamp(200, 80, 0));
      assertEquals(0, MathUtil.clamp(-5, 80, 0));
      assertEquals(-3, MathUtil.clamp(-3, 0, -10));
   }

   @Test
   public void splitLinesBreaksAtTheSeparatorAndWrapsAtTheWidth() {
      int w = ScreenDraw.font.charWidth('字');
      // A width of two wide characters breaks the first part into lines of two, and the separator
      // ends the third line after one character.
      assertArrayEquals(new String[] {"一二", "三四", "五", "六"}, MathUtil.splitLines("一二三四五|六", '|', 2 * w));
      // A leading separator gives an empty first line.
      assertArrayEquals(new String[] {"", "ab"}, MathUtil.splitLines("|ab", '|', 100));
   }

   @Test
   public void expTableRisesLevelByLevel() {
      // Each level needs strictly more experience than the one before.
      for (int i = 1; i < GameEngine.expTable.length; i++) {
         assertTrue("level " + i, GameEngine.expTable[i] > GameEngine.expTable[i - 1]);
      }
   }

   @Test(timeout = 5000)
   public void battleLevel0DrawsTheFirstBackground() {
      Play.onMap13();
      // The second frame of a shake stands still, so both levels are compared unshifted; level 0
      // matching level 1 at rows 10 and 200 shows it draws the first background.
      int[] first = background(1, 2), zero = background(0, 2);
      assertEquals(first[0], zero[0]);
      assertEquals(first[2], zero[2]);
   }

   @Test
   public void aVerticalShakeMovesTheBackgroundAndDecays() {
      Play.onMap13();
      // rows 0..179 background over the fill colour: 15 px down on the 1st frame, still on the
      // 2nd, 9 px up on the 3rd
      int[] down = background(1, 1), still = background(1, 2), up = background(1, 3);
      // Down 15: row 10 lies above the background and shows the fill like row 200, while row 175
      // is still background.
      assertEquals(down[0], down[2]);
      assertNotEquals(down[0], down[1]);
      assertEquals(still[0], still[1]);
      // Up 9: the background ends at row 170, so row 175 shows the fill like row 200 and row 10
      // differs from it.
      assertEquals(up[2], up[1]);
      assertNotEquals(up[0], up[1]);
   }

   @Test
   public void unlockedRageTriplesTheAngerPerHitOnceWhateverTheLoads() {
      Play.onMap13();
      GameEngine.bonusG = true;
      GameEngine.saveGame(2);
      try {
         // A second load must not multiply the rate again: 10 times 3 is 30, not 90.
         GameEngine.loadGame();
         GameEngine.loadGame();
         assertEquals(30, GameEngine.angerPerHit);
      } finally {
         GameEngine.bonusG = false;
         GameEngine.angerPerHit = 10;
         GameEngine.saveGame(2);
      }
   }

   @Test
   public void levelUpBarsGrowToTheirNewQiAndAnger() throws Exception {
      Play.onMap13();
      Character c = GameEngine.mates[3];
      c.maxHp = 10000;
      c.maxQi = c.maxAnger = 100;
      Image image = Image.createImage(240, 320);
      // Rows hold hp, qi and anger for each member: qi and anger climb from 0 to 100 while hp
      // stays.
      int[][] before = {{10000, 0, 0}}, after = {{10000, 100, 100}};
      Thread up = run("drawLevelUp", new Object[] {image.getGraphics(), before, after, new Character[] {c}});
      long end = System.currentTimeMillis() + 5000;
      // Waits until the screen reaches its key loop, so the bars have finished growing before the
      // pixels are read.
      while (!in(up, "waitForKey") && System.currentTimeMillis() < end) {
         Play.pause(20);
      }
      int[] argb = new int[240 * 320];
      image.getRGB(argb, 0, 240, 0, 0, 240, 320);
      int qi = 0, anger = 0;
      for (int i = 0; i < argb.length; i++) {
         // Counts pixels of the qi bar colour and of the anger bar colour, ignoring alpha.
         qi += (argb[i] & 0xffffff) == 49149 ? 1 : 0;
         anger += (argb[i] & 0xffffff) == 16774656 ? 1 : 0;
      }
      fireUntilDone(up, "waitForKey");
      // bars 50 px at full, 2 px high
      assertEquals(100, qi);
      assertEquals(100, anger);
   }

   private static Graphics offscreen() {
      return Image.createImage(240, 320).getGraphics();
   }

   // pixels at (10, 10), (10, 175) and (10, 200) of the battle background drawn frames times
   // after a vertical shake starts (the 2nd frame stands still)
   private static int[] background(int level, int frames) {
      GameScreen.batLevel = level;
      GameScreen.loadBattleResources();
      Image image = Image.createImage(240, 320);
      Graphics g = image.getGraphics();
      // Starts the vertical shake whose frames the loop then draws one by one.
      GameScreen.startShake(false, true);
      for (int i = 0; i < frames; i++) {
         GameScreen.drawBackground(g);
      }
      // Releases the resources, so the next call loads them again for its own level.
      GameScreen.releaseBattleResources();
      int[] p = new int[3];
      // One pixel per call, stored at index 0, 1 and 2.
      image.getRGB(p, 0, 1, 10, 10, 1, 1);
      image.getRGB(p, 1, 1, 10, 175, 1, 1);
      image.getRGB(p, 2, 1, 10, 200, 1, 1);
      return p;
   }

   // a private GameScreen method on a thread of its own
   private static Thread run(String name, final Object[] args) throws Exception {
      // If several declared methods share the name, the last one found is used.
      Method[] all = GameScreen.class.getDeclaredMethods();
      Method m = null;
      for (int i = 0; i < all.length; i++) {
         if (all[i].getName().equals(name)) {
            m = all[i];
         }
      }
      final Method method = m;
      method.setAccessible(true);
      Thread t = new Thread() {
         public void run() {
            try {
               // Only static methods fit, as the target is null; an exception is printed and the
               // thread then ends.
               method.invoke(null, args);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      };
      t.start();
      return t;
   }

   private static boolean in(Thread t, String method) {
      // A snapshot of the thread's stack, which may change right after.
      StackTraceElement[] stack = t.getStackTrace();
      for (int i = 0; i < stack.length; i++) {
         if (stack[i].getMethodName().equals(method)) {
            return true;
         }
      }
      return false;
   }

   // fire, while the thread stands in the method's key loop, until it ends (the map may take some)
   private static void fireUntilDone(Thread t, String method) throws Exception {
      // Polls every 50 ms for up to 10 seconds.
      long end = System.currentTimeMillis() + 10000;
      while (t.isAlive() && System.currentTimeMillis() < end) {
         if (in(t, method) && !in(t, "showTimedMessage")) {
            Play.press(Play.FIRE);
         }
         Play.pause(50);
      }
      // The method must have returned within those ten seconds.
      assertFalse(t.isAlive());
   }
}
