import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map scene: a tile map with the player, the NPCs and the events, read from /sceneN.bin:
 * short width, height, start x, start y, start direction, battle level (GameScreen.batLevel of the
 * fights here), encounter group (row of GameEngine.encounterTable, 0 none), encounter rate; then
 * width * height tile bytes (row by row); then short event count, each event short x, y, type,
 * short param count, the params, short text count, the texts (UTF).
 * Event params and texts by type: talk (speaker, text), story page (text), sign (title, body),
 * shop {shopTable index}, exit {scene, x, y, direction}, fight {flag, battle flags, monster ids...},
 * ending (credits text).
 * Talk, story, sign and shop are met by facing the tile and pressing fire; exit, fight and ending
 * by stepping on it. A fight whose story flag is set is gone.
 */
public class Redrawable {
   public boolean finished, active;
   public Sprite player;

   private static final int TALK = 0, STORY = 1, SIGN = 2, SHOP = 3, EXIT = 4, FIGHT = 5,
         ENDING = 6;
   private static final int TILE = 16;
   // tiles of /m_tiles.png: 0 floor, 1 grass (random fights), 2 door, 3 ending mark, 4 wall,
   // 5 sign or tablet; from SOLID on they block walking
   private static final int GRASS = 1, SOLID = 4;
   // per direction (0 down, 1 left, 2 right, 3 up): step and arrow key mask
   private static final int[] DX = { 0, -1, 1, 0 };
   private static final int[] DY = { 1, 0, 0, -1 };
   private static final int[] DIR_KEYS = { 16, 64, 4, 1 };

   private int viewW, viewH;
   private int width, height;
   private byte[] tiles;
   private int battleLevel, encounterGroup, encounterRate;
   private short[][] events;
   private String[][] texts;
   private Sprite[] npcs;
   private Image tileSheet;
   // pixels the player still has to walk to reach its tile
   private int moveLeft;

   public static Redrawable create(int sceneId, int width, int height) {
      Redrawable s = new Redrawable();
      s.viewW = width;
      s.viewH = height;
      s.tileSheet = GameEngine.loadImage("/m_tiles.png");
      try {
         DataInputStream d = new DataInputStream("/scene".getClass()
               .getResourceAsStream("/scene" + sceneId + ".bin"));
         s.load(d);
         d.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
      return s;
   }

   private void load(DataInputStream d) throws IOException {
      width = d.readShort();
      height = d.readShort();
      player = new Sprite("a_player", 0, true);
      player.tileX = d.readShort();
      player.tileY = d.readShort();
      player.setDirection(d.readShort(), true);
      battleLevel = d.readShort();
      encounterGroup = d.readShort();
      encounterRate = d.readShort();
      tiles = new byte[width * height];
      d.readFully(tiles);

      int count = d.readShort();
      events = new short[count][];
      texts = new String[count][];
      npcs = new Sprite[count];
      for (int i = 0; i < count; i++) {
         short x = d.readShort();
         short y = d.readShort();
         short type = d.readShort();
         events[i] = new short[3 + d.readShort()];
         events[i][0] = x;
         events[i][1] = y;
         events[i][2] = type;
         for (int j = 3; j < events[i].length; j++) {
            events[i][j] = d.readShort();
         }
         texts[i] = new String[d.readShort()];
         for (int j = 0; j < texts[i].length; j++) {
            texts[i][j] = d.readUTF();
         }
         if (type == TALK || type == SHOP || type == FIGHT) {
            npcs[i] = new Sprite("a_npc01", 0, true);
            npcs[i].x = x * TILE + TILE / 2;
            npcs[i].y = y * TILE + TILE;
         }
      }
   }

   public void execute() {
      active = true;
      MathUtil.playMusic(1, true);
      Graphics g = GameEngine.graphics;
      while (!finished) {
         if (moveLeft == 0) {
            ScreenDraw.beginInput();
            boolean menu = ScreenDraw.isKeyPressed(4096);
            boolean party = ScreenDraw.isKeyPressed(8192);
            boolean fire = ScreenDraw.isKeyPressed(256);
            boolean fly = ScreenDraw.isKeyPressed(512);
            int dir = -1;
            for (int i = 0; i < 4; i++) {
               if (ScreenDraw.isKeyPressed(DIR_KEYS[i]) || ScreenDraw.isKeyHeld(DIR_KEYS[i])) {
                  dir = i;
               }
            }
            ScreenDraw.endInput();

            if (menu) {
               GameScreen.runMainMenu(g, this);
            } else if (party) {
               GameScreen.runPartyMenu(g, this);
            } else if (fire) {
               actOnFacedTile(g);
            } else if (fly) {
               toggleFlight(g);
            } else if (dir >= 0) {
               startMove(dir);
            }
            if (finished) {
               break;
            }
         }

         if (moveLeft > 0) {
            moveLeft = Math.max(0, moveLeft - player.speed);
            player.update();
            if (moveLeft == 0) {
               arrive(g);
               if (finished) {
                  break;
               }
            }
         }

         for (int i = 0; i < npcs.length; i++) {
            if (npcs[i] != null) {
               npcs[i].update();
            }
         }
         draw(g);
         GameEngine.screen.flush();
         GameEngine.sleepFrame();
      }
      active = false;
   }

   private void startMove(int dir) {
      if (dir != player.direction) {
         player.setDirection(dir, true);
      }
      int x = MathUtil.clamp(player.tileX + DX[dir] * player.step, 0, width - 1);
      int y = MathUtil.clamp(player.tileY + DY[dir] * player.step, 0, height - 1);
      if ((x == player.tileX && y == player.tileY)
            || (Sprite.moveMode != 2 && isBlocked(x, y))) {
         return;
      }
      moveLeft = (Math.abs(x - player.tileX) + Math.abs(y - player.tileY)) * TILE;
      player.tileX = x;
      player.tileY = y;
   }

   private boolean isBlocked(int x, int y) {
      if (tiles[y * width + x] >= SOLID) {
         return true;
      }
      int e = eventAt(x, y);
      return e >= 0 && (events[e][2] == TALK || events[e][2] == SHOP);
   }

   private int eventAt(int x, int y) {
      for (int i = 0; i < events.length; i++) {
         short[] ev = events[i];
         if (ev[0] == x && ev[1] == y && !(ev[2] == FIGHT && GameEngine.flags[ev[3]] != 0)) {
            return i;
         }
      }
      return -1;
   }

   private void actOnFacedTile(Graphics g) {
      int e = eventAt(player.tileX + DX[player.direction], player.tileY + DY[player.direction]);
      if (e < 0) {
         return;
      }
      String[] t = texts[e];
      draw(g);
      switch (events[e][2]) {
         case TALK:
            GameScreen.showLinedText(g, t[0], t[1], 10, 10, 220, 220, 90, true);
            break;
         case STORY:
            GameScreen.drawTypewriterText(this, g, t[0], 0, 0, 20, 40, 200, 200, 16, 20);
            break;
         case SIGN:
            GameScreen.showScrollText(g, t[0], t[1], true);
            break;
         case SHOP:
            GameScreen.runShop(g, events[e][3], this);
            break;
      }
   }

   private void arrive(Graphics g) {
      int e = eventAt(player.tileX, player.tileY);
      short[] ev = e >= 0 ? events[e] : null;
      if (ev != null && ev[2] == EXIT) {
         GameEngine.tipIndex = MathUtil.random(GameEngine.tipTexts.length - 1);
         for (int p = 0; p <= 100; p += 5) {
            GameScreen.showLoadingBar(p);
         }
         GameEngine.setPendingState(ev[3], ev[4], ev[5], ev[6]);
      } else if (ev != null && ev[2] == FIGHT) {
         short[] ids = new short[ev.length - 5];
         System.arraycopy(ev, 5, ids, 0, ids.length);
         if (fight(ids, ev[4]) == 1) {
            GameEngine.flags[ev[3]] = 1;
         }
      } else if (ev != null && ev[2] == ENDING) {
         GameScreen.showCredits(-1, texts[e][0]);
         GameScreen.runDownloadScreen(g);
         GameEngine.setPendingState(0, -1, -1, -1);
      } else if (GameEngine.team.protectTime > 0) {
         GameEngine.team.protectTime--;
      } else if (encounterGroup > 0 && Sprite.moveMode != 2
            && tiles[player.tileY * width + player.tileX] == GRASS) {
         // Grass tiles roll each step: a fight with chance encounterRate / row 0 (so rate 1 gives
         // one fight every row-0 steps on average), then one row by its weight (column 0) giving
         // count (column 3) of monster (column 2); column 1 is not used here.
         short[][] rows = GameEngine.encounterTable[encounterGroup];
         if (MathUtil.random(rows[0][0] - 1) < encounterRate) {
            int total = 0;
            for (int i = 1; i < rows.length; i++) {
               total += rows[i][0];
            }
            int r = MathUtil.random(total - 1);
            int i = 1;
            while (r >= rows[i][0]) {
               r -= rows[i][0];
               i++;
            }
            short[] ids = new short[rows[i][3]];
            for (int j = 0; j < ids.length; j++) {
               ids[j] = rows[i][2];
            }
            fight(ids, 0);
         }
      }
   }

   private int fight(short[] ids, int battleFlags) {
      int result = Battle.fight(ids, battleLevel, battleFlags);
      if (!finished) {
         MathUtil.playMusic(1, true);
      }
      return result;
   }

   private void toggleFlight(Graphics g) {
      if (!GameEngine.bonusE) {
         GameScreen.confirmUseFeature(GameEngine.graphics, 7);
         return;
      }
      if (Sprite.moveMode == 2) {
         Sprite.moveMode = 0;
         player.resetSpeed();
         GameScreen.showTimedMessage(g, "收起翅膀，步行前进", 10, 1);
      } else {
         Sprite.moveMode = 2;
         player.speed = 8;
         player.step = 2;
         GameScreen.showTimedMessage(g, "展开翅膀，飞越障碍", 10, 1);
      }
   }

   public void draw(Graphics g) {
      player.x = player.tileX * TILE + TILE / 2 - DX[player.direction] * moveLeft;
      player.y = player.tileY * TILE + TILE - DY[player.direction] * moveLeft;
      int camX = camera(player.x, width * TILE, viewW);
      int camY = camera(player.y - TILE / 2, height * TILE, viewH);

      g.setColor(0);
      g.fillRect(0, 0, viewW, viewH);
      int x0 = Math.max(0, camX / TILE);
      int y0 = Math.max(0, camY / TILE);
      int x1 = Math.min(width - 1, (camX + viewW - 1) / TILE);
      int y1 = Math.min(height - 1, (camY + viewH - 1) / TILE);
      for (int y = y0; y <= y1; y++) {
         for (int x = x0; x <= x1; x++) {
            g.drawRegion(tileSheet, tiles[y * width + x] * TILE, 0, TILE, TILE, 0, x * TILE - camX,
                  y * TILE - camY, Graphics.TOP | Graphics.LEFT);
         }
      }

      // NPCs behind the player (higher up) first, then the player, then the ones in front
      for (int pass = 0; pass < 2; pass++) {
         for (int i = 0; i < npcs.length; i++) {
            if (npcs[i] != null && (npcs[i].y <= player.y) == (pass == 0)
                  && !(events[i][2] == FIGHT && GameEngine.flags[events[i][3]] != 0)) {
               npcs[i].draw(g, -camX, -camY);
            }
         }
         if (pass == 0) {
            player.draw(g, -camX, -camY);
         }
      }
   }

   // the view's left (top) edge: following p inside the map, or centring a map smaller than the view
   private static int camera(int p, int size, int view) {
      if (size <= view) {
         return (size - view) / 2;
      }
      return MathUtil.clamp(p - view / 2, 0, size - view);
   }

   public void redraw(Graphics g) {
      draw(g);
   }

   public void refresh() {
      draw(GameEngine.graphics);
      GameEngine.screen.flush();
   }
}
