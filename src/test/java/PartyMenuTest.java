/*
 * Drives the party menu by key presses in the running game and checks the game state after each
 * step. Every test starts with Play.newGame, standing on the map, then opens one tab with openTab,
 * which presses the right soft key and turns right once per tab, waiting for each tab's loop. Each
 * press is followed by a wait for the screen loop it should lead to, so a wrong step fails at once
 * with the loop the game stands in. Tests end with close, which waits until the map loop runs
 * again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The party menu's four tabs, opened with the right soft key on the map. */
@RunWith(InGame.class)
public class PartyMenuTest {
   /**
    * The cast is needed because the team's members array has the wider Combatant type used in
    * battle; a member of another type would throw ClassCastException.
    */
   private static Character member(int i) {
      return (Character) GameEngine.team.members[i];
   }

   /**
    * Tab 0, the status screen, is reached by the soft key alone; each further tab takes one
    * nextTab and a wait for the item-menu loop, so tab 2 takes two turns right.
    */
   private static void openTab(int tab) {
      Play.press(Play.RIGHT_SOFT);
      Play.waitFor("runStatusScreen");
      for (int i = 0; i < tab; i++) {
         Play.nextTab();
         Play.waitFor("runItemMenu");
      }
   }

   /**
    * From a tab's top level the right soft key leaves the menu; waiting for execute makes sure the
    * map loop runs before the next test starts.
    */
   private static void close() {
      Play.press(Play.RIGHT_SOFT);
      Play.waitFor("execute");
   }

   @Test
   public void statusShowsTheStatsAndChangesEquipment() {
      Play.newGame();
      openTab(0);
      // The first entry of the member's choice menu ends in a message waiting for a key, and
      // dismissing it leads back to the status screen.
      Play.press(Play.FIRE);
      Play.waitFor("showChoiceMenu");
      Play.press(Play.FIRE);
      Play.waitFor("waitForKey");
      Play.press(Play.FIRE);
      Play.waitFor("runStatusScreen");

      // 更换装备: the weapon slot offers the lead's sword after 卸下装备
      Play.press(Play.FIRE);
      Play.waitFor("showChoiceMenu");
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.waitFor("runItemMenu");
      Play.press(Play.FIRE);
      Play.waitFor("showChoiceMenu");
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.waitFor("waitForKey");
      Play.press(Play.FIRE);
      Play.waitFor("runItemMenu");
      // Slot 0 holding item id 0 shows that the sword picked in the item menu went back on the
      // lead.
      assertEquals(0, member(0).getEquipment(0).id);
      // The soft key steps back one level only, from the item list to the status screen, so close
      // still has to leave the menu.
      Play.press(Play.RIGHT_SOFT);
      Play.waitFor("runStatusScreen");
      close();
   }

   @Test
   public void equipTabFitsWhoMayWearIt() {
      Play.newGame();
      openTab(1);
      // the bag lists the lead's sword first; the second member is refused
      Play.press(Play.FIRE);
      Play.waitFor("showChoiceMenu");
      Play.press(Play.FIRE);
      Play.waitFor("showChoiceMenu");
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.waitFor("showTimedMessage");
      // The refusal is read from the member's last fail reason, matched anywhere in the text
      // rather than in full.
      assertTrue(member(1).lastFailReason.indexOf("不能装备") >= 0);
      Play.press(Play.FIRE);
      Play.waitFor("runItemMenu");
      assertNull(member(1).getEquipment(0));

      // The same path as above without the DOWN press picks the first member, the lead, who may
      // wear the sword.
      Play.press(Play.FIRE);
      Play.waitFor("showChoiceMenu");
      Play.press(Play.FIRE);
      Play.waitFor("showChoiceMenu");
      Play.press(Play.FIRE);
      Play.waitFor("waitForKey");
      Play.press(Play.FIRE);
      Play.waitFor("runItemMenu");
      assertEquals(0, member(0).getEquipment(0).id);
      assertEquals(0, GameEngine.team.getTradeLimit(0, 0, true));
      close();
   }

   @Test
   public void itemTabUsesAPotion() {
      Play.newGame();
      Item potion = ItemTable.get(1, 0);
      GameEngine.itemCounts[potion.id] = 1;
      member(0).hp = 1;
      openTab(2);
      Play.press(Play.FIRE);
      Play.waitFor("showChoiceMenu");
      Play.press(Play.FIRE);
      Play.waitFor("showChoiceMenu");
      Play.press(Play.FIRE);
      Play.waitFor("waitForKey");
      // The expected hp is capped at maxHp: from 1 hp with a restore of 50 and maxHp 40 the lead
      // stands at 40, not 51.
      assertEquals(Math.min(1 + potion.hpRestore, member(0).maxHp), member(0).hp);
      Play.press(Play.FIRE);
      Play.waitFor("runItemMenu");
      // The count was set to exactly 1 above, so one use must leave none.
      assertEquals(0, GameEngine.itemCounts[potion.id]);
      close();
   }

   @Test
   public void lineUpTogglesUpToThreeAndKeepsTheLead() {
      Play.newGame();
      openTab(3);
      // A new game starts with member 1 fighting and member 3 not, which the toggles below rely
      // on.
      assertTrue(member(1).inBattle);
      assertFalse(member(3).inBattle);
      // The cursor starts on the lead's row; one DOWN reaches member 1, and two FIRE presses
      // toggle it off and on again.
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.waitFor("runItemMenu");
      assertFalse(member(1).inBattle);
      Play.press(Play.FIRE);
      Play.waitFor("runItemMenu");
      assertTrue(member(1).inBattle);

      // a fourth fighter is refused (最多三人参战)
      Play.press(Play.DOWN, 2);
      Play.press(Play.FIRE);
      Play.waitFor("showTimedMessage");
      Play.waitFor("runItemMenu");
      assertFalse(member(3).inBattle);

      // the lead stays (主角必须加入战斗)
      Play.press(Play.UP, 3);
      Play.press(Play.FIRE);
      Play.waitFor("showTimedMessage");
      Play.waitFor("runItemMenu");
      assertTrue(member(0).inBattle);
      close();
   }

   /** An artifact's menu offers 神器鉴赏 as its third entry. */
   @Test
   public void equipTabShowsAnArtifact() {
      Play.newGame();
      GameEngine.team.addEquipment(44, 1);
      // The index of item 44 in this listing is taken as the number of DOWN presses that reach it
      // on the equip tab.
      Item[] bag = GameEngine.team.listEquipment(new int[] {0, 1, 2, 3});
      int at = 0;
      while (bag[at].id != 44) {
         at++;
      }
      openTab(1);
      Play.press(Play.DOWN, at);
      Play.press(Play.FIRE);
      Play.waitFor("showChoiceMenu");
      Play.press(Play.DOWN, 2);
      Play.press(Play.FIRE);
      Play.waitFor("showArtifact");
      Play.press(Play.RIGHT_SOFT);
      Play.waitFor("runItemMenu");
      close();
   }
}
