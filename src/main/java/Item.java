/**
 * One entry of the item tables: equipment (table 0), items (table 1) and skills (table 2).
 * stats holds the seven values of Character.getStats (attack, defence, maxHp, maxQi, speed,
 * critical, luck): what equipment adds while worn and what a book adds to the base stats.
 * role is the only role that may wear a piece of equipment, or -1 for every role.
 */
public class Item {
   public short id;
   public String name, description;
   public short kind;
   public int price;
   public short sellPrice;
   // how many the bag holds, set by the bag's lists
   public int count;
   public short slot, role;
   public short minLevel;
   public boolean usable;
   public short targetType, targetCount;
   public boolean affectsDead, consumesTurn, escape;
   public int hpCost, hpCostPercent, qiCost, qiCostPercent, angerCost, angerCostPercent;
   public short effectKind;
   public int damageBonus;
   public short castEffect, hitEffect, focusTiming, effectDelay, shakeMode, flashMode;
   public boolean dimBackground, highlightCaster, highlightTarget, centerSprites;
   public short freezeChance, freezeTurns, burnChance, burnTurns, chaosChance, chaosTurns;
   public int hpRestore, hpRestorePercent, qiRestore, qiRestorePercent, angerRestore, angerRestorePercent;
   public boolean curesFreeze, curesBurn, curesChaos;
   public int heal, healPercent, qiHeal, qiHealPercent;
   public short buffTurns, attackBuffPercent, defenceBuffPercent;
   public int[] stats = new int[7];
}
