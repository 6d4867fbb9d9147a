import javax.microedition.lcdui.Graphics;

public class Redrawable {
   public boolean finished, active;
   public Sprite player;

   public static Redrawable create(int sceneId, int width, int height) {
      return new Redrawable();
   }

   public void execute() {
   }

   public void draw(Graphics g) {
   }

   public void redraw(Graphics g) {
   }

   public void refresh() {
   }
}
