/*
 * Runs a J2ME game as one Runnable singleton. Its run method shows a splash screen and a music
 * prompt, loads the static data tables, then loops in roughly 80 ms frames: state 0 runs the
 * current scene and state 1 runs the title menu. Almost all game state is held in static fields
 * that other classes read and write, including flags, the party, item counts and bonus settings,
 * along with the fixed lookup tables. A scene change goes through setPendingState, which stores a
 * target scene and entry position for runScene to use on the next loop pass. Images are cached in
 * one of two Hashtables chosen by a mode, and progress is saved in a RecordStore, with record 1
 * holding game state and record 2 holding settings and bonuses.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameEngine implements Runnable {
   /**
    * saveGame, loadGame and newGame all open this store name, so saves written under one name are
    * not seen under another.
    */
   public static final String RMSNAME="Save39";//存贮
   private static GameEngine instance;
   public static ScreenDraw screen;
   public static Graphics graphics;
   /**
    * Filled from the resource "/e" as one short count followed by that many shorts. Each entry is
    * written and read as an int in record 1, so the array length decides how many ints
    * readGameState consumes before the position fields.
    */
   public static int[] flags;
   /**
    * run dispatches 0 to runScene and 1 to the title menu; any other value makes each loop pass do
    * nothing but wait out the frame.
    */
   public static int state = 1;
   private static boolean running = true;
   private static int frameCounter;
   public static int frameSkip = 0;
   private static long lastFrameTime;
   public static int sceneId = 0;
   // index into tipTexts shown by GameScreen.showLoadingBar
   public static int tipIndex = 0;

   // 常用于进入场景时设定
   private static int pendingValue1 = -1;
   private static int pendingValue2 = -1;
   private static int pendingValue3 = -1;

   /**
    * Created by runScene. setPendingState and stop write its finished and active flags, and
    * writeGameState reads its player, so setPendingState and writeGameState need it to be
    * non-null.
    */
   public static Redrawable scene;

   /**
    * Points at normalImageCache or alternateImageCache depending on the last setImageCacheMode
    * call. Every getCached* helper reads and writes whichever table is current.
    */
   public static Hashtable imageCache;

   public static Hashtable normalImageCache = new Hashtable();

   public static Hashtable alternateImageCache = new Hashtable();
   /**
    * 1 selects the normal cache and 2 the alternate cache. Any other value updates the mode number
    * but leaves imageCache where it was.
    */
   public static int imageCacheMode;
   public static int previousImageCacheMode;

   /**
    * Loaded from /MateData.bin by loadMates. newGame puts the first four into the party, so the
    * resource must hold at least four mates.
    */
   public static Character[] mates;
   public static Party team;

   public static int[] partyOffsets = null;
   public static int[] mapOffsets = null;
   public static int[] skillOffsets = null;
   /**
    * Per-monster byte offsets from loadMonsterMap. loadMonsters skips record i by offsets[i+1] -
    * offsets[i] bytes, so the offsets must match the record layout of /MonsterData.bin.
    */
   public static int[] monsterOffsets = null;
   public static boolean soundOn = true;
   public static boolean debugMode = false;
   public static int savedCounter = 0;
   /**
    * applyBonuses raises this to 30 when bonusG is set.
    */
   public static int angerPerHit = 10;
   public static final int[] comboSkillIds = { 12, 13, 14, 15, 16, 17, 18, 19, 20,
         21, 22, 23, 42, 43, 44, 45, 46, 47, 60, 61, 62, 63, 64, 65, 129 };
   /**
    * Read from the settings record. newGame offers to copy it into the party's money only when it
    * is positive, and readSettings resets it to 0 when a read fails.
    */
   public static int inheritedGold = 0;

   public static int statI = 0;
   public static int statJ = 0;
   public static int statK = 0;
   public static int statL = 0;

   public static int panelWidth = 280;
   public static int panelHeight = 210;
   public static boolean[] unlockedFlags = new boolean[10];

   public static int difficulty = 0;
   public static final String[] affinityNames = { "心若止水", "若即若离", "情窦初开", "如影随形", "情定三生" };
   /**
    * Index-aligned with affinityNames.
    */
   public static final int[] affinityThresholds = {-14, -4, 14, 24, 99};
   public static final String[] formationNames = { "龟速", "慢速", "匀速", "迅速", "神速" };
   /**
    * Index-aligned with formationNames.
    */
   public static final int[] formationThresholds = { 70, 75, 83, 91, 200 }; // 速度比例

   /**
    * gold starts at the first value, and applyBonuses never lets it fall below that. Reward 4
    * walks all three thresholds to raise gold.
    */
   public static final short[] goldThresholds = { 60, 120, 121 };
   // 预约排名
   public static int mainRank = 1;
   public static int subRank = 1;
   public static int thirdRank = 1;

   public static boolean bonusC = false;
   public static boolean bonusD = false;
   public static boolean bonusE = false;
   public static boolean bonusF = false;
   public static boolean bonusG = false;
   public static int score = 0;
   public static int tier = 2;
   /**
    * Stored as a short in the settings record.
    */
   public static short gold = goldThresholds[0];
   public static int chapter = 0;
   public static String playerName = "";
   public static boolean[] ownedFlags = new boolean[6];
   /**
    * One count per item id. Each count is saved as a single signed byte, so it keeps its value
    * across a save only within -128 to 127.
    */
   public static byte[] itemCounts = new byte[90];
   public static int itemRows = 7;
   public static int itemColumns = 10;
   public static int goldBonus = 8800;

   /**
    * Each entry pairs a five-value header with a list of ids.
    */
   public static final short[][][] shopTable = {
         { { 1, -1, 0, -1, 0 }, { 13, 7, 8, 9, 10, 11, 12 } },
         { { 1, -1, 0, -1, 0 }, { 0, 2, 6, 14, 15, 16 } },
         { { 0, -1, 0, 1, 0 }, { 0, 6, 12, 56 } },
         { { 0, -1, 0, -1, 0 }, { 18, 19, 20, 21, 30, 31, 32, 36, 37, 38 } },
         { { 1, -1, 0, -1, 0 }, { 19, 25, 31, 37, 43, 49, 55, 61, 67 } },
         { { 1, -1, 0, -1, 0 }, { 18, 24, 30, 36, 42, 48, 54, 60, 66 } },
         { { 1, -1, 0, -1, 0 }, { 17, 23, 29, 35, 41, 47, 53, 59, 65 } },
         { { 1, -1, 0, -1, 0 }, { 0, 1, 2, 3, 4, 5, 6, 14, 15, 16 } },
         { { 1, -1, 0, -1, 0 }, { 21, 27, 33, 39, 45, 51, 57, 63, 69 } },
         { { 0, -1, 0, -1, 0 }, { 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 } },
         { { 0, -1, 0, -1, 0 }, { 30, 31, 32, 33, 34, 35 } },
         { { 0, -1, 0, -1, 0 }, { 36, 37, 38, 39, 40, 41 } },
         { { 1, -1, 0, -1, 0 }, { 20, 26, 32, 38, 44, 50, 56, 62, 68 } },
         { { 0, -1, 0, -1, 0 }, { 5, 11, 17, 29, 35, 41 } },
         { { 0, -1, 0, -1, 0 }, { 30, 31, 32 } },
         { { 0, -1, 0, -1, 0 }, { 36, 37, 38 } },
         { { 0, -1, 0, -1, 0 }, { 42 } },
         { { 0, -1, 0, -1, 0 }, { 18, 19, 20, 21, 22 } },
         { { 1, -1, 0, -1, 0 }, { 18, 24, 30, 36, 42, 48, 54, 60, 66 } },
         { { 1, -1, 0, -1, 0 }, { 0, 1, 2, 3, 6, 14, 15, 16 } },
         { { 0, -1, 0, -1, 0 }, { 63, 64, 65, 66, 67, 68, 69, 70, 71, 72 } } };

   /**
    * Entry 0 is empty; the other entries list one or more byte values.
    */
   public static final byte[][] effectGroups = { new byte[0], { 67 }, { 68 },
         { 69 }, { 70 }, { 71 }, { 72 }, { 54 }, { 65 }, { 66 }, { 55 },
         { 43 }, { 44, 45, 46, 47, 48, 49, 50, 51, 52, 53 } };

   /**
    * Entry 0 is empty. Entry 1 starts with a one-value row followed by four-value rows.
    */
   public static final short[][][] encounterTable = { new short[0][],
         { { 400 }, { 15, 0, 42, 1 }, { 30, 1, 13, 1 }, { 5, 1, 22, 1 },
               { 5, 1, 28, 1 }, { 5, 1, 34, 1 }, { 5, 1, 40, 1 },
               { 5, 1, 46, 1 }, { 5, 1, 52, 1 }, { 5, 1, 58, 1 },
               { 5, 1, 64, 1 }, { 5, 1, 70, 1 } } };

   public static final short[][] weaponTable = { { 30, 20, 42, 0, 6, 43 },
         { 30, 20, 42, 6, 6, 54 }, { 30, 20, 42, 12, 6, 55 },
         { 30, 20, 42, 56, 6, 62 } };

   /**
    * Each cost is 200, the same sum named in the second forgeMessages line.
    */
   public static final short[] upgradeCosts = { 200, 200, 200, 200, 200, 200 };

   /**
    * '|' separates display lines, the same delimiter showErrorWithException passes to
    * MathUtil.splitLines.
    */
   public static String[] forgeMessages = {
         "当前装备不能升级|请检查手中武器|是否拥有追加标记", // 需要追加标记
         "金钱不足200两", // 钱不足
         "锻造成功！|请到背包中查看", // 成功
         "锻造失误不幸降级", // 降级
         "锻造失败武器碎裂|获得：仙掌棒X1" }; // 失败

   /**
    * Selected by tipIndex.
    */
   public static final String[] tipTexts = { "战斗商店出售特药", "特级药品不耗出手",
         "替身傀儡战斗逃脱", "普通药品消耗出手", "有害状态需即解除", "战斗中可购买药品",
         "关闭音乐提高效率", "建议关闭音乐游戏", "城市店铺购买装备", "护甲可以吸收伤害",
         "战斗队友可以更换", "内功秘籍加成显著", "9键飞行自由便捷" }; // 提示内容

   /**
    * 100 ascending values ending at 999999.
    */
   public static final int[] expTable = { 4, 8, 12, 16, 20, 24, 28, 32, 36, 40,
         80, 85, 90, 95, 100, 105, 110, 115, 120, 125, 250, 275, 300, 325, 350,
         400, 450, 500, 550, 600, 1200, 1400, 1600, 1800, 2000, 2200, 2400,
         2600, 2800, 3000, 3300, 3600, 3900, 4200, 4500, 4800, 5100, 5400,
         5700, 6000, 10000, 11000, 12000, 13000, 14000, 15000, 16000, 17000,
         18000, 19000, 38000, 40000, 42000, 44000, 46000, 48000, 50000, 52000,
         54000, 56000, 100000, 102000, 104000, 106000, 108000, 110000, 112000,
         114000, 116000, 118000, 210000, 220000, 230000, 240000, 250000, 260000,
         270000, 280000, 290000, 300000, 640000, 680000, 720000, 760000, 800000,
         840000, 880000, 920000, 980000, 999999 };

   /**
    * Four rows of level-indexed entries; -1 marks a level with no skill id.
    */
   public static final short[][] levelSkills = {
         { -1, -1, -1, -1, 6, -1, 12, -1, -1, -1, -1, -1, 1, -1, 127, -1, 7,
               -1, -1, -1, 13, -1, -1, -1, 2, -1, -1, 128, 8, -1, -1, -1, -1,
               14, -1, 129, 3, -1, -1, -1, 9, -1, -1, -1, -1, -1, 15, -1, 4,
               -1, -1, -1, 10, -1, -1, -1, -1, -1, -1, 16, 5, -1, -1, -1, 11,
               -1, -1, -1, -1, -1, -1, -1, 17, -1, -1, -1, -1, -1, -1, -1, -1,
               -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
               -1, -1, -1 },
         { -1, -1, -1, -1, -1, -1, 130, -1, -1, 19, -1, -1, 25, -1, -1, 31, -1,
               -1, -1, -1, 20, -1, 26, -1, -1, 32, 131, -1, -1, 21, -1, -1, 27,
               -1, -1, 33, -1, -1, 22, -1, -1, -1, 28, -1, -1, 34, -1, 23, -1,
               -1, -1, -1, 29, -1, -1, 35, -1, -1, -1, -1, -1, -1, -1, -1, -1,
               -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
               -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
               -1 },
         { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 42, 132, 37, -1, 49,
               -1, -1, -1, -1, -1, 43, -1, 38, -1, 50, -1, 133, -1, -1, -1, 44,
               -1, 39, -1, 51, -1, -1, -1, -1, -1, 45, -1, 40, -1, 52, -1, -1,
               -1, -1, -1, 46, -1, 41, -1, 53, -1, -1, -1, -1, -1, 47, -1, -1,
               -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
               -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
               -1 },
         { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
               134, 61, 67, 55, -1, 62, -1, -1, 68, 56, -1, 135, -1, -1, -1, -1,
               63, -1, -1, -1, 69, -1, 57, -1, -1, -1, -1, 64, -1, -1, -1, 70,
               -1, -1, -1, 58, -1, -1, 65, -1, -1, -1, 71, -1, -1, -1, -1, -1,
               59, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
               -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
               -1 } };

   public static final short[] noShorts = new short[0];
   public static final short[] noShorts2 = new short[0];
   public static final short[] zeroShorts = { 0 };

   public static final short[] tenShorts = { 10 };
   public static final short[] enemyHp = { 50, 80, 70, 60, 80, 80, 80, 90, 80,
         80, 80, 60, 80, 95, 50, 80, 50, 80, 80, 80, 75, 75, 75, 75, 75, 80,
         80, 60, 60, 60, 80, 80, 80, 60, 70, 80, 80, 80, 80, 80, 80, 80, 80,
         80, 55, 55, 55, 55, 60, 60, 60, 60, 60, 60, 80, 80, 80, 80, 80, 80,
         70, 70, 70, 70, 70, 80, 80, 80, 80, 80, 80, 80, 60, 60, 60, 60, 80,
         80, 80, 80, 60, 60, 60, 60, 60, 60, 60, 60, 60, 80, 60, 50, 50, 65,
         80, 80, 80, 80, 80, 80 };
   public static final String[] wapUrls = {
         "http://wap.portal.example/content.asp?StapleId=72&PageNo=1&ContentId=770&Intime=1249463327",
         "http://wap.portal.example/content.asp?StapleId=72&PageNo=1&CateId=0&ContentId=771&Intime=1249463349&PageId=1",
         "http://wap.portal.example/content.asp?StapleId=72&PageNo=1&CateId=0&ContentId=772&Intime=1249463375&PageId=1",
         "http://wap.portal.example/content.asp?StapleId=72&PageNo=1&CateId=0&ContentId=773&Intime=1249463403&PageId=1" };
   public static final short[] iconIds = { 73, 75, 76, 74 };

   /**
    * The array reference is final but its contents are not: readSettings overwrites all four
    * shorts, and writeSettings saves them back.
    */
   public static final short[] extraSlots = { 0, 0, 0, 0 };

   // 单例模式
   public static GameEngine getInstance() {
      if (instance == null) {
         instance = new GameEngine();
         return instance;
      } else {
         return instance;
      }
   }

   private GameEngine() {
      // The screen must exist before its Graphics can be taken. Every static drawing helper here
      // then paints through that one Graphics object.
      screen = new ScreenDraw();
      graphics = screen.getScreenGraphics();
      MathUtil.init();
      loadFlagData();
   }

   /**
    * Reads "/e" into a new flags array, so each call, including the one in newGame, resets flags
    * to the resource defaults. If the IOException comes before the count is read, flags keeps its
    * previous array.
    */
   private static void loadFlagData() {
      try {
         // "/e".getClass() is String.class, so the leading slash makes this an absolute classpath
         // resource.
         DataInputStream d = new DataInputStream("/e".getClass()
               .getResourceAsStream("/e"));
         int flagCount = d.readShort();
         flags = new int[flagCount];

         for (int i = 0; i < flagCount; i++) {
            flags[i] = d.readShort();
         }
         d.close();

      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Going to state 1 drops the party and mates so the title menu starts with no loaded game.
    * frameCounter restarts at zero on every state change.
    */
   public static void setState(int newState) {
      if (newState == 1) {
         team = null;
         mates = null;
      }
      frameCounter = 0;
      state = newState;
   }

   /**
    * Startup order matters: the splash and the music prompt block before any data loads, and
    * loadGameData must finish before any loadMonsters call because that method reads
    * monsterOffsets.
    */
   public void run() {
      drawSplash();
      showSoundPrompt();

      setState(1);

      loadGameData();

      GameScreen.initLayout();

      while (running) {
         // Each pass gets an 80 ms deadline measured from its start. If the state's work takes
         // longer, the yield loop exits at once and the next pass starts with no pause.
         long nextUpdate = System.currentTimeMillis() + 80;

         switch (state) {
            case 0:
               runScene();
               break;
            case 1:
               GameScreen.runTitleMenu(graphics);
               break;
         }

         while (nextUpdate > System.currentTimeMillis()) {
            Thread.yield();
         }

         frameCounter++;
      }

      // Reached only after stop clears running; the MIDlet is destroyed and its static reference
      // dropped.
      GameMIDlet.instance.destroyApp(true);
      GameMIDlet.instance = null;
   }

   /**
    * Marks the current scene finished and inactive so that its execute call can end, then clears
    * running so that run leaves its loop after the current pass.
    */
   public static void stop() {
      if (scene != null) {
         scene.finished = true;
         scene.active = false;

      }
      running = false;
   }

   /**
    * Sleeps for what remains of a 60 ms budget since the last call, passed through MathUtil.clamp
    * with the bounds 80 and 0. For example, 20 ms since the previous call gives 40 before
    * clamping. The timestamp is then refreshed.
    */
   public static void sleepFrame() {
      try {
         Thread.sleep(MathUtil.clamp(
               (int) (60 - (System.currentTimeMillis() - lastFrameTime)), 80,
               0));
         lastFrameTime = System.currentTimeMillis();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Busy-waits with Thread.yield instead of sleeping. A zero or negative argument returns at
    * once.
    */
   public static void waitMillis(long millis) {
      long start = millis + System.currentTimeMillis();
      while ((start > System.currentTimeMillis())) {
         Thread.yield();
      }
   }

   /**
    * Blocks until ScreenDraw.anyKeyPressed reports a key, polling the key state about every 80 ms
    * and clearing it each round.
    */
   public static void waitForKeyRelease() {
      ScreenDraw.clearKeys();
      ScreenDraw.updateKeys();
      while (!ScreenDraw.anyKeyPressed()) {
         ScreenDraw.updateKeys();
         Thread.yield();
         ScreenDraw.clearKeys();
         waitMillis(80);
      }
   }

   /**
    * Same polling as waitForKeyRelease, but it also gives up once the timeout in milliseconds has
    * passed.
    */
   public static void waitForInputTimeout(long timeout) {
      ScreenDraw.clearKeys();
      ScreenDraw.updateKeys();
      long end = timeout + System.currentTimeMillis();
      while (!ScreenDraw.anyKeyPressed() && System.currentTimeMillis() < end) {
         ScreenDraw.updateKeys();
         Thread.yield();
         ScreenDraw.clearKeys();
         waitMillis(80);
      }
   }

   /**
    * Waits the full timeout unless key is positive and that key is seen pressed. With key 0 or
    * below, the call always lasts the whole timeout.
    */
   public static void waitForInputOrTimeout(long timeout, int key) {
      ScreenDraw.clearKeys();
      ScreenDraw.updateKeys();
      long end = timeout + System.currentTimeMillis();
      while (System.currentTimeMillis() < end) {
         ScreenDraw.updateKeys();
         if (key > 0) {
            if (ScreenDraw.isKeyPressed(key)) {
               ScreenDraw.clearKeys();
               break;
            }
         }
         Thread.yield();
         ScreenDraw.clearKeys();
         waitMillis(80);
      }
   }

   /**
    * Draws on a fixed 240x320 canvas. With a VCENTER anchor, the second image's centre sits at 320
    * - height - 1; for example, a height of 20 puts its centre at y = 299.
    */
   public static void drawSplash() {
      Image image1 = createImageSafe("/u_x6.png");
      Image image2 = createImageSafe("/u_x6_2009.png");
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(image1, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      graphics.drawImage(image2, 120, 320 - image2.getHeight() - 1,
            Graphics.HCENTER | Graphics.VCENTER);

      screen.flush();
      image1 = null;
      image2 = null;
      waitMillis(1500);
   }

   /**
    * Redraws the question about every 60 ms until a soft key is pressed: left turns music on and
    * starts the current track, right turns it off and stops playback.
    */
   public static void showSoundPrompt() {
      boolean decided = false;
      while (!decided) {
         ScreenDraw.updateKeys();
            graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(0xffffff);
      MathUtil.drawBorderedString(graphics, "是否开启音乐？", 240 / 2, 320 / 2, 0, 0xffffff,
            Graphics.HCENTER | Graphics.TOP);
      GameScreen.drawSoftKeys(graphics, 0, 0, 240, 320, 0, 1);
         if (ScreenDraw.isLeftSoftKeyPressed()) {
            MathUtil.musicOn = true;
            MathUtil.playMusic(MathUtil.currentMusic, MathUtil.musicLoop);
            decided = true;
         } else if (ScreenDraw.isRightSoftKeyPressed()) {
            MathUtil.musicOn = false;
            MathUtil.stopMusic();
            decided = true;
         }
         ScreenDraw.clearKeys();
         screen.flush();
         waitMillis(60);
      }
   }

   /**
    * Requires scene to be non-null, because it marks that scene finished. Scene 0 with all three
    * values at -1 returns to the title; anything else sets state 0 so that run builds the target
    * scene. For example, (13, 5, 7, -1) enters scene 13 at tile 5,7 with the default facing.
    */
   public static void setPendingState(int targetSceneId, int val1, int val2,
         int val3) {
      scene.finished = true;
      scene.active = false;

      sceneId = targetSceneId;
      pendingValue1 = val1;
      pendingValue2 = val2;
      pendingValue3 = val3;

      if (sceneId == 0 && val1 == -1 && val2 == -1 && val3 == -1) {
         setState(1);
      } else {
         setState(0);
      }
   }

   /**
    * Replays the stored target. For example, after readGameState fills sceneId and the pending
    * values, this enters the saved scene at the saved position.
    */
   public static void applyPendingState() {
      setPendingState(sceneId, pendingValue1, pendingValue2, pendingValue3);
   }

   /**
    * Builds a new scene each time state 0 is dispatched. The pending values are applied and reset
    * only when the scene has a player; otherwise they stay set and carry over to the next scene
    * that has one.
    */
   public static void runScene() {
      scene = Redrawable.create(sceneId, 240, 320);

      if (scene.player != null) {
         if (pendingValue1 != -1) {
            scene.player.tileX = pendingValue1;
            pendingValue1 = -1;
         }
         if (pendingValue2 != -1) {
            scene.player.tileY = pendingValue2;
            pendingValue2 = -1;
         }
         if (pendingValue3 != -1) {
            scene.player.setDirection(pendingValue3, true);
            pendingValue3 = -1;
         }

         // In moveMode 2 the player gets a fixed speed of 8 and step of 2; in any other mode the
         // sprite restores its own speed.
         if (Sprite.moveMode == 2) {
            scene.player.speed = 8;
            scene.player.step = 2;
         } else {
            scene.player.resetSpeed();
         }
      }
      try {
         scene.execute();
      } catch (Exception e) {
         e.printStackTrace();
         waitForKeyRelease();
      }
   }

   /**
    * Saves the old mode number before switching, then points imageCache at the matching table.
    */
   public static void setImageCacheMode(int mode) {
      previousImageCacheMode = imageCacheMode;
      imageCacheMode = mode;
      switch (mode) {
         case 1:
            imageCache = normalImageCache;
            break;
         case 2:
            imageCache = alternateImageCache;
            break;
      }
   }

   /**
    * Drops every image held by the cache of that mode (1 normal, 2 alternate).
    */
   public static void releaseResources(int mode) {
      // This also leaves the chosen table current. The load* methods set their own mode on every
      // call, so they are not affected.
      setImageCacheMode(mode);
      imageCache.clear();
   }

   public static void openExtras() {
      GameScreen.showPromotions(graphics);
   }

   public static void setDebugMode(int mode) {
   }

   /**
    * Each load* method selects its cache before the lookup because the getCached* helpers act on
    * whatever imageCache points to. Without this, a call made after an alternate-cache load would
    * store the image in the wrong table.
    */
   public static Image loadImage(String path) {
      setImageCacheMode(1);
      return getCachedImage(path);
   }

   public static Image loadImageWithIndex(String basePath, int index) {
      setImageCacheMode(1);
      return getCachedIndexedImage(basePath, index);
   }

   public static Image loadImageFromBytes(String key, int index, byte[] data) {
      setImageCacheMode(1);
      return getCachedEncryptedImage(key, index, data);
   }

   public static Image loadImageFromAlt(String path) {
      setImageCacheMode(2);
      return getCachedImage(path);
   }

   public static Image loadImageFromAltWithIndex(String basePath, int index) {
      setImageCacheMode(2);
      return getCachedIndexedImage(basePath, index);
   }

   /**
    * On failure this shows the blocking error screen and then returns null. Because the check sits
    * in finally, the screen also appears when a runtime exception is thrown, with no exception
    * text, before that exception propagates.
    */
   public static Image createImageSafe(String path) {
      Image image = null;
      IOException error = null;
      try {
         image = Image.createImage(path);
      } catch (IOException e) {
         error = e;
      } finally {
         if (image == null) {
            showErrorWithException("CreatImage error!|path = " + path, error);
         }
      }
      return image;
   }

   public static void showErrorMessage(String message) {
      showErrorWithException(message, null);
   }

   /**
    * Appends the exception's text when one is given, splits the message into lines at '|' within a
    * width of 230, and redraws it about every 60 ms until ScreenDraw reports key code 4096.
    */
   public static void showErrorWithException(String message, Exception e) {
      String fullMessage = message;
      if (e != null) {
         fullMessage = fullMessage + e.toString();
      }

      String[] lines = MathUtil.splitLines(fullMessage, '|', 230);
      boolean exit = false;
      Graphics graphics = GameEngine.graphics;
      while (!exit) {
         ScreenDraw.updateKeys();

         if (ScreenDraw.isKeyPressed(4096)) {
            exit = true;
         }

         drawErrorLines(graphics, lines);
         ScreenDraw.clearKeys();
         screen.flush();
         waitMillis(60);
      }
   }

   /**
    * Lines start at y = 10 and are spaced 20 pixels apart, so the third line is drawn at y = 50.
    * The return label is anchored to the bottom edge at y = 315.
    */
   private static void drawErrorLines(Graphics g, String[] lines) {
      g.setColor(0xffff);
      for (int i = 0; i < lines.length; i++) {
         g.drawString(lines[i], 5, 10 + i * 20, Graphics.TOP | Graphics.LEFT);
      }
      g.drawString("返回", 5, 315, Graphics.BOTTOM | Graphics.LEFT);
   }

   /**
    * Loads each path once; later calls with the same path return the stored Image from the current
    * cache table.
    */
   private static Image getCachedImage(String path) {
      if (imageCache.containsKey(path)) {
         return (Image) imageCache.get(path);
      }
      Image image = createImageSafe(path);
      imageCache.put(path, image);
      image = null;
      return (Image) imageCache.get(path);
   }

   private static Image getCachedIndexedImage(String basePath, int index) {
      // The key is the base path followed by the decimal index, so "/a" with index 12 and "/a1"
      // with index 2 both give "/a12" and share an entry.
      String key = basePath + index;
      if (imageCache.containsKey(key)) {
         return (Image) imageCache.get(key);
      }
      Image image = null;
      try {
         image = MathUtil.createIndexedImage(index, basePath);
      } catch (Exception e) {
         e.printStackTrace();
      }
      imageCache.put(key, image);
      image = null;
      return (Image) imageCache.get(key);
   }

   /**
    * The key is the base path plus an int built from the last four bytes of blockData, so
    * blockData needs at least four bytes. The index is not part of the key, so two blocks with the
    * same trailing bytes share one cached image.
    */
   private static Image getCachedEncryptedImage(String basePath, int index,
         byte[] blockData) {
      int length = blockData.length;
      String key = basePath
            + MathUtil.bytesToInt(
            blockData[(length - 4)], blockData[(length - 3)],
            blockData[(length - 2)], blockData[(length - 1)]);
      if (imageCache.containsKey(key)) {
         return (Image) imageCache.get(key);
      }

      Image image = null;
      try {
         image = MathUtil.createImageFromBytes(basePath, index, blockData);
      } catch (Exception e) {
         e.printStackTrace();
      }
      imageCache.put(key, image);
      image = null;
      return (Image) imageCache.get(key);
   }

   public static void logMessage(String message) {
   }

   public static void logIndexedMessage(String basePath, int index) {
      logMessage("" + basePath + index);
   }

   /**
    * Builds the same string that getCachedEncryptedImage uses as its cache key.
    */
   public static void logEncryptedMessage(String basePath, int index,
         byte[] blockData) {
      int length = blockData.length;
      logMessage(basePath
            + MathUtil.bytesToInt(blockData[(length - 4)], blockData[(length - 3)],
            blockData[(length - 2)], blockData[(length - 1)]));
   }

   /**
    * Loads item tables 0, 1 and 2, then the monster offset table that loadMonsters needs in order
    * to skip records.
    */
   private void loadGameData() {
      ItemTable.load("/ArmData.bin", 0);
      ItemTable.load("/ItemData.bin", 1);
      ItemTable.load("/SkillData.bin", 2);
      monsterOffsets = loadMonsterMap("/MonsterData.png");
   }

   /**
    * Reuses an existing mates array and its Character objects, reloading each one from the stream,
    * so party members that point at the same objects see the fresh data. The count in the file
    * only sizes a new array; it is still read when the array already exists. An IOException is
    * swallowed, which can leave later mates with their previous data. This method only ever sets
    * available to true.
    */
   private static Character[] loadMates() {
      DataInputStream d = new DataInputStream("/MateData.bin".getClass()
            .getResourceAsStream("/MateData.bin"));

      try {
         short mateCount = d.readShort();
         if (mates == null) {
            mates = new Character[mateCount];
         }

         for (int i = 0; i < mates.length; i++) {
            if (mates[i] == null) {
               mates[i] = new Character();
            }
            mates[i].load(d);

            // Mates with groupId 0 are available from the start.
            if (mates[i].groupId == 0) {
               mates[i].available = true;
            }
         }

         d.close();

      } catch (IOException e) {
      }
      d = null;
      return mates;
   }

   /**
    * Reads an int count and then that many unsigned shorts. On an exception it prints the path and
    * returns null if the array was never allocated, or a partly filled array if it was.
    */
   public static int[] loadMonsterMap(String path) {
      DataInputStream d = null;
      int[] monsterMap = null;
      try {
         d = new DataInputStream(path.getClass().getResourceAsStream(path));
         int monsterCount = d.readInt();
         monsterMap = new int[monsterCount];
         for (int i = 0; i < monsterMap.length; i++) {
            monsterMap[i] = d.readUnsignedShort();
         }

         d.close();
         d = null;
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println(path);
      }
      return monsterMap;
   }

   /**
    * Replaces the static team with a fresh Party loaded from /OwnTeam.bin and returns it.
    */
   private static Party loadOwnTeam() {
      DataInputStream d = new DataInputStream("/OwnTeam.bin".getClass()
            .getResourceAsStream("/OwnTeam.bin"));
      team = new Party();
      team.load(d);
      try {
         d.close();
      } catch (Exception e) {
      }
      d = null;
      return team;
   }

   /**
    * Returns an array sized to every monster in the file, with only the requested ids loaded and
    * every other slot left null. For example, for ids {2}, records 0 and 1 are skipped by their
    * offset differences and record 2 is read. The last record is never skipped because it has no
    * following offset.
    */
   public static Enemy[] loadMonsters(short[] monsterIds) {
      DataInputStream d = null;
      Enemy[] monsters = null;
      monsters = new Enemy[0];

      try {
         d = new DataInputStream("/MonsterData.bin".getClass()
               .getResourceAsStream("/MonsterData.bin"));
         short monsterCount = d.readShort();
         monsters = new Enemy[monsterCount];
         for (int i = 0; i < monsterCount; i++) {
            if (MathUtil.contains((short) i, monsterIds)) {
               if (monsters[i] == null) {
                  monsters[i] = new Enemy();
                  monsters[i].load(d);
               }
            } else {
               monsters[i] = null;
               if (i < monsterOffsets.length - 1) {
                  d.skip(monsterOffsets[i + 1] - monsterOffsets[i]);
               }
            }
         }

         d.close();
         d = null;

      } catch (IOException e) {
      }
      return monsters;
   }

   /**
    * Resets flags, sets the start scene to 13, loads the party and mates, fills the four member
    * slots with mates 0 to 3, clears every item count and initialises each member's stats.
    */
   public static void newGame() {
      loadFlagData();

      Sprite.moveMode = 0;
      sceneId = 13;
      playerName = "";
      team = loadOwnTeam();
      loadMates();
      team.members = new Character[4];

      for (int i = 0; i < team.members.length; i++) {
         team.members[i] = mates[i];
      }

      for (int i = 0; i < itemCounts.length; i++) {
         itemCounts[i] = 0;
      }

      for (int i = 0; i < team.members.length; i++) {
         Character character = (Character) team.members[i];
         character.initStats();
         character.beginTurn();
         character.alive = true;
      }

      statI = 0;
      statJ = 0;
      difficulty = 0;
      unlockedFlags = new boolean[unlockedFlags.length];

      // If record 2 exists, the settings and bonuses are loaded and the player may inherit the
      // last run's gold. Any exception is swallowed, and in that case applyBonuses is skipped.
      try {
         RecordStore store = RecordStore.openRecordStore(RMSNAME, true);
         if (store.getNumRecords() > 1) {
            readRecord(2, store);
            if (inheritedGold > 0
                  && GameScreen.showMessageBox(graphics, "是否继承上一次的金钱?", false)) {
               team.money = inheritedGold;
               GameScreen.showTimedMessage(graphics, "成功继承金钱", -1, 0);
            }
         }
         store.closeRecordStore();

         applyBonuses();
      } catch (Exception e) {
      }
   }

   /**
    * Mode 1 writes game state to record 1 and mode 2 writes settings to record 2. Any other mode
    * stores nothing.
    */
   public static void saveGame(int mode) {
      RecordStore store = null;
      ByteArrayOutputStream byteStream = null;
      DataOutputStream dataStream = null;
      byte[] recordData = null;

      try {
         store = RecordStore.openRecordStore(RMSNAME, true);
         byteStream = new ByteArrayOutputStream();
         dataStream = new DataOutputStream(byteStream);

         switch (mode) {
            case 1:
               writeGameState(dataStream);
               break;
            case 2:
               writeSettings(dataStream);
               break;
            default:
               break;
         }

         dataStream.flush();
         recordData = byteStream.toByteArray();

         // RecordStore gives the first record added id 1 and the next id 2, which is why an empty
         // store gets an add instead of setRecord(1).
         if (mode == 1) {
            if (store.getNumRecords() < 1) {
               store.addRecord(recordData, 0, recordData.length);
            } else {
               store.setRecord(1, recordData, 0, recordData.length);
            }
         } else if (mode == 2) {
            // 第1条记录放占位数据，设定存在第2条
            if (store.getNumRecords() < 1) {
               store.addRecord(new byte[1], 0, 1);
               store.addRecord(recordData, 0, recordData.length);
            } else if (store.getNumRecords() < 2) {
               store.addRecord(recordData, 0, recordData.length);
            } else {
               store.setRecord(2, recordData, 0, recordData.length);
            }
         }

         store.closeRecordStore();

         dataStream.close();
         byteStream.close();

         store = null;
         dataStream = null;
         byteStream = null;

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * The field order here must match readGameState exactly. A scene with no player writes -1 for
    * its tile X, tile Y and direction; when read back, those become pending values that keep the
    * scene's defaults.
    */
   private static void writeGameState(DataOutputStream d) throws IOException {
      for (int i = 0; i < flags.length; i++) {
         d.writeInt(flags[i]);
      }

      if (scene.player != null) {
         d.writeShort(scene.player.tileX);
         d.writeShort(scene.player.tileY);
         d.writeShort(scene.player.direction);
      } else {
         d.writeShort(-1);
         d.writeShort(-1);
         d.writeShort(-1);
      }

      // writeByte keeps only the low 8 bits and readByte sign-extends them, so moveMode, sceneId,
      // chapter and difficulty survive a save only within -128 to 127.
      d.writeByte(Sprite.moveMode);
      d.writeByte(sceneId);
      d.writeByte(chapter);
      d.writeUTF(playerName);

      for (int i = 0; i < ownedFlags.length; i++) {
         d.writeBoolean(ownedFlags[i]);
      }

      for (int i = 0; i < itemCounts.length; i++) {
         d.writeByte(itemCounts[i]);
      }

      d.writeInt(statI);
      d.writeInt(statJ);
      d.writeInt(statK);
      d.writeInt(statL);
      d.writeByte(difficulty);

      for (int i = 0; i < unlockedFlags.length; i++) {
         d.writeBoolean(unlockedFlags[i]);
      }

      team.writeSave(d);
   }

   /**
    * The field order here must match readSettings exactly. Note that the bonus flags are written
    * as E, D, F, G, C.
    */
   private static void writeSettings(DataOutputStream d) throws IOException {
      d.writeBoolean(bonusE);
      d.writeBoolean(bonusD);
      d.writeBoolean(bonusF);
      d.writeBoolean(bonusG);
      d.writeBoolean(bonusC);
      d.writeShort(gold);
      d.writeByte(mainRank);
      d.writeByte(thirdRank);
      d.writeByte(tier);
      d.writeByte(score);
      d.writeInt(inheritedGold);

      for (int i = 0; i < extraSlots.length; i++) {
         d.writeShort(extraSlots[i]);
      }

      d.writeInt(savedCounter);
      d.writeInt(MathUtil.persistedCount);
      d.writeInt(MathUtil.persistedTotal);
   }

   /**
    * Returns true only when record 1 is longer than one byte, and also reads record 2 when it
    * exists. applyBonuses runs even when there is no save, and the store is closed in finally
    * whatever the outcome.
    */
   public static boolean loadGame() {
      boolean hasData = false;
      RecordStore recordStore = null;

      try {
         recordStore = RecordStore.openRecordStore(RMSNAME, true);
         if (recordStore.getNumRecords() > 0) {
            byte[] recordBytes = recordStore.getRecord(1);
            if (recordBytes.length > 1) {
               readRecord(1, recordStore);
               if (recordStore.getNumRecords() > 1) {
                  readRecord(2, recordStore);
               }
               hasData = true;
            } else {
               hasData = false;
            }
         }

         applyBonuses();
         return hasData;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      } finally {
         try {
            recordStore.closeRecordStore();
         } catch (Exception e) {
         }
      }
   }

   /**
    * The mode also serves as the record id to read. A one-byte record starts a new game instead of
    * being parsed.
    */
   private static void readRecord(int mode, RecordStore store) throws Exception {
      DataInputStream d = null;
      ByteArrayInputStream byteStream = null;
      byte[] data = null;

      data = store.getRecord(mode);
      if (data == null) {
         return;
      }

      if (data.length == 1) {
         newGame();
      } else {
         byteStream = new ByteArrayInputStream(data);
         d = new DataInputStream(byteStream);

         switch (mode) {
            case 1:
               readGameState(d);
               break;
            case 2:
               readSettings(d);
               break;
            default:
               break;
         }

         d.close();
         byteStream.close();

         d = null;
         byteStream = null;
         data = null;
      }
   }

   /**
    * The party and mates are reloaded from resources first, so that team.readSave lays the saved
    * data over fresh defaults. The saved position goes into the pending values, which runScene
    * applies the next time it builds a scene.
    */
   private static void readGameState(DataInputStream dis) throws IOException {
      team = loadOwnTeam();
      mates = loadMates();
      for (int i = 0; i < flags.length; i++) {
         flags[i] = dis.readInt();
      }

      pendingValue1 = dis.readShort();
      pendingValue2 = dis.readShort();
      pendingValue3 = dis.readShort();
      Sprite.moveMode = dis.readByte();
      sceneId = dis.readByte();
      chapter = dis.readByte();
      playerName = dis.readUTF();

      for (int i = 0; i < ownedFlags.length; i++) {
         ownedFlags[i] = dis.readBoolean();
      }

      for (int i = 0; i < itemCounts.length; i++) {
         itemCounts[i] = dis.readByte();
      }

      statI = dis.readInt();
      statJ = dis.readInt();
      statK = dis.readInt();
      statL = dis.readInt();
      difficulty = dis.readByte();

      for (int i = 0; i < unlockedFlags.length; i++) {
         unlockedFlags[i] = dis.readBoolean();
      }

      team.readSave(dis);
   }

   /**
    * Any read failure is caught. Fields read before the failure keep their new values, and
    * inheritedGold is reset to 0, so a short record never offers a partial gold inheritance.
    */
   private static void readSettings(DataInputStream dis) {
      try {
         bonusE = dis.readBoolean();
         bonusD = dis.readBoolean();
         bonusF = dis.readBoolean();
         bonusG = dis.readBoolean();
         bonusC = dis.readBoolean();
         gold = dis.readShort();
         mainRank = dis.readByte();
         thirdRank = dis.readByte();
         tier = dis.readByte();
         score = dis.readByte();
         inheritedGold = dis.readInt();

         for (int i = 0; i < extraSlots.length; i++) {
            extraSlots[i] = dis.readShort();
         }

         savedCounter = dis.readInt();
         MathUtil.persistedCount = dis.readInt();
         MathUtil.persistedTotal = dis.readInt();

      } catch (Exception e) {
         inheritedGold = 0;
      }
   }

   /**
    * With bonusG set, each member's anger cap becomes 300 and angerPerHit becomes 30. gold is
    * always raised to at least 60.
    */
   public static void applyBonuses() {
      if (bonusG) {
         for (int i = 0; i < team.members.length; i++) {
            team.members[i].maxAnger = 300;
            team.members[i].baseMaxAnger = 300;
         }
         angerPerHit = 30;
      }
      if (gold < goldThresholds[0]) {
         gold = goldThresholds[0];
      }
   }

   /**
    * Every case except 1 is followed by saveGame(2); case 1 adds goldBonus to the party's money in
    * memory only. Case 6 and unknown ids do nothing.
    */
   public static void applyReward(int rewardId) {
      switch (rewardId) {
         case 0:
            mainRank = 2;
            saveGame(2);
            break;
         case 1:
            team.money += goldBonus;
            break;
         case 2:
            // Revives the first memberCount members and restarts their turn state before adding
            // 1000 money.
            for (int i = 0; i < team.memberCount; i++) {
               Character c = (Character) team.members[i];
               c.alive = true;
               c.beginTurn();
            }
            team.money += 1000;
            saveGame(2);
            break;
         case 3:
            // Makes mate 3 available and adds four type-0 items, announcing each item by name.
            // This needs mates to be loaded.
            mates[3].available = true;
            tier = 2;
            int[] equipIds = { 1, 19, 30, 36 };
            for (int i = 0; i < equipIds.length; i++) {
               Item item = ItemTable.get(0, equipIds[i]);
               team.addItem(equipIds[i], 1);
               GameScreen.showTimedMessage(graphics, "获得" + item.name, -1, 0);
            }
            GameScreen.showTimedMessage(graphics,
                  "请在装备界面为队友更换装备,并即时存档", -1, 0);
            saveGame(2);
            break;
         case 4:
            // Raises gold to each threshold it is below, in turn. For example, starting at 60: the
            // first threshold leaves it at 60, the second raises it to 120 and the third to 121. A
            // value of 121 or more is left unchanged.
            for (int i = 0; i < goldThresholds.length; i++) {
               if (gold < goldThresholds[i]) {
                  gold = goldThresholds[i];
               }
            }
            saveGame(2);
            break;
         case 5:
            bonusG = true;
            applyBonuses();
            saveGame(2);
            break;
         case 7:
            bonusE = true;
            saveGame(2);
            break;
         case 8:
            bonusD = true;
            saveGame(2);
            break;
         case 9:
            thirdRank = 2;
            saveGame(2);
            break;
         case 10:
            bonusC = true;
            saveGame(2);
            break;
      }
   }
}
