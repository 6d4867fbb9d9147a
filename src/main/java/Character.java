import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A party member and battle hero, loaded from MateData.bin. kind is the role 0..3. It wears up
 * to four pieces of equipment (slot 0 weapon, 1..3 the others) whose stats add to the refreshed
 * stats; the seven stats are attack, defence (the two ends of the damage range), maxHp, maxQi,
 * speed, critical and luck.
 */
public class Character extends Combatant {
   // qi at level 1 and per level, by role
   private static final int[] QI_BASE = { 40, 40, 60, 50 };
   private static final int[] QI_GROWTH = { 4, 4, 6, 5 };
   private static final String[] STAT_NAMES = { "攻击下限", "攻击上限", "生命上限", "精气上限", "护体", "暴击", "闪避" };

   public int exp;
   public boolean inBattle, available;
   public int[] skillCache = new int[0];
   private Item[] equipment = new Item[4];

   /**
    * Reads the record; a mate of group 0 starts available and in battle, with nothing worn.
    */
   public void load(DataInputStream d) {
      super.load(d);
      exp = 0;
      equipment = new Item[4];
      inBattle = available = groupId == 0;
   }

   public void initStats() {
      baseMaxQi = QI_BASE[kind] + QI_GROWTH[kind] * (level - 1);
      baseMaxAnger = GameEngine.bonusG ? 300 : 100;
      refresh();
   }

   public void refresh() {
      resetToBase();
      for (int i = 0; i < equipment.length; i++) {
         if (equipment[i] != null) {
            int[] s = equipment[i].stats;
            attack += s[0];
            defence += s[1];
            maxHp += s[2];
            maxQi += s[3];
            speed += s[4];
            critical += s[5];
            luck += s[6];
         }
      }
      saveTurnStats();
   }

   /**
    * Wears item in the slot (null takes the piece off). The worn piece goes back to the bag and
    * the new one leaves it.
    */
   public void equip(int slot, Item item) {
      if (equipment[slot] != null) {
         GameEngine.team.addEquipment(equipment[slot].id, 1);
      }
      equipment[slot] = null;
      if (item != null) {
         GameEngine.team.removeEquipment(item.id, 1);
         equipment[slot] = ItemTable.get(0, item.id);
      }
      refresh();
      hp = Math.min(hp, maxHp);
      qi = Math.min(qi, maxQi);
   }

   public Item getEquipment(int slot) {
      return equipment[slot];
   }

   // bag equipment of the slot that this member may wear, other than the piece worn
   public Item[] getCandidates(Item current, int slot) {
      Item[] bag = GameEngine.team.listEquipment(new int[] { slot });
      int n = 0;
      for (int i = 0; i < bag.length; i++) {
         if (canUse(0, bag[i]) && (current == null || bag[i].id != current.id)) {
            bag[n++] = bag[i];
         }
      }
      Item[] list = new Item[n];
      System.arraycopy(bag, 0, list, 0, n);
      return list;
   }

   public int[] getStatDelta(Item item) {
      int[] delta = new int[7];
      Item worn = equipment[item.slot];
      for (int i = 0; i < delta.length; i++) {
         delta[i] = item.stats[i] - (worn != null ? worn.stats[i] : 0);
      }
      return delta;
   }

   public int[] getStats() {
      return new int[] { attack, defence, maxHp, maxQi, speed, critical, luck };
   }

   public Item[] getSkills() {
      Item[] skills = new Item[skillIds.length];
      for (int i = 0; i < skillIds.length; i++) {
         skills[i] = ItemTable.get(2, skillIds[i]);
      }
      return skills;
   }

   /**
    * type 0 wear, 1 use, 2 cast. On refusal the reason is in lastFailReason.
    */
   public boolean canUse(int type, Item item) {
      switch (type) {
         case 0:
            if (item.role >= 0 && item.role != kind) {
               lastFailReason = name + "不能装备" + item.name;
               return false;
            }
            if (level < item.minLevel) {
               lastFailReason = item.minLevel + "级可以装备";
               return false;
            }
            return true;
         case 1:
            if (item.kind == 0 && !alive && !item.affectsDead) {
               lastFailReason = name + "已经阵亡";
               return false;
            }
            if (item.kind == 1 && level < item.minLevel) {
               lastFailReason = item.minLevel + "级可用";
               return false;
            }
            return true;
         default:
            return checkCost(2, item);
      }
   }

   /**
    * Outside battle: restores and cures through applyItem, a book adds its stats to the base
    * stats and leaves the result text in lastFailReason.
    */
   public void useItem(Party party, Item item) {
      if (item.kind != 1) {
         applyItem(party, item);
         return;
      }
      int[] s = item.stats;
      baseAttack += s[0];
      baseDefence += s[1];
      baseMaxHp += s[2];
      baseMaxQi += s[3];
      baseSpeed += s[4];
      baseCritical += s[5];
      baseLuck += s[6];
      refresh();
      StringBuffer text = new StringBuffer(name).append("研读").append(item.name);
      for (int i = 0; i < s.length; i++) {
         if (s[i] != 0) {
            text.append('|').append(STAT_NAMES[i]).append('+').append(i < 5 ? s[i] : s[i] / 100);
            if (i >= 5) {
               text.append('%');
            }
         }
      }
      lastFailReason = text.toString();
   }

   public int selectAction(boolean auto) {
      return auto ? 1 : GameScreen.runMenuCursor(this);
   }

   // automatic: the first attack skill that can be paid for
   public Item selectSkill(boolean auto) {
      Item[] skills = getSkills();
      if (!auto) {
         return GameScreen.pickItem(skills, this, 2);
      }
      for (int i = 0; i < skills.length; i++) {
         if (skills[i].kind == 0 && checkCost(2, skills[i])) {
            return skills[i];
         }
      }
      return null;
   }

   // restores and cures, which battle allows; none when automatic
   public Item selectItem(Party own, boolean auto) {
      if (auto) {
         return null;
      }
      return GameScreen.pickItem(GameEngine.team.listItems(new int[] { 0, 2 }, true), this, 1);
   }

   // a fallen member drops its statuses and their effect
   public void afterAttacked(Party own, Party enemies, Combatant attacker) {
      if (!alive) {
         freezeTurnsLeft = burnTurnsLeft = chaosTurnsLeft = 0;
         effect.stop(false);
      }
   }

   public void setAction(int action) {
      sprite.setAction(action, action == 0);
   }

   public void writeSave(DataOutputStream d) throws IOException {
      d.writeShort(level);
      d.writeInt(exp);
      d.writeInt(hp);
      d.writeInt(qi);
      d.writeInt(anger);
      d.writeBoolean(alive);
      d.writeBoolean(inBattle);
      d.writeBoolean(available);
      int[] base = { baseMaxHp, baseMaxQi, baseMaxAnger, baseAttack, baseDefence, baseSpeed, baseCritical, baseLuck };
      for (int i = 0; i < base.length; i++) {
         d.writeInt(base[i]);
      }
      for (int i = 0; i < equipment.length; i++) {
         d.writeShort(equipment[i] != null ? equipment[i].id : -1);
      }
      d.writeShort(skillIds.length);
      for (int i = 0; i < skillIds.length; i++) {
         d.writeShort(skillIds[i]);
      }
   }

   public void readSave(DataInputStream d) throws IOException {
      level = d.readShort();
      exp = d.readInt();
      hp = d.readInt();
      qi = d.readInt();
      anger = d.readInt();
      alive = d.readBoolean();
      inBattle = d.readBoolean();
      available = d.readBoolean();
      baseMaxHp = d.readInt();
      baseMaxQi = d.readInt();
      baseMaxAnger = d.readInt();
      baseAttack = d.readInt();
      baseDefence = d.readInt();
      baseSpeed = d.readInt();
      baseCritical = d.readInt();
      baseLuck = d.readInt();
      for (int i = 0; i < equipment.length; i++) {
         int id = d.readShort();
         equipment[i] = id < 0 ? null : ItemTable.get(0, id);
      }
      skillIds = new short[d.readShort()];
      for (int i = 0; i < skillIds.length; i++) {
         skillIds[i] = d.readShort();
      }
      refresh();
   }
}
