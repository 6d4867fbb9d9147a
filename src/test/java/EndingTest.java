import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The ending keeps the money for the next New Game; 继续游戏 without a game record. */
@RunWith(InGame.class)
public class EndingTest {
   @Test
   public void newGameAfterTheEndingCarriesTheMoney() {
      Play.newGame();
      // the fight that blocks the cave is won
      GameEngine.flags[21] = 1;
      GameEngine.team.money = 4321;
      Redrawable town = GameEngine.scene;
      Play.walk(Play.UP, 11);
      Play.waitForScene(town);
      Play.walk(Play.UP, 19);
      Play.waitFor("showCredits");
      Play.press(Play.FIRE);
      Play.waitFor("showFadingText");
      assertEquals(4321, GameEngine.inheritedGold);
      Play.waitFor("waitForKeyRelease");
      Play.press(Play.FIRE);
      Play.waitFor("runTitleMenu");

      // the settings record, not memory, brings the money back
      GameEngine.inheritedGold = 0;
      Play.press(Play.FIRE);
      Play.waitFor("showMessageBox");
      Play.press(Play.FIRE);
      Play.waitFor("showTimedMessage");
      Play.press(Play.FIRE);
      Play.waitFor("execute");
      assertEquals(4321, GameEngine.team.money);
   }

   @Test
   public void continueWithoutAGameRecordStaysOnTheTitle() {
      Play.toTitle();
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.waitFor("showTimedMessage");
      Play.waitFor("runTitleMenu");
      assertEquals(1, GameEngine.state);
      assertNull(GameEngine.team);
   }
}
