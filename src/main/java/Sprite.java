import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation read from the resource /NAME.ani: a sheet of equal frames and a list of actions,
 * each a list of frame cells. x and y are the anchor point (for most sprites the feet, the
 * bottom centre of the frame). update() moves one frame on.
 */
public class Sprite {
   // 0 walking, 2 flight
   public static int moveMode;
   public int x, y;
   public boolean visible, active, finished, loop, flipped;
   public Sheet frames;
   // speed: pixels moved per frame; step: tiles per move
   public int tileX, tileY, direction, speed, step;

   // loaded sheets by name, shared by every sprite of that name until released
   private static Hashtable sheets = new Hashtable();

   private int action, frame;
   private boolean hideOnEnd, highlight;

   /**
    * The .ani layout: UTF sheet image path, shorts frame width, frame height, anchor x, anchor y
    * (the anchor point inside the frame), action count, then per action a frame count and that
    * many cell indices (cells run left to right, then top to bottom).
    */
   public static class Sheet {
      String name;
      Image image;
      int width, height, anchorX, anchorY;
      short[][] actions;

      public void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame) {
         int columns = image.getWidth() / width;
         int left = flipX ? x - width + anchorX : x - anchorX;
         int top = flipY ? y - height + anchorY : y - anchorY;
         g.drawRegion(image, frame % columns * width, frame / columns * height, width, height,
               ScreenDraw.getTransform(flipX, flipY), left, top, Graphics.TOP | Graphics.LEFT);
      }
   }

   public Sprite(String name, int action, boolean visible) {
      frames = (Sheet) sheets.get(name);
      if (frames == null) {
         frames = load(name);
         sheets.put(name, frames);
      }
      this.visible = visible;
      active = true;
      setAction(action, true);
   }

   private Sprite() {
   }

   private static Sheet load(String name) {
      Sheet sheet = new Sheet();
      sheet.name = name;
      DataInputStream d = new DataInputStream(name.getClass().getResourceAsStream("/" + name + ".ani"));
      try {
         sheet.image = GameEngine.createImageSafe(d.readUTF());
         sheet.width = d.readShort();
         sheet.height = d.readShort();
         sheet.anchorX = d.readShort();
         sheet.anchorY = d.readShort();
         sheet.actions = new short[d.readShort()][];
         for (int i = 0; i < sheet.actions.length; i++) {
            sheet.actions[i] = new short[d.readShort()];
            for (int j = 0; j < sheet.actions[i].length; j++) {
               sheet.actions[i][j] = d.readShort();
            }
         }
         d.close();
      } catch (IOException e) {
      }
      return sheet;
   }

   public void draw(Graphics g, int dx, int dy) {
      if (!visible) {
         return;
      }
      frames.drawFrame(g, x + dx, y + dy, flipped, false, frames.actions[action][frame]);
      if (highlight) {
         g.setColor(0xffffff);
         int left = flipped ? x + dx - frames.width + frames.anchorX : x + dx - frames.anchorX;
         g.drawRect(left - 1, y + dy - frames.anchorY - 1, frames.width + 1, frames.height + 1);
      }
   }

   public void update() {
      if (!active || finished) {
         return;
      }
      if (frame < frames.actions[action].length - 1) {
         frame++;
      } else if (loop) {
         frame = 0;
      } else {
         finished = true;
         if (hideOnEnd) {
            visible = false;
         }
      }
   }

   public void play(int action, boolean visible, boolean hideOnEnd, boolean loop, boolean flipped, int x, int y) {
      this.visible = visible;
      this.hideOnEnd = hideOnEnd;
      this.flipped = flipped;
      this.x = x;
      this.y = y;
      active = true;
      setAction(action, loop);
   }

   public void setAction(int action, boolean loop) {
      this.action = action;
      this.loop = loop;
      frame = 0;
      finished = false;
   }

   // shows one frame and holds it until the next play
   public void setFrame(int action, int frame) {
      this.action = action;
      this.frame = frame;
      active = false;
   }

   public int getFrameCount() {
      return frames.actions[action].length;
   }

   public void stop(boolean visible) {
      this.visible = visible;
      active = false;
   }

   public Sprite copy() {
      Sprite s = new Sprite();
      s.frames = frames;
      s.x = x;
      s.y = y;
      s.visible = visible;
      s.active = active;
      s.finished = finished;
      s.loop = loop;
      s.flipped = flipped;
      s.action = action;
      s.frame = frame;
      s.hideOnEnd = hideOnEnd;
      return s;
   }

   // the sheet leaves the cache; sprites that still hold it keep it, new ones load it again
   public void release() {
      sheets.remove(frames.name);
      frames = null;
   }

   public void setHighlight(boolean on) {
      highlight = on;
   }

   // direction 0 down, 1 left, 2 right, 3 up is also the walking action
   public void setDirection(int direction, boolean now) {
      this.direction = direction;
      action = direction;
      if (now) {
         frame = 0;
      }
   }

   public void resetSpeed() {
      speed = 4;
      step = 1;
   }
}
