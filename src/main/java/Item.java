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

   public Item() {
   }

   // a copy for the bag lists, which carry their own count
   public Item(Item o, int count) {
      this.count = count;
      id = o.id; name = o.name; description = o.description; kind = o.kind;
      price = o.price; sellPrice = o.sellPrice; slot = o.slot; role = o.role; minLevel = o.minLevel;
      usable = o.usable; targetType = o.targetType; targetCount = o.targetCount;
      affectsDead = o.affectsDead; consumesTurn = o.consumesTurn; escape = o.escape;
      hpCost = o.hpCost; hpCostPercent = o.hpCostPercent; qiCost = o.qiCost; qiCostPercent = o.qiCostPercent;
      angerCost = o.angerCost; angerCostPercent = o.angerCostPercent; effectKind = o.effectKind;
      damageBonus = o.damageBonus; castEffect = o.castEffect; hitEffect = o.hitEffect;
      focusTiming = o.focusTiming; effectDelay = o.effectDelay; shakeMode = o.shakeMode; flashMode = o.flashMode;
      dimBackground = o.dimBackground; highlightCaster = o.highlightCaster;
      highlightTarget = o.highlightTarget; centerSprites = o.centerSprites;
      freezeChance = o.freezeChance; freezeTurns = o.freezeTurns; burnChance = o.burnChance;
      burnTurns = o.burnTurns; chaosChance = o.chaosChance; chaosTurns = o.chaosTurns;
      hpRestore = o.hpRestore; hpRestorePercent = o.hpRestorePercent; qiRestore = o.qiRestore;
      qiRestorePercent = o.qiRestorePercent; angerRestore = o.angerRestore; angerRestorePercent = o.angerRestorePercent;
      curesFreeze = o.curesFreeze; curesBurn = o.curesBurn; curesChaos = o.curesChaos;
      heal = o.heal; healPercent = o.healPercent; qiHeal = o.qiHeal; qiHealPercent = o.qiHealPercent;
      buffTurns = o.buffTurns; attackBuffPercent = o.attackBuffPercent; defenceBuffPercent = o.defenceBuffPercent;
      stats = o.stats;
   }
}
