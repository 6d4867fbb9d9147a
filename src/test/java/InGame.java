import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside the emulator: the game is started as its host starts it, and the class
 * is loaded again by the MIDlet's class loader, so that its code reads the running game. Surefire
 * gives every test class a JVM of its own, and so a new game with an empty record store.
 */
public class InGame extends BlockJUnit4ClassRunner {
   public InGame(Class<?> testClass) throws Exception {
      super(load(testClass));
   }

   private static Class<?> load(Class<?> testClass) throws Exception {
      Headless.main(new String[] {"--resizableDevice", "240", "320", "GameMIDlet"});
      MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
      // the runner must see its own annotations on the reloaded class
      loader.disableClassPreporcessing("org.junit.Test");
      loader.disableClassPreporcessing("org.junit.Before");
      return loader.loadClass(testClass.getName());
   }
}
