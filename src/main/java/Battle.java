/**
 * A fight, started from the map by fight(). The player's heroes in battle stand on the right,
 * the monsters on the left; each round every living combatant acts once, by turn order.
 * state is 0 while the fight runs, 1 once the monsters are beaten and 2 once the heroes are
 * (Combatant offers the revive only at 2).
 */
public class Battle {
   public static Battle instance;
   public static int state;
   public static int flags;
   // item (table 1) that beaten monsters drop
   private static final int DROP = 13;
   public Party allies, enemies;
   public boolean comboMode;
   // both sides, in drawing order (top to bottom)
   private Combatant[] all;

   /**
    * Returns 1 when won, 0 when escaped and -1 when lost; a loss ends at the title.
    */
   public static int fight(short[] monsterIds, int level, int battleFlags) {
      Battle b = new Battle();
      instance = b;
      state = 0;
      flags = battleFlags;
      GameScreen.batLevel = level;
      Combatant[] heroes = new Combatant[3];
      int n = 0;
      for (int i = 0; i < GameEngine.team.memberCount && n < 3; i++) {
         if (((Character) GameEngine.team.members[i]).inBattle) {
            heroes[n++] = GameEngine.team.members[i];
         }
      }
      b.allies = new Party();
      b.allies.members = new Combatant[n];
      System.arraycopy(heroes, 0, b.allies.members, 0, n);
      b.allies.memberCount = n;
      Enemy[] loaded = GameEngine.loadMonsters(monsterIds);
      b.enemies = new Party();
      b.enemies.members = new Combatant[monsterIds.length];
      for (int i = 0; i < monsterIds.length; i++) {
         Enemy e = new Enemy(loaded[monsterIds[i]]);
         e.refresh();
         e.beginTurn();
         b.enemies.members[i] = e;
      }
      b.enemies.memberCount = monsterIds.length;
      b.place(b.allies, 180, 25);
      b.place(b.enemies, 60, -25);
      b.all = new Combatant[b.allies.memberCount + b.enemies.memberCount];
      for (int i = 0; i < b.all.length; i++) {
         Combatant c = i < b.allies.memberCount ? b.allies.members[i] : b.enemies.members[i - b.allies.memberCount];
         int j = i;
         for (; j > 0 && b.all[j - 1].posY > c.posY; j--) {
            b.all[j] = b.all[j - 1];
         }
         b.all[j] = c;
      }
      GameScreen.loadBattleResources();
      MathUtil.playMusic(2, true);
      GameScreen.setCaption(null);
      b.settle();
      b.updateStatus();
      GameScreen.redrawBattle(5);
      b.run();
      int result = b.finish();
      instance = null;
      state = 0;
      flags = 0;
      return result;
   }

   // gives each member its sprites and its place; dx staggers the rows
   private void place(Party side, int x, int dx) {
      int n = side.memberCount;
      for (int i = 0; i < n; i++) {
         Combatant c = side.members[i];
         c.posX = (short) (x + i % 2 * dx);
         c.posY = (short) (130 + (2 * i + 1) * 60 / n);
         c.sprite = new Sprite(c.spriteName, 0, c.alive);
         c.effect = new Sprite("a_effect", 0, false);
         c.hitMarker = new Sprite("a_mark", 0, false);
         c.hitMarker.x = c.posX;
         c.hitMarker.y = c.posY - c.height;
         c.showMarker = false;
         c.saveTurnStats();
         for (int k = 0; k < c.displayTimers.length; k++) {
            c.displayTimers[k] = 0;
         }
      }
   }

   private void run() {
      while (state == 0 && !allies.escaped) {
         for (int i = 0; i < all.length; i++) {
            all[i].resetTurn();
         }
         updateStatus();
         Combatant c = next();
         while (c != null && state == 0 && !allies.escaped) {
            if (c instanceof Enemy) {
               c.takeTurn(enemies, allies, true);
            } else {
               c.takeTurn(allies, enemies, false);
            }
            checkEnd();
            settle();
            updateStatus();
            GameScreen.redrawBattle(3);
            c = next();
         }
      }
   }

   // every living combatant back at its place and idle, the monsters facing right; the fallen
   // keep their pose
   private void settle() {
      for (int i = 0; i < all.length; i++) {
         Combatant c = all[i];
         c.sprite.x = c.posX;
         c.sprite.y = c.posY;
         if (c.alive) {
            c.sprite.play(0, true, false, true, c instanceof Enemy, c.posX, c.posY);
         }
      }
   }

   // the living combatant of highest turn order that has not acted this round
   private Combatant next() {
      Combatant best = null;
      for (int i = 0; i < all.length; i++) {
         Combatant c = all[i];
         if (c.alive && !c.turnDone && (best == null || c.turnOrder > best.turnOrder)) {
            best = c;
         }
      }
      return best;
   }

   public void checkEnd() {
      if (allies.aliveCount() == 0) {
         state = 2;
      } else if (enemies.aliveCount() == 0) {
         state = 1;
      }
   }

   public void updateStatus() {
      for (int i = 0; i < all.length; i++) {
         all[i].showStatusEffect();
      }
      allies.gauge = gauge(allies);
      enemies.gauge = gauge(enemies);
   }

   // a side's anger on the 0..300 scale of the top bars
   private static int gauge(Party side) {
      int anger = 0, max = 0;
      for (int i = 0; i < side.memberCount; i++) {
         anger += side.members[i].anger;
         max += side.members[i].maxAnger;
      }
      return max == 0 ? 0 : anger * 300 / max;
   }

   public void update() {
      for (int i = 0; i < all.length; i++) {
         all[i].paint(GameEngine.graphics);
      }
      GameScreen.drawTopBars(GameEngine.graphics);
   }

   // the rewards or the loss, then the battle screens go
   private int finish() {
      int result = 0;
      if (state == 1) {
         result = 1;
         int money = 0, exp = 0;
         for (int i = 0; i < enemies.memberCount; i++) {
            money += enemies.members[i].level * 10;
            exp += enemies.members[i].level * 5 * GameEngine.mainRank;
         }
         GameEngine.team.money += money;
         message("获得金钱" + money + "两|获得经验" + exp);
         // each monster may drop the cheap hp potion
         for (int i = 0; i < enemies.memberCount; i++) {
            if (MathUtil.random(99) < 30) {
               GameEngine.team.addItem(DROP, 1);
               message("获得" + ItemTable.get(1, DROP).name);
            }
         }
         for (int i = 0; i < allies.memberCount; i++) {
            if (allies.members[i].alive) {
               gainExp((Character) allies.members[i], exp);
            }
         }
      } else if (state == 2) {
         result = -1;
         message("战斗失败");
      }
      GameScreen.releaseBattleResources();
      for (int i = 0; i < all.length; i++) {
         Combatant c = all[i];
         c.sprite.release();
         c.effect.release();
         c.hitMarker.release();
         c.buffTurns = -1;
         c.chaosTurnsLeft = c.burnTurnsLeft = c.freezeTurnsLeft = 0;
      }
      if (result == -1) {
         GameEngine.setPendingState(0, -1, -1, -1);
      }
      return result;
   }

   // raises levels by expTable and teaches the skill levelSkills names for the new level
   private static void gainExp(Character hero, int exp) {
      hero.exp += exp;
      int[] table = GameEngine.expTable;
      while (hero.level < table.length - 1 && hero.exp >= table[hero.level]) {
         hero.exp -= table[hero.level];
         hero.level++;
         hero.baseMaxHp += hero.baseMaxHp / 10 + 1;
         hero.baseMaxQi += hero.baseMaxQi / 10 + 1;
         hero.baseAttack += hero.baseAttack / 10 + 1;
         hero.baseDefence += hero.baseDefence / 10 + 1;
         hero.refresh();
         message(hero.name + "升到" + hero.level + "级");
         short[] row = GameEngine.levelSkills[hero.kind];
         if (hero.level < row.length && row[hero.level] != -1 && !MathUtil.contains(row[hero.level], hero.skillIds)) {
            short[] ids = new short[hero.skillIds.length + 1];
            System.arraycopy(hero.skillIds, 0, ids, 0, hero.skillIds.length);
            ids[hero.skillIds.length] = row[hero.level];
            hero.skillIds = ids;
            message(hero.name + "学会" + ItemTable.get(2, row[hero.level]).name);
         }
      }
   }

   private static void message(String text) {
      GameScreen.showTimedMessage(GameEngine.graphics, text, 40, 3);
   }
}
