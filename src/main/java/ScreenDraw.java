import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * The full-screen canvas with its drawing helpers, and the key state read by every screen loop.
 * Key masks: 1 up, 4 right, 16 down, 64 left, 256 fire, 4096 left soft key, 8192 right soft key,
 * 512 the 9 key, 2 any other key.
 */
public class ScreenDraw extends GameCanvas {
   public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   public static int lineHeight = font.getHeight() + 4;

   private static final int LEFT_SOFT_KEY = -6;
   private static final int RIGHT_SOFT_KEY = -7;

   // keys down now, keys pressed since the last update, keys pressed in the current frame
   private static int heldKeys, pendingKeys, pressedKeys;

   public ScreenDraw() {
      super(false);
      setFullScreenMode(true);
   }

   public Graphics getScreenGraphics() {
      Graphics g = getGraphics();
      g.setFont(font);
      return g;
   }

   public void flush() {
      flushGraphics();
   }

   /**
    * A region reaching past the image is cut at its edge (the rage gauge reads its full height
    * from a lower row).
    */
   public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y,
         int anchor) {
      w = Math.min(w, image.getWidth() - sx);
      h = Math.min(h, image.getHeight() - sy);
      if (w > 0 && h > 0) {
         GameEngine.graphics.drawRegion(image, sx, sy, w, h, transform, x, y,
               anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
      }
   }

   public void drawTransformed(Image image, int x, int y, int transform, int anchor) {
      drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
   }

   /**
    * MIDP's drawString refuses VCENTER, so a vertically centred string is placed by hand.
    */
   public void drawString(Graphics g, String s, int x, int y, int anchor) {
      if (s == null) {
         return;
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= g.getFont().getHeight() / 2;
         anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
      }
      if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
         anchor |= Graphics.LEFT;
      }
      if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
         anchor |= Graphics.TOP;
      }
      g.drawString(s, x, y, anchor);
   }

   public static int getTransform(boolean flipX, boolean flipY) {
      if (flipX && flipY) {
         return Sprite.TRANS_ROT180;
      } else if (flipX) {
         return Sprite.TRANS_MIRROR;
      } else if (flipY) {
         return Sprite.TRANS_MIRROR_ROT180;
      }
      return Sprite.TRANS_NONE;
   }

   public static void setClip(Graphics g, int x, int y, int w, int h) {
      g.setClip(x, y, w, h);
   }

   public static void resetClip(Graphics g) {
      g.setClip(0, 0, 240, 320);
   }

   private int keyMask(int keyCode) {
      if (keyCode == LEFT_SOFT_KEY) {
         return 4096;
      } else if (keyCode == RIGHT_SOFT_KEY) {
         return 8192;
      } else if (keyCode == Canvas.KEY_NUM9) {
         return 512;
      }
      int action = 0;
      try {
         action = getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
      }
      switch (action) {
         case Canvas.UP:
            return 1;
         case Canvas.RIGHT:
            return 4;
         case Canvas.DOWN:
            return 16;
         case Canvas.LEFT:
            return 64;
         case Canvas.FIRE:
            return 256;
         default:
            return 2;
      }
   }

   protected void keyPressed(int keyCode) {
      int mask = keyMask(keyCode);
      synchronized (ScreenDraw.class) {
         heldKeys |= mask;
         pendingKeys |= mask;
      }
   }

   protected void keyReleased(int keyCode) {
      int mask = keyMask(keyCode);
      synchronized (ScreenDraw.class) {
         heldKeys &= ~mask;
      }
   }

   // the presses since the last update become this frame's keys; they stay readable until the
   // next update, as the screens that a dialog returns to read them
   public static synchronized void updateKeys() {
      pressedKeys = pendingKeys;
      pendingKeys = 0;
   }

   // a key read this frame and pressed again before the frame ends counts once
   public static synchronized void clearKeys() {
      pendingKeys &= ~pressedKeys;
   }

   public static void beginInput() {
      updateKeys();
   }

   public static void endInput() {
      clearKeys();
   }

   public static synchronized void resetInput() {
      pendingKeys = 0;
      pressedKeys = 0;
   }

   public static boolean isKeyPressed(int mask) {
      return (pressedKeys & mask) != 0;
   }

   public static boolean isKeyHeld(int mask) {
      return (heldKeys & mask) != 0;
   }

   public static boolean anyKeyPressed() {
      return pressedKeys != 0;
   }

   public static boolean isConfirmPressed() {
      return isKeyPressed(256 | 4096);
   }

   public static boolean isOkPressed() {
      return isConfirmPressed();
   }

   public static boolean isBackPressed() {
      return isKeyPressed(8192);
   }

   public static boolean isLeftSoftKeyPressed() {
      return isKeyPressed(4096);
   }

   public static boolean isRightSoftKeyPressed() {
      return isKeyPressed(8192);
   }
}
