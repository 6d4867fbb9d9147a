/*
 * Checks 即时存档 and 读取进度 against the record store and the visible game state, with SmsBilling.paid
 * deciding whether saving goes through. gameRecord reads the stored record straight from RMS, so
 * an unpaid save can be shown to leave it unchanged. place sums up scene, tile, facing, money and
 * the lead's hp in one string, so one assertEquals compares a loaded game with the saved one.
 * mainMenu opens the main menu and picks an entry by its index, 0 for saving and 1 for loading.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** 即时存档 and 读取进度 in the main menu, and 继续游戏 on the title. */
@RunWith(InGame.class)
public class SaveTest {
   // the game record (record 1), or null while the store holds none
   private static byte[] gameRecord() throws Exception {
      // Opening with true creates the store if it is missing, so reading before any save does not
      // throw.
      RecordStore store = RecordStore.openRecordStore(GameEngine.RMSNAME, true);
      // An empty store gives null, and assertArrayEquals counts two nulls as equal, so the unpaid
      // test also holds on a fresh store.
      byte[] record = store.getNumRecords() > 0 ? store.getRecord(1) : null;
      store.closeRecordStore();
      return record;
   }

   private static void mainMenu(int entry) {
      Play.press(Play.LEFT_SOFT);
      Play.waitFor("runMainMenu");
      Play.press(Play.DOWN, entry);
      Play.press(Play.FIRE);
   }

   // 即时存档: its prompt confirmed, the message that follows closed, back on the map
   private static void saveFromMainMenu() {
      mainMenu(0);
      Play.waitFor("showMessageBox");
      Play.press(Play.FIRE);
      Play.waitFor("showTimedMessage");
      Play.press(Play.FIRE);
      Play.waitFor("runMainMenu");
      Play.press(Play.RIGHT_SOFT);
      Play.waitFor("execute");
   }

   private static String place() {
      Sprite player = GameEngine.scene.player;
      return GameEngine.sceneId + ":" + player.tileX + "," + player.tileY + "," + player.direction
            + " money " + GameEngine.team.money + " hp " + GameEngine.team.members[0].hp;
   }

   @Test
   public void unpaidSaveIsRefusedAndSavesNothing() throws Exception {
      SmsBilling.paid = false;
      Play.newGame();
      // Clearing the flag first lets the assertFalse below show that the refused save did not set
      // it.
      GameEngine.bonusC = false;
      byte[] before = gameRecord();
      // Changing the money makes any record written by the save differ from the one read before.
      GameEngine.team.money = 999;
      saveFromMainMenu();
      assertFalse(GameEngine.bonusC);
      assertArrayEquals(before, gameRecord());
   }

   @Test
   public void paidSaveLoadsInPlayAndFromTheTitle() {
      SmsBilling.paid = true;
      try {
         Play.newGame();
         // Walking two tiles leaves the new-game spot, so the saved place differs from a fresh
         // start.
         Play.walk(Play.RIGHT, 2);
         String saved = place();
         saveFromMainMenu();

         // Money, hp and position are all changed after saving so that loading is seen to restore
         // each of them.
         GameEngine.team.money = 7;
         GameEngine.team.members[0].hp = 1;
         Play.walk(Play.LEFT, 3);
         // The scene is kept because loading brings a new scene object, which waitForScene waits
         // for.
         Redrawable left = GameEngine.scene;
         mainMenu(1);
         Play.waitFor("waitForKey");
         Play.press(Play.FIRE);
         Play.waitForScene(left);
         assertEquals(saved, place());

         Play.toTitle();
         // The second title entry, 继续游戏, loads the same record again.
         Play.press(Play.DOWN);
         Play.press(Play.FIRE);
         Play.waitFor("execute");
         assertEquals(saved, place());
      } finally {
         // The flag is reset even on failure so later tests run unpaid.
         SmsBilling.paid = false;
      }
   }
}
