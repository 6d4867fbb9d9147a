/*
 * Checks the fight rules of Combatant, Enemy and Character on two kinds of subject. Most tests
 * build a monster or the out-of-fight mate through monster() and mate(), set their turn fields by
 * hand and call one rule method directly. Two tests enter a real fight with Play.toFight, calm the
 * monsters, drive the heroes by key presses and wait while the game thread plays the rounds. A
 * test that turns on a static switch (GameEngine.bonusG, Battle.flags) turns it off again in a
 * finally block, so later tests in the same JVM see the default.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules of a fight: on monsters and a mate set up as a fight places them, and in a fight met
 * on the grass, whose rounds the game thread plays.
 */
@RunWith(InGame.class)
public class BattleRulesTest {
   /**
    * The reason checkCost gives for missing anger while GameEngine.bonusG is off; with it on, the
    * plain anger message is given, as the end of the first test shows.
    */
   private static final String ANGER_HINT = "怒气不足|推荐开通三倍怒气|所向披靡威猛无敌";

   @Test
   public void checkCostAddsCostsWithPercentPartsOfTheCurrentValues() {
      Play.onMap13();
      Enemy c = monster();
      Item skill = new Item();
      c.hp = 100;
      c.qi = 80;
      c.anger = 20;
      skill.qiCost = -30;
      skill.qiCostPercent = -50;
      // Costs are negative numbers; by the method's name, 30 plus 50 % of the current 80 qi is 70,
      // which 80 covers, while at 50 qi the charge is 30 + 25 = 55, which it does not.
      assertTrue(c.checkCost(2, skill));
      c.qi = 50;
      assertFalse(c.checkCost(2, skill));
      assertEquals("精气不足", c.lastFailReason);
      // With 1 as the first argument the same shortfall is not reported.
      assertTrue(c.checkCost(1, skill));

      skill = new Item();
      skill.hpCost = -60;
      skill.hpCostPercent = -50;
      // 60 plus half of the 100 hp is 110, more than the monster has.
      assertFalse(c.checkCost(2, skill));
      assertEquals("生命不足", c.lastFailReason);

      skill = new Item();
      skill.angerCost = -10;
      skill.angerCostPercent = -60;
      // 10 plus 60 % of 20 anger is 22, two more than the 20 held.
      assertFalse(c.checkCost(2, skill));
      assertEquals(ANGER_HINT, c.lastFailReason);
      GameEngine.bonusG = true;
      try {
         assertFalse(c.checkCost(2, skill));
         assertEquals("怒气不足", c.lastFailReason);
      } finally {
         GameEngine.bonusG = false;
      }
   }

   @Test
   public void strikeHitsByRateLuckAndFreezeAndCutsDamageByDefence() {
      Play.onMap13();
      Enemy a = monster(), t = monster();
      // the rate roll always passes, the target never dodges by luck
      a.attackRate = 100;
      a.turnOrder = t.turnOrder;
      t.turnLuck = 0;
      t.hp = t.maxHp = 1000;
      t.turnDefenceRate = 25;
      t.flatDefence = 2;
      t.turnSpeed = 10;
      // With defence rate 25, flat defence 2 and speed 10 the 200-point blow takes 130 hp, and the
      // landed strike gives the attacker GameEngine.angerPerHit anger.
      a.strike(t, 200, false);
      assertEquals(1000 - 130, t.hp);
      assertEquals(GameEngine.angerPerHit, a.anger);
      t.flatDefence = 100;
      // A flat defence of 100 would swallow the whole blow, yet one point still gets through: the
      // loss goes from 130 to 131.
      a.strike(t, 200, false);
      assertEquals(1000 - 131, t.hp);

      t.turnLuck = 10000;
      // Luck 10000 makes the target dodge, so hp stays.
      a.strike(t, 200, false);
      assertEquals(1000 - 131, t.hp);
      t.freezeTurnsLeft = 1;
      // A frozen target cannot dodge whatever its luck, so the minimum one point lands again.
      a.strike(t, 200, false);
      assertEquals(1000 - 132, t.hp);
      a.attackRate = 0;
      // With attackRate 0 the rate roll fails and nothing is lost, even on a frozen target.
      a.strike(t, 200, false);
      assertEquals(1000 - 132, t.hp);
   }

   @Test
   public void aScriptedFightsMonsterHitsAnUnfrozenTargetThatWouldDodge() {
      Play.onMap13();
      Enemy a = monster();
      Character t = mate();
      a.attackRate = 0;
      t.turnLuck = 10000;
      t.hp = t.maxHp;
      // With this fight flag set the monster's blow lands although its rate is 0 and the unfrozen
      // mate's luck would dodge it.
      Battle.flags = 0x40;
      try {
         a.strike(t, 200, false);
      } finally {
         Battle.flags = 0;
      }
      assertTrue(t.hp < t.maxHp);
   }

   @Test
   public void skillHitRecordsTheDamageUnappliedAndAtLeastOne() throws Exception {
      Play.onMap13();
      Enemy a = monster(), t = monster();
      Item skill = ItemTable.get(2, 0);
      t.turnDefenceRate = 25;
      t.flatDefence = 2;
      t.turnSpeed = 10;
      int hp = t.hp;
      // skillHit only writes the loss, as a negative number, into damageHistory at floatIndex and
      // leaves hp to be taken later.
      a.skillHit(t, 200, false, skill);
      assertEquals(hp, t.hp);
      assertEquals(-130, recorded(t));
      t.turnDefenceRate = 0;
      // The weak 20-point blow with no defence rate is still recorded as the minimum loss of 1.
      a.skillHit(t, 20, false, skill);
      assertEquals(-1, recorded(t));
   }

   @Test
   public void aStatusLandsByChanceLessResistAndClearsTheOthers() {
      Play.onMap13();
      Enemy a = monster(), t = monster();
      a.turnIceChance = 100;
      a.turnFreezeTurns = 2;
      t.turnIceResist = 0;
      t.burnTurnsLeft = 3;
      t.chaosTurnsLeft = 2;
      // Ice chance 100 against resist 0 lands: freezing takes the attacker's turnFreezeTurns, and
      // the burn and confusion on the target are cleared.
      t.applyStatusFrom(a);
      assertEquals(2, t.freezeTurnsLeft);
      assertEquals(0, t.burnTurnsLeft);
      assertEquals(0, t.chaosTurnsLeft);

      t.turnIceResist = 100;
      a.turnBurnChance = 100;
      a.turnBurnTurns = 3;
      t.turnBurnResist = 0;
      t.freezeTurnsLeft = 0;
      t.chaosTurnsLeft = 2;
      // Resist 100 cancels the 100 % ice chance, so only the burn lands, with the attacker's 3
      // turns, and confusion is cleared again.
      t.applyStatusFrom(a);
      assertEquals(0, t.freezeTurnsLeft);
      assertEquals(3, t.burnTurnsLeft);
      assertEquals(0, t.chaosTurnsLeft);
   }

   @Test
   public void aFrozenHerosTurnCountsItsStatusesDownAndBurnTakesATenth() throws Exception {
      Play.onMap13();
      Play.toFight();
      calmMonsters();
      Character current = Play.hero(), next = null;
      Party heroes = Battle.instance.allies;
      // Picks the hero with the highest turnOrder among those, other than the current one, who
      // have not acted yet: the one expected to move next.
      for (int i = 0; i < heroes.memberCount; i++) {
         Character c = (Character) heroes.members[i];
         if (c != current && !c.turnDone && (next == null || c.turnOrder > next.turnOrder)) {
            next = c;
         }
      }
      // the next hero to act: frozen, confused and burning; the current one defends
      next.hp = next.maxHp;
      next.freezeTurnsLeft = 2;
      next.chaosTurnsLeft = 2;
      next.burnTurnsLeft = 3;
      Play.press(Play.RIGHT);
      Play.press(Play.FIRE);
      // Waits up to 10 seconds for the game thread to end the frozen hero's turn, which passes
      // without any input.
      long end = System.currentTimeMillis() + 10000;
      while (!next.turnDone && System.currentTimeMillis() < end) {
         Play.pause(20);
      }
      // One turn takes one from each counter, and the burn costs a tenth of max hp.
      assertEquals(1, next.freezeTurnsLeft);
      assertEquals(1, next.chaosTurnsLeft);
      assertEquals(2, next.burnTurnsLeft);
      assertEquals(next.maxHp - next.maxHp / 10, next.hp);
      endFight();
   }

   @Test
   public void comboHitsPastThreeCostTenAngerEachAndStopWhenAngerIsOut() throws Exception {
      Play.onMap13();
      Play.toFight();
      calmMonsters();
      // the skill costs 40 anger; three hits without key presses cost nothing more
      Character hero = combo();
      Play.waitFor("runMenuCursor");
      // 70 - 40 = 30 left after the three free hits.
      assertEquals(30, hero.anger);

      hero = combo();
      // fire during the combo adds hits: 30 anger pays for three more, then the combo stops
      long end = System.currentTimeMillis() + 15000;
      // Each pass presses fire to add a hit until the message that ends the combo shows; the
      // assert bounds the loop at 15 seconds.
      while (!Play.screen().equals("showTimedMessage")) {
         assertTrue("the combo goes on without anger", System.currentTimeMillis() < end);
         Play.press(Play.FIRE);
      }
      // Three extra hits at 10 anger each use up the 30 left.
      assertEquals(0, hero.anger);
      Play.waitFor("runMenuCursor");
      endFight();
   }

   @Test
   public void supportBuffsLastThroughTwoMoreTurns() {
      Play.onMap13();
      Enemy c = monster();
      // 15 % attack and defence, 10 % speed, for 3 turns
      Item skill = ItemTable.get(2, 30);
      c.attack = 100;
      c.defence = 60;
      c.speed = 50;
      // 115 = 100 + 15 %, 69 = 60 + 15 %, 55 = 50 + 10 %.
      c.applySupport(skill);
      // The buff shows in the applying turn and survives two calls of resetTurn; the third call
      // brings the base values back.
      for (int turn = 0; turn < 3; turn++) {
         assertEquals(115, c.turnAttack);
         assertEquals(69, c.turnDefence);
         assertEquals(55, c.turnSpeed);
         c.resetTurn();
      }
      assertEquals(100, c.turnAttack);
      assertEquals(60, c.turnDefence);
      assertEquals(50, c.turnSpeed);
   }

   @Test
   public void itemsRestoreWithinTheMaximumReviveCureAndEscape() throws Exception {
      Play.onMap13();
      Character c = mate();
      Party own = new Party();
      // A second member, so the revive can be seen resetting another member's turnDone.
      own.members = new Combatant[] {c, monster()};
      // 100 hp
      c.hp = c.maxHp - 10;
      c.applyItem(own, ItemTable.get(1, 0));
      assertEquals(c.maxHp, c.hp);
      int[] shown = (int[]) field("damageHistory").get(c);
      // damageHistory is a five-slot ring; the slot before floatIndex holds the 10 points actually
      // restored, not the item's full 100.
      assertEquals(10, shown[(c.floatIndex + 4) % 5]);
      // 50 % hp, 30 % qi
      c.hp = 1;
      c.qi = 0;
      c.applyItem(own, ItemTable.get(1, 3));
      assertEquals(1 + c.maxHp / 2, c.hp);
      assertEquals(c.maxQi * 30 / 100, c.qi);

      // revives with 50 %, takes no turn: the whole side may act again
      c.hp = 0;
      c.alive = false;
      c.freezeTurnsLeft = c.burnTurnsLeft = c.chaosTurnsLeft = 2;
      own.members[1].turnDone = true;
      c.applyItem(own, ItemTable.get(1, 10));
      assertTrue(c.alive);
      assertEquals(c.maxHp / 2, c.hp);
      assertEquals(0, c.freezeTurnsLeft + c.burnTurnsLeft + c.chaosTurnsLeft);
      assertFalse(own.members[1].turnDone);

      // cures freezing only
      c.freezeTurnsLeft = c.burnTurnsLeft = 2;
      c.applyItem(own, ItemTable.get(1, 14));
      assertEquals(0, c.freezeTurnsLeft);
      assertEquals(2, c.burnTurnsLeft);
      c.applyItem(own, ItemTable.get(1, 6));
      assertTrue(own.escaped);
   }

   @Test
   public void canActBlocksOnlyForTheFlaggedConditions() {
      Play.onMap13();
      Enemy c = monster();
      // In order, the bits ask about death, confusion, burning and freezing; each pass sets just
      // the one matching condition.
      int[] bits = {2, 4, 8, 16};
      for (int i = 0; i < bits.length; i++) {
         c.alive = i != 0;
         c.chaosTurnsLeft = (short) (i == 1 ? 1 : 0);
         c.burnTurnsLeft = (short) (i == 2 ? 1 : 0);
         c.freezeTurnsLeft = (short) (i == 3 ? 1 : 0);
         assertFalse(c.canAct(bits[i]));
         // 30 is all four bits, so 30 minus the pass's bit asks about every other condition, none
         // of which is set.
         assertTrue(c.canAct(30 - bits[i]));
      }
   }

   // a monster as a fight places it
   private static Enemy monster() {
      // Monster 14; loadMonsters returns an array indexed by monster id.
      short id = 14;
      Enemy e = new Enemy(GameEngine.loadMonsters(new short[] {id})[id]);
      // refresh and then beginTurn fill the turn fields the tests read.
      e.refresh();
      e.beginTurn();
      return (Enemy) dress(e);
   }

   // the mate that stays out of the fights
   private static Character mate() {
      Character c = GameEngine.mates[3];
      c.beginTurn();
      return (Character) dress(c);
   }

   private static Combatant dress(Combatant c) {
      // The body sprite and the effect sprite a fight would load for the combatant.
      c.sprite = new Sprite(c.spriteName, 0, true);
      c.effect = new Sprite("a_effect", 0, false);
      return c;
   }

   private static Field field(String name) throws Exception {
      // damageHistory is read through this, as the tests have no other way to reach it.
      Field f = Combatant.class.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   // the damage a skill hit put down for the target to take
   private static int recorded(Combatant c) throws Exception {
      return ((int[]) field("damageHistory").get(c))[c.floatIndex];
   }

   // monsters that neither act nor fall
   private static void calmMonsters() {
      Party side = Battle.instance.enemies;
      for (int i = 0; i < side.memberCount; i++) {
         // 100000 hp so no blow ends the fight, and 99 frozen turns so they never act.
         side.members[i].hp = side.members[i].maxHp = 100000;
         side.members[i].freezeTurnsLeft = 99;
      }
   }

   // the current hero casts the combo skill with 70 anger
   private static Character combo() {
      Character hero = Play.hero();
      // Skill 127 as the only skill, so the first entry of the skill list is the combo.
      hero.skillIds = new short[] {127};
      hero.anger = 70;
      // LEFT and fire open the skill list, fire picks the skill, fire picks the target.
      Play.press(Play.LEFT);
      Play.press(Play.FIRE);
      Play.waitFor("pickItem");
      Play.press(Play.FIRE);
      Play.waitFor("selectHeroes");
      Play.press(Play.FIRE);
      return hero;
   }

   private static void endFight() {
      Party side = Battle.instance.enemies;
      for (int i = 0; i < side.memberCount; i++) {
         // One hp each, so the fight can be ended by Play.strong and Play.endFight.
         side.members[i].hp = 1;
      }
      Play.strong();
      Play.endFight();
   }
}
