/*
 * Models one side's fighter in a turn-based battle: it keeps stats, runs a turn, resolves attacks,
 * skills, items and status effects, and draws the fighter with bouncing damage numbers. Stats have
 * three layers. load or the copy constructor fills base values, resetToBase copies them to current
 * values, and saveTurnStats or updateBuff derives the turn values that the damage and hit formulas
 * read. A turn runs from takeTurn to chooseAction, then to one action method, then to strike or
 * skillHit, which record a signed amount that changeHp applies and paint shows. Static fields
 * carry the combo hit count and limit between comboSkill, useSkill and paint, and subclasses
 * supply action choice, skill and item choice, the reaction to a hit and sprite actions.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Combatant {

	public short kind;
	public String name, spriteName;
	/**
	 * Each stat exists as base, current and turn values; the combat formulas read only the turn
	 * values, so a change to a current value takes effect after saveTurnStats or updateBuff runs.
	 */
	public int baseMaxHp, hp, maxHp;
	public int baseMaxQi, qi, maxQi;
	public int baseMaxAnger, anger, maxAnger;
	public int baseAttack, attack, turnAttack;
	public int baseDefence, defence, turnDefence;
	public int baseSpeed, speed, turnSpeed;
	public int baseLuck, luck, turnLuck;
	public int baseCritical, critical, turnCritical;
	/**
	 * Rates are percentages: strike compares MathUtil.random(99) with turnAttackRate, and damage
	 * is scaled by (100 - turnDefenceRate) / 100.
	 */
	public short baseAttackRate, attackRate, turnAttackRate;
	public short baseDefenceRate, defenceRate, turnDefenceRate;
	/**
	 * Multiplied by the defender's turnSpeed and subtracted from scaled damage, so defend raises
	 * it indirectly.
	 */
	public short flatDefence;
	/**
	 * Each chance is reduced by the target's matching resist before it is compared with
	 * MathUtil.random(99); the turns value sets how long the status lasts.
	 */
	public short baseIceChance, iceChance, turnIceChance;
	public short baseFreezeTurns, freezeTurns, turnFreezeTurns;
	public short baseIceResist, iceResist, turnIceResist;
	public short baseBurnChance, burnChance, turnBurnChance;
	public short baseBurnTurns, burnTurns, turnBurnTurns;
	public short baseBurnResist, burnResist, turnBurnResist;
	public short baseChaosChance, chaosChance, turnChaosChance;
	public short baseChaosTurns, chaosTurns, turnChaosTurns;
	public short baseChaosResist, chaosResist, turnChaosResist;
	/**
	 * load starts turnOrder at baseTurnSpeed; strike adds a third of the attacker-minus-target
	 * turnOrder difference to the hit rate, and defend adds turnOrder to turnSpeed.
	 */
	public short baseTurnSpeed, turnOrder;
	public int level = 0;
	public short[] skillIds = new short[0];
	public String tag;
	public short groupId = -1;
	public short width, height;
	public short posX = 20, posY = 20;
	public String talkText;
	/**
	 * talkPhase 0 shows talkText before a normal attack and 1 after it; talkChance is the percent
	 * chance per attack.
	 */
	public short talkPhase, talkChance;
	public boolean skipped;
	public Sprite sprite, effect, hitMarker;
	public boolean turnDone, showMarker, alive = true;
	/**
	 * Status counters are decremented in takeTurn; applyStatusFrom and applySkillStatus set one
	 * counter and zero the other two. buffTurns -1 means no buff.
	 */
	public short chaosTurnsLeft, burnTurnsLeft, freezeTurnsLeft, buffTurns;
	public int defenceBuff, attackBuff, speedBuff;
	/**
	 * hitFlags, damageHistory, displayTimers and floatingNumbers form five-slot ring buffers
	 * indexed by floatIndex; floatingNumbers holds x offset, height, x speed and y speed for each
	 * slot.
	 */
	public boolean[] hitFlags = new boolean[5];
	/**
	 * strike sets this before its rolls, and changeHp clears it, so it stays true only after a
	 * miss or dodge; paint then draws dodge text in place of numbers in every visible slot.
	 */
	private boolean dodged;
	private int[] damageHistory = new int[5];
	public int[] displayTimers = new int[5];
	public int[][] floatingNumbers = new int[5][4];
	public String lastFailReason;
	/**
	 * floatStart is the oldest slot paint still visits, and floatIndex is the next slot changeHp
	 * writes.
	 */
	public int floatStart = 0, floatIndex = 0;
	/**
	 * Shared by every instance: comboSkill counts hits in hitCounter, checkComboInput raises
	 * maxHits, paint shows the count, and useSkill restores both after any skill.
	 */
	private static int hitCounter = 0, maxHits = 3;
	/**
	 * inSkillAnim enables the hit counter in paint; rageBurst is set on every third combo hit and
	 * makes skillHit play effect 11.
	 */
	private static boolean inSkillAnim = false, rageBurst = false;
	// value of maxHits when the class is loaded, before combo input can raise it
	private static final int skillHitLimit = maxHits;

	public Combatant() {}

	/**
	 * Copies identity, position, talk data, skills and base stats only. Current and turn stats,
	 * hp, statuses, effect and hitMarker keep their field defaults until resetToBase or beginTurn
	 * runs or the fields are assigned elsewhere.
	 */
	public Combatant(Combatant other) {
		name = other.name;
		spriteName = other.spriteName;
		kind = other.kind;
		tag = other.tag;
		groupId = other.groupId;
		skillIds = MathUtil.copy(other.skillIds);
		// A null source sprite leaves this copy's sprite null.
		if(other.sprite != null)
			sprite = other.sprite.copy();
		turnOrder = other.turnOrder;
		level = other.level;
		talkText = other.talkText;
		talkPhase = other.talkPhase;
		talkChance = other.talkChance;
		width = other.width;
		height = other.height;
		posX = other.posX;
		posY = other.posY;
		baseAttack = other.baseAttack;
		baseDefence = other.baseDefence;
		baseSpeed = other.baseSpeed;
		baseLuck = other.baseLuck;
		baseCritical = other.baseCritical;
		baseMaxHp = other.baseMaxHp;
		baseMaxQi = other.baseMaxQi;
		baseMaxAnger = other.baseMaxAnger;
		baseAttackRate = other.baseAttackRate;
		baseDefenceRate = other.baseDefenceRate;
		flatDefence = other.flatDefence;
		baseIceChance = other.baseIceChance;
		baseFreezeTurns = other.baseFreezeTurns;
		baseIceResist = other.baseIceResist;
		baseBurnChance = other.baseBurnChance;
		baseBurnTurns = other.baseBurnTurns;
		baseBurnResist = other.baseBurnResist;
		baseChaosChance = other.baseChaosChance;
		baseChaosTurns = other.baseChaosTurns;
		baseChaosResist = other.baseChaosResist;
	}

	/**
	 * Reads a fixed field order, so the order here must match the data that was written. Base qi
	 * and anger are not read and keep their previous values.
	 */
	public void load(DataInputStream stream) {
		try {
			name = stream.readUTF();
			spriteName = stream.readUTF();
			kind = stream.readShort();
			// Reads and discards a short to stay aligned with the next field; the later bare
			// readShort calls do the same.
			stream.readShort();
			baseAttack = stream.readInt();
			baseDefence = stream.readInt();
			baseSpeed = stream.readInt();
			baseLuck = stream.readInt();
			baseCritical = stream.readInt();
			baseMaxHp = stream.readInt();
			stream.readShort();
			baseAttackRate = stream.readShort();
			baseDefenceRate = stream.readShort();
			flatDefence = stream.readShort();
			stream.readShort();
			stream.readShort();
			baseIceResist = stream.readShort();
			baseIceChance = stream.readShort();
			baseFreezeTurns = stream.readShort();
			baseBurnResist = stream.readShort();
			baseBurnChance = stream.readShort();
			baseBurnTurns = stream.readShort();
			baseChaosResist = stream.readShort();
			baseChaosChance = stream.readShort();
			baseChaosTurns = stream.readShort();
			baseTurnSpeed = stream.readShort();
			turnOrder = baseTurnSpeed;
			// Read unsigned, so level ranges from 0 to 65535.
			level = stream.readUnsignedShort();
			tag = stream.readUTF();
			groupId = stream.readShort();
			talkText = stream.readUTF();
			talkPhase = stream.readShort();
			talkChance = stream.readShort();
			width = stream.readShort();
			height = stream.readShort();
			// The skill list is a short count followed by that many short ids.
			skillIds = new short[stream.readShort()];
			for(int i = 0; i < skillIds.length; ++i)
				skillIds[i] = stream.readShort();
		} catch (IOException e) {
		}
	}

	/**
	 * hp, qi and anger themselves are left unchanged; only the limits and stats are reset.
	 */
	public void resetToBase() {
		maxHp = baseMaxHp;
		maxQi = baseMaxQi;
		maxAnger = baseMaxAnger;
		attack = baseAttack;
		defence = baseDefence;
		speed = baseSpeed;
		luck = baseLuck;
		critical = baseCritical;
		attackRate = baseAttackRate;
		defenceRate = baseDefenceRate;
		iceChance = baseIceChance;
		freezeTurns = baseFreezeTurns;
		iceResist = baseIceResist;
		burnChance = baseBurnChance;
		burnTurns = baseBurnTurns;
		burnResist = baseBurnResist;
		chaosChance = baseChaosChance;
		chaosTurns = baseChaosTurns;
		chaosResist = baseChaosResist;
	}

	public void saveTurnStats() {
		turnAttack = attack;
		turnDefence = defence;
		turnSpeed = speed;
		turnLuck = luck;
		turnCritical = critical;
		turnAttackRate = attackRate;
		turnDefenceRate = defenceRate;
		turnIceChance = iceChance;
		turnFreezeTurns = freezeTurns;
		turnIceResist = iceResist;
		turnBurnChance = burnChance;
		turnBurnTurns = burnTurns;
		turnBurnResist = burnResist;
		turnChaosChance = chaosChance;
		turnChaosTurns = chaosTurns;
		turnChaosResist = chaosResist;
	}

	/**
	 * Refills hp and qi to the maxHp and maxQi set by the last resetToBase, revives the fighter
	 * and clears statuses and buff. Anger is left unchanged.
	 */
	public void beginTurn() {
		alive = true;
		hp = maxHp;
		qi = maxQi;
		buffTurns = -1;
		chaosTurnsLeft = 0;
		freezeTurnsLeft = 0;
		burnTurnsLeft = 0;
		saveTurnStats();
	}

	/**
	 * Drops all current-stat changes and rebuilds turn stats from base values.
	 */
	public void refresh() {
		resetToBase();
		saveTurnStats();
	}

	/**
	 * flags bits: 2 blocks when not alive, 4 when confused, 8 when burning and 16 when frozen.
	 * With 0 the method always returns true.
	 */
	public boolean canAct(int flags) {
		if(!alive && (flags & 2) != 0) 
			return false;
		if(chaosTurnsLeft > 0 && (flags & 4) != 0)
			return false;
		if(burnTurnsLeft > 0 && (flags & 8) != 0)
			return false;
		if(freezeTurnsLeft > 0 && (flags & 16) != 0)
			return false;
		return true;
	}

	/**
	 * Dead fighters keep their flags. For a living one this clears per-turn display state, and
	 * updateBuff uses up one buff turn.
	 */
	public void resetTurn() {
		if(alive) {
			turnDone = showMarker = false;
			setAction(0);
			for(int i = 0; i < hitFlags.length; ++i)
				hitFlags[i] = false;
			floatIndex = floatStart = 0;
			updateBuff();
		}
	}

	/**
	 * While a buff lasts, its bonuses are added to the turn stats, and buffTurns -1 means no
	 * buff. The counter is decremented before use, so buffTurns 3 covers the applySupport call and
	 * two later resetTurn calls.
	 */
	private void updateBuff() {
		if(buffTurns > 0) {
			--buffTurns;
			turnAttack = attack + attackBuff;
			turnDefence = defence + defenceBuff;
			turnSpeed = speed + speedBuff;
		} else {
			turnAttack = attack;
			turnDefence = defence;
			turnSpeed = speed;
		}
	}

	/**
	 * Returns 0 when the action was cancelled, 2 when the battle has ended, and 1 when the turn is
	 * done. Dead or frozen fighters skip the action but still count down statuses. After the chaos
	 * swap, own and enemies stay swapped for the rest of the method, including the escape check.
	 */
	public int takeTurn(Party own, Party enemies, boolean auto) {
		if(alive && freezeTurnsLeft <= 0) {
			// a confused combatant acts automatically with the sides swapped
			if(chaosTurnsLeft > 0) {
				auto = true;
				Party swap = own;
				own = enemies;
				enemies = swap;
			}
			// Stops the looping status effect so the action animations can use the effect sprite.
			effect.stop(false);
			int result = chooseAction(own, enemies, auto);
			// A cancel or battle end returns at once, so no status counter ticks on that call.
			if(result != 1)
				return result;
			showMarker = false;
		}
		// Once the party has escaped, the turn ends without counting down statuses.
		if(own.escaped) {
			turnDone = true;
			return 1;
		}
		if(chaosTurnsLeft > 0)
			--chaosTurnsLeft;
		// Burn is decremented before damage, so its last turn deals nothing: burnTurnsLeft 3 hurts
		// on two calls. No burn ticks once every enemy is down.
		if(burnTurnsLeft > 0 && enemies.aliveCount() > 0) {
			--burnTurnsLeft;
			if(burnTurnsLeft > 0) {
				effect.play(2, true, false, true, false, posX, posY);
				// Negation binds first, so maxHp 95 gives -950 / 100 = -9, truncated toward zero.
				changeHp(-maxHp * 10 / 100);
				GameScreen.redrawBattle(8);
				effect.stop(false);
				afterAttacked(own, enemies, null);
				GameScreen.redrawBattle(5);
			}
			// State 2 means the battle is over; offerRevive may reset it to 0 so the fight goes
			// on.
			Battle.instance.checkEnd();
			if(Battle.state == 2)
				offerRevive();
			if(Battle.state == 2)
				return 2;
		}
		if(freezeTurnsLeft > 0)
			--freezeTurnsLeft;
		turnDone = true;
		return 1;
	}

	/**
	 * Loops until an action method returns true. A false return, such as a cancelled target
	 * choice, an unaffordable skill or an item that does not use the turn, asks for a new action.
	 * Action -1 returns 0, 0 ends the turn without acting, and unknown codes ask again.
	 */
	public int chooseAction(Party own, Party enemies, boolean auto) {
		boolean done = false;
		while(!done) {
			int action = selectAction(auto);
			showMarker = false;
			switch(action) {
			case -1:
				GameScreen.setCaption("\u53d6\u6d88\u51fa\u624b");
				return 0;
			case 0:
				GameScreen.setCaption("\u672a\u51fa\u624b");
				done = true;
				break;
			case 1:
				GameScreen.setCaption("\u666e\u901a\u653b\u51fb");
				done = normalAttack(own, enemies, auto);
				break;
			case 2:
				GameScreen.setCaption("\u91ca\u653e\u6280\u80fd");
				done = useSkill(own, enemies, auto);
				break;
			case 3:
				GameScreen.setCaption("\u4f7f\u7528\u7269\u54c1");
				done = useItem(own, enemies, auto);
				break;
			case 4:
				GameScreen.setCaption("\u9632\u5fa1\u653b\u51fb");
				done = defend();
				break;
			case 5:
				GameScreen.setCaption("\u5546\u5e97\u8d2d\u7269");
				done = openShop(own);
				break;
			default:
				break;
			}
			// Checked after every attempt, even a failed one, so a battle ended by any effect
			// stops the loop with 2.
			Battle.instance.checkEnd();
			if(Battle.state == 2) {
				offerRevive();
				if(Battle.state == 2)
					return 2;
			}
		}
		return 1;
	}

	/**
	 * Skipped when Battle.flags bit 8 is set. Otherwise, if tryUnlockFeature with type 2 succeeds,
	 * the whole team is revived with full anger, gets 1600 money and 300 protectTime, and the
	 * battle state is reset to 0.
	 */
	private void offerRevive() {
		if((Battle.flags & 8) == 0
				&& GameScreen.tryUnlockFeature("\u590d\u6d3b\u5168\u4f53\u961f\u53cb,\u751f\u547d\u3001\u5185\u529b\u3001\u6012\u6c14\u5168\u6ee1,\u83b7\u8d60\u767d\u94f61600\u4e24\uff0c", 2)) {
			++GameEngine.savedCounter;
			GameEngine.team.reviveAll();
			for(int i = 0; i < GameEngine.team.members.length; ++i)
				GameEngine.team.members[i].anger = GameEngine.team.members[i].maxAnger;
			GameEngine.team.money += 1600;
			GameEngine.team.protectTime = 300;
			Battle.state = 0;
		}
	}

	public abstract int selectAction(boolean auto);

	public abstract Item selectSkill(boolean auto);

	public abstract Item selectItem(Party own, boolean auto);

	/**
	 * Costs are signed amounts added to the current value, with the percent part taken of the
	 * current value. For example, qi 40, qiCost -10 and qiCostPercent -50 give 40 - 10 - 20 = 10,
	 * which passes. Only action 2 is checked, and lastFailReason records the first pool that
	 * fails, with a longer anger message when GameEngine.bonusG is false.
	 */
	public boolean checkCost(int action, Item skill) {
		if(action == 2) {
			if(hp + skill.hpCost + skill.hpCostPercent * hp / 100 < 0) {
				lastFailReason = "\u751f\u547d\u4e0d\u8db3";
				return false;
			}
			if(qi + skill.qiCost + skill.qiCostPercent * qi / 100 < 0) {
				lastFailReason = "\u7cbe\u6c14\u4e0d\u8db3";
				return false;
			}
			if(anger + skill.angerCost + skill.angerCostPercent * anger / 100 < 0) {
				lastFailReason = "\u6012\u6c14\u4e0d\u8db3";
				if(!GameEngine.bonusG)
					lastFailReason = "\u6012\u6c14\u4e0d\u8db3|\u63a8\u8350\u5f00\u901a\u4e09\u500d\u6012\u6c14|\u6240\u5411\u62ab\u9761\u5a01\u731b\u65e0\u654c";
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false only when target selection returns null, which makes chooseAction ask again.
	 * An empty selection uses the turn without attacking. Flag 2 excludes dead targets, and one
	 * damage roll is shared by all chosen targets.
	 */
	public boolean normalAttack(Party own, Party enemies, boolean auto) {
		GameScreen.setCaption("\u9009\u62e9\u88ab\u6253\u7684\u5bf9\u8c61");
		Combatant[] targets;
		if(auto) {
			targets = enemies.autoSelect(2, this, 1);
			GameScreen.redrawBattle(8);
		} else {
			targets = enemies.select(2, this, 1);
		}
		if(targets == null)
			return false;
		if(targets.length > 0) {
			GameScreen.setCaption(name + "\u5f00\u59cb\u653b\u51fb");
			if(talkText != null && talkPhase == 0 && MathUtil.random(99) < talkChance)
				GameScreen.setCaption(talkText);
			boolean flipped = sprite.flipped;
			// A confused fighter closer to x 120 than its target flips its sprite. For example,
			// posX 100 against a target at 200 gives 20 < 80, so it flips; the facing is restored
			// afterwards.
			if(chaosTurnsLeft > 0) {
				int center = 120;
				if(Math.abs(posX - center) < Math.abs(targets[0].posX - center))
					sprite.flipped = !sprite.flipped;
			}
			setAction(12);
			approach(targets[0]);
			// Critical chance uses the MathUtil.random(9999) scale, the same one strike uses for
			// turnLuck.
			boolean isCritical = MathUtil.random(9999) < turnCritical;
			int damage = MathUtil.randomRange(turnAttack, turnDefence) + (isCritical ? turnDefence : 0);
			setAction(isCritical ? 13 : 3);
			targets[0].playEffect(isCritical ? 5 : 7);
			GameScreen.redrawBattle(2);
			for(int i = 0; i < targets.length; ++i) {
				targets[i].showMarker = false;
				strike(targets[i], damage, isCritical);
			}
			// The red flash plays only if the first target was really hit, because changeHp clears
			// dodged.
			if(isCritical && !targets[0].dodged)
				GameScreen.startFlash(3, 16711680);
			waitForAnimations(targets);
			GameScreen.setCaption(null);
			if(talkText != null && talkPhase == 1 && MathUtil.random(99) < talkChance)
				GameScreen.setCaption(talkText);
			for(int i = 0; i < targets.length; ++i)
				targets[i].afterAttacked(enemies, own, this);
			sprite.flipped = flipped;
			GameScreen.redrawBattle(5);
		}
		return true;
	}

	/**
	 * Hit rate example: attackRate 80 with turnOrder 30 against 12 gives 80 + 18 / 3 = 86. Battle
	 * flag 0x40 makes every Enemy attack at 999. Damage example: 200 against turnDefenceRate 25
	 * gives 150, and flatDefence 2 with turnSpeed 10 lowers it to 130.
	 */
	public void strike(Combatant target, int damage, boolean isCritical) {
		target.dodged = true;
		// On a miss or dodge the slot gets a timer without floatIndex advancing, so the dodge text
		// shows in the current slot until the next changeHp overwrites it.
		target.displayTimers[target.floatIndex] = 15;
		target.initFloatingNumber();
		turnAttackRate = (short) (attackRate + (turnOrder - target.turnOrder) / 3);
		if((Battle.flags & 0x40) != 0 && this instanceof Enemy)
			turnAttackRate = 999;
		if(MathUtil.random(99) < turnAttackRate) {
			// A frozen target is always hit once the rate roll passes, and so is any target at a
			// rate of 999, which skips the luck test.
			if(turnAttackRate >= 999 || MathUtil.random(9999) >= target.turnLuck || target.freezeTurnsLeft > 0) {
				int dealt = damage * (100 - target.turnDefenceRate) / 100 - target.flatDefence * target.turnSpeed;
				if(dealt < 0)
					dealt = 1;
				target.hitFlags[target.floatIndex] = isCritical;
				target.changeHp(-dealt);
				changeAnger(GameEngine.angerPerHit);
				target.changeAnger(GameEngine.angerPerHit);
				target.applyStatusFrom(this);
				target.setAction(1);
				target.playEffect(6);
			} else {
				target.setAction(2);
				GameScreen.setCaption(target.name + "\u8eb2\u8fc7\u653b\u51fb");
			}
		} else {
			target.setAction(2);
		}
	}

	private void initFloatingNumber() {
		floatingNumbers[floatIndex][0] = 0;
		floatingNumbers[floatIndex][1] = height;
		// Sideways speed is randomRange(0, 6) minus 3, so it is centred on zero. The number
		// starts at the sprite's height with an upward speed of 1 or 2.
		floatingNumbers[floatIndex][2] = MathUtil.randomRange(0, 6) - 3;
		floatingNumbers[floatIndex][3] = MathUtil.randomRange(1, 2);
	}

	/**
	 * Computes damage but does not apply it. The negative amount is parked in the target's current
	 * damageHistory slot, and the caller later passes it to changeHp after the animation. Scaled
	 * damage of 0 or less becomes 1. The status roll happens here, at once.
	 */
	public void skillHit(Combatant target, int damage, boolean isCritical, Item skill) {
		target.playEffect(rageBurst ? 11 : skill.hitEffect);
		int dealt = damage * (100 - target.turnDefenceRate) / 100 - target.flatDefence * target.turnSpeed;
		if(dealt <= 0)
			dealt = 1;
		target.hitFlags[target.floatIndex] = isCritical;
		target.damageHistory[target.floatIndex] = -dealt;
		target.applySkillStatus(skill);
	}

	public void resetFloats() {
		floatStart = 0;
		floatIndex = 0;
	}

	/**
	 * Under Battle.flags 0x40 an Enemy's hp does not change, but the amount is still recorded and
	 * shown. An overheal is trimmed: hp 90 with maxHp 100 plus 30 records 10 and sets hp to 100.
	 * Each call uses up one of the five slots.
	 */
	public void changeHp(int amount) {
		if((Battle.flags & 0x40) == 0 || !(this instanceof Enemy))
			hp += amount;
		damageHistory[floatIndex] = amount;
		if(hp <= 0) {
			hp = 0;
			alive = false;
		} else if(hp > maxHp) {
			damageHistory[floatIndex] -= hp - maxHp;
			hp = maxHp;
		}
		dodged = false;
		displayTimers[floatIndex] = 15;
		initFloatingNumber();
		++floatIndex;
		floatIndex %= 5;
	}

	public abstract void afterAttacked(Party own, Party enemies, Combatant attacker);

	public void changeQi(int amount) {
		qi += amount;
		qi = MathUtil.clamp(qi, 0, maxQi);
	}

	public void changeAnger(int amount) {
		anger += amount;
		anger = MathUtil.clamp(anger, 0, maxAnger);
	}

	/**
	 * Freeze is rolled first, then burn, then chaos, each with its own random draw; only the first
	 * success applies. Ice chance 30 against resist 10 succeeds when random(99) < 20, and a resist
	 * at or above the chance never succeeds.
	 */
	public void applyStatusFrom(Combatant attacker) {
		if(MathUtil.random(99) < attacker.turnIceChance - turnIceResist) {
			freezeTurnsLeft = attacker.turnFreezeTurns;
			burnTurnsLeft = 0;
			chaosTurnsLeft = 0;
			GameScreen.setCaption(name + "\u51b0\u51bb" + freezeTurnsLeft + "\u56de\u5408");
		} else if(MathUtil.random(99) < attacker.turnBurnChance - turnBurnResist) {
			burnTurnsLeft = attacker.turnBurnTurns;
			chaosTurnsLeft = 0;
			freezeTurnsLeft = 0;
			GameScreen.setCaption(name + "\u707c\u70e7" + burnTurnsLeft + "\u56de\u5408");
		} else if(MathUtil.random(99) < attacker.turnChaosChance - turnChaosResist) {
			chaosTurnsLeft = attacker.turnChaosTurns;
			burnTurnsLeft = 0;
			freezeTurnsLeft = 0;
			GameScreen.setCaption(name + "\u6df7\u4e71" + chaosTurnsLeft + "\u56de\u5408");
		}
	}

	/**
	 * Same order and rules as applyStatusFrom, but the chances and durations come from the skill
	 * and not from the attacker's stats.
	 */
	public void applySkillStatus(Item skill) {
		if(MathUtil.random(99) < skill.freezeChance - turnIceResist) {
			freezeTurnsLeft = skill.freezeTurns;
			burnTurnsLeft = 0;
			chaosTurnsLeft = 0;
			GameScreen.setCaption(name + "\u51b0\u51bb" + freezeTurnsLeft + "\u56de\u5408");
		} else if(MathUtil.random(99) < skill.burnChance - turnBurnResist) {
			burnTurnsLeft = skill.burnTurns;
			chaosTurnsLeft = 0;
			freezeTurnsLeft = 0;
			GameScreen.setCaption(name + "\u707c\u70e7" + burnTurnsLeft + "\u56de\u5408");
		} else if(MathUtil.random(99) < skill.chaosChance - turnChaosResist) {
			chaosTurnsLeft = skill.chaosTurns;
			burnTurnsLeft = 0;
			freezeTurnsLeft = 0;
			GameScreen.setCaption(name + "\u6df7\u4e71" + chaosTurnsLeft + "\u56de\u5408");
		}
	}

	/**
	 * Types 0 to 2 pick from the caster's party and 3 to 5 from the enemies, as one target,
	 * skill.targetCount targets, or every member. The every-member types force automatic
	 * selection. Dead members are excluded unless the skill affects the dead.
	 */
	public Combatant[] selectTargets(Party own, Party enemies, boolean auto, Item skill) {
		Party side = null;
		int count = 1;
		switch(skill.targetType) {
		case 0:
			side = own;
			count = 1;
			break;
		case 1:
			side = own;
			count = skill.targetCount;
			break;
		case 2:
			side = own;
			count = own.members.length;
			auto = true;
			break;
		case 3:
			side = enemies;
			count = 1;
			break;
		case 4:
			side = enemies;
			count = skill.targetCount;
			break;
		case 5:
			side = enemies;
			count = enemies.members.length;
			auto = true;
			break;
		default:
			break;
		}
		int flags = 0;
		if(!skill.affectsDead)
			flags |= 2;
		if(auto)
			return side.autoSelect(flags, null, count);
		return side.select(flags, null, count);
	}

	/**
	 * Returns false if no skill or no target is chosen, so chooseAction asks again. Costs are paid
	 * only after targets are chosen, as signed amounts like those checkCost tests.
	 */
	public boolean useSkill(Party own, Party enemies, boolean auto) {
		GameScreen.setCaption("\u9009\u62e9\u6280\u80fd");
		Item skill = selectSkill(auto);
		if(skill == null)
			return false;
		Combatant[] targets = selectTargets(own, enemies, auto, skill);
		if(targets == null)
			return false;
		if(targets.length <= 0)
			return false;
		// Guarded so that a skill with no hp cost does not use up a floating-number slot with 0.
		if(skill.hpCostPercent != 0 || skill.hpCost != 0)
			changeHp(skill.hpCostPercent * hp / 100 + skill.hpCost);
		changeQi(skill.qiCostPercent * qi / 100 + skill.qiCost);
		changeAnger(skill.angerCostPercent * anger / 100 + skill.angerCost);
		GameScreen.setCaption("\u4f7f\u7528\u6280\u80fd" + skill.name);
		for(int i = 0; i < targets.length; ++i)
			targets[i].showMarker = false;
		boolean isCombo = false;
		if(this instanceof Character) {
			for(int i = 0; i < GameEngine.comboSkillIds.length; ++i) {
				if(GameEngine.comboSkillIds[i] == skill.id) {
					isCombo = true;
					break;
				}
			}
		}
		int total = 0;
		// On a Character, skill id 127 takes the combo path and ids in GameEngine.comboSkillIds take the
		// double strike. Every other case plays once here.
		if(this instanceof Character && skill.id == 127) {
			comboSkill(own, enemies, skill, targets, total);
		} else if(isCombo) {
			doubleStrike(own, enemies, skill, targets);
		} else {
			// Kind 0 skills deal damage and kind 1 skills heal or buff; other kinds only play the
			// animation.
			if(skill.kind == 0)
				setAction(13);
			else
				setAction(5);
			playEffect(skill.castEffect);
			// Waits half the caster's animation before the hits land.
			GameScreen.redrawBattle(sprite.getFrameCount() / 2);
			// focusTiming 2 dims or highlights before the hits, and 1 does so after effectDelay
			// frames.
			if(skill.focusTiming == 2)
				applySkillFocus(skill, own, enemies, targets[0]);
			if(skill.kind == 0) {
				boolean isCritical = MathUtil.random(9999) < turnCritical;
				// damageBonus is a percent: a roll of 120 with bonus 50 becomes 180.
				int damage = (MathUtil.randomRange(turnAttack, turnDefence) + (isCritical ? turnDefence : 0)) * (100 + skill.damageBonus) / 100;
				for(int i = 0; i < targets.length; ++i)
					skillHit(targets[i], damage, isCritical, skill);
			} else if(skill.kind == 1) {
				GameScreen.redrawBattle(effect.getFrameCount() / 2);
				for(int i = 0; i < targets.length; ++i) {
					targets[i].applySupport(skill);
					targets[i].playEffect(skill.hitEffect);
				}
			}
			// Frames left after effectDelay set both the flash length and the remaining wait.
			int frames = targets[0].effect.getFrameCount();
			GameScreen.redrawBattle(skill.effectDelay);
			if(skill.focusTiming == 1)
				applySkillFocus(skill, own, enemies, targets[0]);
			if(skill.shakeMode == 1)
				GameScreen.startShake(true, false);
			else if(skill.shakeMode == 2)
				GameScreen.startShake(false, true);
			else if(skill.shakeMode == 3)
				GameScreen.startShake(true, true);
			if(skill.flashMode == 1)
				GameScreen.startFlash(frames - skill.effectDelay, 16711680);
			else if(skill.flashMode == 2)
				GameScreen.startFlash(frames - skill.effectDelay, 16777215);
			GameScreen.redrawBattle(frames - skill.effectDelay);
			// Applies the amounts that skillHit stored, after the animation finishes.
			if(skill.kind == 0) {
				for(int i = 0; i < targets.length; ++i) {
					targets[i].changeHp(targets[i].damageHistory[targets[i].floatIndex]);
					targets[i].afterAttacked(enemies, own, this);
				}
			}
			GameScreen.setScreenBlack(false);
		}
		// Restores the shared combo state after every skill, whatever path it took.
		hitCounter = 0;
		maxHits = 3;
		inSkillAnim = false;
		rageBurst = false;
		Battle.instance.updateStatus();
		return true;
	}

	// strikes twice, each hit dealing half damage
	private void doubleStrike(Party own, Party enemies, Item skill, Combatant[] targets) {
		hitCounter = 0;
		setAction(13);
		for(int i = 0; i < targets.length; ++i)
			targets[i].resetFloats();
		while(hitCounter++ < 2) {
			for(int i = 0; i < sprite.getFrameCount(); ++i) {
				GameScreen.drawBattleScene(GameEngine.graphics);
				GameEngine.screen.flush();
				GameEngine.waitMillis(60L);
			}
			playEffect(skill.castEffect);
			if(skill.focusTiming == 2)
				applySkillFocus(skill, own, enemies, targets[0]);
			boolean isCritical = MathUtil.random(9999) < turnCritical;
			int damage = (MathUtil.randomRange(turnAttack, turnDefence) + (isCritical ? turnDefence : 0)) * (100 + skill.damageBonus) / 100 / 2;
			for(int i = 0; i < targets.length; ++i)
				skillHit(targets[i], damage, isCritical, skill);
			int frames = targets[0].effect.getFrameCount();
			GameScreen.redrawBattle(skill.effectDelay);
			if(skill.focusTiming == 1)
				applySkillFocus(skill, own, enemies, targets[0]);
			if(skill.shakeMode == 1)
				GameScreen.startShake(true, false);
			else if(skill.shakeMode == 2)
				GameScreen.startShake(false, true);
			else if(skill.shakeMode == 3)
				GameScreen.startShake(true, true);
			if(skill.flashMode == 1)
				GameScreen.startFlash(frames - skill.effectDelay, 16711680);
			else if(skill.flashMode == 2)
				GameScreen.startFlash(frames - skill.effectDelay, 16777215);
			if(skill.kind == 0) {
				for(int i = 0; i < targets.length; ++i) {
					targets[i].changeHp(targets[i].damageHistory[targets[i].floatIndex]);
					targets[i].afterAttacked(enemies, own, this);
				}
			}
			GameScreen.setScreenBlack(false);
		}
		GameEngine.screen.flush();
	}

	// repeated hits; key presses during the animation extend the combo
	private void comboSkill(Party own, Party enemies, Item skill, Combatant[] targets, int total) {
		hitCounter = 0;
		maxHits = 3;
		inSkillAnim = true;
		checkComboInput();
		setAction(6);
		checkComboInput();
		Battle.instance.comboMode = true;
		comboIntro();
		setAction(12);
		checkComboInput();
		approach(targets[0]);
		checkComboInput();
		setAction(3);
		for(int i = 0; i < targets.length; ++i)
			targets[i].resetFloats();
		while(hitCounter++ < maxHits) {
			for(int i = 0; i < sprite.getFrameCount(); ++i) {
				GameScreen.drawBattleScene(GameEngine.graphics);
				checkComboInput();
				GameEngine.screen.flush();
				GameEngine.waitMillis(40L);
			}
			playEffect(skill.castEffect);
			if(skill.focusTiming == 2)
				applySkillFocus(skill, own, enemies, targets[0]);
			boolean isCritical = MathUtil.random(9999) < turnCritical;
			int damage = (MathUtil.randomRange(turnAttack, turnDefence) + (isCritical ? turnDefence : 0)) * (100 + skill.damageBonus) / 100;
			total += damage;
			// Hits 3, 6, 9 and so on use the burst effect.
			if(hitCounter % 3 == 0)
				rageBurst = true;
			else
				rageBurst = false;
			for(int i = 0; i < targets.length; ++i)
				skillHit(targets[i], damage, isCritical, skill);
			checkComboInput();
			int frames = targets[0].effect.getFrameCount();
			checkComboInput();
			GameScreen.redrawBattle(skill.effectDelay);
			// knock the target back and forth around its position
			if(targets[0].sprite.x-- < targets[0].posX - 1) {
				targets[0].sprite.x += 3;
				if(targets[0].sprite.x > targets[0].posX + 1)
					targets[0].sprite.x = targets[0].posX;
			}
			if(skill.focusTiming == 1)
				applySkillFocus(skill, own, enemies, targets[0]);
			if(skill.shakeMode == 1)
				GameScreen.startShake(true, false);
			else if(skill.shakeMode == 2)
				GameScreen.startShake(false, true);
			else if(skill.shakeMode == 3)
				GameScreen.startShake(true, true);
			if(skill.flashMode == 1)
				GameScreen.startFlash(frames - skill.effectDelay, 16711680);
			else if(skill.flashMode == 2)
				GameScreen.startFlash(frames - skill.effectDelay, 16777215);
			checkComboInput();
			if(skill.kind == 0) {
				for(int i = 0; i < targets.length; ++i) {
					targets[i].changeHp(targets[i].damageHistory[targets[i].floatIndex]);
					checkComboInput();
				}
			}
			if(hitCounter > skillHitLimit)
				changeAnger(-10);
			if(hitCounter < skillHitLimit || anger > 0) {
				GameScreen.setScreenBlack(false);
				continue;
			}
			if(!GameEngine.bonusG)
				GameScreen.showTimedMessage(GameEngine.graphics,
						"\u6012\u6c14\u4e0d\u8db3|\u63a8\u8350\u5f00\u901a\u4e09\u500d\u6012\u6c14|\u6240\u5411\u62ab\u9761\u5a01\u731b\u65e0\u654c",
						20, 3);
			break;
		}
		// afterAttacked runs once, for the first target only, after all hits.
		inSkillAnim = false;
		GameScreen.redrawBattle(1);
		targets[0].afterAttacked(enemies, own, this);
		GameScreen.drawDigits(GameEngine.graphics, 4, 0, GameScreen.encodeGlyphs(String.valueOf(Math.abs(total))), 100, 28, 2);
		Battle.instance.comboMode = false;
		GameEngine.screen.flush();
		GameEngine.waitMillis(1000L);
	}

	/**
	 * Plays effect 20 for ten frames and polls combo input on each one.
	 */
	private void comboIntro() {
		effect.play(20, false, false, true, false, sprite.x, sprite.y);
		for(int i = 0; i < 10; ++i) {
			GameScreen.drawBattleScene(GameEngine.graphics);
			GameScreen.drawPartyCards(GameEngine.graphics);
			GameScreen.renderer.flush();
			GameEngine.sleepFrame();
			checkComboInput();
		}
	}

	/**
	 * Key code 256 adds two hits; keys are cleared after each poll.
	 */
	private void checkComboInput() {
		ScreenDraw.updateKeys();
		if(ScreenDraw.isKeyPressed(256))
			maxHits += 2;
		ScreenDraw.clearKeys();
	}

	/**
	 * Escape items are blocked by Battle.flags bit 4. Otherwise they are applied to the user and
	 * take the turn, and takeTurn then sees own.escaped. Other items are removed before use and
	 * return consumesTurn, so false lets the fighter pick another action.
	 */
	public boolean useItem(Party own, Party enemies, boolean auto) {
		GameScreen.setCaption("\u9009\u62e9\u7269\u54c1");
		Item item = selectItem(own, auto);
		if(item == null)
			return false;
		GameScreen.setCaption("\u4f7f\u7528\u7269\u54c1" + item.name);
		if(item.escape) {
			if((Battle.flags & 4) != 0) {
				GameScreen.showTimedMessage(GameEngine.graphics, "\u4e0d\u5141\u8bb8\u9003\u8dd1", -1, 3);
				return false;
			}
			applyItem(own, item);
			GameEngine.team.removeItem(item.id, 1);
			setAction(5);
			playEffect(9);
			GameScreen.redrawBattle(effect.getFrameCount());
			setAction(0);
			GameScreen.redrawBattle(2);
			return true;
		}
		Combatant[] targets = selectTargets(own, enemies, auto, item);
		if(targets == null)
			return false;
		if(targets.length == 0)
			return false;
		GameEngine.team.removeItem(item.id, 1);
		setAction(5);
		for(int i = 0; i < targets.length; ++i) {
			// Restore items get a display timer on the target's current slot before applyItem
			// records the amount.
			if(item.hpRestorePercent > 0 || item.hpRestore > 0) {
				targets[i].displayTimers[targets[i].floatIndex] = 15;
				targets[i].initFloatingNumber();
			}
			targets[i].applyItem(own, item);
			// Resets the ring to slot 0 after each target, so the next number starts from slot 0.
			targets[i].resetFloats();
			targets[i].playEffect(8);
		}
		waitForAnimations(targets);
		return item.consumesTurn;
	}

	public boolean defend() {
		// turnSpeed also multiplies flatDefence in the damage formula. For example, speed 40 and
		// turnOrder 20 add 40. The bonus lasts until updateBuff resets turnSpeed.
		turnSpeed += 50 * speed / 100 + turnOrder;
		effect.play(9, true, true, false, false, sprite.x, sprite.y);
		GameScreen.redrawBattle(10);
		return true;
	}

	/**
	 * Casts to Character, so it works only for that subclass. It returns false, so chooseAction
	 * asks for another action after shopping.
	 */
	public boolean openShop(Party own) {
		GameScreen.runShopBuyItem((Character) this, ItemTable.getShopItems(1, GameEngine.shopTable[0][1]));
		return false;
	}

	public void paint(Graphics graphics) {
		GameScreen.drawRoundedFrame(graphics, 0, 0, 240, 28, new int[]{6249803, 16118749, 6249803, 16118749, 6249803, 7895646}, true, true,
				GameScreen.shadowPalette[3], true);
		if(sprite.visible && sprite.active) {
			sprite.draw(graphics, 0, 0);
			// The enemy hp bar is 20 pixels at full hp: hp 30 of 120 fills 30 * 20 / 120 = 5
			// pixels.
			if(GameEngine.flags[20] == 1 && this instanceof Enemy) {
				int barWidth = 20;
				graphics.setColor(3355443);
				graphics.drawRect(sprite.x - barWidth / 2 - 1, sprite.y - height - 5, barWidth + 1, 3);
				graphics.setColor(16711680);
				graphics.fillRect(sprite.x - barWidth / 2, sprite.y - height - 4, hp * barWidth / maxHp, 2);
			}
		}
		if(showMarker) {
			hitMarker.visible = true;
			hitMarker.active = true;
			hitMarker.loop = true;
			hitMarker.draw(graphics, 0, 0);
			hitMarker.update();
		} else {
			hitMarker.visible = false;
			hitMarker.active = false;
		}
		if(effect.visible) {
			effect.draw(graphics, 0, 0);
			effect.update();
		}
		// floating numbers live in a ring buffer of five slots
		int last = floatIndex;
		// When the ring has wrapped, it is walked past slot 4. For example, floatStart 3 and
		// floatIndex 1 visit slots 3, 4, 0 and 1.
		if(floatStart > floatIndex)
			last = floatIndex + 5;
		for(int n = floatStart; n <= last; ++n) {
			int slot = n % 5;
			if(displayTimers[slot] > 0) {
				if(dodged) {
					GameScreen.drawDigits(graphics, hitFlags[slot] ? 4 : 3, 0, GameScreen.encodeGlyphs("\u95ea\u548c\u907f"), posX + floatingNumbers[slot][0], posY - floatingNumbers[slot][1], 2);
				} else if(damageHistory[slot] != 0) {
					GameScreen.drawDigits(graphics, hitFlags[slot] ? 4 : 3, 0,
							GameScreen.encodeGlyphs((damageHistory[slot] > 0 ? '+' : '-') + String.valueOf(Math.abs(damageHistory[slot]))),
							posX + floatingNumbers[slot][0], posY - floatingNumbers[slot][1], 2);
				}
				// bounce the number off the ground, losing speed each time
				floatingNumbers[slot][0] += floatingNumbers[slot][2];
				// Gravity is 3 per frame. A bounce at height -4 with speed -9 sets height 4, speed
				// |-45 / 6| = 7 and x speed three quarters of its old value.
				floatingNumbers[slot][3] -= 3;
				floatingNumbers[slot][1] += floatingNumbers[slot][3];
				if(floatingNumbers[slot][1] < 0) {
					floatingNumbers[slot][1] = Math.abs(floatingNumbers[slot][1]);
					floatingNumbers[slot][3] = Math.abs(floatingNumbers[slot][3] * 5 / 6);
					floatingNumbers[slot][2] = floatingNumbers[slot][2] * 3 / 4;
				}
				--displayTimers[slot];
			}
		}
		// Once the walk covers all five slots, the oldest slot is dropped.
		if(last == floatStart + 5 - 1) {
			++floatStart;
			floatStart %= 5;
		}
		// The sprite animation pauses while the fighter is frozen.
		if(freezeTurnsLeft <= 0)
			sprite.update();
		if(this instanceof Character && maxHits > 1 && inSkillAnim && hitCounter > 0) {
			GameScreen.drawDigits(graphics, 4, 0, GameScreen.encodeGlyphs(String.valueOf(Math.abs(hitCounter))), 195, 50, 2);
			GameScreen.drawDigits(graphics, 4, 0, GameScreen.encodeGlyphs("\u51fb"), 215, 50, 2);
		}
	}

	public abstract void setAction(int action);

	/**
	 * Effect 3 is drawn two thirds of the sprite height above the feet, effect 11 one third, and
	 * all others at the sprite position.
	 */
	public void playEffect(int id) {
		switch(id) {
		case 3:
			effect.play(id, true, true, false, false, sprite.x, sprite.y - height * 2 / 3);
			break;
		case 11:
			effect.play(id, true, true, false, false, sprite.x, sprite.y - height * 1 / 3);
			break;
		default:
			effect.play(id, true, true, false, false, sprite.x, sprite.y);
			break;
		}
	}

	/**
	 * Only one status loop shows, in the order freeze, then chaos, then burn.
	 */
	public void showStatusEffect() {
		if(!alive)
			return;
		if(freezeTurnsLeft > 0)
			effect.play(4, true, false, true, false, posX, posY);
		else if(chaosTurnsLeft > 0)
			effect.play(3, true, false, true, false, posX, posY - height * 2 / 3);
		else if(burnTurnsLeft > 0)
			effect.play(2, true, false, true, false, posX, posY);
		else
			effect.stop(false);
	}

	/**
	 * Each highlight first clears every sprite on that side, so only the caster and the target
	 * stay lit.
	 */
	public void applySkillFocus(Item skill, Party own, Party enemies, Combatant target) {
		GameScreen.setScreenBlack(skill.dimBackground);
		if(skill.highlightCaster) {
			for(int i = 0; i < own.members.length; ++i)
				own.members[i].sprite.setHighlight(false);
			sprite.setHighlight(true);
		}
		if(skill.highlightTarget) {
			for(int i = 0; i < enemies.members.length; ++i)
				enemies.members[i].sprite.setHighlight(false);
			if(skill.centerSprites)
				target.moveToCenter();
			target.sprite.setHighlight(true);
		}
		if(skill.centerSprites)
			moveToCenter();
	}

	// moves the sprite in three steps up to the target
	public void approach(Combatant target) {
		// Moves to edge contact and not to centres. dx 100 with widths 40 and 20 gives distance 70
		// and step 35, so the sprite is drawn at +0, +35 and +70. GameEngine.mates[1] aims 30
		// further.
		if(target != null) {
			int dx = target.posX - posX;
			if(this == GameEngine.mates[1])
				dx += 30;
			int dy = target.posY - posY;
			int distance = (Math.abs(dx) - target.width / 2 - width / 2) * (dx > 0 ? 1 : -1);
			int stepX = distance >> 1;
			int stepY = dy >> 1;
			for(int i = 0; i < 3; ++i) {
				sprite.x = posX + MathUtil.clamp(stepX * i, 0, distance);
				sprite.y = posY + MathUtil.clamp(stepY * i, 0, dy) + 1;
				GameScreen.redrawBattle(1);
			}
		}
	}

	/**
	 * Fighters left of x 120 move to x 60 and the others to x 180, both at ground level 192, with
	 * the effect sprite following.
	 */
	private void moveToCenter() {
		int leftX = 60;
		int groundY = 192;
		if(posX < 120) {
			sprite.x = leftX;
			sprite.y = groundY;
			effect.x = sprite.x;
			effect.y = sprite.y;
		} else {
			sprite.x = 180;
			sprite.y = groundY;
			effect.x = sprite.x;
			effect.y = sprite.y;
		}
	}

	/**
	 * Waits at most 31 frames. It finishes when the caster's animation has ended and no target
	 * effect is still playing, sets finished sprites back to idle, then redraws 5 more frames.
	 */
	private void waitForAnimations(Combatant[] targets) {
		int frames = 0;
		boolean done = false;
		while(!done && frames++ <= 30) {
			GameScreen.redrawBattle(1);
			if(sprite.finished) {
				setAction(0);
				done = true;
			}
			for(int i = 0; i < targets.length; ++i) {
				if(targets[i].sprite.finished)
					targets[i].setAction(0);
				if(targets[i].effect.visible && !targets[i].effect.finished)
					done = false;
			}
		}
		GameScreen.redrawBattle(5);
	}

	/**
	 * Kind 0 restores a percent of each maximum plus a flat amount. A revival item then clears
	 * statuses and, if it does not use the turn, marks every party member as able to act again.
	 * Kind 2 cures statuses and sets the escape flag, and other kinds do nothing.
	 */
	public void applyItem(Party own, Item item) {
		switch(item.kind) {
		case 0:
			changeHp(maxHp * item.hpRestorePercent / 100 + item.hpRestore);
			changeQi(maxQi * item.qiRestorePercent / 100 + item.qiRestore);
			changeAnger(maxAnger * item.angerRestorePercent / 100 + item.angerRestore);
			if(item.affectsDead) {
				alive = true;
				buffTurns = -1;
				chaosTurnsLeft = 0;
				freezeTurnsLeft = 0;
				burnTurnsLeft = 0;
				if(!item.consumesTurn && own.members != null) {
					for(int i = 0; i < own.members.length; ++i)
						own.members[i].turnDone = false;
				}
			}
			break;
		case 2:
			if(item.curesFreeze)
				freezeTurnsLeft = 0;
			if(item.curesBurn)
				burnTurnsLeft = 0;
			if(item.curesChaos)
				chaosTurnsLeft = 0;
			if(item.escape)
				own.escaped = true;
			break;
		default:
			break;
		}
	}

	/**
	 * The heal is applied before the revive, so a dead target regains hp through changeHp first. A
	 * buff applies at once through updateBuff, which also uses up its first turn.
	 */
	public void applySupport(Item skill) {
		changeHp(maxHp * skill.healPercent / 100 + skill.heal);
		changeQi(maxQi * skill.qiHealPercent / 100 + skill.qiHeal);
		if(skill.affectsDead) {
			alive = true;
			buffTurns = -1;
			chaosTurnsLeft = 0;
			freezeTurnsLeft = 0;
			burnTurnsLeft = 0;
		}
		if(skill.buffTurns > 0) {
			buffTurns = skill.buffTurns;
			speedBuff = speed * skill.defenceBuffPercent / 100;
			defenceBuff = defence * skill.attackBuffPercent / 100;
			attackBuff = attack * skill.attackBuffPercent / 100;
			updateBuff();
		}
	}

}
