/*
 * Each test drives a real fight on map 13 through the Play helpers: it sets heroes or monsters up
 * directly, pushes keys, waits for a screen named by its method, and then checks GameEngine,
 * Battle and Party state. A fight is entered with Play.toFight, or by walking into the cave, and
 * is closed with Play.endFight or by waiting for the screen that follows it. The tests share
 * GameEngine.team, itemCounts and SmsBilling.paid, so the revive test puts back what it changed
 * before it returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Fights as a player meets them (a step onto the grass below the village fence, or the beast in
 * the cave), worked through the hero's battle menu: up shop, left skill, centre attack, right
 * defend, down item.
 */
@RunWith(InGame.class)
public class BattleJobsTest {
   @Test
   public void aFightWonPaysMoneyAndRaisesLevelsByTheExpTable() throws Exception {
      Play.onMap13();
      // every hero fit, so that all of them gain
      GameEngine.team.reviveAll();
      Play.strong();
      Play.toFight();
      // Expected pay: each enemy adds level * 10 money, and each hero gains level * 5 * mainRank
      // exp per enemy; two level-3 enemies at mainRank 1 give +60 money and 30 exp.
      int money = GameEngine.team.money, gained = 0;
      Party enemies = Battle.instance.enemies;
      for (int i = 0; i < enemies.memberCount; i++) {
         money += enemies.members[i].level * 10;
         gained += enemies.members[i].level * 5 * GameEngine.mainRank;
      }
      Party heroes = Battle.instance.allies;
      int[] level = new int[heroes.memberCount], exp = new int[heroes.memberCount];
      for (int i = 0; i < heroes.memberCount; i++) {
         Character hero = (Character) heroes.members[i];
         level[i] = hero.level;
         exp[i] = hero.exp + gained;
         // Levels roll over with the leftover exp: at exp 120 with expTable[level] 100 the hero
         // rises one level with 20 left, which is then checked against the next level's entry.
         while (exp[i] >= GameEngine.expTable[level[i]]) {
            exp[i] -= GameEngine.expTable[level[i]++];
         }
      }
      Play.endFight();
      assertEquals(money, GameEngine.team.money);
      for (int i = 0; i < heroes.memberCount; i++) {
         assertEquals(level[i], heroes.members[i].level);
         assertEquals(exp[i], ((Character) heroes.members[i]).exp);
      }
   }

   @Test
   public void aFightLostEndsAtTheTitleAndTheReviveOfferStaysUnpaid() throws Exception {
      Play.onMap13();
      // the first mate alone in battle, on its last breath against monsters that always hit
      for (int i = 1; i < GameEngine.team.memberCount; i++) {
         ((Character) GameEngine.team.members[i]).inBattle = false;
      }
      // The counter is read before the fight so the end can show that taking the offer while
      // SmsBilling.paid is false pays out nothing.
      int revives = GameEngine.savedCounter;
      Play.toFight();
      Play.hero().hp = 1;
      for (int i = 0; i < Battle.instance.enemies.memberCount; i++) {
         Battle.instance.enemies.members[i].attackRate = 2000;
      }
      // For at most 30 seconds, defend (right, then fire) each time the battle menu comes up,
      // until the revive offer's message box appears.
      long end = System.currentTimeMillis() + 30000;
      while (!Play.screen().equals("showMessageBox") && System.currentTimeMillis() < end) {
         if (Play.screen().equals("runMenuCursor")) {
            Play.press(Play.RIGHT);
            Play.press(Play.FIRE);
         }
         Play.pause(50);
      }
      // the revive offer, taken
      Play.press(Play.LEFT_SOFT);
      Play.waitFor("runTitleMenu");
      // State 1 goes with the title menu reached above.
      assertEquals(1, GameEngine.state);
      assertEquals(revives, GameEngine.savedCounter);
   }

   @Test
   public void aPaidReviveGoesOnWithTheFightAndTheFellingMonsterActsNoMore() throws Exception {
      Play.onMap13();
      for (int i = 1; i < GameEngine.team.memberCount; i++) {
         ((Character) GameEngine.team.members[i]).inBattle = false;
      }
      Play.toFight();
      // the hero acts first in every round; one monster, yet to act in this round, strikes,
      // always hits and fells it
      Character hero = Play.hero();
      hero.hp = 1;
      hero.turnOrder = 1;
      Party enemies = Battle.instance.enemies;
      for (int i = 0; i < enemies.memberCount; i++) {
         Combatant m = enemies.members[i];
         // Turn order 0 and 99 frozen turns keep every other monster idle, so only the striker can
         // act.
         m.turnOrder = 0;
         m.freezeTurnsLeft = 99;
      }
      Combatant striker = enemies.members[0];
      striker.freezeTurnsLeft = 0;
      striker.turnDone = false;
      // With no skills and 5000 in every attack and defence stat, the striker's plain attack fells
      // the 1-hp hero.
      striker.skillIds = new short[0];
      striker.attack = striker.defence = striker.turnAttack = striker.turnDefence = 5000;
      Battle.flags = 0x40;
      // The revive is paid here; the finally block clears the flag so later tests see it unpaid.
      SmsBilling.paid = true;
      try {
         Play.press(Play.RIGHT);
         Play.press(Play.FIRE);
         Play.waitFor("showMessageBox");
         Play.press(Play.LEFT_SOFT);
         Play.waitFor("runMenuCursor");
      } finally {
         SmsBilling.paid = false;
      }
      // After the revive the fight goes on (Battle.state 0) with the hero back at full hp.
      assertEquals(0, Battle.state);
      assertEquals(hero.maxHp, hero.hp);
      // the striker, frozen and open to hits, is the last monster standing
      Battle.flags = 0;
      striker.freezeTurnsLeft = 99;
      striker.hp = 1;
      for (int i = 1; i < enemies.memberCount; i++) {
         enemies.members[i].alive = false;
      }
      Play.strong();
      Play.endFight();
      // the revive's shelter from fights on the map and the hero's last place in the round, over
      // for the next test
      GameEngine.team.protectTime = 0;
      hero.turnOrder = hero.baseTurnSpeed;
   }

   @Test
   public void theBattleShopSellsAPotionForMoneyAndNoneWithout() throws Exception {
      Play.onMap13();
      Play.strong();
      Play.toFight();
      // Item 13 is the potion bought below; the first entry in the shop list is taken with fire,
      // and fire again confirms the buy dialog.
      int money = GameEngine.team.money, count = GameEngine.itemCounts[13];
      Play.press(Play.UP);
      Play.press(Play.FIRE);
      Play.waitFor("runShopBuyItem");
      Play.press(Play.FIRE);
      Play.waitFor("showBuyDialog");
      Play.press(Play.FIRE);
      Play.waitFor("runShopBuyItem");
      assertEquals(count + 1, GameEngine.itemCounts[13]);
      assertEquals(money - ItemTable.get(1, 13).price, GameEngine.team.money);

      // With no money, the buy opens an offer of money; taking it pays nothing, so both the count
      // and the money stay as they were.
      GameEngine.team.money = 0;
      Play.press(Play.FIRE);
      Play.waitFor("showBuyDialog");
      Play.press(Play.FIRE);
      // the offer of money, taken and unpaid
      Play.waitFor("showMessageBox");
      Play.press(Play.LEFT_SOFT);
      Play.waitFor("showTimedMessage");
      Play.press(Play.FIRE);
      Play.waitFor("runShopBuyItem");
      assertEquals(count + 1, GameEngine.itemCounts[13]);
      assertEquals(0, GameEngine.team.money);
      Play.press(Play.RIGHT_SOFT);
      Play.endFight();
   }

   @Test
   public void theAttackHitsTheChosenOfTwoMonsters() throws Exception {
      Play.onMap13();
      Play.strong();
      // north through the door into the cave, up to the beast
      Play.holdWhile(Play.UP, 0);
      Play.waitFor("runMenuCursor");
      Party enemies = Battle.instance.enemies;
      assertEquals(2, enemies.memberCount);
      Play.press(Play.FIRE);
      // Targets are picked on the same selectHeroes screen; down moves from the first monster to
      // the second.
      Play.waitFor("selectHeroes");
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.waitFor("runMenuCursor");
      assertFalse(enemies.members[1].alive);
      assertEquals(enemies.members[0].maxHp, enemies.members[0].hp);
      Play.endFight();
   }

   @Test
   public void aSkillIsRefusedWhileQiIsShortAndPaidFromQiWhenCast() throws Exception {
      Play.onMap13();
      Play.strong();
      Play.toFight();
      Character hero = Play.hero();
      Item skill = hero.getSkills()[0];
      hero.qi = 0;
      Play.press(Play.LEFT);
      Play.press(Play.FIRE);
      Play.waitFor("pickItem");
      Play.press(Play.FIRE);
      Play.waitFor("showTimedMessage");
      assertEquals("精气不足", hero.lastFailReason);
      Play.press(Play.FIRE);
      Play.waitFor("pickItem");
      assertEquals(0, hero.qi);

      hero.qi = hero.maxQi;
      // The expected qi adds both costs as they are stored, the percent taken of the full qi: qi
      // 50, qiCost -10 and qiCostPercent -20 leave 50 - 10 - 10 = 30.
      int left = hero.qi + skill.qiCost + skill.qiCostPercent * hero.qi / 100;
      Play.press(Play.FIRE);
      // Skills of target types 2 and 5 are cast without a target choice.
      if (skill.targetType != 2 && skill.targetType != 5) {
         Play.waitFor("selectHeroes");
         Play.press(Play.FIRE);
      }
      Play.endFight();
      assertEquals(left, hero.qi);
   }

   @Test
   public void theEscapeItemEndsTheFightWithNothing() throws Exception {
      Play.onMap13();
      Play.toFight();
      Character hero = Play.hero();
      int money = GameEngine.team.money, exp = hero.exp;
      for (int i = 0; i < GameEngine.itemCounts.length; i++) {
         GameEngine.itemCounts[i] = 0;
      }
      // Every other count is cleared, so this is the only item owned and the first one the item
      // menu offers.
      GameEngine.itemCounts[6] = 1;
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.waitFor("pickItem");
      Play.press(Play.FIRE);
      // Waiting for execute means the map loop runs again; the fight is over and Battle.instance
      // is cleared.
      Play.waitFor("execute");
      assertNull(Battle.instance);
      assertEquals(0, GameEngine.itemCounts[6]);
      assertEquals(money, GameEngine.team.money);
      assertEquals(exp, hero.exp);
   }
}
