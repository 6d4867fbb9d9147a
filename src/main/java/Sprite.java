import javax.microedition.lcdui.Graphics;

public class Sprite {
   public static int moveMode;
   public int x, y;
   public boolean visible, active, finished, loop, flipped;
   public Sheet frames;
   public int tileX, tileY, direction, speed, step;

   public static class Sheet {
      public void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame) {
      }
   }

   public Sprite(String name, int action, boolean visible) {
   }

   public void draw(Graphics g, int dx, int dy) {
   }

   public void update() {
   }

   public void play(int action, boolean visible, boolean hideOnEnd, boolean loop, boolean flipped, int x, int y) {
   }

   public void setAction(int action, boolean loop) {
   }

   public void setFrame(int action, int frame) {
   }

   public int getFrameCount() {
      return 1;
   }

   public void stop(boolean visible) {
   }

   public Sprite copy() {
      return this;
   }

   public void release() {
   }

   public void setHighlight(boolean on) {
   }

   public void setDirection(int direction, boolean now) {
   }

   public void resetSpeed() {
   }
}
