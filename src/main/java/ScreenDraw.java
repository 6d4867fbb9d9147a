import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class ScreenDraw extends GameCanvas {
   public static Font font = Font.getDefaultFont();
   public static int lineHeight = font.getHeight() + 4;

   public ScreenDraw() {
      super(false);
   }

   public Graphics getScreenGraphics() {
      return getGraphics();
   }

   public void flush() {
      flushGraphics();
   }

   public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
   }

   public void drawTransformed(Image image, int x, int y, int transform, int anchor) {
   }

   public void drawString(Graphics g, String s, int x, int y, int anchor) {
   }

   public static int getTransform(boolean flipX, boolean flipY) {
      return 0;
   }

   public static void setClip(Graphics g, int x, int y, int w, int h) {
   }

   public static void resetClip(Graphics g) {
   }

   public static void updateKeys() {
   }

   public static void clearKeys() {
   }

   public static void beginInput() {
   }

   public static void endInput() {
   }

   public static void resetInput() {
   }

   public static boolean isKeyPressed(int mask) {
      return false;
   }

   public static boolean isKeyHeld(int mask) {
      return false;
   }

   public static boolean anyKeyPressed() {
      return false;
   }

   public static boolean isConfirmPressed() {
      return false;
   }

   public static boolean isOkPressed() {
      return false;
   }

   public static boolean isBackPressed() {
      return false;
   }

   public static boolean isLeftSoftKeyPressed() {
      return false;
   }

   public static boolean isRightSoftKeyPressed() {
      return false;
   }
}
