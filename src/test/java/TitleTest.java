import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class TitleTest {
   @Test
   public void startsAtTheTitleAndNewGameEntersScene13() {
      Play.waitFor("showSoundPrompt");
      Play.press(Play.LEFT_SOFT);
      Play.waitFor("runTitleMenu");
      assertTrue(MathUtil.musicOn);
      Play.press(Play.FIRE);
      Play.waitFor("execute");
      assertEquals(0, GameEngine.state);
      assertEquals(13, GameEngine.sceneId);
      assertEquals(4, GameEngine.team.members.length);
      assertFalse(GameEngine.scene.finished);
   }
}
