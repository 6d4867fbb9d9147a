/*
 * Goes from the sound prompt through the title menu's help and about pages into a new game,
 * checking the music flag, the menu's wrap-around, the help page's scrolling and the state of a
 * new game. Scrolling is checked by comparing the canvas pixels before and after a key press, read
 * from GameCanvas's private offscreen buffer through reflection in screenPixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class TitleTest {
   @Test
   public void startsAtTheTitleWithHelpAboutAndNewGame() throws Exception {
      Play.waitFor("showSoundPrompt");
      Play.press(Play.LEFT_SOFT);
      Play.waitFor("runTitleMenu");
      // The left soft key on the sound prompt turns the music on.
      assertTrue(MathUtil.musicOn);

      // up from the first entry wraps to the last (exit); two more reach help
      Play.press(Play.UP, 3);
      Play.press(Play.FIRE);
      Play.waitFor("showStoryPage");
      int[] top = screenPixels();
      Play.press(Play.DOWN);
      // DOWN must change the drawn page and UP must restore it pixel for pixel, which shows the
      // page scrolled one step and back.
      assertFalse(Arrays.equals(top, screenPixels()));
      Play.press(Play.UP);
      assertTrue(Arrays.equals(top, screenPixels()));
      Play.press(Play.RIGHT_SOFT);
      Play.waitFor("runTitleMenu");

      // 关于
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.waitFor("showStoryPage");
      Play.press(Play.RIGHT_SOFT);
      Play.waitFor("runTitleMenu");

      // down from the last entry wraps to 新游戏
      Play.press(Play.DOWN, 2);
      Play.press(Play.FIRE);
      Play.waitFor("execute");
      // A new game stands in state 0 on scene 13 with a team of four.
      assertEquals(0, GameEngine.state);
      assertEquals(13, GameEngine.sceneId);
      assertEquals(4, GameEngine.team.members.length);
      assertFalse(GameEngine.scene.finished);
   }

   // the canvas as last drawn, once two looks a frame apart agree
   private static int[] screenPixels() throws Exception {
      Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
      f.setAccessible(true);
      Image image = (Image) f.get(GameEngine.screen);
      int[] last = null;
      for (int i = 0; i < 20; i++) {
         // The buffer is read at a fixed 240 by 320 size.
         int[] now = new int[240 * 320];
         image.getRGB(now, 0, 240, 0, 0, 240, 320);
         // On the first pass last is null and never equal, so at least two reads are taken; after
         // 20 reads, about 1.4 s, the latest is returned even if the frames never agreed.
         if (Arrays.equals(last, now)) {
            break;
         }
         last = now;
         Play.pause(70);
      }
      return last;
   }
}
