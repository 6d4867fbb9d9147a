import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Shared helpers: random numbers and small sums, text wrapping and painting, the game texts, music,
 * the device (vibration, links, application properties) and purchases.
 */
public class MathUtil {
   public static boolean musicOn;
   public static int currentMusic;
   public static boolean musicLoop = true;
   // Purchase requests and paid purchases; saved with the settings.
   public static int persistedCount, persistedTotal;
   // Indexed by feature id (GameEngine.applyReward); id 6 is not used.
   public static String[] featurePrompts = { "开通双倍经验，战斗所得经验翻倍？", "购买白银8800两？",
         "复活全体队友，生命、内力、怒气全满？", "邀请第四位队友加入，并获赠四件装备？", "提升金币档次？",
         "解除怒气限制，怒气上限300，积累三倍？", null, "开通飞行，在地图上按9键即可飞行？", "开通额外奖励？",
         "购买打折卡片，商店购物一律半价？", "开通即时存档，随时保存进度？" };
   public static String[] featureResults = { "双倍经验已开通", "获得白银8800两", "全体队友已复活",
         "新队友已加入", "金币档次已提升", "怒气限制已解除", null, "飞行已开通，按9键飞行", "额外奖励已开通",
         "打折卡片已生效", "即时存档已开通" };
   private static Random rnd;
   private static Player player;

   public static void init() {
      rnd = new Random(System.currentTimeMillis());
   }

   /** 0..n inclusive. */
   public static int random(int n) {
      return rnd.nextInt(n + 1);
   }

   /** a..b inclusive, whichever bound is larger. */
   public static int randomRange(int a, int b) {
      return Math.min(a, b) + random(Math.abs(b - a));
   }

   /** v limited to the range between a and b, given in either order. */
   public static int clamp(int v, int a, int b) {
      int low = Math.min(a, b);
      int high = Math.max(a, b);
      return v < low ? low : (v > high ? high : v);
   }

   public static boolean contains(short v, short[] list) {
      for (int i = 0; i < list.length; i++) {
         if (list[i] == v) {
            return true;
         }
      }
      return false;
   }

   public static short[] copy(short[] a) {
      short[] b = new short[a.length];
      System.arraycopy(a, 0, b, 0, a.length);
      return b;
   }

   /** Degrees in, sine times 256 (rounded) out. */
   public static int sin(int deg) {
      return (int) Math.floor(Math.sin(Math.toRadians(deg)) * 256 + 0.5);
   }

   public static int cos(int deg) {
      return (int) Math.floor(Math.cos(Math.toRadians(deg)) * 256 + 0.5);
   }

   /** Big-endian. */
   public static int bytesToInt(byte a, byte b, byte c, byte d) {
      return ((a & 0xff) << 24) | ((b & 0xff) << 16) | ((c & 0xff) << 8) | (d & 0xff);
   }

   /** steps 0xRRGGBB colours, each channel linear from `from` (first) to `to` (last). */
   public static int[] gradient(int steps, int from, int to) {
      int[] colors = new int[steps];
      for (int i = 0; i < steps; i++) {
         int color = 0;
         for (int shift = 0; shift <= 16; shift += 8) {
            int a = (from >> shift) & 0xff;
            int b = (to >> shift) & 0xff;
            color |= (a + (b - a) * i / (steps - 1)) << shift;
         }
         colors[i] = color;
      }
      return colors;
   }

   /**
    * Breaks text at sep and wraps it so that no line is wider than width in ScreenDraw.font. Null
    * text gives null (drawSelectList then draws no lines), empty text no lines.
    */
   public static String[] splitLines(String text, char sep, int width) {
      if (text == null) {
         return null;
      }
      Vector lines = new Vector();
      int start = 0;
      int lineWidth = 0;
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c == sep) {
            lines.addElement(text.substring(start, i));
            start = i + 1;
            lineWidth = 0;
         } else {
            int w = ScreenDraw.font.charWidth(c);
            if (lineWidth + w > width && i > start) {
               lines.addElement(text.substring(start, i));
               start = i;
               lineWidth = 0;
            }
            lineWidth += w;
         }
      }
      if (start < text.length()) {
         lines.addElement(text.substring(start));
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /** The text with a 1 px outline to the four sides. */
   public static void drawOutlinedString(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
      g.setColor(outline);
      GameEngine.screen.drawString(g, s, x - 1, y, anchor);
      GameEngine.screen.drawString(g, s, x + 1, y, anchor);
      GameEngine.screen.drawString(g, s, x, y - 1, anchor);
      GameEngine.screen.drawString(g, s, x, y + 1, anchor);
      g.setColor(color);
      GameEngine.screen.drawString(g, s, x, y, anchor);
   }

   /** The text with a 1 px border all round, corners included. */
   public static void drawBorderedString(Graphics g, String s, int x, int y, int color, int border, int anchor) {
      g.setColor(border);
      for (int dx = -1; dx <= 1; dx++) {
         for (int dy = -1; dy <= 1; dy++) {
            GameEngine.screen.drawString(g, s, x + dx, y + dy, anchor);
         }
      }
      g.setColor(color);
      GameEngine.screen.drawString(g, s, x, y, anchor);
   }

   /** The text with a 1 px shadow to the lower right. */
   public static void drawShadowString(Graphics g, String s, int x, int y, int color, int shadow, int anchor) {
      g.setColor(shadow);
      GameEngine.screen.drawString(g, s, x + 1, y + 1, anchor);
      g.setColor(color);
      GameEngine.screen.drawString(g, s, x, y, anchor);
   }

   /**
    * Text n of /TextData.bin: a short count, then per entry a short id and a UTF string. 0 help,
    * 1 about, 2 the price line of purchase prompts, 20..23 links.
    */
   public static String getText(byte n) {
      String text = "";
      try {
         DataInputStream d = new DataInputStream(MathUtil.class.getResourceAsStream("/TextData.bin"));
         int count = d.readShort();
         for (int i = 0; i < count; i++) {
            int id = d.readShort();
            String s = d.readUTF();
            if (id == n) {
               text = s;
            }
         }
         d.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
      return text;
   }

   /** Remembers the music and, when music is on, plays /m<index>.mid in place of the last one. */
   public static void playMusic(int index, boolean loop) {
      currentMusic = index;
      musicLoop = loop;
      stopMusic();
      if (musicOn) {
         try {
            player = Manager.createPlayer(MathUtil.class.getResourceAsStream("/m" + index + ".mid"), "audio/midi");
            player.setLoopCount(loop ? -1 : 1);
            player.start();
         } catch (Exception e) {
            // the device may have no sound: play on silently
         }
      }
   }

   public static void stopMusic() {
      if (player != null) {
         player.close();
         player = null;
      }
   }

   public static void vibrate(int ms) {
      if (GameMIDlet.instance != null) {
         Display.getDisplay(GameMIDlet.instance).vibrate(ms);
      }
   }

   /** True when the MIDlet must exit before the platform opens the link. */
   public static boolean openUrl(String url, boolean exit) {
      try {
         return GameMIDlet.instance.platformRequest(url);
      } catch (ConnectionNotFoundException e) {
         return false;
      }
   }

   /** On only when the application descriptor sets Promo-Enabled: true. */
   public static boolean isPromoEnabled() {
      return GameMIDlet.instance != null
            && "true".equals(GameMIDlet.instance.getAppProperty("Promo-Enabled"));
   }

   public static boolean purchase(int id) {
      persistedCount++;
      boolean paid = SmsBilling.pay(id);
      if (paid) {
         persistedTotal++;
      }
      return paid;
   }

   /** Puts the menu's party back into GameEngine.team. */
   public static void storeParty(Character[] party) {
      if (party != null) {
         for (int i = 0; i < party.length; i++) {
            GameEngine.team.members[i] = party[i];
         }
      }
   }

   /** Index 0 is the image as stored; index n brightens every channel by n * 32. */
   public static Image createIndexedImage(int index, String path) throws IOException {
      Image image = Image.createImage(path);
      if (index == 0) {
         return image;
      }
      int w = image.getWidth();
      int h = image.getHeight();
      int[] argb = new int[w * h];
      image.getRGB(argb, 0, w, 0, 0, w, h);
      int add = index * 32;
      for (int i = 0; i < argb.length; i++) {
         int c = argb[i];
         int r = Math.min(255, ((c >> 16) & 0xff) + add);
         int gr = Math.min(255, ((c >> 8) & 0xff) + add);
         int b = Math.min(255, (c & 0xff) + add);
         argb[i] = (c & 0xff000000) | (r << 16) | (gr << 8) | b;
      }
      return Image.createRGBImage(argb, w, h, true);
   }

   public static Image createImageFromBytes(String key, int index, byte[] data) {
      return Image.createImage(data, 0, data.length);
   }
}
