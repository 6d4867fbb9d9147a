import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MathUtil {
   public static boolean musicOn;
   public static int currentMusic;
   public static boolean musicLoop = true;
   public static int persistedCount, persistedTotal;
   public static String[] featurePrompts = new String[11];
   public static String[] featureResults = new String[11];

   public static void init() {
   }

   public static int random(int n) {
      return 0;
   }

   public static int randomRange(int a, int b) {
      return a;
   }

   public static int clamp(int v, int a, int b) {
      return v;
   }

   public static boolean contains(short v, short[] list) {
      return false;
   }

   public static short[] copy(short[] a) {
      return a;
   }

   public static int sin(int deg) {
      return 0;
   }

   public static int cos(int deg) {
      return 0;
   }

   public static int bytesToInt(byte a, byte b, byte c, byte d) {
      return 0;
   }

   public static int[] gradient(int steps, int from, int to) {
      return new int[steps];
   }

   public static String[] splitLines(String text, char sep, int width) {
      return new String[0];
   }

   public static void drawOutlinedString(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
   }

   public static void drawBorderedString(Graphics g, String s, int x, int y, int color, int border, int anchor) {
   }

   public static void drawShadowString(Graphics g, String s, int x, int y, int color, int shadow, int anchor) {
   }

   public static String getText(byte n) {
      return "";
   }

   public static void playMusic(int index, boolean loop) {
   }

   public static void stopMusic() {
   }

   public static void vibrate(int ms) {
   }

   public static boolean openUrl(String url, boolean exit) {
      return false;
   }

   public static boolean isPromoEnabled() {
      return false;
   }

   public static boolean purchase(int id) {
      return false;
   }

   public static void storeParty(Character[] party) {
   }

   public static Image createIndexedImage(int index, String path) throws java.io.IOException {
      return null;
   }

   public static Image createImageFromBytes(String key, int index, byte[] data) {
      return null;
   }
}
