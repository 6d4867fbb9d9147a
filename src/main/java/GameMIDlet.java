import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
   public static GameMIDlet instance;

   protected void startApp() {
   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
   }
}
