/*
 * Picking the title menu's top entry ends the MIDlet: GameMIDlet.instance becomes null and no
 * screen method runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class ExitTest {
   @Test
   public void exitOnTheTitleEndsTheMidlet() {
      Play.toTitle();
      Play.press(Play.UP);
      Play.press(Play.FIRE);
      // Polls for up to five seconds for the instance to go.
      for (int i = 0; i < 50 && GameMIDlet.instance != null; i++) {
         Play.pause(100);
      }
      assertNull(GameMIDlet.instance);
      assertEquals("", Play.screen());
   }
}
