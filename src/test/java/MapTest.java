/*
 * Plays the game from a new game by key presses: walking against walls and through the north door,
 * the main menu's music switch and money offer, the item shop, and the forge of scene 14. Each
 * step waits through Play.waitFor for the named screen method before the next press, so a press is
 * not lost while a screen opens, and each test ends back on the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Walking, the main menu and the shops of scenes 13 and 14. */
@RunWith(InGame.class)
public class MapTest {
   private static void assertAt(int x, int y, int direction) {
      // Position and facing are compared as one string, so a failure shows all three.
      Sprite player = GameEngine.scene.player;
      assertEquals(x + "," + y + "," + direction,
            player.tileX + "," + player.tileY + "," + player.direction);
   }

   // from the start (10,11) through the north door (10,0)
   private static void toScene14() {
      Redrawable town = GameEngine.scene;
      Play.walk(Play.UP, 11);
      // waitForScene returns once the scene differs from the one walked out of.
      Play.waitForScene(town);
   }

   @Test
   public void wallsStopThePlayerAndTheDoorLeadsToScene14() {
      Play.newGame();
      assertAt(10, 11, 0);
      Play.walk(Play.RIGHT, 2);
      Play.walk(Play.DOWN, 2);
      // This press ends against a wall: the player stays at (12, 13).
      Play.press(Play.DOWN);
      assertAt(12, 13, 0);

      Play.walk(Play.LEFT, 2);
      Redrawable town = GameEngine.scene;
      // Thirteen steps up from (10, 13) reach the door row and load scene 14, arriving at (10, 22)
      // facing 3.
      Play.walk(Play.UP, 13);
      Play.waitFor("showLoadingBar");
      Play.waitForScene(town);
      assertEquals(14, GameEngine.sceneId);
      assertAt(10, 22, 3);
   }

   @Test
   public void mainMenuTogglesMusicAndRefusesUnpaidMoney() {
      Play.newGame();
      boolean music = MathUtil.musicOn;
      // The entry two up toggles music; two rounds bring it back to where it started.
      for (int i = 1; i <= 2; i++) {
         Play.press(Play.LEFT_SOFT);
         Play.waitFor("runMainMenu");
         Play.press(Play.UP, 2);
         Play.press(Play.FIRE);
         Play.waitFor("execute");
         assertEquals(i == 1 ? !music : music, MathUtil.musicOn);
      }

      // 购买金钱: the offer is asked for and refused by the billing stand-in
      int money = GameEngine.team.money;
      int asked = MathUtil.persistedCount;
      Play.press(Play.LEFT_SOFT);
      Play.waitFor("runMainMenu");
      Play.press(Play.DOWN, 3);
      Play.press(Play.FIRE);
      Play.waitFor("showMessageBox");
      Play.press(Play.FIRE);
      Play.waitFor("showTimedMessage");
      Play.press(Play.FIRE);
      Play.waitFor("runMainMenu");
      // The offer is counted once by persistedCount, and no money is added.
      assertEquals(asked + 1, MathUtil.persistedCount);
      assertEquals(money, GameEngine.team.money);
      Play.press(Play.RIGHT_SOFT);
      Play.waitFor("execute");
   }

   @Test
   public void itemShopSellsOnlyForEnoughMoney() {
      Play.newGame();
      Play.walk(Play.RIGHT, 3);
      Play.walk(Play.UP, 2);
      Play.press(Play.RIGHT);
      Play.press(Play.FIRE);
      Play.waitFor("showChoiceMenu");
      Play.press(Play.FIRE);
      Play.waitFor("runItemMenu");
      // The first potion of the shop, taken from shopTable[7][1][0].
      Item potion = ItemTable.get(1, GameEngine.shopTable[7][1][0]);
      int money = GameEngine.team.money;
      Play.press(Play.FIRE);
      Play.waitFor("showBuyDialog");
      Play.press(Play.FIRE);
      Play.waitFor("runItemMenu");
      assertEquals(1, GameEngine.itemCounts[potion.id]);
      assertEquals(money - potion.price, GameEngine.team.money);

      // short of money: 您的钱不够! and the money offer, declined
      GameEngine.team.money = potion.price - 1;
      Play.press(Play.FIRE);
      Play.waitFor("showBuyDialog");
      Play.press(Play.FIRE);
      Play.waitFor("showMessageBox");
      // Right soft declines the offer; nothing is bought and the money stays.
      Play.press(Play.RIGHT_SOFT);
      Play.waitFor("runItemMenu");
      assertEquals(1, GameEngine.itemCounts[potion.id]);
      assertEquals(potion.price - 1, GameEngine.team.money);
      Play.press(Play.RIGHT_SOFT);
      Play.waitFor("showChoiceMenu");
      Play.press(Play.RIGHT_SOFT);
      Play.waitFor("execute");
   }

   @Test
   public void forgeTakesItsCostAndGivesAnotherWeapon() {
      Play.newGame();
      Party team = GameEngine.team;
      Character lead = (Character) team.members[0];
      // Wears the kind's weapon at tier index 3.
      lead.equip(0, ItemTable.get(0, GameEngine.weaponTable[lead.kind][3]));
      int sword = lead.getEquipment(0).id;
      team.money = 1000;
      toScene14();
      Play.walk(Play.UP, 4);
      Play.walk(Play.LEFT, 4);
      Play.press(Play.LEFT);
      Play.press(Play.FIRE);
      Play.waitFor("showChoiceMenu");
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.waitFor("showChoiceMenu");
      Play.press(Play.FIRE);
      Play.waitFor("showTimedMessage");
      Play.press(Play.FIRE);
      // success gives the next tier (and a second message), failure the broken weapon
      int next = team.getTradeLimit(sword + 1, 0, true);
      if (next == 1) {
         Play.waitFor("showTimedMessage");
         Play.press(Play.FIRE);
      }
      Play.waitFor("showChoiceMenu");
      // Either way the cost is paid, the old sword is gone from hand and bag, and the team holds
      // exactly one of the next tier or the weapon at index 2.
      assertEquals(1000 - GameEngine.upgradeCosts[0], team.money);
      assertNull(lead.getEquipment(0));
      assertEquals(0, team.getTradeLimit(sword, 0, true));
      assertEquals(1, next + team.getTradeLimit(GameEngine.weaponTable[lead.kind][2], 0, true));
      Play.press(Play.RIGHT_SOFT);
      Play.waitFor("execute");
   }
}
