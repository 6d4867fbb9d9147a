import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas and runs GameEngine on its own thread once.
 */
public class GameMIDlet extends MIDlet {
   public static GameMIDlet instance;
   private Thread engineThread;

   public GameMIDlet() {
      instance = this;
   }

   protected void startApp() {
      GameEngine engine = GameEngine.getInstance();
      Display.getDisplay(this).setCurrent(GameEngine.screen);
      if (engineThread == null) {
         engineThread = new Thread(engine);
         engineThread.start();
      }
   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      MathUtil.stopMusic();
      notifyDestroyed();
   }
}
