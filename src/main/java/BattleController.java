/*
 * Drives two battle flows over one shared GameState. In the battle.enemies flow, sortTurnOrder
 * fills turnOrder and pickNextActor walks it: each party turn opens the command menu and each
 * enemy turn goes through resolveAttack. In the second flow, over opponentUnits and
 * versusTurnOrder, every member first stores an action through the menus and nextActor, then
 * buildTurnOrder and nextTurn replay the stored actions through performAction and
 * performOpponentAction. handleKey turns key codes into changes of battle.state, cursors and
 * flags, while the update and draw methods run once per frame and move battle.phase through 3,
 * 101, 102 and 103. In updateBattle, drawEnemyTurn and animateAttack the amount is computed first,
 * shown with showDamage, and applied in phase 102 once damageShown is false again.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Runs a battle: key input on the battle screens, the turn order and who acts next, party and
 * enemy attacks with their damage, and the drawing of units, menus and damage numbers. Party
 * members are referred to by index 0..2 and enemies by 10 + index, both in versusTurnOrder and in
 * targetId.
 */
public final class BattleController {

	/**
	 * Every method reaches the battle's cursors, phases, turn queues, unit positions and damage
	 * values through this one GameState, which the constructor sets once.
	 */
	GameState battle = null;

	/**
	 * Set to true when a party member's steal resolves in performAction mode 7, and to false when
	 * an opponent's steal resolves in performOpponentAction mode 7.
	 */
	boolean active;

	/**
	 * Rage arming for a class 1 member with jobLevel 3 or more. Key -4 on command entry 0 sets it,
	 * moving to another entry clears it, and confirming entry 0 copies it into actionPending
	 * before clearing it. While it is set, drawCommandMenu hides its cursor and drawRageMenu draws
	 * the single option box instead of the hint arrow.
	 */
	boolean armed = false;

	/**
	 * Copied from armed when command entry 0 is confirmed without the sub menu. While it is set,
	 * prepareAttack and performAttack take their fallback path, after cancelPending has cleared
	 * it.
	 */
	boolean actionPending = false;

    /**
     * True while the two-entry sub menu of command entry 0 is shown. Keys -2 and -1 then move
     * subMenuCursor instead of menuIndex, and drawThiefMenu draws the box instead of the hint
     * arrow.
     */
    boolean subMenuOpen = false;
    /**
     * Set after the first successful steal, either in trySteal or in performAction mode 7. Once it
     * is set, trySteal always fails and the versus steal stores actionResult 0.
     */
    boolean hasStolen = false;
    /**
     * subMenuCursor holds 0 or 1 while subMenuOpen is set. It cycles with keys -2 and -1 in state
     * 27.
     */
    byte subMenuCursor;
    boolean active2;
    boolean paused = false;
    boolean finished = false;
    boolean waiting;
    byte selection;
    boolean locked;

	/**
	 * The controller creates no GameState of its own. Every method dereferences battle, so the one
	 * passed in here has to be non-null.
	 */
	BattleController(GameState battle) {
		this.battle = battle;
	}

	/**
	 * Damage of a combined weapon-and-spell attack from plain numbers. performAttack rolls
	 * hitChance and variance at commit time, while mode 8 of performAction and
	 * performOpponentAction passes the values prepareAttack stored in skillLevels[0..4]. Worked
	 * case: attackPower 50, defense 20, skillLevel 40, strength 9, agility 2, class 0, variance
	 * 100 and level 5. That gives level 3, base 36, bonus 125, product 13500 and scaled 13, and
	 * the level floor then raises the result to 20.
	 */
	private short computeDamage(int attackPower, int defense, int skillLevel,
			int strength, int agility, byte attackerClass, int hitChance,
			int variance, byte defenderEvasion, byte attackerHitRate,
			byte attackerLevel) {
		// Skill levels below 37 make this negative, which flips the sign of the product below so
		// that the level floor takes over.
		int level = skillLevel - 37;
		// Level counts twice: once here as 2 * level and once as a factor in multipliedDamage
		// below. A skillLevel of exactly 37 makes the product zero, which leaves only the level
		// floor.
		int baseDamage = attackPower - defense + 2 * level;

		// Classes 3 and 4 get a third of attackPower on top, so attackPower 50 adds 16. The same
		// two classes also get the larger divisor further down.
		switch (attackerClass) {
			case 3:
			case 4:
				baseDamage += attackPower / 3;
				break;

			default:
				break;
		}

		int agilityBonus = 0;
		// Only agility values 2 and 3 add a bonus, of 10 and 20. A value of 0 and every other
		// value leave agilityBonus at 0.
		switch (agility) {
			case 2:
				agilityBonus = 10;
				break;

			case 3:
				agilityBonus = 20;
				break;

			case 0:
				agilityBonus = 0;
				break;

			default:
				break;
		}

		// Every full 3 points of strength add 5 to a base of 100, so strength 9 gives 115 before
		// the agility bonus. Strength 8 still gives only 110, because 8 / 3 is 2 in integer
		// division.
		int strengthBonus = (strength / 3) * 5 + agilityBonus + 100;
		// strengthBonus works as a percentage on top of base damage, and level multiplies the
		// whole product again. Base 36, bonus 125 and level 3 give 13500.
		int multipliedDamage = baseDamage * strengthBonus * level;

		// divisor ends up as a numerator, not a denominator: 15 makes classes 3 and 4 hit one and
		// a half times as hard as the default 10.
		int divisor = 10;
		switch (attackerClass) {
			case 3:
			case 4:
				divisor = 15;
				break;

			default:
				break;
		}

		// Multiplying by divisor and then dividing by 10000 scales the product down by 1000 for
		// every class but 3 and 4, and by 10000 / 15 (about 667) for those two. 13500 becomes 13
		// or 20.
		int scaledDamage = multipliedDamage * divisor / 10000;

		// A roll above the hit threshold cuts the damage to a third
		if (hitChance > 50 + clampRate(defenderEvasion, attackerHitRate) / 2) {
			scaledDamage /= 3;
		}

		// Damage never drops below four times the attacker's level; the short cast wraps totals
		// above 32767.
		int totalDamage = Math.max(attackerLevel * 4, scaledDamage * variance / 100);
		// Callers store this value in pendingDamage or write it back into the actor's
		// skillLevels[0].
		return (short) totalDamage;
	}

	/**
	 * Records the acting party member's attack choice on its Unit so it can be replayed later. If
	 * a rage action is pending or canAct fails, it stores actionMode 0 with the crit flag and the
	 * damage and miss rolls that computeDamage(Unit, Unit) reads. Otherwise it stores actionMode 8
	 * and the five inputs that performAction passes to computeDamage with plain numbers.
	 */
	private void prepareAttack() {
		// targetId is written before the branch, so both modes carry the chosen target. Callers
		// set targetIndex beforehand, either from key input in state -1 or at random in
		// startPlayerAttack.
		GameView.players[battle.actorIndex].targetId = battle.targetRefs[battle.targetIndex];

		// cancelPending changes something only when actionPending is set. In that case it also
		// forces criticalHit to true, so the critFlag stored below becomes 1. When only canAct
		// fails, critFlag copies whatever criticalHit already held.
		if (actionPending || !canAct(battle.actorIndex)) {
			cancelPending();
			GameView.players[battle.actorIndex].atkType =
					(byte) Unit.itemKind(GameView.players[battle.actorIndex].skillIds[1]);
			GameView.players[battle.actorIndex].actionMode = 0;
			GameView.players[battle.actorIndex].critFlag = (byte) (battle.criticalHit ? 1 : 0);
			// damageRate (90..110) is the percentage that computeDamage(Unit, Unit) applies, and
			// missRoll (1..100) is compared there with clampRate of the defender's agility and the
			// attacker's hitRate.
			GameView.players[battle.actorIndex].damageRate = (byte) GameView.randomInRange(90, 110);
			GameView.players[battle.actorIndex].missRoll = (byte) GameView.randomInRange(1, 100);
			return;
		}

		// In mode 8, performAction reads skillLevels[0..4] back in this order as skillLevel,
		// strength, agility, hitRoll and variance. The two rolls are taken now, so the replayed
		// attack uses values fixed at selection time.
		GameView.players[battle.actorIndex].actionMode = 8;

		short weaponItem = GameView.players[battle.actorIndex].skillIds[1];
		short spellItem = GameView.players[battle.actorIndex].skillIds[6];

		// Index 0 holds the hit rate the unit derives for its spell item. It becomes the
		// skillLevel argument, from which computeDamage subtracts 37.
		GameView.players[battle.actorIndex].skillLevels[0] =
				(byte) GameView.players[battle.actorIndex].itemHitRate(spellItem);

		GameView.players[battle.actorIndex].skillLevels[1] =
				(byte) Unit.itemLevel(weaponItem);

		GameView.players[battle.actorIndex].skillLevels[2] =
				(byte) Unit.itemFlagB(weaponItem);

		GameView.players[battle.actorIndex].skillLevels[3] =
				(short) GameView.randomInRange(1, 100);

		GameView.players[battle.actorIndex].skillLevels[4] =
				(short) GameView.randomInRange(95, 105);
	}

	/**
	 * True only when slot 1 holds an item of GameState.weaponItemType, slot 6 holds an item of
	 * GameState.spellItemType, and itemUses is above 0. The -1 test comes first, so itemKind is
	 * never asked about an empty slot.
	 */
	private boolean canAct(final byte unitIndex) {
		if (GameView.players[unitIndex].skillIds[1] == -1 || GameView.players[unitIndex].skillIds[6] == -1) {
			return false;
		}

		short weaponId = GameView.players[unitIndex].skillIds[1];
		short spellId = GameView.players[unitIndex].skillIds[6];

		if (Unit.itemKind(weaponId) != GameState.weaponItemType) {
			return false;
		}

		if (Unit.itemKind(spellId) != GameState.spellItemType) {
			return false;
		}

		// An itemUses of 0 or below blocks the combined attack even with both items equipped,
		// which sends prepareAttack and performAttack down their fallback path.
		return GameView.players[unitIndex].itemUses > 0;
	}

	/**
	 * Starts the counterattack of the party member who was just attacked; it is reached from phase
	 * 103 when that member's reaction is 2. actorIndex becomes that member, both rolls are taken
	 * against the enemy, and targetIndex is pointed at the attacking enemy before control passes
	 * to battle.view.engine.
	 */
	private void finishAttack() {
		battle.actorIndex = battle.targetAllyIndex;
		battle.phase = 101;

		// The critical roll is out of 640, against agility plus hitRate minus enemies[0].rate.
		// Agility 30, hitRate 10 and rate 20 give 20 chances in 640.
		battle.criticalHit = GameView.randomInRange(1, 640)
		                <= GameView.players[battle.actorIndex].agility()
		                + GameView.players[battle.actorIndex].hitRate
		                - battle.enemies[0].rate;
		// This reads targetIndex before it moves to currentEnemy.
		battle.attackHits = GameView.randomInRange(1, 100)
		               <= clampRate(
		                battle.enemies[battle.targetIndex].rate,
		                GameView.players[battle.actorIndex].hitRate
		           );

		// From here on targetIndex names the enemy that attacked, so the counter lands on the
		// attacker and not on the enemy picked earlier.
		battle.targetIndex = battle.currentEnemy;
		battle.view.engine.performAttack();
	}

	/**
	 * Commits an attack chosen in state 42. If the turn has ended, a rage action is pending or the
	 * member cannot use its weapon and spell, it marks moveOffsets[4] and switches to state 23
	 * without any damage. Otherwise it computes the damage now, stores it in pendingDamage, and
	 * starts the actor's animation in state -9 with phase 101.
	 */
	private void performAttack() {
		// Queue animation and commit damage
		if (battle.turnEnded || actionPending
		 || !canAct(battle.actorIndex)
				) {
			// When turnEnded is set, cancelPending is not called, so actionPending and armed keep
			// their values on this path.
			if (!battle.turnEnded) {
				cancelPending();
			}
			GameView.players[battle.actorIndex].moveOffsets[4] = 1;
			battle.state = 23;
			return;
		}

		// The target position comes from enemyX and enemyY at targetIndex, which the state 42
		// cursor keys keep on an enemy whose health is above 0.
		battle.targetX = battle.enemyX[battle.targetIndex];
		battle.targetY = battle.enemyY[battle.targetIndex];
		final short attack = GameView.players[battle.actorIndex]
		                          .attack();
		final short defense = battle.enemies[battle.targetIndex]
		                           .defense;
		final short weaponItem = GameView.players[battle.actorIndex]
		                          .skillIds[1];
		final short spellItem = GameView.players[battle.actorIndex]
		                          .skillIds[6];
		final int skillLevel = GameView.players[battle.actorIndex]
		                      .itemHitRate(spellItem);
		final int strength = Unit.itemLevel(weaponItem);
		final int agility = Unit.itemFlagB(weaponItem);
		final byte unitClass = GameView.players[battle.actorIndex].typeIdx;
		// Unlike mode 8 of performAction, these two rolls are taken at commit time and are not
		// read back from skillLevels.
		final int hitRoll = GameView.randomInRange(1, 100);
		final int variance = GameView.randomInRange(95, 105);
		final byte targetEvasion = battle.enemies[battle.targetIndex]
		                            .rate;
		final byte hitRate = GameView.players[battle.actorIndex].hitRate;
		final byte level = (byte) GameView.players[battle.actorIndex]
		                        .level;

		GameView.players[battle.actorIndex].pendingDamage =
				computeDamage(attack, defense, skillLevel, strength,
						agility, unitClass, hitRoll, variance, targetEvasion, hitRate, level
				);
		// State 5 on the unit, phase 101 and battle state -9 are all set before startAnimation is
		// called.
		GameView.players[battle.actorIndex].state = 5;
		battle.phase = 101;
		battle.state = -9;
		GameView.players[battle.actorIndex].startAnimation();
	}

	/**
	 * Undoes a pending rage action: it clears actionPending and armed, zeroes defaultTownName on
	 * the actor, and sets both criticalHit and attackHits to true. When actionPending is false it
	 * does nothing at all.
	 */
	private void cancelPending() {
		if (actionPending) {
			actionPending = false;
			armed = false;
			GameView.players[battle.actorIndex].defaultTownName = 0;
			battle.criticalHit = true;
			battle.attackHits = true;
		}
	}

    /**
     * Routes one key code for the battle state passed in. Each branch changes cursors, flags and
     * battle.state, or calls into the action setup methods. Key -5 confirms in every handled state
     * except the key-sequence phases of states 75 and 118. The back key is -7 in states -1, 42,
     * 71, 75, 117 and 118, and -3 in states 74 and 119. The states handled are -1, 27, 32, 33, 42,
     * 71, 74, 75, 117, 118, 119 and 120; any other state ignores the key.
     */
    public final void handleKey(byte state, int keyCode) {
        switch (state) {
            case -1:
                switch (keyCode) {
                    case -7:
                        // Backing out of target selection returns to the command menu. targetIndex
                        // keeps its value for the next visit.
                        this.battle.state = 27;
                        return;
                    case -5:
                        // actionChosen is raised, prepareAttack only stores the attack on the
                        // member, and nextActor moves input on to the next member, so nothing is
                        // animated here.
                        this.battle.actionChosen = true;
                        prepareAttack();
                        nextActor();
                        return;
                    case -2:
                        // targetIndex wraps within 0 and targetRefs.length - 1 in both directions.
                        this.battle.targetIndex = (byte) (this.battle.targetIndex + 1);
                        if (this.battle.targetIndex > this.battle.targetRefs.length - 1) {
                            this.battle.targetIndex = 0;
                        }
                        return;
                    case -1:
                        this.battle.targetIndex = (byte) (this.battle.targetIndex - 1);
                        if (this.battle.targetIndex < 0) {
                            this.battle.targetIndex = (byte) (this.battle.targetRefs.length - 1);
                        }
                        return;
                    default:
                        return;
                }
            case 27: {
                // unitClass and menuCount are read once per key. menuCount bounds the wrap of
                // menuIndex in both directions.
                byte unitClass = GameView.players[this.battle.actorIndex].typeIdx;
                int menuCount = GameState.commandLabels.length;
                switch (keyCode) {
                    case -6:
                    case -5:
                        switch (this.battle.menuIndex) {
                            case 0:
                                if (this.subMenuOpen) {
                                    switch (this.subMenuCursor) {
                                        case 0:
                                            if (this.battle.versusPlayers) {
                                                this.subMenuOpen = false;
                                                // Versus steal: the outcome is decided now and
                                                // stored as actionResult 1 or 0 for mode 7. The draw
                                                // is 1..max(2, |level gap|) against
                                                // opponentUnits[0], so level 10 against 4 draws from
                                                // 1..6 and succeeds in one case out of six. After an
                                                // earlier steal, hasStolen forces 0.
                                                GameView.players[this.battle.actorIndex].actionResult = this.hasStolen ? 0 : (byte) (GameView.randomInRange(1, Math.max(2, Math.abs(GameView.players[this.battle.actorIndex].level - this.battle.opponentUnits[0].level))) == 1 ? 1 : 0);
                                                GameView.players[this.battle.actorIndex].actionMode = 7;
                                                nextActor();
                                                return;
                                            } else {
                                                // Outside versus battles the steal resolves at once
                                                // in trySteal instead of being stored for replay.
                                                trySteal();
                                                return;
                                            }
                                        case 1:
                                            // Entry 1 acts only outside auto battle. Like a
                                            // steal, it closes the sub menu; it raises
                                            // pendingHit, sets the actor's state to 4 and
                                            // phase to 101, and enters state -35. In auto
                                            // battle the key does nothing and all flags stay as
                                            // they are.
                                            if (!this.battle.versusPlayers) {
                                                this.subMenuOpen = false;
                                                Unit.pendingHit = true;
                                                GameView.players[this.battle.actorIndex].state = 4;
                                                this.battle.phase = 101;
                                                this.battle.state = -35;
                                            }
                                            return;
                                        default:
                                            return;
                                    }
                                } else {
                                    // armed must be read before the clearing after the switch,
                                    // which is why it is copied into actionPending first.
                                    // startMenuClose then switches to state 30.
                                    this.actionPending = this.armed;
                                    startMenuClose();
                                }
                                break;
                            case 1:
                                this.armed = false;
                                this.subMenuOpen = false;
                                // Opening the item menu resets its scroll, cursor, selection, page
                                // and timer before state 11 takes over.
                                this.battle.itemMenuActive = true;
                                this.battle.itemScroll = 0;
                                this.battle.itemCursor = 0;
                                this.battle.itemSelected = false;
                                this.battle.itemPage = 0;
                                this.battle.itemTimer = 0;
                                this.battle.state = 11;
                                break;
                            case 2:
                                this.armed = false;
                                this.subMenuOpen = false;
                                // Without skillSlots the confirm ends here, after armed and
                                // subMenuOpen have already been cleared.
                                if (this.battle.skillSlots == null) {
                                    return;
                                }
                                this.battle.skillCursor = 0;
                                this.battle.skillScroll = 0;
                                this.battle.state = 74;
                                break;
                            case 3:
                                this.armed = false;
                                this.subMenuOpen = false;
                                // commandIndex starts on entry 0 of the action menu.
                                // drawActionMenu shows the highlight and cursor only while
                                // commandIndex is 0 or above.
                                this.battle.commandIndex = 0;
                                this.battle.state = 119;
                                break;
                            default:
                                break;
                        }
                        // Every confirm path that reaches this point leaves armed and subMenuOpen
                        // false. Only the sub-menu entry branches return earlier and keep them.
                        this.armed = false;
                        this.subMenuOpen = false;
                        return;
                    case -4:
                        if (this.battle.menuIndex == 0) {
                            // On entry 0 the flags depend on class. Class 1 with jobLevel 3 or
                            // more arms the action. Classes 5 and 6 open the two-entry sub menu at
                            // entry 0, except for the actor at index 1.
                            if (GameView.players[this.battle.actorIndex].jobLevel >= 3 && unitClass == 1) {
                                this.armed = true;
                            }
                            if ((unitClass == 5 || unitClass == 6) && this.battle.actorIndex != 1) {
                                this.subMenuOpen = true;
                                this.subMenuCursor = 0;
                            }
                        }
                        // Key -4 on entries 2 and 3 opens the same screens as confirm, without the
                        // clearing of armed and subMenuOpen that confirm does.
                        if (this.battle.menuIndex == 2 && this.battle.skillSlots != null) {
                            this.battle.skillCursor = 0;
                            this.battle.skillScroll = 0;
                            this.battle.state = 74;
                        }
                        if (this.battle.menuIndex == 3) {
                            this.battle.commandIndex = 0;
                            this.battle.state = 119;
                            return;
                        }
                        return;
                    case -3:
                        // Key -3 undoes what -4 set on entry 0: it closes the sub menu for classes
                        // 5 and 6, and it disarms class 1 members with jobLevel 3 or more.
                        if (this.battle.menuIndex == 0) {
                            if (unitClass == 5 || unitClass == 6) {
                                this.subMenuOpen = false;
                            }
                            if (GameView.players[this.battle.actorIndex].jobLevel >= 3 && unitClass == 1) {
                                this.armed = false;
                                return;
                            }
                            return;
                        }
                        return;
                    case -2:
                        if (this.subMenuOpen) {
                            // While the sub menu is open, this key only cycles subMenuCursor between
                            // 0 and 1, and menuIndex stays put.
                            this.subMenuCursor = (byte) (this.subMenuCursor + 1);
                            if (this.subMenuCursor > 1) {
                                this.subMenuCursor = 0;
                                return;
                            }
                            return;
                        }
                        // Moving to another entry always clears armed and subMenuOpen, so an armed
                        // rage or an open sub menu never carries over to entries 1 to 3.
                        this.battle.menuIndex = (byte) (this.battle.menuIndex + 1);
                        this.armed = false;
                        this.subMenuOpen = false;
                        // menuIndex wraps from the last command label back to 0. With four labels,
                        // a step past entry 3 lands on 0.
                        if (this.battle.menuIndex > menuCount - 1) {
                            this.battle.menuIndex = 0;
                        }
                        if (this.battle.menuIndex == 2) {
                            // Landing on entries 2 and 3 sets skillCursor or commandIndex to -1.
                            // Confirming resets them to 0 before state 74 or 119 is entered. State
                            // 74 sets the same -1 when it is left.
                            this.battle.skillCursor = -1;
                        }
                        if (this.battle.menuIndex == 3) {
                            this.battle.commandIndex = -1;
                            return;
                        }
                        return;
                    case -1:
                        if (this.subMenuOpen) {
                            this.subMenuCursor = (byte) (this.subMenuCursor - 1);
                            if (this.subMenuCursor < 0) {
                                this.subMenuCursor = 1;
                                return;
                            }
                            return;
                        }
                        // Stepping back from entry 0 wraps to menuCount - 1, the last label.
                        this.battle.menuIndex = (byte) (this.battle.menuIndex - 1);
                        this.armed = false;
                        this.subMenuOpen = false;
                        if (this.battle.menuIndex < 0) {
                            this.battle.menuIndex = (byte) (menuCount - 1);
                        }
                        if (this.battle.menuIndex == 2) {
                            this.battle.skillCursor = -1;
                        }
                        if (this.battle.menuIndex == 3) {
                            this.battle.commandIndex = -1;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
            // State 32 only waits for confirm, which returns to the command menu; every other key
            // is ignored.
            case 32:
                switch (keyCode) {
                    case -5:
                        this.battle.state = 27;
                        return;
                    default:
                        return;
                }
            // State 33 follows a failed escape. Confirm hands the turn to attackCurrent, which
            // applies poison for condition 3 and otherwise skips the member's turn.
            case 33:
                switch (keyCode) {
                    case -5:
                        attackCurrent();
                        return;
                    default:
                        return;
                }
            // State 42 picks an enemy by its index in battle.enemies and steps over enemies whose
            // health is 0 or below.
            case 42:
                switch (keyCode) {
                    case -7:
                        this.battle.state = 27;
                        return;
                    case -5:
                        if (!this.battle.autoMode) {
                            boolean applied;
                            // The roll is compared with clampRate of the target's rate and the
                            // actor's hitRate. Rate 20 against hitRate 60 gives 60 + 20 = 80, so
                            // rolls up to 80 hit.
                            int value = GameView.randomInRange(1, 100);
                            int rate = clampRate(this.battle.enemies[this.battle.targetIndex].rate, GameView.players[this.battle.actorIndex].hitRate);
                            if (value <= rate) {
                                applied = true;
                            } else {
                                applied = false;
                            }
                            this.battle.attackHits = applied;
                        }
                        performAttack();
                        return;
                    case -2: {
                        // Step to the previous enemy that is still alive, wrapping around
                        this.battle.targetIndex = (byte) (this.battle.targetIndex - 1);
                        // step turns false when the index falls below 0, which sends it to the
                        // last enemy on the next pass. The loop exits only on an enemy with health
                        // above 0, so at least one such enemy is needed.
                        boolean step = this.battle.targetIndex >= 0;
                        while (true) {
                            if (!step) {
                                this.battle.targetIndex = (byte) (this.battle.enemies.length - 1);
                            }
                            if (this.battle.enemies[this.battle.targetIndex].health <= 0) {
                                this.battle.targetIndex = (byte) (this.battle.targetIndex - 1);
                                step = this.battle.targetIndex >= 0;
                            } else {
                                return;
                            }
                        }
                    }
                    case -1: {
                        // Step to the next enemy that is still alive, wrapping around
                        this.battle.targetIndex = (byte) (this.battle.targetIndex + 1);
                        // Mirror of the previous key: step turns false past the last index and the
                        // index wraps to 0. Here key -2 goes backwards and -1 forwards, the
                        // reverse of state -1.
                        boolean step = this.battle.targetIndex <= this.battle.enemies.length - 1;
                        while (true) {
                            if (!step) {
                                this.battle.targetIndex = 0;
                            }
                            if (this.battle.enemies[this.battle.targetIndex].health <= 0) {
                                this.battle.targetIndex = (byte) (this.battle.targetIndex + 1);
                                step = this.battle.targetIndex <= this.battle.enemies.length - 1;
                            } else {
                                return;
                            }
                        }
                    }
                    default:
                        return;
                }
            // State 71 picks the target of a bag item by position in turnOrder (slotIndex), not by
            // unit index. The turnOrder codes 0-2, 10-12 and 30-32 decide where the effect is
            // drawn.
            case 71:
                switch (keyCode) {
                    case -7:
                        this.battle.state = 11;
                        return;
                    case -5: {
                        // itemEffects is asked of player 0 whoever is acting, and stats[0] is the
                        // amount later used as popup value or pending damage.
                        short[] stats = GameView.players[0].itemEffects(this.battle.bagSlot);
                        short posX = 0;
                        short posY = 0;
                        if (this.battle.turnOrder[this.battle.slotIndex] >= 10 && this.battle.turnOrder[this.battle.slotIndex] < 20
                                && this.battle.enemies[this.battle.turnOrder[this.battle.slotIndex] - 10].elementType == 5) {
                            // This uses integer division, then negation. stats[0] = 30 gives -7.
                            // stats[0] = 2 gives -1, because max keeps the magnitude at least 1.
                            // The negated value is what setupStatPopup or pendingDamage receives
                            // below.
                            stats[0] = (short) -Math.max(1, stats[0] / 4);
                        }
                        // Codes 30-32 are fallen members, so an item can target a downed member at
                        // its party position. Code 20 and any other value leave the position at 0,
                        // 0.
                        switch (this.battle.turnOrder[this.battle.slotIndex]) {
                            case 0:
                            case 1:
                            case 2:
                                posX = this.battle.partyX[this.battle.turnOrder[this.battle.slotIndex]];
                                posY = this.battle.partyY[this.battle.turnOrder[this.battle.slotIndex]];
                                break;
                            case 10:
                            case 11:
                            case 12:
                                posX = this.battle.enemyX[this.battle.turnOrder[this.battle.slotIndex] - 10];
                                posY = this.battle.enemyY[this.battle.turnOrder[this.battle.slotIndex] - 10];
                                break;
                            case 30:
                            case 31:
                            case 32:
                                posX = this.battle.partyX[this.battle.turnOrder[this.battle.slotIndex] - 30];
                                posY = this.battle.partyY[this.battle.turnOrder[this.battle.slotIndex] - 30];
                                break;
                            default:
                                break;
                        }
                        // An item whose findItemCost is 0 takes effect at once at the chosen
                        // position. Any other item stores the target and pending damage on the
                        // actor and moves to state -6 with phase 101.
                        if (Unit.findItemCost(Unit.slotIds[this.battle.bagSlot]) == 0) {
                            GameView.setupStatPopup(stats, posX, posY, true);
                            return;
                        }
                        // The deferred path keeps only stats[0], in pendingDamage, together with
                        // the target position and state 5 on the actor, for state -6 to play.
                        this.battle.targetX = posX;
                        this.battle.targetY = posY;
                        GameView.players[this.battle.actorIndex].pendingDamage = stats[0];
                        GameView.players[this.battle.actorIndex].state = 5;
                        this.battle.phase = 101;
                        this.battle.state = -6;
                        return;
                    }
                    case -4: {
                        // Keys -4 and -3 act the same way. Codes 10 to 29 count as the enemy side,
                        // so the cursor jumps to the first turnOrder position holding a party code
                        // below 10. From a party code or a fallen code of 30 and up, it jumps to
                        // the first enemy code 10-19. Nothing moves when the other side has no
                        // such entry.
                        if (this.battle.turnOrder[this.battle.slotIndex] >= 10 && this.battle.turnOrder[this.battle.slotIndex] < 30) {
                            for (int i = 0; i < this.battle.turnCount; i++) {
                                if (this.battle.turnOrder[i] < 10) {
                                    this.battle.slotIndex = (byte) i;
                                    return;
                                }
                            }
                            return;
                        }
                        for (int i = 0; i < this.battle.turnCount; i++) {
                            if (this.battle.turnOrder[i] >= 10 && this.battle.turnOrder[i] < 20) {
                                this.battle.slotIndex = (byte) i;
                                return;
                            }
                        }
                        return;
                    }
                    case -3: {
                        if (this.battle.turnOrder[this.battle.slotIndex] >= 10 && this.battle.turnOrder[this.battle.slotIndex] < 30) {
                            for (int i = 0; i < this.battle.turnCount; i++) {
                                if (this.battle.turnOrder[i] < 10) {
                                    this.battle.slotIndex = (byte) i;
                                    return;
                                }
                            }
                            return;
                        }
                        for (int i = 0; i < this.battle.turnCount; i++) {
                            if (this.battle.turnOrder[i] >= 10 && this.battle.turnOrder[i] < 20) {
                                this.battle.slotIndex = (byte) i;
                                return;
                            }
                        }
                        return;
                    }
                    case -2: {
                        if (this.battle.turnOrder[this.battle.slotIndex] >= 10 && this.battle.turnOrder[this.battle.slotIndex] < 30) {
                            // Codes 20-29 pass the outer test but fail this one, so on a removed
                            // enemy keys -2 and -1 do nothing.
                            if (this.battle.turnOrder[this.battle.slotIndex] < 20) {
                                // Previous enemy slot, wrapping around
                                int found = this.battle.turnCount;
                                int kind = this.battle.turnOrder[this.battle.slotIndex];
                                // found starts at turnCount, so the loop body runs at least once.
                                // The for loop leaves found below turnCount only on a match, so
                                // kinds missing from turnOrder, such as removed enemies now coded
                                // 20, are skipped. With enemyCount 3 and kind 10, the first pass
                                // tries 12.
                                while (found >= this.battle.turnCount) {
                                    if (--kind < 10) {
                                        kind = this.battle.enemyCount - 1 + 10;
                                    }
                                    for (found = 0; found < this.battle.turnCount; found++) {
                                        if (this.battle.turnOrder[found] == kind) {
                                            this.battle.slotIndex = (byte) found;
                                            break;
                                        }
                                    }
                                }
                                return;
                            }
                            return;
                        }
                        // Next party slot (0..2, also matching the 30+ variants), wrapping around
                        int found = this.battle.turnCount;
                        int kind = this.battle.turnOrder[this.battle.slotIndex];
                        int member = kind >= 30 ? kind - 30 : kind;
                        // The party cycle accepts both the live code and the fallen code 30 +
                        // member, so downed members stay selectable for items. Member 2 steps on
                        // to member 0.
                        while (found >= this.battle.turnCount) {
                            if (++member >= 3) {
                                member = 0;
                            }
                            for (found = 0; found < this.battle.turnCount; found++) {
                                if (this.battle.turnOrder[found] == member || this.battle.turnOrder[found] == member + 30) {
                                    this.battle.slotIndex = (byte) found;
                                    break;
                                }
                            }
                        }
                        return;
                    }
                    case -1: {
                        if (this.battle.turnOrder[this.battle.slotIndex] >= 10 && this.battle.turnOrder[this.battle.slotIndex] < 30) {
                            if (this.battle.turnOrder[this.battle.slotIndex] < 20) {
                                // Next enemy slot, wrapping around
                                int found = this.battle.turnCount;
                                int kind = this.battle.turnOrder[this.battle.slotIndex];
                                while (found >= this.battle.turnCount) {
                                    kind++;
                                    // kind - 10 reaching enemyCount wraps to 10: with enemyCount
                                    // 3, kind 12 steps to 13 and becomes 10.
                                    if (kind - 10 >= this.battle.enemyCount) {
                                        kind = 10;
                                    }
                                    for (found = 0; found < this.battle.turnCount; found++) {
                                        if (this.battle.turnOrder[found] == kind) {
                                            this.battle.slotIndex = (byte) found;
                                            break;
                                        }
                                    }
                                }
                                return;
                            }
                            return;
                        }
                        // Previous party slot (0..2, also matching the 30+ variants), wrapping around
                        int found = this.battle.turnCount;
                        int kind = this.battle.turnOrder[this.battle.slotIndex];
                        // Stepping back from member 0 wraps to member 2, again accepting either
                        // code for each member.
                        int member = kind >= 30 ? kind - 30 : kind;
                        while (found >= this.battle.turnCount) {
                            if (--member < 0) {
                                member = 2;
                            }
                            for (found = 0; found < this.battle.turnCount; found++) {
                                if (this.battle.turnOrder[found] == member || this.battle.turnOrder[found] == member + 30) {
                                    this.battle.slotIndex = (byte) found;
                                    break;
                                }
                            }
                        }
                        return;
                    }
                    default:
                        return;
                }
            // State 74 is the skill list. skillCursor indexes visible rows of the actor's
            // skillSlots row, while the per-skill tables on view (mpCosts, costs, effectValues,
            // categories and others) use the flat index skillScroll + skillCursor + actorIndex *
            // 4.
            case 74:
                switch (keyCode) {
                    case -5:
                        // Skill entries are laid out four per actor: index = skillScroll +
                        // skillCursor + actorIndex * 4. Actor 2 at page 0, offset 1 reads entry 9.
                        // A zero skillSlots entry, or mp below the cost, leaves every state
                        // untouched.
                        if (this.battle.skillSlots != null && this.battle.skillSlots[this.battle.actorIndex][this.battle.skillScroll + this.battle.skillCursor] != 0) {
                            if (GameView.players[this.battle.actorIndex].mp < this.battle.view.mpCosts[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4]) {
                                return;
                            }
                            this.battle.waitTimer = 0;
                            // costs gives the length of the key sequence, and effectValues gives
                            // the timer that updateCombat phase 2 counts down. animEnd keeps the
                            // starting value so that drawHpBar can scale animStart against it.
                            byte seqLen = (byte) this.battle.view.costs[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4];
                            this.battle.sequencePos = 0;
                            this.battle.animStart = (byte) this.battle.view.effectValues[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4];
                            this.battle.animEnd = this.battle.animStart;
                            this.battle.sequence = new byte[seqLen];
                            for (int i = 0; i < seqLen; i++) {
                                // Each step is a random direction from 0 to 3. Phase 2 of states
                                // 75 and 118 maps keys -1, -4, -2 and -3 to 0, 1, 2 and 3 when
                                // comparing.
                                this.battle.sequence[i] = (byte) GameView.randomInRange(0, 3);
                            }
                            // Auto battle skips target selection. setupAction receives the
                            // sequence length, and the flow jumps straight to state 118 with
                            // phase 4.
                            if (this.battle.versusPlayers) {
                                setupAction(seqLen);
                                this.battle.waitTimer = 0;
                                this.battle.phase = 4;
                                this.battle.state = 118;
                                return;
                            } else {
                                // The initial target depends on the target type. Type 0 picks the
                                // first enemy slot, types 1, 3, 4 and 5 pick the actor's own slot,
                                // and type 2 picks index 0. When no slot matches, targetCursor and
                                // phase keep their previous values, and state 75 is still
                                // entered.
                                switch (this.battle.view.categories[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4]) {
                                    case 0:
                                        for (int i = 0; i < this.battle.turnCount; i++) {
                                            if (this.battle.turnOrder[i] >= 10 && this.battle.turnOrder[i] < 20) {
                                                this.battle.targetCursor = (byte) i;
                                                this.battle.waitTimer = 0;
                                                this.battle.phase = 4;
                                                break;
                                            }
                                        }
                                        break;
                                    case 1:
                                    case 3:
                                    case 4:
                                    case 5:
                                        for (int i = 0; i < this.battle.turnCount; i++) {
                                            if (this.battle.turnOrder[i] < 10 && this.battle.turnOrder[i] == this.battle.actorIndex) {
                                                this.battle.targetCursor = (byte) i;
                                                this.battle.waitTimer = 0;
                                                this.battle.phase = 4;
                                                break;
                                            }
                                        }
                                        break;
                                    case 2:
                                        this.battle.waitTimer = 0;
                                        this.battle.targetCursor = 0;
                                        this.battle.phase = 4;
                                        break;
                                    default:
                                        break;
                                }
                                this.battle.state = 75;
                                return;
                            }
                        } else {
                            return;
                        }
                    case -3:
                        // Leaving the list sets skillCursor to -1, which hides drawSkillMenu's
                        // highlight and cursor until a confirm on command entry 2 resets it to 0.
                        this.battle.skillScroll = 0;
                        this.battle.skillCursor = -1;
                        this.battle.state = 27;
                        return;
                    case -2:
                        if (this.battle.skillSlots == null) {
                            return;
                        }
                        this.battle.skillCursor = (byte) (this.battle.skillCursor + 1);
                        // spellCounts holds the highest valid cursor value, not a count: with
                        // spellCounts 2 the cursor runs 0, 1, 2, and the next step wraps to 0.
                        // trySelectAction draws from the same 0..spellCounts range.
                        if (this.battle.skillScroll + this.battle.skillCursor > this.battle.spellCounts[this.battle.actorIndex]) {
                            this.battle.skillCursor = 0;
                            this.battle.skillScroll = 0;
                            return;
                        }
                        return;
                    case -1:
                        if (this.battle.skillSlots == null) {
                            return;
                        }
                        this.battle.skillCursor = (byte) (this.battle.skillCursor - 1);
                        // Stepping back from 0 lands on spellCounts, the last entry. skillScroll
                        // is reset to 0 in both wraps.
                        if (this.battle.skillCursor < 0) {
                            this.battle.skillCursor = this.battle.spellCounts[this.battle.actorIndex];
                            this.battle.skillScroll = 0;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 75:
                // State 75 runs in two phases. Phase 4 chooses the target, with targetCursor as a
                // position in turnOrder, and phase 2 checks the key sequence built in state 74.
                switch (this.battle.phase) {
                    case 2:
                        switch (keyCode) {
                            case -4:
                                // Any key other than the four directions maps to 4. That never
                                // equals a sequence step (0..3), so it restarts the sequence.
                                this.battle.pressedDirection = 1;
                                break;
                            case -3:
                                this.battle.pressedDirection = 3;
                                break;
                            case -2:
                                this.battle.pressedDirection = 2;
                                break;
                            case -1:
                                this.battle.pressedDirection = 0;
                                break;
                            default:
                                this.battle.pressedDirection = 4;
                                break;
                        }
                        if (this.battle.pressedDirection == this.battle.sequence[this.battle.sequencePos]) {
                            this.battle.sequencePos++;
                            if (this.battle.sequencePos == this.battle.sequence.length) {
                                // Only a full, unbroken run reaches finishCommand. One wrong key
                                // sends sequencePos back to 0, and nothing else changes.
                                this.battle.finishCommand();
                                return;
                            }
                            return;
                        }
                        this.battle.sequencePos = 0;
                        return;
                    case 4:
                        switch (this.battle.view.categories[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4]) {
                            case 0:
                                switch (keyCode) {
                                    case -7:
                                        // Backing out returns to the skill list with phase still
                                        // 4. The mp cost has not been paid yet, since it is paid
                                        // only on confirm.
                                        this.battle.state = 74;
                                        return;
                                    case -5:
                                        // Skill id 30 also calls damageHp with half of hp
                                        // before the mp cost is paid. hp 75 passes 37.
                                        if (this.battle.view.portraitData[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4] == 30) {
                                            GameView.players[this.battle.actorIndex].damageHp(GameView.players[this.battle.actorIndex].hp / 2);
                                        }
                                        // The mp cost is paid at confirm in every category. State
                                        // 74 only checked that mp was at least the cost.
                                        GameView.players[this.battle.actorIndex].spendMp(this.battle.view.mpCosts[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4]);
                                        this.battle.waitTimer = 0;
                                        // A class 1 unit without quickCast drops back to phase
                                        // 0 instead of finishing now. The same test repeats in
                                        // every confirm branch below and in state 118.
                                        if (!this.battle.view.quickCast && GameView.players[this.battle.actorIndex].typeIdx == 1) {
                                            this.battle.phase = 0;
                                            return;
                                        } else {
                                            this.battle.finishCommand();
                                            return;
                                        }
                                    case -2:
                                        // For category 0 only enemy codes 10-19 move. When
                                        // targetCursor sits on a party code, the cycle keys do
                                        // nothing.
                                        if (this.battle.turnOrder[this.battle.targetCursor] < 10) {
                                            return;
                                        }
                                        if (this.battle.turnOrder[this.battle.targetCursor] < 20) {
                                            // Previous enemy slot, wrapping around
                                            int found = this.battle.turnCount;
                                            int idx = this.battle.turnOrder[this.battle.targetCursor];
                                            while (found >= this.battle.turnCount) {
                                                if (--idx < 10) {
                                                    idx = this.battle.enemyCount - 1 + 10;
                                                }
                                                for (found = 0; found < this.battle.turnCount; found++) {
                                                    if (this.battle.turnOrder[found] == idx) {
                                                        this.battle.targetCursor = (byte) found;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        return;
                                    case -1:
                                        if (this.battle.turnOrder[this.battle.targetCursor] < 10) {
                                            return;
                                        }
                                        if (this.battle.turnOrder[this.battle.targetCursor] < 20) {
                                            // Next enemy slot, wrapping around
                                            int found = this.battle.turnCount;
                                            int idx = this.battle.turnOrder[this.battle.targetCursor];
                                            while (found >= this.battle.turnCount) {
                                                idx++;
                                                if (idx - 10 >= this.battle.enemyCount) {
                                                    idx = 10;
                                                }
                                                for (found = 0; found < this.battle.turnCount; found++) {
                                                    if (this.battle.turnOrder[found] == idx) {
                                                        this.battle.targetCursor = (byte) found;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            // Category 1 can target either side: -4 and -3 switch sides, and -2
                            // and -1 cycle within the current side.
                            case 1:
                                switch (keyCode) {
                                    case -7:
                                        this.battle.state = 74;
                                        return;
                                    case -5:
                                        GameView.players[this.battle.actorIndex].spendMp(this.battle.view.mpCosts[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4]);
                                        this.battle.waitTimer = 0;
                                        if (!this.battle.view.quickCast && GameView.players[this.battle.actorIndex].typeIdx == 1) {
                                            this.battle.phase = 0;
                                            return;
                                        } else {
                                            this.battle.finishCommand();
                                            return;
                                        }
                                    case -4: {
                                        // Switch between the first enemy slot and the first party slot
                                        if (this.battle.turnOrder[this.battle.targetCursor] < 10) {
                                            for (int i = 0; i < this.battle.turnCount; i++) {
                                                if (this.battle.turnOrder[i] >= 10 && this.battle.turnOrder[i] < 20) {
                                                    this.battle.targetCursor = (byte) i;
                                                    return;
                                                }
                                            }
                                            return;
                                        }
                                        for (int i = 0; i < this.battle.turnCount; i++) {
                                            if (this.battle.turnOrder[i] < 10) {
                                                this.battle.targetCursor = (byte) i;
                                                return;
                                            }
                                        }
                                        return;
                                    }
                                    case -3: {
                                        if (this.battle.turnOrder[this.battle.targetCursor] < 10) {
                                            for (int i = 0; i < this.battle.turnCount; i++) {
                                                if (this.battle.turnOrder[i] >= 10 && this.battle.turnOrder[i] < 20) {
                                                    this.battle.targetCursor = (byte) i;
                                                    return;
                                                }
                                            }
                                            return;
                                        }
                                        for (int i = 0; i < this.battle.turnCount; i++) {
                                            if (this.battle.turnOrder[i] < 10) {
                                                this.battle.targetCursor = (byte) i;
                                                return;
                                            }
                                        }
                                        return;
                                    }
                                    case -2:
                                        // The party cycle here matches only live codes 0-2, so
                                        // fallen members coded 30 and up are passed over, unlike
                                        // the item cycle in state 71.
                                        if (this.battle.turnOrder[this.battle.targetCursor] < 10) {
                                            // Previous party slot, wrapping around
                                            int found = this.battle.turnCount;
                                            int idx = this.battle.turnOrder[this.battle.targetCursor];
                                            while (found >= this.battle.turnCount) {
                                                if (--idx < 0) {
                                                    idx = 2;
                                                }
                                                for (found = 0; found < this.battle.turnCount; found++) {
                                                    if (this.battle.turnOrder[found] == idx) {
                                                        this.battle.targetCursor = (byte) found;
                                                        break;
                                                    }
                                                }
                                            }
                                            return;
                                        }
                                        if (this.battle.turnOrder[this.battle.targetCursor] < 20) {
                                            // Previous enemy slot, wrapping around
                                            int found = this.battle.turnCount;
                                            int idx = this.battle.turnOrder[this.battle.targetCursor];
                                            while (found >= this.battle.turnCount) {
                                                if (--idx < 10) {
                                                    idx = this.battle.enemyCount - 1 + 10;
                                                }
                                                for (found = 0; found < this.battle.turnCount; found++) {
                                                    if (this.battle.turnOrder[found] == idx) {
                                                        this.battle.targetCursor = (byte) found;
                                                        break;
                                                    }
                                                }
                                            }
                                            return;
                                        }
                                        return;
                                    case -1:
                                        if (this.battle.turnOrder[this.battle.targetCursor] < 10) {
                                            // Next party slot, wrapping around
                                            int found = this.battle.turnCount;
                                            int idx = this.battle.turnOrder[this.battle.targetCursor];
                                            while (found >= this.battle.turnCount) {
                                                if (++idx >= 3) {
                                                    idx = 0;
                                                }
                                                for (found = 0; found < this.battle.turnCount; found++) {
                                                    if (this.battle.turnOrder[found] == idx) {
                                                        this.battle.targetCursor = (byte) found;
                                                        break;
                                                    }
                                                }
                                            }
                                            return;
                                        }
                                        if (this.battle.turnOrder[this.battle.targetCursor] < 20) {
                                            // Next enemy slot, wrapping around
                                            int found = this.battle.turnCount;
                                            int idx = this.battle.turnOrder[this.battle.targetCursor];
                                            while (found >= this.battle.turnCount) {
                                                idx++;
                                                if (idx - 10 >= this.battle.enemyCount) {
                                                    idx = 10;
                                                }
                                                for (found = 0; found < this.battle.turnCount; found++) {
                                                    if (this.battle.turnOrder[found] == idx) {
                                                        this.battle.targetCursor = (byte) found;
                                                        break;
                                                    }
                                                }
                                            }
                                            return;
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            // Category 2 targets every living opponent (prepareAttack group 2), so
                            // there is no cursor to move. Confirm pays and finishes.
                            case 2:
                                switch (keyCode) {
                                    case -7:
                                        this.battle.state = 74;
                                        return;
                                    case -5:
                                        GameView.players[this.battle.actorIndex].spendMp(this.battle.view.mpCosts[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4]);
                                        this.battle.waitTimer = 0;
                                        if (!this.battle.view.quickCast && GameView.players[this.battle.actorIndex].typeIdx == 1) {
                                            this.battle.phase = 0;
                                            return;
                                        } else {
                                            this.battle.finishCommand();
                                            return;
                                        }
                                    default:
                                        return;
                                }
                            // Categories 3 and 4 walk turnOrder positions and stop only on codes
                            // below 10. With turnOrder {10, 0, 11, 1, 12} and the cursor on
                            // position 3, key -2 reaches position 4, finds an enemy there,
                            // restarts at 0 and stops on position 1.
                            case 3:
                            case 4:
                                switch (keyCode) {
                                    case -7:
                                        this.battle.state = 74;
                                        return;
                                    case -5:
                                        GameView.players[this.battle.actorIndex].spendMp(this.battle.view.mpCosts[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4]);
                                        this.battle.waitTimer = 0;
                                        if (!this.battle.view.quickCast && GameView.players[this.battle.actorIndex].typeIdx == 1) {
                                            this.battle.phase = 0;
                                            return;
                                        } else {
                                            this.battle.finishCommand();
                                            return;
                                        }
                                    case -4:
                                    case -2:
                                        // Next party slot, skipping enemy slots and wrapping around
                                        if (this.battle.targetCursor >= (byte) (this.battle.turnCount - 1)) {
                                            this.battle.targetCursor = 0;
                                        } else {
                                            this.battle.targetCursor = (byte) (this.battle.targetCursor + 1);
                                        }
                                        // The walk also passes over fallen codes of 30 and up,
                                        // since they are 10 or more as well.
                                        while (this.battle.targetCursor < (byte) (this.battle.turnCount - 1) && this.battle.turnOrder[this.battle.targetCursor] >= 10) {
                                            this.battle.targetCursor = (byte) (this.battle.targetCursor + 1);
                                        }
                                        if (this.battle.targetCursor == (byte) (this.battle.turnCount - 1) && this.battle.turnOrder[this.battle.targetCursor] >= 10) {
                                            this.battle.targetCursor = 0;
                                            while (this.battle.targetCursor < (byte) (this.battle.turnCount - 1) && this.battle.turnOrder[this.battle.targetCursor] >= 10) {
                                                this.battle.targetCursor = (byte) (this.battle.targetCursor + 1);
                                            }
                                        }
                                        return;
                                    case -3:
                                    case -1:
                                        // Previous party slot, skipping enemy slots and wrapping around
                                        if (this.battle.targetCursor <= 0) {
                                            this.battle.targetCursor = (byte) (this.battle.turnCount - 1);
                                        } else {
                                            this.battle.targetCursor = (byte) (this.battle.targetCursor - 1);
                                        }
                                        // The backward walk mirrors the forward one. If position 0
                                        // also holds a code of 10 or more, it restarts from the
                                        // last position and walks back again.
                                        while (this.battle.targetCursor > 0 && this.battle.turnOrder[this.battle.targetCursor] >= 10) {
                                            this.battle.targetCursor = (byte) (this.battle.targetCursor - 1);
                                        }
                                        if (this.battle.targetCursor == 0 && this.battle.turnOrder[this.battle.targetCursor] >= 10) {
                                            this.battle.targetCursor = (byte) (this.battle.turnCount - 1);
                                            while (this.battle.targetCursor > 0 && this.battle.turnOrder[this.battle.targetCursor] >= 10) {
                                                this.battle.targetCursor = (byte) (this.battle.targetCursor - 1);
                                            }
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            // Category 5 needs no target choice, so only confirm and back are
                            // handled.
                            case 5:
                                switch (keyCode) {
                                    case -7:
                                        this.battle.state = 74;
                                        return;
                                    case -5:
                                        GameView.players[this.battle.actorIndex].spendMp(this.battle.view.mpCosts[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4]);
                                        this.battle.waitTimer = 0;
                                        if (!this.battle.view.quickCast && GameView.players[this.battle.actorIndex].typeIdx == 1) {
                                            this.battle.phase = 0;
                                            return;
                                        } else {
                                            this.battle.finishCommand();
                                            return;
                                        }
                                    default:
                                        return;
                                }
                            default:
                                return;
                        }
                    default:
                        return;
                }
            // State 117 picks the target of an item in the versus flow. slotIndex here is a
            // position in targetRefs, not in turnOrder.
            case 117:
                switch (keyCode) {
                    case -7:
                        this.battle.state = 11;
                        return;
                    case -4:
                    case -2:
                        this.battle.slotIndex = (byte) (this.battle.slotIndex + 1);
                        // slotIndex wraps within 0 and targetRefs.length - 1. Keys -4 and -2 move it
                        // forward, and keys -3 and -1 move it back.
                        if (this.battle.slotIndex > this.battle.targetRefs.length - 1) {
                            this.battle.slotIndex = 0;
                            return;
                        }
                        return;
                    case -3:
                    case -1:
                        this.battle.slotIndex = (byte) (this.battle.slotIndex - 1);
                        if (this.battle.slotIndex < 0) {
                            this.battle.slotIndex = (byte) (this.battle.targetRefs.length - 1);
                            return;
                        }
                        return;
                    case -5:
                        this.battle.actionChosen = true;
                        // The item's cost, id, target code and stats are stored on the actor
                        // rather than applied here. The turn is marked done before nextActor runs.
                        short[] stats = GameView.players[0].itemEffects(this.battle.bagSlot);
                        // actionMode 2 makes performAction replay this as an item. actionResult
                        // holds the item's findItemCost (0 plays at once), actionPower holds the
                        // item id passed to Unit.playSound, and skillLevels[0..5] hold the effect
                        // values for setupStatPopup.
                        GameView.players[this.battle.actorIndex].actionMode = 2;
                        GameView.players[this.battle.actorIndex].actionResult = (byte) Unit.findItemCost(Unit.slotIds[this.battle.bagSlot]);
                        GameView.players[this.battle.actorIndex].actionPower = Unit.slotIds[this.battle.bagSlot];
                        GameView.players[this.battle.actorIndex].targetId = this.battle.targetRefs[this.battle.slotIndex];
                        if (this.battle.targetRefs[this.battle.slotIndex] >= 10 && (this.battle.opponentUnits[this.battle.targetRefs[this.battle.slotIndex] - 10]).element == 5) {
                            // This applies the same quartering as state 71, here keyed on
                            // element of opponentUnits through the targetRefs code. 30 becomes -7 and 2
                            // becomes -1.
                            stats[0] = (short) -Math.max(1, stats[0] / 4);
                        }
                        // Exactly six effect values are copied into skillLevels[0..5];
                        // skillLevels[7] is set separately below.
                        for (int i = 0; i < 6; i++) {
                            GameView.players[this.battle.actorIndex].skillLevels[i] = stats[i];
                        }
                        short itemId = Unit.slotIds[this.battle.bagSlot];
                        // loadItemData runs on player 0 with the same item id before
                        // Unit.conditionChance and Unit.inflictedCondition are read.
                        GameView.players[0].loadItemData(itemId);
                        // skillLevels[7] becomes 10 only when conditionChance is exactly 100 and
                        // inflictedCondition is 1. In every other case it becomes 0.
                        if (Unit.conditionChance == 100 && Unit.inflictedCondition == 1) {
                            GameView.players[this.battle.actorIndex].skillLevels[7] = 10;
                        } else {
                            GameView.players[this.battle.actorIndex].skillLevels[7] = 0;
                        }
                        nextActor();
                        return;
                    default:
                        return;
                }
            case 118:
                // State 118 is the versus counterpart of state 75. It records the chosen target in
                // targetId and calls nextActor instead of finishing the command, and its target
                // cursor is a position in targetRefs as built by setupAction.
                switch (this.battle.phase) {
                    case 2:
                        switch (keyCode) {
                            case -4:
                                this.battle.pressedDirection = 1;
                                break;
                            case -3:
                                this.battle.pressedDirection = 3;
                                break;
                            case -2:
                                this.battle.pressedDirection = 2;
                                break;
                            case -1:
                                this.battle.pressedDirection = 0;
                                break;
                            default:
                                this.battle.pressedDirection = 4;
                                break;
                        }
                        // Completing the sequence here records animStart as the actor's scaleNum
                        // and moves on with nextActor, instead of calling finishCommand as state 75
                        // does. A wrong key again restarts at step 0.
                        if (this.battle.pressedDirection == this.battle.sequence[this.battle.sequencePos]) {
                            this.battle.sequencePos++;
                            if (this.battle.sequencePos == this.battle.sequence.length) {
                                GameView.players[this.battle.actorIndex].scaleNum = this.battle.animStart;
                                nextActor();
                                return;
                            }
                            return;
                        }
                        this.battle.sequencePos = 0;
                        return;
                    case 4:
                        switch (this.battle.view.categories[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4]) {
                            case 0:
                                switch (keyCode) {
                                    case -7:
                                        this.battle.state = 74;
                                        return;
                                    case -5:
                                        if (this.battle.versusPlayers) {
                                            // actionChosen is raised only in versus battles; the
                                            // rest of the confirm is the same in either case.
                                            this.battle.actionChosen = true;
                                        }
                                        this.battle.waitTimer = 0;
                                        // targetRefs[targetCursor] turns the cursor position into
                                        // a unit code, 0-2 or 10-12, which performAction later
                                        // resolves to a Unit.
                                        GameView.players[this.battle.actorIndex].targetId = this.battle.targetRefs[this.battle.targetCursor];
                                        if (!this.battle.view.quickCast && GameView.players[this.battle.actorIndex].typeIdx == 1) {
                                            this.battle.phase = 0;
                                            return;
                                        } else {
                                            nextActor();
                                            return;
                                        }
                                    case -4:
                                    case -2:
                                        this.battle.targetCursor = (byte) (this.battle.targetCursor + 1);
                                        // In state 118 the target cursor walks every entry of
                                        // targetRefs. It does not check whether an entry is a party or
                                        // an enemy code.
                                        if (this.battle.targetCursor > this.battle.targetRefs.length - 1) {
                                            this.battle.targetCursor = 0;
                                            return;
                                        }
                                        return;
                                    case -3:
                                    case -1:
                                        this.battle.targetCursor = (byte) (this.battle.targetCursor - 1);
                                        if (this.battle.targetCursor < 0) {
                                            this.battle.targetCursor = (byte) (this.battle.targetRefs.length - 1);
                                            return;
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            case 1:
                            case 3:
                            case 4:
                                switch (keyCode) {
                                    case -7:
                                        this.battle.state = 74;
                                        return;
                                    case -5:
                                        if (this.battle.versusPlayers) {
                                            this.battle.actionChosen = true;
                                        }
                                        this.battle.waitTimer = 0;
                                        GameView.players[this.battle.actorIndex].targetId = this.battle.targetRefs[this.battle.targetCursor];
                                        if (!this.battle.view.quickCast && GameView.players[this.battle.actorIndex].typeIdx == 1) {
                                            this.battle.phase = 0;
                                            return;
                                        } else {
                                            nextActor();
                                            return;
                                        }
                                    case -4:
                                    case -2:
                                        this.battle.targetCursor = (byte) (this.battle.targetCursor + 1);
                                        if (this.battle.targetCursor > this.battle.targetRefs.length - 1) {
                                            this.battle.targetCursor = 0;
                                            return;
                                        }
                                        return;
                                    case -3:
                                    case -1:
                                        this.battle.targetCursor = (byte) (this.battle.targetCursor - 1);
                                        if (this.battle.targetCursor < 0) {
                                            this.battle.targetCursor = (byte) (this.battle.targetRefs.length - 1);
                                            return;
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            case 2:
                                switch (keyCode) {
                                    case -7:
                                        this.battle.state = 74;
                                        return;
                                    case -5:
                                        if (this.battle.versusPlayers) {
                                            this.battle.actionChosen = true;
                                        }
                                        // Category 2 leaves targetId untouched. In versus battles
                                        // startMenuOpen has set it to -1, which makes
                                        // performAction skip its target check.
                                        this.battle.waitTimer = 0;
                                        if (!this.battle.view.quickCast && GameView.players[this.battle.actorIndex].typeIdx == 1) {
                                            this.battle.phase = 0;
                                            return;
                                        } else {
                                            nextActor();
                                            return;
                                        }
                                    default:
                                        return;
                                }
                            case 5:
                                switch (keyCode) {
                                    case -7:
                                        this.battle.state = 74;
                                        return;
                                    case -5:
                                        if (this.battle.versusPlayers) {
                                            this.battle.actionChosen = true;
                                        }
                                        this.battle.waitTimer = 0;
                                        // Category 5 stores the actor's own index as target
                                        // without using the cursor.
                                        GameView.players[this.battle.actorIndex].targetId = this.battle.actorIndex;
                                        if (!this.battle.view.quickCast && GameView.players[this.battle.actorIndex].typeIdx == 1) {
                                            this.battle.phase = 0;
                                            return;
                                        } else {
                                            nextActor();
                                            return;
                                        }
                                    default:
                                        return;
                                }
                            default:
                                return;
                        }
                    default:
                        return;
                }
            // State 119 is the four-entry action menu drawn by drawActionMenu. commandIndex cycles
            // over 0..3 with fixed bounds.
            case 119:
                switch (keyCode) {
                    case -3:
                        this.battle.commandIndex = -1;
                        this.battle.state = 27;
                        return;
                    case -2:
                        this.battle.commandIndex = (byte) (this.battle.commandIndex + 1);
                        if (this.battle.commandIndex > 3) {
                            this.battle.commandIndex = 0;
                            return;
                        }
                        return;
                    case -1:
                        this.battle.commandIndex = (byte) (this.battle.commandIndex - 1);
                        if (this.battle.commandIndex < 0) {
                            this.battle.commandIndex = 3;
                            return;
                        }
                        return;
                    case -5:
                        switch (this.battle.commandIndex) {
                            case 0:
                                // Entry 0 ends the member's turn: in versus battles as actionMode
                                // 4, otherwise by setting its defend flag and picking the next
                                // actor.
                                endUnitTurn();
                                return;
                            case 1:
                                // This acts only when a reserve exists and outside auto battle. It
                                // marks the actor's unitFlags entry as 1.
                                if (this.battle.hasReserve && !this.battle.versusPlayers) {
                                    this.battle.unitFlags[this.battle.actorIndex] = 1;
                                    fillBlackScreen();
                                    return;
                                }
                                return;
                            case 2:
                                // Command 2 needs versusPlayers, scriptedBattle and blockB all false. Setting
                                // autoMode makes state 42 skip its hit roll.
                                if (!this.battle.versusPlayers && !this.battle.scriptedBattle && !this.battle.blockB) {
                                    this.battle.state = 30;
                                    this.battle.autoMode = true;
                                    return;
                                }
                                return;
                            case 3:
                                // Escape is refused outright in scripted battles. Classes 5 and 6
                                // escape on rolls 1-3 out of 1..4, three times in four; every
                                // other class escapes on a 2 out of 1..2, once in two.
                                if (!this.battle.scriptedBattle) {
                                    boolean success = false;
                                    byte unitClass = GameView.players[this.battle.actorIndex].typeIdx;
                                    if (unitClass == 5 || unitClass == 6) {
                                        success = GameView.randomInRange(1, 4) <= 3;
                                    } else if (GameView.randomInRange(1, 2) == 2) {
                                        success = true;
                                    }
                                    // In auto battle the outcome is only recorded on the actor as
                                    // actionMode 5 or 6. Outside auto battle, success queues
                                    // action 0 and ends the turn. Failure goes to state 33, where
                                    // the confirm key calls attackCurrent.
                                    if (this.battle.versusPlayers) {
                                        this.battle.actionChosen = true;
                                        if (success) {
                                            GameView.players[this.battle.actorIndex].actionMode = 5;
                                            nextActor();
                                            return;
                                        } else {
                                            GameView.players[this.battle.actorIndex].actionMode = 6;
                                            nextActor();
                                            return;
                                        }
                                    } else if (success) {
                                        this.battle.queueAction((byte) 0);
                                        this.battle.endTurn();
                                        return;
                                    } else {
                                        this.battle.waitTimer = 0;
                                        this.battle.state = 33;
                                        return;
                                    }
                                }
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            // State 120 lets the player choose which ready member acts when pickNextActor found
            // more than one. unitFlags 2 marks those members.
            case 120:
                switch (keyCode) {
                    case -4:
                    case -2:
                        // Searches the members after the current one, up to member 2, for
                        // unitFlags 2. It then wraps from member 0 up to and including the
                        // current one, so the current slot can be picked again. Both key pairs run
                        // this same forward search.
                        for (int member = this.battle.turnOrder[this.battle.slotIndex] + 1; member < 3; member++) {
                            if (this.battle.unitFlags[member] == 2) {
                                for (int slot = 0; slot < this.battle.turnCount; slot++) {
                                    if (this.battle.turnOrder[slot] == member) {
                                        this.battle.slotIndex = (byte) slot;
                                        return;
                                    }
                                }
                            }
                        }
                        for (int member = 0; member < this.battle.turnOrder[this.battle.slotIndex] + 1; member++) {
                            if (this.battle.unitFlags[member] == 2) {
                                for (int slot = 0; slot < this.battle.turnCount; slot++) {
                                    if (this.battle.turnOrder[slot] == member) {
                                        this.battle.slotIndex = (byte) slot;
                                        return;
                                    }
                                }
                            }
                        }
                        return;
                    case -3:
                    case -1:
                        for (int member = this.battle.turnOrder[this.battle.slotIndex] + 1; member < 3; member++) {
                            if (this.battle.unitFlags[member] == 2) {
                                for (int slot = 0; slot < this.battle.turnCount; slot++) {
                                    if (this.battle.turnOrder[slot] == member) {
                                        this.battle.slotIndex = (byte) slot;
                                        return;
                                    }
                                }
                            }
                        }
                        for (int member = 0; member < this.battle.turnOrder[this.battle.slotIndex] + 1; member++) {
                            if (this.battle.unitFlags[member] == 2) {
                                for (int slot = 0; slot < this.battle.turnCount; slot++) {
                                    if (this.battle.turnOrder[slot] == member) {
                                        this.battle.slotIndex = (byte) slot;
                                        return;
                                    }
                                }
                            }
                        }
                        return;
                    case -5:
                        // turnOrder[slotIndex] is a party code here, because the key search only
                        // lands on positions holding a member 0..2.
                        this.battle.actorIndex = (byte) this.battle.turnOrder[this.battle.slotIndex];
                        startMenuOpen();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    // A hero acts against the enemies
    public final void updateCombat() {
        // Runs one frame of a party member's action against opponentUnits: it draws the field,
        // opponents and party, then advances battle.phase. Phase 0 spins the key icons, 1 shows
        // the bar, 2 counts the timer down, 3 waits for the attack animation, 4 shows the target
        // cursor, 101 plays the effect, and 102 applies hpChange or hpChanges before nextTurn.
        drawBackground();
        for (int index = 0; index < battle.opponentUnits.length; ++index) {
            if (battle.phase == 101) {
                if (GameView.players[battle.actorIndex].targetGroup == 0) {
                    // Group 0 shakes only the targeted opponent, and only while frameState[2] is
                    // in [hitFrameStart, hitFrameEnd). Each shaking frame moves it 5 pixels one
                    // way or the other by tick parity, and the else branch puts it back at enemyX.
                    if (GameView.players[battle.actorIndex].targetId - 10 == index && GameView.players[battle.actorIndex].frameState[2] >= GameView.players[battle.actorIndex].hitFrameStart && GameView.players[battle.actorIndex].frameState[2] < GameView.players[battle.actorIndex].hitFrameEnd) {
                        battle.opponentUnits[index].posX += battle.tick % 2 == 0 ? 5 : -5;
                        battle.opponentUnits[index].state = 2;
                        battle.opponentUnits[index].draw(battle.view, battle.view.images[battle.opponentUnits[index].slot], true);
                    } else {
                        battle.opponentUnits[index].state = 0;
                        battle.opponentUnits[index].posX = battle.enemyX[index];
                        battle.opponentUnits[index].draw(battle.view, battle.view.images[battle.opponentUnits[index].slot], false);
                    }
                } else if (GameView.players[battle.actorIndex].targetGroup == 1 || GameView.players[battle.actorIndex].targetGroup == 3 || GameView.players[battle.actorIndex].targetGroup == 4 || GameView.players[battle.actorIndex].targetGroup == 5) {
                    // Groups 1, 3, 4 and 5 draw opponents still, without resetting posX.
                    battle.opponentUnits[index].state = 0;
                    battle.opponentUnits[index].draw(battle.view, battle.view.images[battle.opponentUnits[index].slot], false);
                } else if (GameView.players[battle.actorIndex].targetGroup == 2) {
                    // Group 2 shakes every opponent, and its range includes hitFrameEnd, unlike
                    // group 0.
                    if (GameView.players[battle.actorIndex].frameState[2] >= GameView.players[battle.actorIndex].hitFrameStart && GameView.players[battle.actorIndex].frameState[2] <= GameView.players[battle.actorIndex].hitFrameEnd) {
                        battle.opponentUnits[index].posX += battle.tick % 2 == 0 ? 5 : -5;
                        battle.opponentUnits[index].state = 2;
                        battle.opponentUnits[index].draw(battle.view, battle.view.images[battle.opponentUnits[index].slot], true);
                    } else {
                        battle.opponentUnits[index].state = 0;
                        battle.opponentUnits[index].posX = battle.enemyX[index];
                        battle.opponentUnits[index].draw(battle.view, battle.view.images[battle.opponentUnits[index].slot], false);
                    }
                }
            } else {
                battle.opponentUnits[index].state = 0;
                battle.opponentUnits[index].posX = battle.enemyX[index];
                battle.opponentUnits[index].draw(battle.view, battle.view.images[battle.opponentUnits[index].slot], false);
                // Opponent HP bars appear only in phase 4, while the target is being chosen.
                if (battle.phase == 4) {
                    battle.view.drawBar(battle.enemyX[index], battle.enemyY[index] + 32 + 3, 24, 5, GameView.colorTable[4][0], battle.opponentUnits[index].maxHp(), battle.opponentUnits[index].hp);
                }
            }
            battle.opponentUnits[index].drawLabel(battle.view);
        }
        byte member = 0;
        while (member < battle.playerCount) {
            GameView.players[member].draw(battle.view, battle.view.images[GameView.players[member].slot], false);
            // Party HP bars and labels are hidden during phase 3.
            if (battle.phase != 3) {
                battle.view.drawBar(battle.partyX[member], battle.partyY[member] + 32 + 3, 24, 5, GameView.colorTable[4][0], GameView.players[member].maxHp(), GameView.players[member].hp);
                GameView.players[member].drawLabel(battle.view);
            }
            member = (byte) (member + 1);
        }
        switch (battle.phase) {
            case 0:
                for (int index = 0; index < battle.sequence.length; index++) {
                    // Each frame every icon steps to its next value mod 4 (3 goes to 0), so the
                    // stored sequence itself spins. The values it holds when the phase ends are
                    // the ones the player then has to enter.
                    battle.sequence[index] = (byte) (++battle.sequence[index] % 4);
                    this.drawActionIcon(battle.progressIcons[index], battle.progressValues[index], battle.sequence[index]);
                }
                // The limit is re-rolled every frame, so the spin ends on the first frame whose
                // tick beats a fresh 15..18 roll.
                if (battle.tick > GameView.randomInRange(15, 18)) {
                    battle.tick = 0;
                    battle.barWidth = 2;
                    battle.barHeight = 15;
                    battle.phase = 1;
                    return;
                }
                break;
            case 1:
                this.drawHpBar(battle.barWidth, battle.barHeight);
                for (int index = 0; index < battle.sequence.length; index++) {
                    this.drawActionIcon(battle.progressIcons[index], battle.progressValues[index], battle.sequence[index]);
                }
                // Phase 0 leaves barWidth at 2 and barHeight at 15, which already meet this test.
                // drawHpBar receives these two values as its x and y.
                if (battle.barWidth >= 2 && battle.barHeight >= 15) {
                    battle.barWidth = 2;
                    battle.barHeight = 15;
                    battle.phase = 2;
                    return;
                }
                break;
            case 2:
                // At zero the wait ends, the hero's scaleNum is stored as 0 and the next unit acts.
                if (battle.animStart == 0) {
                    GameView.players[battle.actorIndex].scaleNum = battle.animStart;
                    nextActor();
                    return;
                }
                // animStart counts down one per frame from its effectValues start, and drawHpBar
                // shrinks the fill to match. Running out stores 0 as scaleNum, which prepareAttack
                // scales by 7/10 when useScaling is 0.
                --battle.animStart;
                this.drawHpBar(battle.barWidth, battle.barHeight);
                // The icons are drawn only until the first correct key. Once sequencePos is above
                // 0, only the bar stays on screen.
                if (battle.sequencePos == 0) {
                    for (int j = battle.sequencePos; j < battle.sequence.length; ++j) {
                        this.drawActionIcon(battle.progressIcons[j], battle.progressValues[j], battle.sequence[j]);
                    }
                    return;
                }
                break;
            case 3:
                // Start the skill effect once the attack animation has finished
                if (GameView.players[battle.actorIndex].frameState[1] == GameView.players[battle.actorIndex].lastFrame && GameView.players[battle.actorIndex].frameState[4] == 0) {
                    // A fresh five-entry effectState, with entry 1 set to -1, is handed to
                    // effectPlayer.reset together with the actor's effectId. Phase 101 then draws
                    // and advances it each frame.
                    battle.effectState = new int[5];
                    battle.effectState[1] = -1;
                    battle.effectPlayer.reset(GameView.players[battle.actorIndex].effectId, 0, battle.effectState);
                    GameView.players[battle.actorIndex].state = 0;
                    battle.phase = 101;
                    return;
                }
                break;
            case 4:
                // The cursor bobs by flipping cursorBlink on every even tick, which moves it
                // between +1 and -1 around its base row.
                if (battle.tick % 2 == 0) {
                    battle.cursorBlink = !battle.cursorBlink;
                }
                switch (battle.view.categories[battle.skillScroll + battle.skillCursor + battle.actorIndex * 4]) {
                    case 0: {
                        // Category 0 reads targetRefs[targetCursor] - 10 directly, so the cursor
                        // must be on an enemy code. setupAction builds targetRefs for categories 0
                        // and 2 from enemy codes only.
                        this.drawCursor(battle.enemyX[battle.targetRefs[battle.targetCursor] - 10] + 5, battle.enemyY[battle.targetRefs[battle.targetCursor] - 10] - 20 + (battle.cursorBlink ? 1 : -1));
                        battle.view.drawNameTag(battle.targetRefs[battle.targetCursor]);
                        break;
                    }
                    case 1:
                    case 3:
                    case 4: {
                        short cursorX = 0;
                        short cursorY = 0;
                        // Targets 0-2 are heroes, 10-12 are enemies
                        switch (battle.targetRefs[battle.targetCursor]) {
                            case 0:
                            case 1:
                            case 2: {
                                cursorX = battle.partyX[battle.targetRefs[battle.targetCursor]];
                                cursorY = battle.partyY[battle.targetRefs[battle.targetCursor]];
                                break;
                            }
                            case 10:
                            case 11:
                            case 12: {
                                cursorX = battle.enemyX[battle.targetRefs[battle.targetCursor] - 10];
                                cursorY = battle.enemyY[battle.targetRefs[battle.targetCursor] - 10];
                                break;
                            }
                        }
                        this.drawCursor(cursorX + 5, cursorY - 20 + (battle.cursorBlink ? 1 : -1));
                        battle.view.drawNameTag(battle.targetRefs[battle.targetCursor]);
                        break;
                    }
                    case 2: {
                        for (int j = 0; j < battle.opponentUnits.length; ++j) {
                            if (battle.opponentUnits[j].hp > 0) {
                                this.drawCursor(battle.enemyX[j] + 5, battle.enemyY[j] - 20 + (battle.cursorBlink ? 1 : -1));
                                battle.view.drawNameTag((byte) (10 + j));
                            }
                        }
                        break;
                    }
                    case 5: {
                        // Only players 0 and 1 are checked, matching prepareAttack's group 5
                        // spread over ally slots 0 and 1.
                        byte next = 0;
                        while (true) {
                            final byte current = next;
                            if (current >= 2) {
                                break;
                            }
                            if (GameView.players[current].isActive && GameView.players[current].hp > 0) {
                                this.drawCursor(battle.partyX[current] + 5, battle.partyY[current] - 20 + (battle.cursorBlink ? 1 : -1));
                                battle.view.drawNameTag(current);
                            }
                            next = (byte) (current + 1);
                        }
                        break;
                    }
                }
                battle.view.finishTargetInfo();
                return;
            case 101: {
                // The screen is filled instead of drawn over on frames listed in the actor's
                // flashFrames. An effectState[2] of 0 never flashes, even when a flashFrames entry
                // is 0.
                if ((battle.effectState[2] == GameView.players[battle.actorIndex].flashFrames[0] || battle.effectState[2] == GameView.players[battle.actorIndex].flashFrames[1] || battle.effectState[2] == GameView.players[battle.actorIndex].flashFrames[2] || battle.effectState[2] == GameView.players[battle.actorIndex].flashFrames[3]) && battle.effectState[2] != 0) {
                    fillBlackScreen();
                }
                battle.effectPlayer.draw(battle.view.graphics, battle.effectOffsetX, battle.effectOffsetY, battle.effectSprites, battle.effectState, false, false);
                battle.effectPlayer.advance(battle.effectState);
                // effectState[4] reaching 0 marks the end of the effect. The actor's posX is reset
                // before phase 102.
                if (battle.effectState[4] == 0) {
                    GameView.players[battle.actorIndex].posX = battle.partyX[battle.actorIndex];
                    battle.phase = 102;
                    return;
                }
                break;
            }
            case 102:
                // Until battle.isReady() returns true, phase 102 repeats without applying
                // anything.
                if (battle.isReady()) {
                    switch (GameView.players[battle.actorIndex].targetGroup) {
                        // Group 0 hits the single opponent at targetId - 10.
                        case 0: {
                            // A positive hpChange heals, otherwise damageHp gets the magnitude;
                            // zero calls damageHp(0).
                            if (battle.hpChange > 0) {
                                battle.opponentUnits[GameView.players[battle.actorIndex].targetId - 10].healHp(battle.hpChange);
                                break;
                            }
                            battle.opponentUnits[GameView.players[battle.actorIndex].targetId - 10].damageHp(-battle.hpChange);
                            break;
                        }
                        case 1:
                            // Group 1 applies to players[targetId] for codes 0 and 1, and to
                            // opponentUnits[targetId - 10] for codes 10 and 11.
                            switch (GameView.players[battle.actorIndex].targetId) {
                                case 0:
                                case 1: {
                                    if (battle.hpChange > 0) {
                                        GameView.players[GameView.players[battle.actorIndex].targetId].healHp(battle.hpChange);
                                        break;
                                    }
                                    GameView.players[GameView.players[battle.actorIndex].targetId].damageHp(-battle.hpChange);
                                    break;
                                }
                                case 10:
                                case 11: {
                                    if (battle.hpChange > 0) {
                                        battle.opponentUnits[GameView.players[battle.actorIndex].targetId - 10].healHp(battle.hpChange);
                                        break;
                                    }
                                    battle.opponentUnits[GameView.players[battle.actorIndex].targetId - 10].damageHp(-battle.hpChange);
                                    break;
                                }
                            }
                            break;
                        case 2: {
                            // prepareAttack filled hpChanges in index order over the opponents
                            // alive at that time, and the same living test here walks them in the
                            // same order. changeIndex advances only on living opponents.
                            byte changeIndex = 0;
                            for (int j = 0; j < battle.opponentUnits.length; ++j) {
                                if (battle.opponentUnits[j].hp > 0) {
                                    if (battle.hpChanges[changeIndex] > 0) {
                                        battle.opponentUnits[j].healHp(battle.hpChanges[changeIndex]);
                                    } else {
                                        battle.opponentUnits[j].damageHp(-battle.hpChanges[changeIndex]);
                                    }
                                    ++changeIndex;
                                }
                            }
                            break;
                        }
                        case 5:
                            // Group 5 applies the one hpChange to each active, living player in
                            // slots 0 and 1.
                            for (byte slot = 0; slot < 2; ++slot) {
                                if (GameView.players[slot].isActive && GameView.players[slot].hp > 0) {
                                    if (battle.hpChange > 0) {
                                        GameView.players[slot].healHp(battle.hpChange);
                                    } else {
                                        GameView.players[slot].damageHp(-battle.hpChange);
                                    }
                                }
                            }
                            break;
                    }
                    // Groups 3 and 4 have no case here, because prepareAttack already stored their
                    // pendingEffect codes. Every group ends with nextTurn.
                    nextTurn();
                    return;
                }
                break;
        }
    }

    // Picks how the defending hero reacts to an enemy attack
    private void chooseReaction() {
        // Clears reaction on all three players first, so afterwards only the attacked member
        // carries one. Codes: -1 for none, 0 when the member's defend flag is set during state 24,
        // 1 when member 1 takes the hit instead, and 2 for a counterattack.
        byte next = 0;
        while (true) {
            final byte current = next;
            if (current >= 3) {
                break;
            }
            GameView.players[current].reaction = -1;
            next = (byte) (current + 1);
        }
        int reaction = -1;
        if (battle.state == 24 && battle.defendFlags[battle.targetAllyIndex] == 1) {
            reaction = 0;
        } else {
            // Counter chance in percent is 4 * (|speed difference| / 6 + 1), in integer maths. A
            // difference of 13 gives 4 * 3 = 12, so a roll below 12 counters. The enemy side
            // always uses enemies[0].speed.
            if (GameView.randomInRange(1, 100) < 4 * (Math.abs(GameView.players[battle.targetAllyIndex].agility() - battle.enemies[0].speed) / 6 + 1)) {
                reaction = 2;
            }
            // When player 0 is at or below a third of max hp, a roll can make member 1 step in;
            // this overrides a counter rolled just above. maxHp 90 gives a bound of 30.
            if (GameView.players[0].hp <= GameView.players[0].maxHp() / 3 && GameView.randomInRange(1, 100) < 40) {
                reaction = 1;
            }
            if (reaction == 1 && (battle.targetAllyIndex == 1 || !GameView.players[1].isActive || GameView.players[1].hp <= 0)) {
                reaction = -1;
            }
        }
        battle.phase = 102;
        battle.bannerTimer = 0;
        // With assistEnabled off, member 1 never reacts when it is the one attacked.
        if (!battle.view.assistEnabled && battle.targetAllyIndex == 1) {
            reaction = -1;
        }
        short lingeringDamage = 0;
        // Lingering damage sums the curse and status-3 amounts that phase 102 later shows for this
        // enemy.
        if (battle.enemies[battle.currentEnemy].cursed) {
            lingeringDamage += battle.enemies[battle.currentEnemy].curseDamage;
        }
        if (battle.enemies[battle.currentEnemy].status == 3) {
            lingeringDamage += battle.enemies[battle.currentEnemy].statusDamage;
        }
        // When curse and status-3 damage cancel the enemy's health to zero or less, no reaction is
        // taken.
        if (battle.enemies[battle.currentEnemy].health - lingeringDamage <= 0) {
            reaction = -1;
        }
        GameView.players[battle.targetAllyIndex].reaction = (byte) reaction;
        // Reactions 0 and 1 hold phase 103 for bannerText, and that phase shows the damage number
        // when it ends. Reaction 1 also moves the hit onto member 1, so phase 102 applies
        // pendingDamage there.
        switch (reaction) {
            case 0: {
                battle.bannerText = "防御";
                battle.tick = 0;
                battle.phase = 103;
                break;
            }
            case 1: {
                battle.bannerText = "宠物格挡";
                battle.tick = 0;
                battle.phase = 103;
                battle.targetAllyIndex = 1;
                break;
            }
            case 2: {
                battle.bannerText = "反击";
                break;
            }
        }
        // Reactions -1 and 2 show the number now and stay in phase 102, where the damage is
        // applied. A reaction of 2 then leads on to the counter in phase 103.
        if (reaction == 2 || reaction == -1) {
            showDamage(battle.partyX[battle.targetAllyIndex], battle.partyY[battle.targetAllyIndex], -battle.pendingDamage, GameView.colorTable[4][0]);
        }
    }

    // An enemy acts against the heroes
    public final void updateCombatEnemyFirst() {
        // Mirror of updateCombat for an opponent's action. The acting unit is
        // opponentUnits[currentEnemy], party members shake instead of opponents, and targetId
        // codes swap sides, so 0-2 mean the opponent's own side and 10-12 the party.
        drawBackground();
        for (int index = 0; index < battle.playerCount; ++index) {
            if (battle.phase == 101) {
                if (battle.opponentUnits[battle.currentEnemy].targetGroup == 0) {
                    // Group 0 compares targetId - 10 with the party index, since codes 10-12 name
                    // players from the opponent's side.
                    if (battle.opponentUnits[battle.currentEnemy].targetId - 10 == index && battle.opponentUnits[battle.currentEnemy].frameState[2] >= battle.opponentUnits[battle.currentEnemy].hitFrameStart && battle.opponentUnits[battle.currentEnemy].frameState[2] < battle.opponentUnits[battle.currentEnemy].hitFrameEnd) {
                        GameView.players[index].posX += battle.tick % 2 == 0 ? 5 : -5;
                        GameView.players[index].state = 2;
                    } else {
                        GameView.players[index].state = 0;
                        GameView.players[index].posX = battle.partyX[index];
                    }
                    GameView.players[index].draw(battle.view, battle.view.images[GameView.players[index].slot], false);
                } else if (battle.opponentUnits[battle.currentEnemy].targetGroup == 1 || battle.opponentUnits[battle.currentEnemy].targetGroup == 3 || battle.opponentUnits[battle.currentEnemy].targetGroup == 4 || battle.opponentUnits[battle.currentEnemy].targetGroup == 5) {
                    GameView.players[index].state = 0;
                    GameView.players[index].draw(battle.view, battle.view.images[GameView.players[index].slot], false);
                } else if (battle.opponentUnits[battle.currentEnemy].targetGroup == 2) {
                    if (battle.opponentUnits[battle.currentEnemy].frameState[2] >= battle.opponentUnits[battle.currentEnemy].hitFrameStart && battle.opponentUnits[battle.currentEnemy].frameState[2] <= battle.opponentUnits[battle.currentEnemy].hitFrameEnd) {
                        GameView.players[index].posX += battle.tick % 2 == 0 ? 5 : -5;
                        GameView.players[index].state = 2;
                    } else {
                        GameView.players[index].state = 0;
                        GameView.players[index].posX = battle.partyX[index];
                    }
                    GameView.players[index].draw(battle.view, battle.view.images[GameView.players[index].slot], false);
                }
            } else {
                GameView.players[index].state = 0;
                GameView.players[index].posX = battle.partyX[index];
                GameView.players[index].draw(battle.view, battle.view.images[GameView.players[index].slot], false);
            }
            battle.view.drawBar(battle.partyX[index], battle.partyY[index] + 32 + 3, 24, 5, GameView.colorTable[4][0], GameView.players[index].maxHp(), GameView.players[index].hp);
            GameView.players[index].drawLabel(battle.view);
        }
        byte next = 0;
        while (true) {
            final byte slot = next;
            if (slot >= battle.opponentUnits.length) {
                break;
            }
            // Only the acting opponent gets a label, and not during phase 3, when it is drawn
            // highlighted instead.
            if (battle.phase != 3 && slot == battle.currentEnemy) {
                battle.opponentUnits[slot].drawLabel(battle.view);
            }
            boolean highlighted = false;
            if (battle.phase == 3 && slot == battle.currentEnemy) {
                highlighted = true;
            }
            battle.opponentUnits[slot].draw(battle.view, battle.view.images[battle.opponentUnits[slot].slot], highlighted);
            next = (byte) (slot + 1);
        }
        switch (battle.phase) {
            case 3: {
                if (battle.opponentUnits[battle.currentEnemy].frameState[1] == battle.opponentUnits[battle.currentEnemy].lastFrame && battle.opponentUnits[battle.currentEnemy].frameState[4] == 0) {
                    battle.effectState = new int[5];
                    battle.effectState[1] = -1;
                    battle.effectPlayer.reset(battle.opponentUnits[battle.currentEnemy].effectId, 0, battle.effectState);
                    battle.opponentUnits[battle.currentEnemy].state = 0;
                    battle.phase = 101;
                    return;
                }
                break;
            }
            case 101: {
                if ((battle.effectState[2] == battle.opponentUnits[battle.currentEnemy].flashFrames[0] || battle.effectState[2] == battle.opponentUnits[battle.currentEnemy].flashFrames[1] || battle.effectState[2] == battle.opponentUnits[battle.currentEnemy].flashFrames[2] || battle.effectState[2] == battle.opponentUnits[battle.currentEnemy].flashFrames[3]) && battle.effectState[2] != 0) {
                    fillBlackScreen();
                }
                battle.effectPlayer.draw(battle.view.graphics, battle.effectOffsetX, battle.effectOffsetY, battle.effectSprites, battle.effectState, true, false);
                battle.effectPlayer.advance(battle.effectState);
                if (battle.effectState[4] == 0) {
                    battle.opponentUnits[battle.currentEnemy].posX = battle.enemyX[battle.currentEnemy];
                    battle.phase = 102;
                    return;
                }
                break;
            }
            case 102: {
                if (battle.isReady()) {
                    switch (battle.opponentUnits[battle.currentEnemy].targetGroup) {
                        case 0: {
                            if (battle.hpChange > 0) {
                                GameView.players[battle.opponentUnits[battle.currentEnemy].targetId - 10].healHp(battle.hpChange);
                                break;
                            }
                            GameView.players[battle.opponentUnits[battle.currentEnemy].targetId - 10].damageHp(-battle.hpChange);
                            break;
                        }
                        case 1:
                            switch (battle.opponentUnits[battle.currentEnemy].targetId) {
                                // For codes 0 and 1 the target is on the opponent's own side, so
                                // it is opponentUnits[targetId].
                                case 0:
                                case 1: {
                                    if (battle.hpChange > 0) {
                                        battle.opponentUnits[battle.opponentUnits[battle.currentEnemy].targetId].healHp(battle.hpChange);
                                        break;
                                    }
                                    battle.opponentUnits[battle.opponentUnits[battle.currentEnemy].targetId].damageHp(-battle.hpChange);
                                    break;
                                }
                                case 10:
                                case 11: {
                                    if (battle.hpChange > 0) {
                                        GameView.players[battle.opponentUnits[battle.currentEnemy].targetId - 10].healHp(battle.hpChange);
                                        break;
                                    }
                                    GameView.players[battle.opponentUnits[battle.currentEnemy].targetId - 10].damageHp(-battle.hpChange);
                                    break;
                                }
                            }
                            break;
                        case 2: {
                            byte changeIndex = 0;
                            // Same living-order matching as in updateCombat, here over the first
                            // playerCount players.
                            for (int j = 0; j < battle.playerCount; ++j) {
                                if (GameView.players[j].hp > 0) {
                                    if (battle.hpChanges[changeIndex] > 0) {
                                        GameView.players[j].healHp(battle.hpChanges[changeIndex]);
                                    } else {
                                        GameView.players[j].damageHp(-battle.hpChanges[changeIndex]);
                                    }
                                    ++changeIndex;
                                }
                            }
                            break;
                        }
                        case 5:
                            // Group 5 spreads over opponent slots 0 and 1 that are active and
                            // alive.
                            for (byte slot = 0; slot < 2; ++slot) {
                                if (battle.opponentUnits[slot].isActive && battle.opponentUnits[slot].hp > 0) {
                                    if (battle.hpChange > 0) {
                                        battle.opponentUnits[slot].healHp(battle.hpChange);
                                    } else {
                                        battle.opponentUnits[slot].damageHp(-battle.hpChange);
                                    }
                                }
                            }
                            break;
                    }
                    nextTurn();
                    return;
                }
                break;
            }
        }
    }

    /**
     * Draws the whole of image 6 at x, y with frame 1. Every cursor in the menus and target
     * screens goes through here.
     */
    private void drawCursor(final int x, final int y) {
        battle.view.drawImageRegionOnCanvas(x, y, battle.view.images[6].getWidth(), battle.view.images[6].getHeight(), 0, 0, battle.view.images[6], 1);
    }

    /**
     * Builds turnOrder for the battle.enemies flow: active players by slot, then each enemy as 10
     * + index, sorted fastest first. The exchange sort swaps only on a strictly lower speed, so
     * speeds 5 (member 0), 10 (member 1) and 10 (enemy) end as member 1, enemy, member 0. It also
     * resets unitFlags, defendFlags and turnIndex.
     */
    public final void sortTurnOrder() {
        // speeds runs parallel to turnOrder and holds up to 20 entries, so every swap moves both
        // arrays together.
        int[] speeds = new int[20];
        battle.turnCount = battle.partySize + battle.enemyCount;
        int count = 0;
        // Inactive players get no entry. Dead but active players do get one, and are recoded to 30
        // + index after the sort.
        for (int slot = 0; slot < 3; ++slot) {
            if (GameView.players[slot].isActive) {
                battle.turnOrder[count] = slot;
                speeds[count] = GameView.players[slot].agility();
                if (GameView.players[slot].hp <= 0) {
                    GameView.players[slot].condition = 17;
                }
                ++count;
            }
        }
        // Enemies are listed as 10 + their index
        for (int slot = 0; slot < battle.enemyCount; ++slot) {
            battle.turnOrder[count] = 10 + slot;
            speeds[count] = battle.enemies[slot].speed;
            ++count;
        }
        // Fastest first
        for (int first = 0; first < battle.turnCount - 1; ++first) {
            for (int second = first + 1; second < battle.turnCount; ++second) {
                if (speeds[first] < speeds[second]) {
                    int speed = speeds[first];
                    speeds[first] = speeds[second];
                    speeds[second] = speed;
                    int unitId = battle.turnOrder[first];
                    battle.turnOrder[first] = battle.turnOrder[second];
                    battle.turnOrder[second] = unitId;
                }
            }
        }
        battle.turnIndex = 0;
        for (int slot = 0; slot < 3; ++slot) {
            // unitFlags is 1 for a member who can still act this round and 0 otherwise;
            // pickNextActor later raises ready members to 2.
            battle.unitFlags[slot] = 1;
            if (!GameView.players[slot].isActive || GameView.players[slot].hp <= 0) {
                battle.unitFlags[slot] = 0;
            }
            battle.defendFlags[slot] = 0;
        }
        // Fallen heroes are moved to 30 + their index
        for (int slot = 0; slot < battle.turnCount; ++slot) {
            if (battle.turnOrder[slot] < 10 && GameView.players[battle.turnOrder[slot]].hp <= 0) {
                GameView.players[battle.turnOrder[slot]].condition = 17;
                battle.turnOrder[slot] = 30 + battle.turnOrder[slot];
            }
        }
    }

     /**
      * Picks who acts next from the turn order. Refs below 10 are party
      * members, refs from 10 are enemies, refs from 30 mark fallen party
      * members.
      */
      public final void pickNextActor() {
         // no living party member left in the turn order: the battle is lost
         int wipeIdx = 0;
         while (true) {
            if (wipeIdx >= battle.turnCount) break;
            if (battle.turnOrder[wipeIdx] < 10 && GameView.players[battle.turnOrder[wipeIdx]].hp > 0) break;
            wipeIdx++;
         }
         // A member whose hp reached 0 since the last call is not renumbered yet below, so its hp
         // is what counts here.
         if (wipeIdx == battle.turnCount) {
            battle.message = "战斗失败!";
            GameView.players[0].state = 2;
            battle.tick = 0;
            battle.endBattle();
            battle.state = 19;
            return;
         }

         // fallen party members are stored as 30 + idx, revived ones get their index back
         int i = 0;
         while (true) {
            if (i >= battle.turnCount) break;
            int ref = battle.turnOrder[i];
            if (ref >= 10) {
               if (ref >= 30 && ref < 33) {
                  int member = ref - 30;
                  if (GameView.players[member].isActive && GameView.players[member].hp > 0) {
                     battle.turnOrder[i] = ref - 30;
                  }
               }
            } else {
               // Death is noticed here rather than where hp drops, so the member also loses its
               // unitFlags entry for the rest of the round.
               if (GameView.players[ref].hp <= 0) {
                  GameView.players[ref].condition = 17;
                  battle.unitFlags[ref] = 0;
                  battle.turnOrder[i] = 30 + ref;
               }
            }
            i++;
         }

         // if turnIndex >= turnCount, wrap to 0 and reset flags
         if (battle.turnIndex >= battle.turnCount) {
            // A new round starts: unitFlags return to 1 for each active, living member and
            // defendFlags clear, so a defend flag lasts only until the round wraps.
            battle.turnIndex = 0;
            int j = 0;
            while (j < 3) {
               battle.unitFlags[j] = 1;
               if (!GameView.players[j].isActive || GameView.players[j].hp <= 0) {
                  battle.unitFlags[j] = 0;
               }
               battle.defendFlags[j] = 0;
               j++;
            }
         }

         int slot = battle.turnOrder[battle.turnIndex];
         // Codes 20 and up, removed enemies and fallen members, cost no turn: the index moves on
         // and the method calls itself again. This ends because the wipe check above found a
         // living member code, which stays below 20.
         if (slot >= 20) {
            // fallen unit: skip this slot
            battle.turnIndex++;
            if (battle.turnIndex >= battle.turnCount) {
               battle.turnIndex = 0;
               int j = 0;
               while (j < 3) {
                  battle.unitFlags[j] = 1;
                  if (!GameView.players[j].isActive || GameView.players[j].hp <= 0) {
                     battle.unitFlags[j] = 0;
                  }
                  battle.defendFlags[j] = 0;
                  j++;
               }
            }
            pickNextActor();
            return;
         } else if (slot >= 10) {
            // enemy turn: attack a random living party member
            battle.currentEnemy = (byte)(slot - 10);
            while (true) {
               // The target is drawn from 0..2 until it is an active, living member. The wipe
               // check guarantees one exists, since only active members are put into turnOrder.
               battle.targetAllyIndex = (byte) GameView.randomInRange(0, 2);
               if (GameView.players[battle.targetAllyIndex].isActive
                     && GameView.players[battle.targetAllyIndex].hp > 0) {
                  resolveAttack();
                  break;
               }
            }
         } else {
            // party turn
            battle.inputLocked = true;
            // count ready (flag != 0) units up to this slot and mark them "selected" (flag=2)
            int readyCount = 0;
            int chosenMember = slot;
            int scanIdx = 0;
            while (true) {
               if (scanIdx >= battle.turnCount) break;
               int ref = battle.turnOrder[scanIdx];
               if (ref >= 10) { scanIdx++; continue; }
               int member = ref;
               if (battle.unitFlags[member] != 0) {
                  readyCount++;
                  // Each ready member counted up to this slot is raised to 2, which marks it as
                  // selectable in state 120.
                  battle.unitFlags[member] = 2;
               }
               if (battle.turnOrder[scanIdx] == slot) {
                  break;
               }
               scanIdx++;
            }
            // chosenMember = first flagged 2
            int p = 0;
            // The chosen member is the lowest member index marked 2, not necessarily the member in
            // this slot.
            while (p < 3) {
               if (battle.unitFlags[p] == 2) {
                  chosenMember = p;
                  break;
               }
               p++;
            }
            if (readyCount > 1) {
               // two or more ready: let the player choose who acts
               int chosenSlot = 0;
               while (true) {
                  // If the member is not in the order, chosenSlot ends at turnCount.
                  if (chosenSlot >= battle.turnCount) break;
                  if (battle.turnOrder[chosenSlot] == chosenMember) break;
                  chosenSlot++;
               }
               battle.state = 120;
               // actorIndex is the member; slotIndex is its position in turnOrder, used by
               // state 120.
               battle.actorIndex = (byte) chosenMember;
               battle.slotIndex = (byte) chosenSlot;
               // Check if there are ready party members after this point.
               int remaining = 0;
               int k = battle.turnIndex + 1;
               while (k < battle.turnCount) {
                  if (battle.turnOrder[k] < 10
                        && battle.unitFlags[battle.turnOrder[k]] != 0) remaining++;
                  k++;
               }
               // inputLocked stays true while more ready members follow later in this round's
               // order.
               if (remaining == 0) {
                  battle.inputLocked = false;
                  // turnIndex-- cancels the increment at the end of the method, so the same slot
                  // is taken again on the next call.
                  battle.turnIndex--;
               }
            } else {
               // exactly one ready (already marked flag=2)
               int q = 0;
               while (q < 3) {
                  if (battle.unitFlags[q] == 2) {
                     chosenMember = q;
                     break;
                  }
                  q++;
               }
               int remaining = 0;
               int k = battle.turnIndex + 1;
               while (k < battle.turnCount) {
                  if (battle.turnOrder[k] < 10
                        && battle.unitFlags[battle.turnOrder[k]] != 0) remaining++;
                  k++;
               }
               if (remaining == 0) {
                  battle.inputLocked = false;
               }
               // The single ready member's flag drops to 0 before its menu opens, so it is not
               // counted again this round.
               battle.unitFlags[chosenMember] = 0;
               battle.actorIndex = (byte) chosenMember;
               // Both branches advance turnIndex exactly once; for member 1 it happens before
               // startMenuOpen, for the others after it.
               if (chosenMember == 1) {
                  battle.turnIndex++;
                  startMenuOpen();
                  return;
               } else {
                  startMenuOpen();
               }
            }
         }
         battle.turnIndex++;
      }

   /**
    * Lets the ally in slot 1 use a random skill if it has the mp for it;
    * otherwise, or when the party is far above the area level, goes on to state 30.
    */
   private void useAllySkill() {
      // Player 0's level is the one compared: level 15 in an area of level 10 skips the skill.
      if (GameView.players[0].level - GameState.areaLevel >= 5) {
         this.battle.state = 30;
         return;
      }
      int skillCount = 0;
      for (int i = 0; i < this.battle.skillSlots[1].length; i++) {
         if (this.battle.skillSlots[1][i] != 0) {
            skillCount++;
         }
      }
      if (skillCount > 0) {
         // skill is a random index below the number of non-zero slots in row 1. Every table lookup
         // adds 4 because member 1's skills start at flat index 4.
         int skill = GameView.randomInRange(0, skillCount - 1);
         short cost = this.battle.view.mpCosts[4 + skill];
         // A portraitData entry of 0 counts as no skill, and too little mp also falls back to
         // state 30.
         if (this.battle.view.portraitData[skill + 4] != 0 && cost <= GameView.players[1].mp) {
            this.battle.skillPhase = 0;
            this.battle.skillIndex = (byte) skill;
            this.battle.actorIndex = 1;
            switch (this.battle.view.categories[skill + 4]) {
               case 0: {
                  // a random living enemy
                  byte living = 0;
                  for (byte i = 0; i < this.battle.enemies.length; i++) {
                     if (this.battle.enemies[i].health > 0) {
                        living++;
                     }
                  }
                  byte[] refs = new byte[living];
                  byte count = 0;
                  for (byte i = 0; i < this.battle.enemies.length; i++) {
                     if (this.battle.enemies[i].health > 0) {
                        // Enemy refs are 10 + index, matching turnOrder. The loop below turns
                        // targetCursor from a position in refs into a position in turnOrder.
                        refs[count++] = (byte) (10 + i);
                     }
                  }
                  this.battle.targetCursor = (byte) GameView.randomInRange(0, refs.length - 1);
                  for (byte i = 0; i < this.battle.turnOrder.length; i++) {
                     if (this.battle.turnOrder[i] == refs[this.battle.targetCursor]) {
                        this.battle.targetCursor = i;
                        break;
                     }
                  }
                  break;
               }
               case 1: {
                  // the first party member below two thirds of its hp
                  boolean found = false;
                  int wounded = -1;
                  for (int i = 0; i < this.battle.partySize; i++) {
                     // Integer math: with max hp 100 the bound is 66, so hp 65 counts as wounded
                     // and 66 does not. Only the first such member is considered, and if it has
                     // condition 17 no skill is used.
                     if (GameView.players[i].hp < GameView.players[i].maxHp() * 2 / 3) {
                        wounded = i;
                        break;
                     }
                  }
                  if (wounded != -1) {
                     for (byte i = 0; i < this.battle.turnOrder.length; i++) {
                        if (this.battle.turnOrder[i] == wounded && GameView.players[wounded].condition != 17) {
                           this.battle.targetCursor = i;
                           found = true;
                           break;
                        }
                     }
                  }
                  if (!found) {
                     this.battle.state = 30;
                     return;
                  }
                  break;
               }
               case 2:
                  this.battle.targetCursor = 0;
                  break;
               case 3:
               case 4:
                  // Categories 3 and 4 draw a random turnOrder position below partySize as
                  // targetCursor.
                  this.battle.targetCursor = (byte) GameView.randomInRange(0, this.battle.partySize - 1);
                  break;
               default:
                  break;
            }
            this.battle.tick = 0;
            // Skill 30 costs half of member 1's hp and mp, rounded down, instead of its listed mp
            // cost; hp 75 leaves 37.
            if (this.battle.view.portraitData[skill + 4] == 30) {
               GameView.players[1].hp /= 2;
               GameView.players[1].mp /= 2;
            } else {
               GameView.players[1].spendMp(cost);
            }
            this.battle.beginSkill();
            this.battle.state = 75;
         } else {
            this.battle.state = 30;
         }
         return;
      }
      this.battle.state = 30;
   }

    /**
     * Ends the acting member's turn. With condition 3 it first takes poisonDamage, shows it in
     * colorTable[6][0] and enters state 83; otherwise skipTurn clears its flag and picks the next
     * actor.
     */
    public final void attackCurrent() {
        if (GameView.players[this.battle.actorIndex].condition == 3) {
           this.battle.state = 83;
           GameView.players[this.battle.actorIndex].damageHp(GameView.players[this.battle.actorIndex].poisonDamage);
           // showDamage stores the absolute value, so passing the negated amount still shows a
           // positive number.
           this.showDamage(this.battle.partyX[this.battle.actorIndex], this.battle.partyY[this.battle.actorIndex],
                 -GameView.players[this.battle.actorIndex].poisonDamage, GameView.colorTable[6][0]);
           return;
        }
        this.skipTurn();
     }

    public final void skipTurn() {
       // Clearing the flag keeps pickNextActor from offering this member again this round.
       this.battle.unitFlags[this.battle.actorIndex] = 0;
       this.pickNextActor();
    }

    /** Starts the attack of enemy currentEnemy on party member targetAllyIndex. */
    private void resolveAttack() {
       // specialRate is a percentage: with 25, rolls 1..25 take the special path into state 82,
       // and the rest make a plain attack in state 24.
       if (GameView.randomInRange(1, 100) <= this.battle.enemies[this.battle.currentEnemy].specialRate) {
          this.battle.tick = 0;
          this.battle.phase = 101;
          for (int i = 0; i < 5; i++) {
             this.battle.comboSlots[i] = -1;
          }
          if (this.battle.targetAllyIndex == 0 || this.battle.targetAllyIndex == 2) {
             // hitCount rises only for members 0 and 2.
             GameView.players[this.battle.targetAllyIndex].hitCount++;
          }
          this.battle.enemies[this.battle.currentEnemy].drawMode = 2;
          this.battle.state = 82;
       } else {
          this.battle.enemies[this.battle.currentEnemy].drawMode = 1;
          this.battle.animFrame = 0;
          // attackHits compares a roll of 1..100 with clampRate of the member's agility against
          // the enemy's hitRate. Agility 20 and hitRate 60 give 80.
          this.battle.attackHits = GameView.randomInRange(1, 100)
                <= clampRate(GameView.players[this.battle.targetAllyIndex].agility(), this.battle.enemies[this.battle.currentEnemy].hitRate);
          // The critical odds are out of 1280, half of the party's 640. Luck 20 plus hitRate 10
          // minus agility 10 gives 20 in 1280.
          this.battle.criticalHit = GameView.randomInRange(1, 1280)
                <= this.battle.enemies[this.battle.currentEnemy].luck + this.battle.enemies[this.battle.currentEnemy].hitRate
                      - GameView.players[this.battle.targetAllyIndex].agility();
          if (this.battle.targetAllyIndex == 0 || this.battle.targetAllyIndex == 2) {
             GameView.players[this.battle.targetAllyIndex].hitCount++;
          }
          // chooseReaction checks for state 24 before it grants a reaction of 0 to a member with
          // its defend flag set.
          this.battle.phase = 101;
          this.battle.state = 24;
       }
    }

    /**
     * True when the tens digit of code, with its sign dropped, equals digit: -34 / 10 is -3, which
     * matches digit 3.
     */
    private static boolean matchesTens(byte digit, byte code) {
       if (Math.abs(code / 10) == digit) {
          return true;
       }
       return false;
    }

    /**
     * Java's % keeps the sign, so -34 % 10 is -4; Math.abs makes it match digit 4.
     */
    private static boolean matchesUnits(byte digit, byte code) {
       if (Math.abs(code % 10) == digit) {
          return true;
       }
       return false;
    }

    /**
     * Tens digit of code matching: positive code halves the damage,
     * negative code nullifies it. Units digit matching a negative code doubles it.
     */
    public final int adjustDamage(int damage, byte digit, byte code) {
       // digit is the attacker's damage byte, and code is the target's pendingEffect from
       // toPositionCode. With code 12, digit 1 halves the damage, so -60 becomes -30, while digit
       // 2 leaves it. With code -12, digit 1 gives 0 and digit 2 doubles it to -120.
       if (matchesTens(digit, code)) {
          if (code > 0) {
             if (damage > 0) {
                return Math.max(damage / 2, 1);
             }
             // Halving keeps the sign and a magnitude of at least 1, so a damage of 0 becomes -1.
             return Math.min(damage / 2, -1);
          }
          if (code < 0) {
             return 0;
          }
       } else if (matchesUnits(digit, code) && code < 0) {
          return damage * 2;
       }
       return damage;
    }

    /**
     * Packs two position digits into one code: side 3 gives 12, 21, 34, 43,
     * side 4 gives the same codes negated; anything else gives 0.
     */
    public static byte toPositionCode(byte side, byte val) {
       // On side 3, val 3 gives 34, which halves later hits whose digit is 3. On side 4 it gives
       // -34, which zeroes digit 3 and doubles digit 4. prepareAttack groups 3 and 4 call this
       // with the caster's damage byte.
       if (side == 3) {
          switch (val) {
             case 1: return 12;
             case 2: return 21;
             case 3: return 34;
             case 4: return 43;
          }
       } else if (side == 4) {
          switch (val) {
             case 1: return -12;
             case 2: return -21;
             case 3: return -34;
             case 4: return -43;
          }
       }
       return 0;
    }

    /** Draws and advances an attack, either by the party (true) or by an enemy unit (false). */
    public final void animateAttack(boolean playerSide) {
       byte actor;
       short[] actorX;
       short[] actorY;
       short[] foeX;
       short[] foeY;
       Unit[] actors;
       Unit[] foes;
       int actorCount;
       int foeCount;
       if (playerSide) {
          actor = this.battle.actorIndex;
          actorX = this.battle.partyX;
          actorY = this.battle.partyY;
          foeX = this.battle.enemyX;
          foeY = this.battle.enemyY;
          actors = GameView.players;
          foes = this.battle.opponentUnits;
          actorCount = this.battle.playerCount;
          foeCount = this.battle.opponentUnits.length;
       } else {
          // On the enemy side the acting enemy is currentEnemy, the field pickNextActor fills with
          // slot - 10, while targetAllyIndex holds the party member being attacked.
          actor = this.battle.currentEnemy;
          actorX = this.battle.enemyX;
          actorY = this.battle.enemyY;
          foeX = this.battle.partyX;
          foeY = this.battle.partyY;
          actors = this.battle.opponentUnits;
          foes = GameView.players;
          actorCount = this.battle.opponentUnits.length;
          foeCount = this.battle.playerCount;
       }
       // combo length that finishes the attack, by battle mode and unit slot
       int comboLength = 0;
       // comboLength is the frameState[2] value at which the hit lands. Slot 2 and other slots in
       // modes 2, 3 and 5 leave it at 0. updateTurn uses the same table as animFrames.
       switch (GameView.battleMode) {
          case 2:
             switch (actors[actor].slot) {
                case 0:
                case 1:
                   comboLength = 5;
                   break;
                case 3:
                case 4:
                   comboLength = 6;
                   break;
                default:
                   break;
             }
             break;
          case 3:
          case 5:
             switch (actors[actor].slot) {
                case 0:
                case 1:
                   comboLength = 10;
                   break;
                case 3:
                case 4:
                   comboLength = 7;
                   break;
                default:
                   break;
             }
             break;
          default:
             comboLength = 5;
             break;
       }
       // Exactly at comboLength, with frameState[1] of 5, 6, 11 or 12, the frame is drawn through
       // fillBlackScreen instead of drawBackground.
       if (actors[actor].rateMode == 1 && this.battle.phase == 101 && actors[actor].frameState[2] == comboLength
             && (actors[actor].frameState[1] == 11 || actors[actor].frameState[1] == 5
                   || actors[actor].frameState[1] == 6 || actors[actor].frameState[1] == 12)) {
          fillBlackScreen();
       } else {
          drawBackground();
       }
       // Foes are drawn with label and bar every frame; only foes[targetId - 10] moves during the
       // hit.
       for (int i = 0; i < foeCount; i++) {
          foes[i].draw(this.battle.view, this.battle.view.images[foes[i].slot], false);
          foes[i].drawLabel(this.battle.view);
          this.battle.view.drawBar(foeX[i], foeY[i] + 32 + 3, 24, 5, GameView.colorTable[4][0], foes[i].maxHp(), foes[i].hp);
       }
       for (int i = 0; i < actorCount; i++) {
          boolean attacking = false;
          // The acting unit loses its label and bar during phase 101, and is drawn with the
          // highlight flag only on the enemy side.
          if (this.battle.phase == 101 && actor == i) {
             if (!playerSide) {
                attacking = true;
             }
          } else {
             actors[i].drawLabel(this.battle.view);
             this.battle.view.drawBar(actorX[i], actorY[i] + 32 + 3, 24, 5, GameView.colorTable[4][0], actors[i].maxHp(), actors[i].hp);
          }
          actors[i].draw(this.battle.view, this.battle.view.images[actors[i].slot], attacking);
       }
       switch (this.battle.phase) {
          case 101: {
             // Member 1 in rateMode 1 uses frameType 6 and state 3 when its typeIdx is not 7 and
             // GameView.flagM is off; every other attacker uses state 4.
             if (actors[actor].rateMode == 1 && actor == 1 && actors[actor].typeIdx != 7 && !GameView.flagM) {
                actors[actor].frameType = 6;
                actors[actor].state = 3;
             } else {
                actors[actor].state = 4;
             }
             if (actors[actor].frameState[2] > comboLength
                   && (actors[actor].frameState[1] == 11 || actors[actor].frameState[1] == 5
                         || actors[actor].frameState[1] == 6 || actors[actor].frameState[1] == 12)) {
                // targetId must be 10 or more here, since targetId - 10 indexes foes.
                foes[actors[actor].targetId - 10].state = 2;
                foes[actors[actor].targetId - 10].posX += this.battle.tick % 2 == 0 ? 5 : -5;
             }
             // Waits until frameState[1] is 5, 6, 11 or 12 and frameState[4] is 0. Only then are
             // positions reset and damage computed.
             if (actors[actor].frameState[1] != 11 && actors[actor].frameState[1] != 5
                   && actors[actor].frameState[1] != 6 && actors[actor].frameState[1] != 12
                   || actors[actor].frameState[4] != 0) {
                break;
             }
             actors[actor].state = 0;
             actors[actor].posX = actorX[actor];
             actors[actor].posY = actorY[actor];
             foes[actors[actor].targetId - 10].state = 0;
             foes[actors[actor].targetId - 10].posX = foeX[actors[actor].targetId - 10];
             // computeDamage(Unit, Unit) reads the attacker's critFlag, missRoll and damageRate,
             // which prepareAttack() stores for party members in actionMode 0.
             short damage = computeDamage(actors[actor], foes[actors[actor].targetId - 10]);
             this.battle.pendingDamage = damage;
             // Damage is computed before the guard check. A guarded target first shows the banner
             // in phase 103, then the same pendingDamage.
             if (foes[actors[actor].targetId - 10].guardFlag == 1) {
                this.battle.bannerText = "防御";
                this.battle.bannerTimer = 0;
                this.battle.tick = 0;
                this.battle.phase = 103;
             } else {
                showDamage(foeX[actors[actor].targetId - 10], foeY[actors[actor].targetId - 10],
                      this.battle.pendingDamage, GameView.colorTable[4][0]);
                this.battle.phase = 102;
             }
             break;
          }
          case 102:
             // The damage is applied only after the number has finished rising, and nextTurn then
             // moves on.
             if (!this.battle.damageShown) {
                foes[actors[actor].targetId - 10].damageHp(this.battle.pendingDamage);
                nextTurn();
             }
             break;
          case 103:
             // Holds while tick is at most 10 and the banner is not done. After tick 10 it goes on
             // even if showText still returns false.
             if (this.battle.tick <= 10 && !this.battle.view.showText(this.battle.bannerText, this.battle.bannerTimer, (byte) GameState.ARROW)) {
                break;
             }
             showDamage(foeX[actors[actor].targetId - 10], foeY[actors[actor].targetId - 10],
                   this.battle.pendingDamage, GameView.colorTable[4][0]);
             this.battle.phase = 102;
             break;
          default:
             break;
       }
       drawDamage();
    }

    public final void drawUnits() {
        // During versusPlayers only members 0 and 1 are drawn, and enemies come from opponentUnits.
        // Otherwise all three members are drawn, plus only living enemies offset by enemyBarOffset.
        int count = this.battle.versusPlayers ? 2 : 3;

        int i;
        for(i = 0; i < count; ++i) {
           if (GameView.players[i].isActive) {
              GameView.players[i].draw(this.battle.view, this.battle.view.images[GameView.players[i].slot], false);
              this.battle.view.drawBar(this.battle.partyX[i], this.battle.partyY[i] + 32 + 3, 24, 5, GameView.colorTable[4][0], GameView.players[i].maxHp(), GameView.players[i].hp);
              GameView.players[i].drawLabel(this.battle.view);
           }
        }

        if (this.battle.versusPlayers) {
           for(i = 0; i < this.battle.opponentUnits.length; ++i) {
              this.battle.opponentUnits[i].draw(this.battle.view, this.battle.view.images[this.battle.opponentUnits[i].slot], false);
              this.battle.opponentUnits[i].drawLabel(this.battle.view);
              this.battle.view.drawBar(this.battle.enemyX[i], this.battle.enemyY[i] + 32 + 3, 24, 5, GameView.colorTable[4][0], this.battle.opponentUnits[i].maxHp(), this.battle.opponentUnits[i].hp);
           }
        } else {
           // battle.enemies place the bar with enemyBarOffset, while opponentUnits use a fixed 32.
           for(i = 0; i < this.battle.enemies.length; ++i) {
              if (this.battle.enemies[i].health > 0) {
                 this.battle.enemies[i].draw(this.battle.view);
                 this.battle.view.drawBar(this.battle.enemyX[i], this.battle.enemyY[i] + this.battle.enemyBarOffset + 3, 24, 5, GameView.colorTable[4][0], this.battle.enemies[i].maxHealth, this.battle.enemies[i].health);
                 this.battle.enemies[i].drawLabel(this.battle.view);
              }
           }
        }

     }

    /**
     * Draws the field while a skill effect plays; once it is done, frees the
     * effect data and applies the skill to its target.
     */
    public final void playSkillEffect(boolean playerSide) {
       // Redraws and flushes on every call. Nothing is applied until battle.effectDone is set.
       drawBackground();
       drawUnits();
       this.battle.view.flushGraphics();
       if (this.battle.effectDone) {
          // All nine effect data fields are set to null and System.gc is requested before the
          // result is applied.
          this.battle.effectImage = null;
          this.battle.effectFrames = null;
          this.battle.effectOffsetsX = null;
          this.battle.effectOffsetsY = null;
          this.battle.effectDurations = null;
          this.battle.effectColors = null;
          this.battle.effectLayers = null;
          this.battle.effectSequence = null;
          this.battle.effectScript = null;
          System.gc();
          if (playerSide) {
             // targetId is relative to the acting side: 0 to 2 index the actor's own side and 10
             // to 12 the opposite side, so the arrays swap in the enemy branch. Any other ref
             // applies nothing, but nextTurn still runs.
             switch (GameView.players[this.battle.actorIndex].targetId) {
                case 0:
                case 1:
                case 2:
                   GameView.players[GameView.players[this.battle.actorIndex].targetId]
                         .applyEffectResult(GameView.players[this.battle.actorIndex].skillLevels);
                   break;
                case 10:
                case 11:
                case 12:
                   this.battle.opponentUnits[GameView.players[this.battle.actorIndex].targetId - 10]
                         .applyEffectResult(GameView.players[this.battle.actorIndex].skillLevels);
                   break;
                default:
                   break;
             }
          } else {
             switch (this.battle.opponentUnits[this.battle.currentEnemy].targetId) {
                case 0:
                case 1:
                case 2:
                   this.battle.opponentUnits[this.battle.opponentUnits[this.battle.currentEnemy].targetId]
                         .applyEffectResult(this.battle.opponentUnits[this.battle.currentEnemy].skillLevels);
                   break;
                case 10:
                case 11:
                case 12:
                   GameView.players[this.battle.opponentUnits[this.battle.currentEnemy].targetId - 10]
                         .applyEffectResult(this.battle.opponentUnits[this.battle.currentEnemy].skillLevels);
                   break;
                default:
                   break;
             }
          }
          nextTurn();
       }
    }

    /** Moves on to the next party member, or ends the round when none is left. */
    public final void nextActor() {
       // actorIndex is raised first, so each call moves past the current member.
       this.battle.actorIndex++;
       if (this.battle.actorIndex <= this.battle.playerCount - 1 && GameView.players[this.battle.actorIndex].hp > 0) {
          // Under autoMode only member 0 gets the command menu. Member 1 acts through
          // chooseAutoAction, and member 2 returns with nothing started here.
          if (this.battle.actorIndex != 0 && this.battle.view.autoMode) {
             if (this.battle.actorIndex == 1) {
                chooseAutoAction();
             }
             return;
          }
          startMenuOpen();
          return;
       }
       // The round ends, with endRound and state 113, once the index passes playerCount - 1 or
       // reaches a member whose hp is 0 or below.
       this.battle.endRound();
       this.battle.state = 113;
    }

    /** Rolls a critical hit and a random living enemy as target for the current party member. */
    private void startPlayerAttack() {
       // foeAgility comes from opponentUnits[0] here, whichever enemy is picked below.
       byte foeAgility = this.battle.opponentUnits[0].agility();
       // Roll out of 640, twice the odds of the enemy roll for the same sum. Agility 30 plus
       // hitRate 5 minus foe agility 15 gives 20/640, about 3 percent.
       this.battle.criticalHit = GameView.randomInRange(1, 640)
             <= GameView.players[this.battle.actorIndex].agility() + GameView.players[this.battle.actorIndex].hitRate - foeAgility;
       byte living = 0;
       for (int i = 0; i < this.battle.opponentUnits.length; i++) {
          if (this.battle.opponentUnits[i].hp > 0) {
             living++;
          }
       }
       // targetRefs holds 10 + index for each living enemy, and targetIndex is a position in that
       // array.
       this.battle.targetRefs = new byte[living];
       byte count = 0;
       for (int i = 0; i < this.battle.opponentUnits.length; i++) {
          if (this.battle.opponentUnits[i].hp > 0) {
             this.battle.targetRefs[count++] = (byte) (10 + i);
          }
       }
       // targetIndex is a random position in targetRefs. prepareAttack then copies
       // targetRefs[targetIndex] into targetId.
       this.battle.targetIndex = (byte) GameView.randomInRange(0, this.battle.targetRefs.length - 1);
       this.battle.actionChosen = true;
       prepareAttack();
       nextActor();
    }

    /**
     * Tries an automatic skill for the current member and returns true when one was queued. It
     * draws a cursor in 0..spellCounts, then rejects empty slots, skills above the member's level,
     * and healing skills while players 0 and 1 are both at two thirds of max hp or more. A skill
     * that passes gets a key sequence and a target much as state 74 builds them.
     */
    private boolean trySelectAction() {
        this.battle.skillScroll = 0;
        // A slot count of -1 means the unit has no automatic action. Returning false makes
        // chooseAutoAction fall back to startPlayerAttack.
        if (this.battle.spellCounts[this.battle.actorIndex] == -1) {
            return false;
        }
        if (this.battle.skillSlots != null) {
            this.battle.skillCursor = (byte) GameView.randomInRange(0, this.battle.spellCounts[this.battle.actorIndex]);
        }
        if (this.battle.skillSlots != null
                && this.battle.skillSlots[this.battle.actorIndex][this.battle.skillScroll + this.battle.skillCursor] != 0) {
            // Every unit owns 4 consecutive skill rows, so a skill's row is skillScroll + skillCursor
            // + actorIndex * 4. For example, unit 1 with skillCursor 2 uses row 6.
            if (GameView.players[this.battle.actorIndex].level < this.battle.view.requiredLevel[this.battle.skillScroll
                    + this.battle.skillCursor + this.battle.actorIndex * 4]) {
                return false;
            }
            // Category 1 is skipped while both players 0 and 1 have at least two thirds of max hp:
            // maxHp 90 needs hp below 60 for either to qualify.
            if (this.battle.view.categories[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4] == 1
                    && GameView.players[0].hp >= GameView.players[0].maxHp() * 2 / 3
                    && GameView.players[1].hp >= GameView.players[1].maxHp() * 2 / 3) {
                return false;
            }
            this.battle.waitTimer = 0;
            byte seqLen = (byte) this.battle.view.costs[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4];
            this.battle.sequencePos = 0;
            this.battle.animStart = (byte) this.battle.view.effectValues[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4];
            this.battle.animEnd = this.battle.animStart;
            this.battle.sequence = new byte[seqLen];
            for (int i = 0; i < seqLen; i++) {
                this.battle.sequence[i] = (byte) GameView.randomInRange(0, 3);
            }
            // setupAction rebuilds targetRefs, so it has to run before targetIndex is picked
            // below. It also resets targetIndex to 0, which the code that follows overwrites.
            setupAction(seqLen);
            if (this.battle.view.categories[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4] == 1) {
                // Healing-type action: pick the first party member below two thirds of max HP
                if (GameView.players[0].hp < GameView.players[0].maxHp() * 2 / 3) {
                    // Because the category check above passed, at least one of players 0 and 1 is
                    // below the bound here.
                    this.battle.targetIndex = 0;
                } else if (GameView.players[1].hp < GameView.players[1].maxHp() * 2 / 3) {
                    this.battle.targetIndex = 1;
                }
            } else {
                // This needs targetRefs to hold at least one entry. For categories 0 and 2,
                // that means at least one living enemy.
                this.battle.targetIndex = (byte) GameView.randomInRange(0, this.battle.targetRefs.length - 1);
            }
            this.battle.actionChosen = true;
            GameView.players[this.battle.actorIndex].targetId = this.battle.targetRefs[this.battle.targetIndex];
            nextActor();
            return true;
        }
        return false;
    }

    /**
     * The seqLen parameter receives the length of the skill's key sequence. Every field
     * below is copied from the same skill row, so the row index must not change during this call.
     */
    private void setupAction(byte seqLen) {
        GameView.players[this.battle.actorIndex].actionMode = 1;
        // useScaling is 0 only when view.isFixed is false and player 0's typeIdx is 1; in every
        // other case it is 1.
        GameView.players[this.battle.actorIndex].useScaling = (byte) (!this.battle.view.isFixed && GameView.players[0].typeIdx == 1 ? 0 : 1);
        // scaleDen is the sequence length, and scaleNum starts at the full timer. Later, state 118
        // or updateCombat overwrites scaleNum with the time left.
        GameView.players[this.battle.actorIndex].scaleDen = seqLen;
        GameView.players[this.battle.actorIndex].scaleNum = this.battle.animEnd;
        GameView.players[this.battle.actorIndex].targetGroup = this.battle.view.categories[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4];
        GameView.players[this.battle.actorIndex].damage = this.battle.view.barValue[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4];
        GameView.players[this.battle.actorIndex].elem = this.battle.view.infoLabel[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4];
        GameView.players[this.battle.actorIndex].attackPower = this.battle.view.requiredLevel[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4];
        GameView.players[this.battle.actorIndex].attackKind = this.battle.view.effectName[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4];
        GameView.players[this.battle.actorIndex].animTicks = this.battle.view.skillAnimTicks[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4];
        GameView.players[this.battle.actorIndex].pageIndex = this.battle.view.skillPageIndex[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4];
        GameView.players[this.battle.actorIndex].attackType = this.battle.view.labelIndex[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4];
        GameView.players[this.battle.actorIndex].gridColor = this.battle.memberGrades[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4];
        GameView.players[this.battle.actorIndex].messageText = this.battle.view.messageText[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4];
        // critFlag is rolled against the skill's chance. In prepareAttack it lets the skill's elem
        // status be written on a target that does not resist it.
        if (GameView.randomInRange(0, 100) <= this.battle.view.chance[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4]) {
            GameView.players[this.battle.actorIndex].critFlag = 1;
        } else {
            GameView.players[this.battle.actorIndex].critFlag = 0;
        }
        // In prepareAttack, dodgeRoll is compared with 50 plus half a clampRate. spreadA scales
        // single hits and opponent slot 0 of a group 2 attack, and spreadB scales the other slots.
        GameView.players[this.battle.actorIndex].dodgeRoll = (byte) GameView.randomInRange(1, 100);
        GameView.players[this.battle.actorIndex].spreadA = (byte) GameView.randomInRange(95, 105);
        GameView.players[this.battle.actorIndex].spreadB = (byte) GameView.randomInRange(95, 105);
        byte statIndex = 0;
        while (true) {
            byte slot = statIndex;
            if (statIndex >= 4) {
                break;
            }
            // Exactly 4 stat values are copied from the memberSkills row that shares this skill's
            // row index.
            GameView.players[this.battle.actorIndex].statValues[slot] = this.battle.memberSkills[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4][slot];
            statIndex = (byte) (slot + 1);
        }
        // Target ids: party members keep their index, enemies are stored as 10 + index
        switch (this.battle.view.categories[this.battle.skillScroll + this.battle.skillCursor + this.battle.actorIndex * 4]) {
            case 0:
            case 2:
                {
                    byte count = 0;
                    for (int i = 0; i < this.battle.opponentUnits.length; i++) {
                        if (this.battle.opponentUnits[i].hp > 0) {
                            count++;
                        }
                    }
                    this.battle.targetRefs = new byte[count];
                    byte writePos = 0;
                    byte scanPos = 0;
                    while (true) {
                        byte slot = scanPos;
                        if (scanPos >= this.battle.opponentUnits.length) {
                            break;
                        }
                        if (this.battle.opponentUnits[slot].hp > 0) {
                            this.battle.targetRefs[writePos++] = (byte) (10 + slot);
                        }
                        scanPos = (byte) (slot + 1);
                    }
                    break;
                }
            // Category 1 lists every party slot whether alive or not. So targetRefs[i] == i,
            // which the healing choice in trySelectAction relies on.
            case 1:
                {
                    byte count = 0;
                    for (int i = 0; i < this.battle.playerCount; i++) {
                        count++;
                    }
                    this.battle.targetRefs = new byte[count];
                    byte writePos = 0;
                    byte scanPos = 0;
                    while (true) {
                        byte slot = scanPos;
                        if (scanPos >= this.battle.playerCount) {
                            break;
                        }
                        this.battle.targetRefs[writePos++] = slot;
                        scanPos = (byte) (slot + 1);
                    }
                    break;
                }
            case 3:
            case 4:
                {
                    byte count = 0;
                    for (int i = 0; i < this.battle.playerCount; i++) {
                        if (GameView.players[i].hp > 0) {
                            count++;
                        }
                    }
                    for (int i = 0; i < this.battle.opponentUnits.length; i++) {
                        if (this.battle.opponentUnits[i].hp > 0) {
                            count++;
                        }
                    }
                    this.battle.targetRefs = new byte[count];
                    byte writePos = 0;
                    byte scanPos = 0;
                    while (true) {
                        byte slot = scanPos;
                        if (scanPos >= this.battle.playerCount) {
                            break;
                        }
                        if (GameView.players[slot].hp > 0) {
                            this.battle.targetRefs[writePos++] = slot;
                        }
                        scanPos = (byte) (slot + 1);
                    }
                    byte enemyScan = 0;
                    while (true) {
                        byte enemyCur = enemyScan;
                        if (enemyScan >= this.battle.opponentUnits.length) {
                            break;
                        }
                        if (this.battle.opponentUnits[enemyCur].hp > 0) {
                            this.battle.targetRefs[writePos++] = (byte) (10 + enemyCur);
                        }
                        enemyScan = (byte) (enemyCur + 1);
                    }
                    break;
                }
            // An unknown category returns without rebuilding targetRefs or resetting
            // targetIndex, so the previous list stays in place.
            default:
                return;
        }
        // targetIndex is reset only after a known category has rebuilt targetRefs.
        this.battle.targetIndex = 0;
    }

    /**
     * Automatic choice for the current member: a queued skill if trySelectAction finds one,
     * otherwise a plain attack on a random living enemy.
     */
    private void chooseAutoAction() {
        if (!trySelectAction()) {
            startPlayerAttack();
        }
    }

    /**
     * Builds versusTurnOrder from living players and opponentUnits and sorts it by agility(),
     * highest first. playerFirst decides which side is listed first, and since the sort swaps only
     * on strictly higher priority, that side keeps ties. For example, one player and one opponent
     * both at 12 keep the player ahead when playerFirst is set.
     */
    public final void buildTurnOrder() {
        byte total = 0;
        byte playerScan = 0;
        while (true) {
            byte playerCur = playerScan;
            if (playerScan >= this.battle.playerCount) {
                break;
            }
            if (GameView.players[playerCur].hp > 0) {
                total++;
            }
            playerScan = (byte) (playerCur + 1);
        }
        byte enemyScan = 0;
        while (true) {
            byte enemyCur = enemyScan;
            if (enemyScan >= this.battle.opponentUnits.length) {
                break;
            }
            if (this.battle.opponentUnits[enemyCur].hp > 0) {
                total++;
            }
            enemyScan = (byte) (enemyCur + 1);
        }
        // Both arrays are sized to the living units only, so units at hp 0 get no entry at all
        // this round.
        this.battle.versusTurnOrder = new byte[total];
        byte[] priorities = new byte[total];
        byte writePos = 0;
        if (this.battle.playerFirst) {
            byte scan = 0;
            while (true) {
                byte cur = scan;
                if (scan >= this.battle.playerCount) {
                    break;
                }
                if (GameView.players[cur].hp > 0) {
                    this.battle.versusTurnOrder[writePos] = cur;
                    // priorities runs parallel to versusTurnOrder. Every swap in the sort must move both
                    // arrays together, or units will pick up the wrong priority.
                    priorities[writePos] = GameView.players[cur].agility();
                    writePos++;
                }
                scan = (byte) (cur + 1);
            }
            byte eScan = 0;
            while (true) {
                byte eCur = eScan;
                if (eScan >= this.battle.opponentUnits.length) {
                    break;
                }
                if (this.battle.opponentUnits[eCur].hp > 0) {
                    this.battle.versusTurnOrder[writePos] = (byte) (10 + eCur);
                    priorities[writePos] = this.battle.opponentUnits[eCur].agility();
                    writePos++;
                }
                eScan = (byte) (eCur + 1);
            }
        } else {
            byte scan = 0;
            while (true) {
                byte cur = scan;
                if (scan >= this.battle.opponentUnits.length) {
                    break;
                }
                if (this.battle.opponentUnits[cur].hp > 0) {
                    this.battle.versusTurnOrder[writePos] = (byte) (10 + cur);
                    priorities[writePos] = this.battle.opponentUnits[cur].agility();
                    writePos++;
                }
                scan = (byte) (cur + 1);
            }
            byte pScan = 0;
            while (true) {
                byte pCur = pScan;
                if (pScan >= this.battle.playerCount) {
                    break;
                }
                if (GameView.players[pCur].hp > 0) {
                    this.battle.versusTurnOrder[writePos] = pCur;
                    priorities[writePos] = GameView.players[pCur].agility();
                    writePos++;
                }
                pScan = (byte) (pCur + 1);
            }
        }
        // Sort the turn order by priority, highest first
        byte outer = 0;
        while (true) {
            byte sortI = outer;
            if (outer >= total - 1) {
                break;
            }
            byte sortJ;
            for (byte k = sortI; (sortJ = (byte) (k + 1)) < total; k = sortJ) {
                // A swap happens only for a strictly higher priority, so units with equal
                // agility() values are never swapped against each other directly.
                if (priorities[sortI] < priorities[sortJ]) {
                    byte tmpPriority = priorities[sortI];
                    priorities[sortI] = priorities[sortJ];
                    priorities[sortJ] = tmpPriority;
                    byte tmpOrder = this.battle.versusTurnOrder[sortI];
                    this.battle.versusTurnOrder[sortI] = this.battle.versusTurnOrder[sortJ];
                    this.battle.versusTurnOrder[sortJ] = tmpOrder;
                }
            }
            outer = (byte) (sortI + 1);
        }
        // turnIndex restarts at 0, so the first nextTurn call skips the after-action block and
        // takes versusTurnOrder[0].
        this.battle.turnCount = total;
        this.battle.turnIndex = 0;
    }

    /**
     * Plays the versus turn queue. Before taking the next unit it settles the one that just acted
     * (turnIndex - 1): a win or loss message ends the battle, and poison or a counter effect on
     * that unit is shown in state -2 without advancing. When the queue is done it hands input back
     * to member 0, or to member 1 if member 0 is down. Otherwise it advances turnIndex and replays
     * the next stored action.
     */
    public final void nextTurn() {
        if (this.battle.turnIndex > 0 && this.battle.turnIndex <= this.battle.turnCount) {
            byte slot;
            Unit[] units;
            int unitIndex;
            // The win and loss checks run in opposite order by side: after an opponent acts, the
            // party wipe is tested first; after a player acts, the opponents' wipe is tested
            // first.
            if ((slot = this.battle.versusTurnOrder[this.battle.turnIndex - 1]) >= 10) {
                if (countAliveAllies() == 0) {
                    this.battle.showMessage("\u6218\u6597\u5931\u8d25!", 1);
                    return;
                }
                if (countAliveEnemies() == 0) {
                    this.battle.showMessage("\u6218\u6597\u80dc\u5229!");
                    return;
                }
                units = this.battle.opponentUnits;
                unitIndex = slot - 10;
            } else {
                if (countAliveEnemies() == 0) {
                    this.battle.showMessage("\u6218\u6597\u80dc\u5229!");
                    return;
                }
                if (countAliveAllies() == 0) {
                    this.battle.showMessage("\u6218\u6597\u5931\u8d25!", 1);
                    return;
                }
                units = GameView.players;
                unitIndex = slot;
            }
            Unit unit;
            // attacked makes poison strike once per turn end. The method returns without moving
            // turnIndex, so the next call comes back to this unit, skips the poison and goes on to
            // the counter check.
            if ((unit = units[unitIndex]).condition == 3 && unit.hp > 0 && !unit.attacked) {
                unit.attacked = true;
                unit.damageHp(unit.poisonDamage);
                short posX = 0;
                short posY = 0;
                switch (slot) {
                    case 0:
                    case 1:
                    case 2:
                        posX = this.battle.partyX[slot];
                        posY = this.battle.partyY[slot];
                        break;
                    case 10:
                    case 11:
                    case 12:
                        posX = this.battle.enemyX[slot - 10];
                        posY = this.battle.enemyY[slot - 10];
                        break;
                    default:
                        break;
                }
                showDamage(posX, posY, unit.poisonDamage, GameView.colorTable[6][0]);
                this.battle.state = -2;
                return;
            }
            // A counter effect set by attackKind 36 hits its bearer at up to three turn ends, and
            // counterCount reaching 3 turns counterReady off. An hpChange of -60 gave a
            // counterValue of 24.
            if (unit.counterReady && unit.hp > 0 && !unit.countered) {
                unit.counterCount++;
                if (unit.counterCount >= 3) {
                    unit.counterReady = false;
                }
                unit.countered = true;
                unit.damageHp(unit.counterValue);
                short posX = 0;
                short posY = 0;
                switch (slot) {
                    case 0:
                    case 1:
                    case 2:
                        posX = this.battle.partyX[slot];
                        posY = this.battle.partyY[slot];
                        break;
                    case 10:
                    case 11:
                    case 12:
                        posX = this.battle.enemyX[slot - 10];
                        posY = this.battle.enemyY[slot - 10];
                        break;
                    default:
                        break;
                }
                showDamage(posX, posY, unit.counterValue, GameView.colorTable[4][0]);
                this.battle.state = -2;
                return;
            }
        }
        // turnIndex equal to turnCount means every queued unit has had its turn.
        if (this.battle.turnIndex >= this.battle.turnCount) {
            this.battle.actorIndex = 0;
            if (GameView.players[0].hp <= 0) {
                this.battle.actorIndex = 1;
            }
            startMenuOpen();
            return;
        }
        byte slot = this.battle.versusTurnOrder[this.battle.turnIndex];
        // turnIndex is advanced before the action starts, so the settling block above later looks
        // at this same slot as turnIndex - 1.
        this.battle.turnIndex++;
        if (slot >= 10) {
            performOpponentAction((byte) (slot - 10));
            return;
        }
        performAction(slot);
    }

    /**
     * Replays the action a player stored during input, chosen by actionMode. Dead actors, and
     * actions on dead targets other than items (mode 2), go straight to nextTurn. Modes 3, 4 and 6
     * finish at once with nextTurn, mode 5 shows a message, mode 1 hands over to prepareAttack,
     * and modes 0, 7, 8 and deferred items set a battle state.
     */
    private void performAction(byte unitIndex) {
        if (GameView.players[unitIndex].hp <= 0) {
            nextTurn();
            return;
        }
        if (GameView.players[unitIndex].targetId != -1) {
            Unit target = null;
            switch (GameView.players[unitIndex].targetId) {
                case 0:
                case 1:
                case 2:
                    target = GameView.players[GameView.players[unitIndex].targetId];
                    break;
                case 10:
                case 11:
                case 12:
                    target = this.battle.opponentUnits[GameView.players[unitIndex].targetId - 10];
                    break;
                default:
                    break;
            }
            // Mode 2 items may target a fallen unit, so they skip this check.
            if (target.hp <= 0 && GameView.players[unitIndex].actionMode != 2) {
                nextTurn();
                return;
            }
        }
        this.battle.actorIndex = unitIndex;
        switch (GameView.players[this.battle.actorIndex].actionMode) {
            case 0:
                GameView.players[this.battle.actorIndex].state = 4;
                this.battle.phase = 101;
                this.battle.state = 114;
                break;
            case 1:
                // prepareAttack takes over the state change, so this case sets no state of its
                // own.
                prepareAttack(GameView.players[this.battle.actorIndex], true);
                return;
            case 2:
                {
                    // actionPower holds the item id that state 117 stored.
                    Unit.playSound(GameView.players[this.battle.actorIndex].actionPower);
                    short posX = 0;
                    short posY = 0;
                    switch (GameView.players[this.battle.actorIndex].targetId) {
                        case 0:
                        case 1:
                        case 2:
                            posX = this.battle.partyX[GameView.players[this.battle.actorIndex].targetId];
                            posY = this.battle.partyY[GameView.players[this.battle.actorIndex].targetId];
                            this.battle.targetUnit = GameView.players[GameView.players[this.battle.actorIndex].targetId];
                            break;
                        case 10:
                        case 11:
                        case 12:
                            posX = this.battle.enemyX[GameView.players[this.battle.actorIndex].targetId - 10];
                            posY = this.battle.enemyY[GameView.players[this.battle.actorIndex].targetId - 10];
                            this.battle.targetUnit = this.battle.opponentUnits[GameView.players[this.battle.actorIndex].targetId - 10];
                            break;
                        default:
                            break;
                    }
                    // When actionResult is 0, the action plays immediately at the target position, and
                    // neither the battle state nor targetX/targetY is changed.
                    if (GameView.players[this.battle.actorIndex].actionResult == 0) {
                        GameView.setupStatPopup(GameView.players[this.battle.actorIndex].skillLevels, posX, posY, true);
                        return;
                    }
                    // A non-zero actionResult defers the item: the position and the actor go to
                    // battle, and state -4 with phase 101 plays it.
                    this.battle.targetX = posX;
                    this.battle.targetY = posY;
                    GameView.players[this.battle.actorIndex].state = 5;
                    this.battle.actor = GameView.players[this.battle.actorIndex];
                    this.battle.phase = 101;
                    this.battle.state = -4;
                    break;
                }
            case 3:
                {
                    // Mode 3 shows an item text keyed by skillLevels[7], restores displayIndex
                    // from displayBase, and copies the six baseStats into savedStats before the
                    // turn passes.
                    GameView.players[this.battle.actorIndex].useItemText(GameView.players[this.battle.actorIndex].skillLevels[7], this.battle.actorIndex);
                    GameView.players[this.battle.actorIndex].displayIndex = GameView.players[this.battle.actorIndex].displayBase;
                    byte statIndex = 0;
                    while (true) {
                        byte slot = statIndex;
                        if (statIndex >= 6) {
                            break;
                        }
                        GameView.players[this.battle.actorIndex].savedStats[slot] = GameView.players[this.battle.actorIndex].baseStats[slot];
                        statIndex = (byte) (slot + 1);
                    }
                    nextTurn();
                    return;
                }
            case 4:
                // guardFlag 1 is what computeDamage(Unit, Unit) tests to cut a hit to a third, and
                // what animateAttack tests to show the banner first.
                GameView.players[this.battle.actorIndex].guardFlag = 1;
                nextTurn();
                return;
            case 5:
                this.battle.showMessage("\u9003\u8dd1\u6210\u529f!", 2);
                return;
            case 6:
                nextTurn();
                return;
            case 7:
                {
                    short itemId;
                    // A steal succeeds only when the first enemy carries an item (itemId != -1)
                    // and the actor's actionResult is nonzero.
                    if ((itemId = this.battle.opponentUnits[0].itemId) != -1 && GameView.players[this.battle.actorIndex].actionResult != 0) {
                        this.hasStolen = true;
                        // When addItem returns false, the message still names the item with a
                        // second text appended, but stolenItem is left unset.
                        boolean added = GameView.players[0].addItem(itemId, 1);
                        GameView.players[0].loadItemData(itemId);
                        String stolenName = Unit.itemName;
                        this.battle.message = new StringBuffer().append("\u5077\u5f97 ").append(stolenName).toString();
                        if (!added) {
                            StringBuffer sb = new StringBuffer();
                            this.battle.message = sb.append(this.battle.message)
                                    .append(",\u80cc\u5305\u653e\u4e0d\u4e0b\u53ea\u597d\u4e22\u5f03").toString();
                        } else {
                            this.battle.stolenItem = itemId;
                        }
                    } else {
                        this.battle.message = "\u5077\u76d7\u5931\u8d25";
                    }
                    this.active = true;
                    this.battle.actor = GameView.players[this.battle.actorIndex];
                    GameView.players[this.battle.actorIndex].state = 6;
                    this.battle.phase = 101;
                    this.battle.state = -13;
                    break;
                }
            case 8:
                {
                    short posX = this.battle.enemyX[GameView.players[this.battle.actorIndex].targetId - 10];
                    short posY = this.battle.enemyY[GameView.players[this.battle.actorIndex].targetId - 10];
                    this.battle.targetUnit = this.battle.opponentUnits[GameView.players[this.battle.actorIndex].targetId - 10];
                    this.battle.targetX = posX;
                    this.battle.targetY = posY;
                    GameView.players[this.battle.actorIndex].state = 5;
                    this.battle.actor = GameView.players[this.battle.actorIndex];
                    // reset() runs before the actor's attack and skillLevels are read, so computeDamage
                    // sees the post-reset values. Its result then replaces skillLevels[0].
                    this.battle.actor.reset();
                    short attack = this.battle.actor.attack();
                    short defense = this.battle.targetUnit.defense();
                    short skillLevel = this.battle.actor.skillLevels[0];
                    short strength = this.battle.actor.skillLevels[1];
                    short agility = this.battle.actor.skillLevels[2];
                    byte unitClass = this.battle.actor.typeIdx;
                    short hitRoll = this.battle.actor.skillLevels[3];
                    short variance = this.battle.actor.skillLevels[4];
                    byte targetEvasion = this.battle.targetUnit.agility();
                    byte hitRate = this.battle.actor.hitRate;
                    byte level = (byte) this.battle.actor.level;
                    this.battle.actor.skillLevels[0] = computeDamage(attack, defense, skillLevel, strength, agility, unitClass, hitRoll, variance, targetEvasion, hitRate, level);
                    this.battle.phase = 101;
                    this.battle.state = -10;
                    break;
                }
            default:
                return;
        }
    }

    /**
     * Carries out the stored action of battle.opponentUnits[unitIndex] and either ends the turn at once or
     * sets a battle state with a wait count.
     */
    private void performOpponentAction(byte unitIndex) {

        // 如果单位死亡则跳过
        if (battle.opponentUnits[unitIndex].hp <= 0) {
            nextTurn();
            return;
        }
        
        // 如果单位有动作目标，检查目标是否有效
        if (battle.opponentUnits[unitIndex].targetId != -1) {
            Unit target = null;
            switch (battle.opponentUnits[unitIndex].targetId) {
                case 0:
                case 1:
                case 2:
                    target = battle.opponentUnits[battle.opponentUnits[unitIndex].targetId];
                    break;
                case 10:
                case 11:
                case 12:
                    target = GameView.players[battle.opponentUnits[unitIndex].targetId - 10];
                    break;
            }
            
            // 如果目标已死亡且动作类型不为 2，跳过
            if (target.hp <= 0 && battle.opponentUnits[unitIndex].actionMode != 2) {
                nextTurn();
                return;
            }
        }
        int i;

        // currentEnemy must be set before the switch because prepareAttack takes the attacker slot
        // from it.
        battle.currentEnemy = unitIndex;
        switch (battle.opponentUnits[battle.currentEnemy].actionMode) {

            case 0: {
                // Mode 0 raises rageCount on the targeted player, at targetId - 10, before the
                // opponent's plain attack in state 115.
                GameView.players[battle.opponentUnits[battle.currentEnemy].targetId - 10].rageCount++;
                battle.opponentUnits[battle.currentEnemy].state = 4;
                battle.phase = 101;
                battle.state = 115;
                break;
            }

            case 1: {
                if (battle.opponentUnits[battle.currentEnemy].targetGroup == 0) {
                    GameView.players[battle.opponentUnits[battle.currentEnemy].targetId - 10].rageCount++;
                } else if (battle.opponentUnits[battle.currentEnemy].targetGroup == 2) {
                    // The second player counts only while players[1].isActive is set, and among those
                    // only living ones gain rage.
                    for (i = 0; i < (GameView.players[1].isActive ? 2 : 1); i++) {
                        if (GameView.players[i].hp > 0) {
                            GameView.players[i].rageCount++;
                        }
                    }
                }
                prepareAttack(battle.opponentUnits[battle.currentEnemy], false);
                break;
            }

            case 2: {
                short x = 0;
                short y = 0;
                switch (battle.opponentUnits[battle.currentEnemy].targetId) {
                    case 0:
                    case 1:
                    case 2:
                        x = battle.enemyX[battle.opponentUnits[battle.currentEnemy].targetId];
                        y = battle.enemyY[battle.opponentUnits[battle.currentEnemy].targetId];
                        battle.targetUnit = battle.opponentUnits[battle.opponentUnits[battle.currentEnemy].targetId];
                        break;
                    case 10:
                    case 11:
                    case 12:
                        x = battle.partyX[battle.opponentUnits[battle.currentEnemy].targetId - 10];
                        y = battle.partyY[battle.opponentUnits[battle.currentEnemy].targetId - 10];
                        battle.targetUnit = GameView.players[battle.opponentUnits[battle.currentEnemy].targetId - 10];
                        break;
                }

                // actionResult 0 plays the opponent's item at once through setupStatPopup with
                // false as the last argument, where the party side passes true.
                if (battle.opponentUnits[battle.currentEnemy].actionResult == 0) {
                    GameView.setupStatPopup(battle.opponentUnits[battle.currentEnemy].skillLevels,
                            x, y, false);
                } else {
                    battle.targetX = x;
                    battle.targetY = y;
                    battle.opponentUnits[battle.currentEnemy].state = 5;
                    battle.actor = battle.opponentUnits[battle.currentEnemy];
                    battle.phase = 101;
                    battle.state = -4;
                }
                break;
            }

            case 3: {
                // Seven skillLevels values become the four stat bonuses, bonusHp, bonusAgility and
                // hitRate, so the stored array has to hold at least seven entries.
                battle.opponentUnits[battle.currentEnemy].bonusAtk = battle.opponentUnits[battle.currentEnemy].skillLevels[0];
                battle.opponentUnits[battle.currentEnemy].bonusDef = battle.opponentUnits[battle.currentEnemy].skillLevels[1];
                battle.opponentUnits[battle.currentEnemy].bonusSpd = battle.opponentUnits[battle.currentEnemy].skillLevels[2];
                battle.opponentUnits[battle.currentEnemy].bonusLuck = battle.opponentUnits[battle.currentEnemy].skillLevels[3];
                battle.opponentUnits[battle.currentEnemy].bonusHp = battle.opponentUnits[battle.currentEnemy].skillLevels[4];
                battle.opponentUnits[battle.currentEnemy].bonusAgility = (byte) battle.opponentUnits[battle.currentEnemy].skillLevels[5];
                battle.opponentUnits[battle.currentEnemy].hitRate = (byte) battle.opponentUnits[battle.currentEnemy].skillLevels[6];
                // The current displayBase and all six baseStats are saved before stopAction so they can be
                // restored later.
                battle.opponentUnits[battle.currentEnemy].displayIndex = battle.opponentUnits[battle.currentEnemy].displayBase;

                for (i = 0; i < 6; i++) {
                    battle.opponentUnits[battle.currentEnemy].savedStats[i] = battle.opponentUnits[battle.currentEnemy].baseStats[i];
                }

                // stopAction runs after the display index and stats are saved, and then the turn
                // passes.
                battle.opponentUnits[battle.currentEnemy].stopAction();
                nextTurn();
                break;
            }

            case 4: {
                battle.opponentUnits[battle.currentEnemy].guardFlag = 1;
                nextTurn();
                break;
            }

            case 5: {
                battle.showMessage("对方逃跑,战斗胜利!");
                break;
            }
            case 6: {
                nextTurn();
                break;
            }
            case 7: {
                String stolenName;
                // A steal succeeds only on actionResult 1 and only if player 0 has an item
                // selected. loadItemName must run first, since the name is read from
                // Unit.itemName afterwards.
                if (GameView.players[0].menuIndex != -1 && battle.opponentUnits[battle.currentEnemy].actionResult == 1) {
                    Unit.loadItemName(GameView.players[0].menuIndex);
                    GameView.players[0].takeFromBag(GameView.players[0].menuIndex);
                    stolenName = Unit.itemName;

                    battle.message = new StringBuffer().append("对方偷走 ").append(stolenName).toString();
                } else {
                    battle.message = "对方偷盗失败";
                }

                active = false;
                battle.actor = battle.opponentUnits[battle.currentEnemy];
                battle.opponentUnits[battle.currentEnemy].state = 6;
                battle.phase = 101;
                battle.state = -13;
                break;
            }

            case 8: {
                short x = battle.partyX[battle.opponentUnits[battle.currentEnemy].targetId - 10];
                short y = battle.partyY[battle.opponentUnits[battle.currentEnemy].targetId - 10];
                battle.targetUnit = GameView.players[battle.opponentUnits[battle.currentEnemy].targetId - 10];
                battle.targetX = x;
                battle.targetY = y;
                battle.opponentUnits[battle.currentEnemy].state = 5;
                battle.actor = battle.opponentUnits[battle.currentEnemy];
                // Unlike the party's mode 8, the opponent's stored values are used without a
                // reset() call first.
                short attack = battle.actor.attack();
                short defense = battle.targetUnit.defense();
                short skillLevel = battle.actor.skillLevels[0];
                short strength = battle.actor.skillLevels[1];
                short agility = battle.actor.skillLevels[2];
                byte unitClass = battle.actor.typeIdx;
                short hitRoll = battle.actor.skillLevels[3];
                short variance = battle.actor.skillLevels[4];
                byte targetEvasion = battle.targetUnit.agility();
                byte hitRate = battle.actor.hitRate;
                byte level = (byte) battle.actor.level;
                // The computed damage overwrites skillLevels[0], so later reads of that argument see
                // the result rather than the original value.
                battle.actor.skillLevels[0] = computeDamage(attack, defense, skillLevel, strength, agility, unitClass, hitRoll, variance, targetEvasion, hitRate, level);
                battle.phase = 101;
                battle.state = -10;
                break;
            }
        }
    }

    /**
     * Computes a skill's result for either side before its animation. fromPlayer picks which
     * arrays are allies and which opponents, so targetId 0-2 names an ally and 10-12 an opponent.
     * Groups 0 and 2 work out a hit per target, groups 1 and 5 start from a positive amount for
     * one unit or for the living allies in slots 0 and 1, and groups 3 and 4 only set
     * pendingEffect codes. Results go to hpChange, hpChanges, effectX and effectY.
     */
    private void prepareAttack(Unit attacker, boolean fromPlayer) {
        Unit[] allies = null;
        Unit[] opponents = null;
        short[] allyX = null;
        short[] allyY = null;
        short[] opponentX = null;
        short[] opponentY = null;
        byte attackerSlot = 0;
        byte opponentCount = 0;
        byte allyCount = 0;
        byte allyLimit = 0;
        // 玩家方攻击时目标为敌方单位，否则目标为玩家
        if (fromPlayer) {
            // Only the player side calls setBattlePosition before the arrays are chosen.
            attacker.setBattlePosition(attacker.position);
            allies = GameView.players;
            opponents = battle.opponentUnits;
            allyX = battle.partyX;
            allyY = battle.partyY;
            opponentX = battle.enemyX;
            opponentY = battle.enemyY;
            attackerSlot = battle.actorIndex;
            opponentCount = (byte) battle.opponentUnits.length;
            allyCount = battle.playerCount;
        } else {
            allies = battle.opponentUnits;
            opponents = GameView.players;
            allyX = battle.enemyX;
            allyY = battle.enemyY;
            opponentX = battle.partyX;
            opponentY = battle.partyY;
            attackerSlot = battle.currentEnemy;
            opponentCount = battle.playerCount;
            allyCount = (byte) battle.opponentUnits.length;
        }

        allyLimit = allyCount;
        // Skill 30 costs the caster half of its hp through setHealth before any damage is worked
        // out.
        if (attacker.attackKind == 30) {
            attacker.setHealth(attacker.hp / 2);
        }

        byte lastElement = 0;
        byte skillDamage = attacker.damage;
        byte ownElement = attacker.element;
        byte elem = attacker.elem;
        byte critFlag = attacker.critFlag;
        // attackType 0 anchors the label at the caster, shifted by 20 for opponents, and
        // attackType 1 anchors it at the target, or at opponent 0 for group 2. rateMode 1 casters
        // other than typeIdx 7 use frameType 6 or 5 unless GameView.flagM is on, and 12 or 11
        // otherwise.
        switch (attacker.attackType) {
            case 0:
                battle.labelX = allyX[attackerSlot] + (fromPlayer ? 0 : 20);
                battle.labelY = allyY[attackerSlot];
                if (attacker.rateMode == 1 && attacker.typeIdx != 7 && !GameView.flagM) {
                    attacker.frameType = 6;
                } else {
                    attacker.frameType = 12;
                }
                break;
            case 1:
                if (attacker.targetGroup == 2) {
                    battle.labelX = opponentX[0] + (fromPlayer ? 20 : 0);
                    battle.labelY = opponentY[0];
                } else {
                    battle.labelX = opponentX[attacker.targetId - 10] + (fromPlayer ? 20 : 0);
                    battle.labelY = opponentY[attacker.targetId - 10];
                }

                if (attacker.rateMode == 1 && attacker.typeIdx != 7 && !GameView.flagM) {
                    attacker.frameType = 5;
                } else {
                    attacker.frameType = 11;
                }
        }

        // attackType 8 is the default; groups 3 and 4 replace it with -100.
        battle.attackType = 8;
        switch (attacker.targetGroup) {
            case 0: {
                byte targetElement = opponents[attacker.targetId - 10].element;
                // An element-5 target is forced to condition 16 first, so the status check below
                // gives it pendingFlag instead of a new condition.
                if (targetElement == 5) {
                    opponents[attacker.targetId - 10].condition = 16;
                    opponents[attacker.targetId - 10].refreshCondition();
                }

                // The status is written before the damage is computed because applyElement below
                // reads the target's condition and pendingFlag. A target already forced to 16 gets pendingFlag
                // instead of having its status replaced.
                if (critFlag == 1 && !opponents[attacker.targetId - 10].resists(elem)) {
                    if (opponents[attacker.targetId - 10].condition == 16) {
                        opponents[attacker.targetId - 10].pendingFlag = true;
                    } else {
                        opponents[attacker.targetId - 10].condition = elem;
                        opponents[attacker.targetId - 10].refreshCondition();
                    }
                }

                short attack = attacker.attack();
                short defense = opponents[attacker.targetId - 10].defense();
                if (attacker.typeIdx == 1) {
                    attack = attacker.speed();
                    defense = opponents[attacker.targetId - 10].luck();
                }

                // The (short) cast binds only to the negated difference, so the rest is computed
                // in int. A hit is negative: attack 80 against defense 30 with attackPower 12
                // gives -50 * 12 / 10 = -60. Skill 1 swaps in speed() against luck().
                battle.hpChange = (short) -(attack - defense) * attacker.attackPower / 10;
                // For typeIdx 5 and 6 with attackKind 30, the hit is halved and then lowered by
                // half the caster's defense(): -60 with defense 20 becomes -40.
                if (attacker.typeIdx == 5 || attacker.typeIdx == 6) {
                    if (attacker.attackKind == 30) {
                        battle.hpChange /= 2;
                        battle.hpChange -= attacker.defense() / 2;
                    }
                }

                // With useScaling 0, the time left on the key sequence scales the hit. scaleNum 0
                // gives 7/10, while scaleNum 10 over scaleDen 5 gives (10 + 8) / 10, so -60
                // becomes -108.
                if (attacker.useScaling == 0) {
                    if (attacker.scaleNum == 0) {
                        battle.hpChange = battle.hpChange * 7 / 10;
                    } else {
                        battle.hpChange = (short) (battle.hpChange * (10 + 4 * attacker.scaleNum / attacker.scaleDen) / 10);
                    }
                }

                // A caster with condition 4 deals half damage.
                if (attacker.condition == 4) {
                    battle.hpChange /= 2;
                }

                // A dodgeRoll above 50 plus half of clampRate cuts the hit to a third; a clampRate
                // of 80 sets the bar at 90.
                if (attacker.dodgeRoll > 50 + clampRate(opponents[attacker.targetId - 10].agility(), attacker.hitRate) / 2) {
                    battle.hpChange /= 3;
                }

                battle.hpChange = battle.hpChange * attacker.spreadA / 100;
                // level / 4 is subtracted, which makes the hit larger: level 20 adds 5 more
                // damage.
                battle.hpChange -= attacker.level / 4;
                // A normal target always loses at least level*2: at level 20 any result above -40
                // becomes -40. A target whose element is 5 gets a positive value instead,
                // with a floor of 1.
                if (targetElement != 5 && battle.hpChange > -attacker.level * 2) {
                    battle.hpChange = -attacker.level * 2;
                } else if (targetElement == 5 && battle.hpChange <= 0) {
                    battle.hpChange = 1;
                }

                // The caster's atkMul over defMul applies after the floor, so 3 over 2 turns a
                // floored -40 into -60.
                battle.hpChange = (short) (battle.hpChange * attacker.atkMul / attacker.defMul);
                battle.hpChange = Unit.applyElement(battle.hpChange, targetElement, skillDamage, opponents[attacker.targetId - 10].condition, opponents[attacker.targetId - 10].pendingFlag);
                // pendingFlag is cleared right after use so it affects only this one hit.
                opponents[attacker.targetId - 10].pendingFlag = false;
                // adjustDamage uses the caster's damage byte against the target's pendingEffect
                // left by a group 3 or 4 skill.
                battle.hpChange = adjustDamage(battle.hpChange, attacker.damage, opponents[attacker.targetId - 10].pendingEffect);
                // attackKind 36 arms a counter effect worth two fifths of this hit, which nextTurn
                // applies to the target at its own turn ends.
                if (attacker.attackKind == 36) {
                    opponents[attacker.targetId - 10].counterReady = true;
                    opponents[attacker.targetId - 10].counterValue = (short) Math.abs(battle.hpChange * 2 / 5);
                    opponents[attacker.targetId - 10].counterCount = 0;
                }

                if (critFlag == 1 && !opponents[attacker.targetId - 10].resists(elem)) {
                    // A target now in condition 3 takes a third of this hit as poisonDamage, so
                    // -60 gives 20.
                    if (opponents[attacker.targetId - 10].condition == 3) {
                        opponents[attacker.targetId - 10].poisonDamage = (short) Math.abs(battle.hpChange / 3);
                    }
                }

                battle.effectX = new short[1];
                battle.effectY = new short[1];
                battle.hpChanges = new int[1];
                battle.effectX[0] = opponentX[attacker.targetId - 10];
                // The effect is drawn 8 pixels above the target's y (32 - 40).
                battle.effectY[0] = (short) (opponentY[attacker.targetId - 10] + 32 - 40);
                battle.hpChanges[0] = battle.hpChange;
                battle.effectType = 4;
                if (targetElement == 5) {
                    battle.effectType = 1;
                    break;
                }
                break;
            }
            case 1:
            case 5: {
                // Groups 1 and 5 start from attackPower times attack() over 10, so 15 and 40 give
                // 60. The dodge test below uses only the caster's hitRate, with no defender value.
                battle.hpChange = (short) (attacker.attackPower * attacker.attack() / 10);
                if (attacker.useScaling == 0) {
                    if (attacker.scaleNum == 0) {
                        battle.hpChange = battle.hpChange * 7 / 10;
                    } else {
                        battle.hpChange = (short) (battle.hpChange * (10 + 4 * attacker.scaleNum / attacker.scaleDen) / 10);
                    }
                }

                // A dodgeRoll above 50 plus half of hitRate cuts the amount to a third: hitRate 40
                // sets the bar at 70.
                if (attacker.dodgeRoll > 50 + attacker.hitRate / 2) {
                    battle.hpChange /= 3;
                }

                battle.hpChange = battle.hpChange * attacker.spreadA / 100;
                // applyElement takes the caster's own element, condition and pendingFlag here, and
                // that pendingFlag is then cleared.
                battle.hpChange = Unit.applyElement(battle.hpChange, ownElement, skillDamage, attacker.condition, attacker.pendingFlag);
                attacker.pendingFlag = false;
                // A zero result is never shown. It becomes 1 for a caster whose element is 5
                // and -1 otherwise.
                if (battle.hpChange == 0) {
                    if (ownElement == 5) {
                        battle.hpChange = 1;
                    } else {
                        battle.hpChange = -1;
                    }
                }

                byte slot;
                byte count;
                // Group 1 fills one entry at the target, an opponent or an ally by code. Group 5
                // fills one entry per active, living ally in slots 0 and 1, each with the same
                // hpChange.
                if (attacker.targetGroup == 1) {
                    battle.effectX = new short[1];
                    battle.effectY = new short[1];
                    battle.hpChanges = new int[1];
                    if (attacker.targetId >= 10) {
                        battle.effectX[0] = opponentX[attacker.targetId - 10];
                        battle.effectY[0] = opponentY[attacker.targetId - 10];
                        battle.hpChanges[0] = battle.hpChange;
                    } else {
                        battle.effectX[0] = allyX[attacker.targetId];
                        battle.effectY[0] = allyY[attacker.targetId];
                        battle.hpChanges[0] = battle.hpChange;
                    }
                } else {
                    count = 0;

                    for (slot = 0; slot < 2; slot++) {
                        if (allies[slot].isActive && allies[slot].hp > 0) {
                            count++;
                        }
                    }

                    battle.effectX = new short[count];
                    battle.effectY = new short[count];
                    battle.hpChanges = new int[count];
                    count = 0;

                    for (slot = 0; slot < 2; slot++) {
                        if (allies[slot].isActive && allies[slot].hp > 0) {
                            battle.effectX[count] = allyX[slot];
                            battle.effectY[count] = allyY[slot];
                            battle.hpChanges[count] = battle.hpChange;
                            count++;
                        }
                    }
                }

                // The effect type here is the reverse of the single-target hit: 1 normally, 4 for
                // element 5.
                battle.effectType = 1;
                if (ownElement == 5) {
                    battle.effectType = 4;
                }
                break;
            }
            case 2: {
                byte count = 0;

                // Group 2 counts living opponents first so the three arrays can be sized. The
                // second pass fills them in the same index order that updateCombat and
                // updateCombatEnemyFirst use to apply them.
                for (int slot = 0; slot < opponentCount; slot++) {
                    if (opponents[slot].hp > 0) {
                        count++;
                    }
                }

                battle.hpChanges = new int[count];
                battle.effectX = new short[count];
                battle.effectY = new short[count];
                count = 0;

                for (int index = 0; index < opponentCount; index++) {
                    if (opponents[index].hp > 0) {
                        battle.effectX[count] = opponentX[index];
                        battle.effectY[count] = (short) (opponentY[index] + 32 - 40);
                        byte targetElement = opponents[index].element;
                        if (targetElement == 5) {
                            opponents[index].condition = 16;
                            opponents[index].refreshCondition();
                        }

                        if (critFlag == 1 && !opponents[index].resists(elem)) {
                            if (opponents[index].condition == 16) {
                                opponents[index].pendingFlag = true;
                            } else {
                                opponents[index].condition = elem;
                                opponents[index].refreshCondition();
                            }
                        }

                        short attack = attacker.attack();
                        short defense = opponents[index].defense();
                        if (attacker.typeIdx == 1) {
                            attack = attacker.speed();
                            defense = opponents[index].luck();
                        }

                        // Per target, the steps are the same as for group 0, except that the
                        // spread roll depends on the slot and the effect type is settled after the
                        // loop.
                        battle.hpChange = (short) -(attack - defense) * attacker.attackPower / 10;
                        if (attacker.useScaling == 0) {
                            if (attacker.scaleNum == 0) {
                                battle.hpChange = battle.hpChange * 7 / 10;
                            } else {
                                battle.hpChange = (short) (battle.hpChange * (10 + 4 * attacker.scaleNum / attacker.scaleDen) / 10);
                            }
                        }

                        if (attacker.condition == 4) {
                            battle.hpChange /= 2;
                        }

                        if (attacker.dodgeRoll > 50 + clampRate(opponents[index].agility(), attacker.hitRate) / 2) {
                            battle.hpChange /= 3;
                        }

                        // This tests the slot, not the first living target. If slot 0 is dead,
                        // every hit uses spreadB.
                        if (index == 0) {
                            battle.hpChanges[count] = battle.hpChange * attacker.spreadA / 100;
                        } else {
                            battle.hpChanges[count] = battle.hpChange * attacker.spreadB / 100;
                        }

                        battle.hpChanges[count] -= attacker.level / 4;
                        if ((lastElement = opponents[index].element) != 5 && battle.hpChanges[count] > -attacker.level * 2) {
                            battle.hpChanges[count] = -attacker.level * 2;
                        } else if (lastElement == 5 && battle.hpChanges[count] <= 0) {
                            battle.hpChanges[count] = 1;
                        }

                        battle.hpChanges[count] = (short) (battle.hpChanges[count] * attacker.atkMul / attacker.defMul);
                        battle.hpChanges[count] = Unit.applyElement(battle.hpChanges[count], lastElement, skillDamage, opponents[index].condition, opponents[index].pendingFlag);
                        opponents[index].pendingFlag = false;
                        battle.hpChanges[count] = adjustDamage(battle.hpChanges[count], attacker.damage, opponents[index].pendingEffect);
                        if (attacker.attackKind == 36) {
                            opponents[index].counterReady = true;
                            opponents[index].counterValue = (short) Math.abs(battle.hpChanges[count] * 2 / 5);
                            opponents[index].counterCount = 0;
                        }

                        if (critFlag == 1 && !opponents[index].resists(elem)) {
                            if (opponents[index].condition == 3) {
                                opponents[index].poisonDamage = (short) Math.abs(battle.hpChanges[count] / 3);
                            }
                        }

                        count++;
                    }
                }

                // lastElement holds the element of the last opponent visited. If none is alive it
                // stays 0 and the effect type is 4.
                battle.effectType = 4;
                if (lastElement == 5) {
                    battle.effectType = 1;
                }
                break;
            }
            case 3:
                // A targetId below 10 spreads the effect to every living ally up to the ally
                // count. Otherwise only the one opponent gets it.
                if (attacker.targetId < 10) {
                    for (byte slot = 0; slot < allyLimit; slot++) {
                        if (allies[slot].hp > 0) {
                            // pendingEffect codes come from toPositionCode with the caster's
                            // damage byte: side 3 for group 3 and side 4 for group 4.
                            allies[slot].pendingEffect = toPositionCode((byte) 3, attacker.damage);
                        }
                    }
                } else {
                    opponents[attacker.targetId - 10].pendingEffect = toPositionCode((byte) 3, attacker.damage);
                }

                battle.attackType = -100;
                break;
            case 4:
                if (attacker.targetId < 10) {
                    for (byte slot = 0; slot < allyLimit; slot++) {
                        if (allies[slot].hp > 0) {
                            allies[slot].pendingEffect = toPositionCode((byte) 4, attacker.damage);
                        }
                    }
                } else {
                    opponents[attacker.targetId - 10].pendingEffect = toPositionCode((byte) 4, attacker.damage);
                }

                battle.attackType = -100;
        }

        // Every group ends in phase 3 with the caster in state 3. updateCombat and
        // updateCombatEnemyFirst wait in that phase for the caster's last frame before starting
        // the effect.
        battle.tick = 0;
        attacker.state = 3;
        battle.phase = 3;
        if (fromPlayer) {
            battle.state = 118;
        } else {
            battle.state = 115;
        }

    }

    /**
     * Draws a 69 by 7 frame in colorTable[2][0], fills its inside with colour 0, and then draws
     * the 3-pixel fill.
     */
    final void drawHpBar(int x, int y) {
        battle.view.graphics.setColor(GameView.colorTable[2][0]);
        battle.view.graphics.fillRect(x, y, 69, 7);
        battle.view.graphics.setColor(0);
        battle.view.graphics.fillRect(x + 1, y + 1, 67, 5);
        battle.view.graphics.setColor(GameView.colorTable[4][0]);
        // The fill width scales with the time left over the skill's time, so animEnd must be nonzero.
        // Progress 50 of 100 gives 33 of 67 pixels.
        battle.view.graphics.fillRect(x + 1, y + 2, 67 * battle.animStart / battle.animEnd, 3);
    }
    
    /**
     * Draws the frame from image 48, then frame 0, 5, 3 or 6 of image 47, 2 pixels in, for
     * sequence values 0 to 3; any other value draws frame 0.
     */
    final void drawActionIcon(int x, int y, byte type) {
        battle.view.drawImageRegionOnCanvas(x, y, battle.view.images[48].getWidth(), battle.view.images[48].getHeight(), 0, 0, battle.view.images[48], 0);
        int frame = 0;
        switch (type) {
            case 0: frame = 0; break;
            case 1: frame = 5; break;
            case 2: frame = 3; break;
            case 3: frame = 6; break;
        }
        battle.view.drawImageRegionOnCanvas(x + 2, y + 2, battle.view.images[47].getWidth(), battle.view.images[47].getHeight(), 0, 0, battle.view.images[47], frame);
    }
    
    /**
     * Counts players 0..playerCount-1 with hp above 0; isActive is not checked.
     */
    private byte countAliveAllies() {
        byte count = 0;
        for (int i = 0; i < battle.playerCount; i++) {
            if (GameView.players[i].hp > 0) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Counts opponentUnits with hp above 0. nextTurn ends the battle when this count or
     * countAliveAllies is 0.
     */
    private byte countAliveEnemies() {
        byte count = 0;
        for (int i = 0; i < battle.opponentUnits.length; i++) {
            if (battle.opponentUnits[i].hp > 0) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Damage of a plain attack from stored Unit fields. A hit needs critFlag 1, or a missRoll no
     * higher than clampRate(defender agility, attacker hitRate); a miss returns 1. Worked case:
     * attack 50, defense 20, multipliers 1 over 1, critical, damageRate 100, level 10. That gives
     * 30, then 60, then 60 again after damageRate, plus 2, so 62, or 20 against a guarding
     * defender.
     */
    private short computeDamage(Unit attacker, Unit defender) {
        if (attacker.critFlag == 1 || attacker.missRoll <= clampRate(defender.agility(), attacker.hitRate)) {
            short raw = (short) (attacker.attack() - defender.defense());
            // typeIdx 5 and 6 deal 20 percent more when their element equals
            // GameState.bonusElement.
            if ((attacker.typeIdx == 5 || attacker.typeIdx == 6) && attacker.element == GameState.bonusElement) {
                raw = (short) (raw * 12 / 10);
            }
            raw = (short) (raw * attacker.atkMul / attacker.defMul);
            if (attacker.critFlag == 1) raw *= 2;
            // Condition 4 doubles the damage a unit takes and halves the damage it deals.
            if (defender.condition == 4) raw *= 2;
            if (attacker.condition == 4) raw /= 2;
            short damage = (short) (raw * attacker.damageRate / 100);
            System.out.println(damage);
            // The floor is the attacker's level, and level / 5 is added after the floor.
            if (damage < attacker.level) damage = attacker.level;
            damage = (short) (damage + attacker.level / 5);
            if (defender.guardFlag == 1) {
                damage = (short) Math.max(1, damage / 3);
            }
            return damage;
        }
        return 1;
    }
    
    /**
     * Hit percentage from the defender's value a and the attacker's value b: b plus half the
     * amount by which b exceeds a, kept within 0..100. a 20 and b 60 give 80. a 80 and b 20 give
     * -10, which becomes 0. Integer division truncates toward zero, so a gap of -5 adds -2.
     */
    public static byte clampRate(byte a, byte b) {
        int result = Math.min(b + (b - a) / 2, 100);
        result = Math.max(result, 0);
        return (byte)result;
    }
    
    /**
     * One frame of an enemy attack in the battle.enemies flow started by resolveAttack. Phase 101
     * shakes the target during the animation and computes pendingDamage when it ends, and
     * chooseReaction then picks phase 102 or 103. Phase 102 applies the damage once the number is
     * gone, then checks for a wipe, a counter, and curse and status damage before pickNextActor.
     */
    public final void updateBattle() {
        // On a critical hit that lands, the screen is filled instead of drawn at effectStep 2 of
        // phase 101.
        if (battle.criticalHit && battle.attackHits && battle.phase == 101 && battle.effectStep == 2) {
            fillBlackScreen();
        } else {
            drawBackground();
        }
        for (int i = 0; i < 3; i++) {
            if (GameView.players[i].isActive) {
                GameView.players[i].draw(battle.view, battle.view.images[GameView.players[i].slot], false);
            }
        }
        for (int i = 0; i < 3; i++) {
            if (GameView.players[i].isActive) {
                battle.view.drawBar(battle.partyX[i], battle.partyY[i] + 32 + 3, 24, 5, GameView.colorTable[4][0], GameView.players[i].maxHp(), GameView.players[i].hp);
                GameView.players[i].drawLabel(battle.view);
            }
        }
        // Draw enemies
        for (int i = 0; i < battle.enemies.length; i++) {
            if (battle.enemies[i].health > 0) {
                battle.enemies[i].draw(battle.view);
                if (i != battle.currentEnemy || battle.phase != 101) {
                    battle.view.drawBar(battle.enemyX[i], battle.enemyY[i] + battle.enemyBarOffset + 3, 24, 5, GameView.colorTable[4][0], battle.enemies[i].maxHealth, battle.enemies[i].health);
                    battle.enemies[i].drawLabel(battle.view);
                }
            }
        }
        // Battle state machine
        switch (battle.phase) {
            case 101: // Start attack
                // Target shakes while the enemy attack animation plays
                if (battle.enemies[battle.currentEnemy].frameData[2] > 3) {
                    GameView.players[battle.targetAllyIndex].state = 2;
                    // The x offset alternates by 4 each frame. It is reset to partyX once the
                    // animation ends.
                    GameView.players[battle.targetAllyIndex].posX += battle.tick % 2 == 0 ? 4 : -4;
                }
                if (battle.enemies[battle.currentEnemy].frameData[4] == 0) {
                    GameView.players[battle.targetAllyIndex].state = 0;
                    GameView.players[battle.targetAllyIndex].posX = battle.partyX[battle.targetAllyIndex];
                    battle.enemies[battle.currentEnemy].direction = 1;
                    battle.enemies[battle.currentEnemy].drawMode = 0;
                    // Calculate damage
                    if (battle.attackHits || battle.criticalHit) {
                        // Base is attack minus defense(), at least 1, scaled by the target's stMul
                        // over fxMul and by a 90..110 percent roll. A critical hit doubles it,
                        // enemy status 4 halves it, the enemy's level is the floor, level / 5 is
                        // added, and a defend flag divides by three. Attack 40 against defense 15,
                        // multipliers 1 over 1, roll 100 and level 10 give 25, then 27, or 9 when
                        // defending.
                        short atk = (short) Math.max(battle.enemies[battle.currentEnemy].attack - GameView.players[battle.targetAllyIndex].defense(), 1);
                        atk = (short) (atk * GameView.players[battle.targetAllyIndex].stMul / GameView.players[battle.targetAllyIndex].fxMul);
                        atk = (short) (atk * GameView.randomInRange(90, 110) / 100);
                        if (battle.criticalHit) atk *= 2;
                        if (battle.enemies[battle.currentEnemy].status == 4) atk /= 2;
                        if (atk < battle.enemies[battle.currentEnemy].level) atk = battle.enemies[battle.currentEnemy].level;
                        atk = (short) (atk + battle.enemies[battle.currentEnemy].level / 5);
                        if (battle.defendFlags[battle.targetAllyIndex] == 1) { // Guarding reduces damage
                            atk /= 3;
                            if (atk == 0) atk = 1;
                        }
                        battle.pendingDamage = atk;
                    } else {
                        // A miss still does 1 damage.
                        battle.pendingDamage = 1;
                    }
                    chooseReaction();
                }
                break;
            case 102: // Apply damage to defender
                if (battle.damageShown) break; // Damage number still showing
                // The pending damage lands only now, after the number has finished showing.
                GameView.players[battle.targetAllyIndex].damageHp(battle.pendingDamage);
                // Check if party wiped
                if (GameView.players[0].hp <= 0 && (GameView.players[1].hp <= 0 || !GameView.players[1].isActive) && (GameView.players[2].hp <= 0 || !GameView.players[2].isActive)) {
                    battle.message = "\u6218\u6597\u5931\u8d25!";
                    GameView.players[0].state = 2;
                    battle.tick = 0;
                    // endBattle runs before the state change. The early return skips drawDamage for
                    // this frame.
                    battle.endBattle();
                    battle.state = 19;
                    return;
                }
                // Target reacts before the next enemy acts
                if (GameView.players[battle.targetAllyIndex].hp > 0 && GameView.players[battle.targetAllyIndex].isActive && GameView.players[battle.targetAllyIndex].reaction == 2) {
                    battle.tick = 0;
                    battle.phase = 103;
                    return;
                }
                // Check if enemy is cursed
                if (battle.enemies[battle.currentEnemy].cursed) {
                    // Curse damage is shown here, and each showing counts toward the three turns;
                    // state -36 takes over from this point.
                    battle.enemies[battle.currentEnemy].curseTurns++;
                    if (battle.enemies[battle.currentEnemy].curseTurns >= 3) {
                        battle.enemies[battle.currentEnemy].cursed = false;
                    }
                    battle.state = -36;
                    showDamage(battle.enemyX[battle.currentEnemy], battle.enemyY[battle.currentEnemy], battle.enemies[battle.currentEnemy].curseDamage, GameView.colorTable[4][0]);
                    return;
                }
                if (battle.enemies[battle.currentEnemy].status == 3) {
                    battle.state = -38;
                    showDamage(battle.enemyX[battle.currentEnemy], battle.enemyY[battle.currentEnemy], battle.enemies[battle.currentEnemy].statusDamage, GameView.colorTable[6][0]);
                    return;
                }
                pickNextActor(); // Next enemy
                return;
            case 103: // Wait for the reaction
                // The phase ends after more than 10 frames or once showText is past the banner, whichever comes first.
                if (battle.tick > 10 || battle.view.showText(battle.bannerText, battle.bannerTimer, (byte) GameState.ARROW)) {
                    if (GameView.players[battle.targetAllyIndex].reaction == 2) {
                        finishAttack();
                    } else {
                        showDamage(battle.partyX[battle.targetAllyIndex], battle.partyY[battle.targetAllyIndex], -battle.pendingDamage, GameView.colorTable[4][0]);
                        battle.phase = 102;
                    }
                }
                break;
        }
        drawDamage();
    }
    
    /**
     * One frame of a party member's plain attack in the battle.enemies flow. Phase 101 waits for
     * the attack animation, then either resolves a capture or computes and subtracts the hit at
     * once, and marks a defeated enemy with code 20. Phase 102 puts the attacker back in pose and
     * calls pickNextActor once the number has gone.
     */
    public final void updateTurn() {
        int animFrames = 0;
        // Frame of the attack animation at which the hit lands
        switch (GameView.battleMode) {
            case 2:
                switch (GameView.players[battle.actorIndex].slot) {
                    case 3: case 4: animFrames = 6; break;
                    case 0: case 1: animFrames = 5; break;
                }
                break;
            case 3: case 5:
                switch (GameView.players[battle.actorIndex].slot) {
                    case 3: case 4: animFrames = 7; break;
                    case 0: case 1: animFrames = 10; break;
                }
                break;
            default:
                animFrames = 5;
                break;
        }
        // The critical flash uses the same frame test as animateAttack: one of the four attack
        // states, at exactly the hit frame.
        if (battle.criticalHit && (GameView.players[battle.actorIndex].frameState[1] == 11 || GameView.players[battle.actorIndex].frameState[1] == 6 || GameView.players[battle.actorIndex].frameState[1] == 5 || GameView.players[battle.actorIndex].frameState[1] == 12) && battle.phase == 101 && GameView.players[battle.actorIndex].frameState[2] == animFrames) {
            fillBlackScreen();
        } else {
            drawBackground();
        }
        // Draw enemies
        for (int i = 0; i < battle.enemies.length; i++) {
            if (battle.enemies[i].health > 0) {
                battle.enemies[i].draw(battle.view);
                battle.view.drawBar(battle.enemyX[i], battle.enemyY[i] + battle.enemyBarOffset + 3, 24, 5, GameView.colorTable[4][0], battle.enemies[i].maxHealth, battle.enemies[i].health);
                battle.enemies[i].drawLabel(battle.view);
            }
        }
        // Draw allies
        for (int i = 0; i < 3; i++) {
            if (GameView.players[i].isActive) {
                GameView.players[i].draw(battle.view, battle.view.images[GameView.players[i].slot], false);
                battle.view.drawBar(battle.partyX[i], battle.partyY[i] + 32 + 3, 24, 5, GameView.colorTable[4][0], GameView.players[i].maxHp(), GameView.players[i].hp);
            }
        }
        drawDamage();
        switch (battle.phase) {
            case 101: // Attack
                // The rush pose is used only by party slot 1 on a critical hit, when its typeIdx
                // is not 7 and rush is enabled.
                if (battle.criticalHit && battle.actorIndex == 1 && GameView.players[battle.actorIndex].typeIdx != 7 && !GameView.flagM) {
                    GameView.players[battle.actorIndex].frameType = 6;
                    GameView.players[battle.actorIndex].state = 3;
                } else {
                    GameView.players[battle.actorIndex].state = 4;
                }
                // Target shakes once the attack animation reaches the hit frame
                if (GameView.players[battle.actorIndex].frameState[1] == 11 || GameView.players[battle.actorIndex].frameState[1] == 6 || GameView.players[battle.actorIndex].frameState[1] == 5 || GameView.players[battle.actorIndex].frameState[1] == 12) {
                    if (GameView.players[battle.actorIndex].frameState[2] >= animFrames) {
                        battle.enemies[battle.targetIndex].posX += battle.tick % 2 == 0 ? 5 : -5;
                    }
                }
                // The phase waits here until the animation is in one of the four attack states and
                // frameState[4] has reached 0.
                if (GameView.players[battle.actorIndex].frameState[1] != 11 && GameView.players[battle.actorIndex].frameState[1] != 6 && GameView.players[battle.actorIndex].frameState[1] != 5 && GameView.players[battle.actorIndex].frameState[1] != 12 || GameView.players[battle.actorIndex].frameState[4] != 0) {
                    break;
                }
                GameView.players[battle.actorIndex].animPlaying = false;
                battle.enemies[battle.targetIndex].posX = battle.enemyX[battle.targetIndex];
                if (battle.capturing) { // Capture attempt
                    int skillId = 0;
                    // Only the listed maps allow capture, and some reuse the skill id of another
                    // map; map 22, for example, gives 21. Any other map leaves 0, which makes the
                    // capture fail with result 2.
                    switch (battle.currentMap) {
                        case 2: case 3: case 4: case 10: case 21: case 23: case 31: case 36: case 42: case 47:
                            skillId = battle.currentMap; break;
                        case 7: skillId = 4; break;
                        case 22: skillId = 21; break;
                        case 24: skillId = 23; break;
                        case 32: case 33: skillId = 31; break;
                        case 37: skillId = 36; break;
                    }
                    battle.captureResult = -1;
                    if (skillId == 0 || battle.enemies[battle.targetIndex].catchable == 0) {
                        battle.captureResult = 2;
                    } else if (battle.enemies[battle.targetIndex].health > battle.enemies[battle.targetIndex].maxHealth / 4) {
                        battle.captureResult = 3;
                    } else if (GameView.randomInRange(0, (9 + battle.enemies[battle.targetIndex].level) * (Unit.captureBoost ? 1 : 4)) == 1 && Unit.slotCount <= Unit.maxSlots - 1 && !Unit.hasCustomName) {
                        battle.captureResult = 0;
                        int rate = GameView.randomInRange(1, 4);
                        // A roll of 4 is turned into 5, so 4 is never passed to setupPet.
                        if (rate == 4) rate = 5;
                        GameView.players[1].setupPet(battle.enemies[battle.targetIndex].label, rate, battle.enemies[battle.targetIndex].level, skillId);
                        battle.enemies[battle.targetIndex].health = 0;
                        battle.enemies[battle.targetIndex].dead = true;
                        for (int i = 0; i < battle.turnCount; i++) {
                            if (battle.targetIndex + 10 == battle.turnOrder[i]) {
                                // Code 20 takes the captured enemy out of the order; pickNextActor
                                // skips codes of 20 and above.
                                battle.turnOrder[i] = 20;
                            }
                        }
                    } else {
                        battle.captureResult = 1;
                    }
                    if (battle.captureResult != 0) {
                        // Every result other than success still costs the enemy its own level in
                        // health, and that can defeat it.
                        battle.enemies[battle.targetIndex].health -= battle.enemies[battle.targetIndex].level;
                        if (battle.enemies[battle.targetIndex].health <= 0) {
                            battle.enemies[battle.targetIndex].dead = true;
                            for (int i = 0; i < battle.turnCount; i++) {
                                if (battle.targetIndex + 10 == battle.turnOrder[i]) {
                                    battle.turnOrder[i] = 20;
                                }
                            }
                        }
                    }
                    // players[0].stopAction is called after every capture attempt, whichever
                    // member attacked.
                    GameView.players[0].stopAction();
                    battle.capturing = false;
                    battle.phase = 102;
                    battle.tick = 0;
                    battle.state = -25;
                    return;
                }
                // Normal attack damage
                if (!battle.attackHits && !battle.criticalHit) {
                    showDamage(battle.enemyX[battle.targetIndex], (short)(battle.enemyY[battle.targetIndex] + battle.enemyBarOffset - 40), -1, GameView.colorTable[4][0]);
                    // A miss takes exactly 1 health and records -1.
                    battle.enemies[battle.targetIndex].health--;
                    battle.recordDamage(-1);
                } else {
                    // Same steps as computeDamage(Unit, Unit), but the class bonus tests the
                    // weapon item's itemSub, the roll is a fresh 90..110, and there is no guard
                    // division.
                    short dmg = (short) (GameView.players[battle.actorIndex].attack() - battle.enemies[battle.targetIndex].defense);
                    if ((GameView.players[battle.actorIndex].typeIdx == 5 || GameView.players[battle.actorIndex].typeIdx == 6) && Unit.itemSub(GameView.players[battle.actorIndex].skillIds[1]) == GameState.bonusElement) {
                        dmg = (short) (dmg * 12 / 10);
                    }
                    dmg = (short) (dmg * GameView.players[battle.actorIndex].atkMul / GameView.players[battle.actorIndex].defMul);
                    if (battle.criticalHit) dmg *= 2;
                    if (battle.enemies[battle.targetIndex].status == 4) dmg *= 2;
                    if (GameView.players[battle.actorIndex].condition == 4) dmg /= 2;
                    dmg = (short) (dmg * GameView.randomInRange(90, 110) / 100);
                    if (dmg < GameView.players[battle.actorIndex].level) dmg = GameView.players[battle.actorIndex].level;
                    dmg = (short) (dmg + GameView.players[battle.actorIndex].level / 5);
                    showDamage(battle.enemyX[battle.targetIndex], (short)(battle.enemyY[battle.targetIndex] + battle.enemyBarOffset - 40), -dmg, GameView.colorTable[4][0]);
                    battle.enemies[battle.targetIndex].health -= dmg;
                    battle.recordDamage(-dmg);
                }
                if (battle.enemies[battle.targetIndex].health <= 0) {
                    battle.enemies[battle.targetIndex].dead = true;
                    for (int i = 0; i < battle.turnCount; i++) {
                        if (battle.targetIndex + 10 == battle.turnOrder[i]) {
                            battle.turnOrder[i] = 20;
                        }
                    }
                }
                battle.phase = 102;
                break;
            case 102: // Return from attack
                GameView.players[battle.actorIndex].pose = 3;
                GameView.players[battle.actorIndex].state = 0;
                // pickNextActor waits until the damage number has gone.
                if (!battle.damageShown) { // Damage number gone
                    pickNextActor();
                }
                break;
        }
    }
    
    /**
     * Fills the whole screen with colorTable[5][0]. The attack frames call it in place of
     * drawBackground to flash.
     */
    public final void fillBlackScreen() {
        battle.view.graphics.setColor(GameView.colorTable[5][0]);
        battle.view.graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    /**
     * Starts a floating number. The absolute value is shown, so callers may pass the amount with
     * either sign. damageLife 6 gives six frames in drawDamage, and damageShown stays true until
     * they are over, which is what phase 102 waits for in several methods.
     */
    public final void showDamage(short posX, short posY, int value, int color) {
        this.battle.damageAmount = Math.abs(value);
        this.battle.damageX = posX;
        this.battle.damageY = posY;
        this.battle.damageLife = 6;
        this.battle.damageShown = true;
        this.battle.damageColor = color;
    }

    public final void drawDamage() {
        if (this.battle.damageShown) {
            // The number rises by damageLife pixels before damageLife counts down, so it moves 6,
            // 5, 4, 3, 2 and 1 pixels, 21 in all.
            this.battle.damageY += -this.battle.damageLife;
            // With GameView.textShadows on, two colour-0 copies offset right and down are drawn
            // under the number first.
            if (GameView.textShadows) {
                this.battle.view.graphics.setColor(0);
                this.battle.view.graphics.drawString(String.valueOf(this.battle.damageAmount), this.battle.damageX + 1, this.battle.damageY, 20);
                this.battle.view.graphics.drawString(String.valueOf(this.battle.damageAmount), this.battle.damageX, this.battle.damageY + 1, 20);
            }
            this.battle.view.graphics.setColor(this.battle.damageColor);
            this.battle.view.graphics.drawString(String.valueOf(this.battle.damageAmount), this.battle.damageX, this.battle.damageY, 20);
            this.battle.damageLife--;
            if (this.battle.damageLife <= 0) {
                this.battle.damageShown = false;
            }
        }
    }

    /**
     * One frame of an enemy attack in the battle.enemies flow. It shakes the target from
     * unitCounters[3] onward, computes the hit with status, element and pendingEffect once
     * frameData[4] reaches 0, and then runs the same banner, apply, wipe, counter, curse and
     * status chain as updateBattle.
     */
    public final void drawEnemyTurn() {
        drawBackground();
        if (this.battle.phase == 101 && this.battle.unitCounters[3] >= this.battle.enemies[this.battle.currentEnemy].attackFrame) {
            GameView.players[this.battle.targetAllyIndex].state = 2;
            // The target shakes 4 pixels left and right on alternate ticks. Its position is put
            // back from partyX once the hit resolves.
            GameView.players[this.battle.targetAllyIndex].posX += this.battle.tick % 2 == 0 ? -4 : 4;
        }
        for (int id = 0; id < 3; ++id) {
            if (GameView.players[id].isActive) {
                GameView.players[id].draw(this.battle.view, this.battle.view.images[GameView.players[id].slot], false);
            }
        }
        for (int id = 0; id < 3; ++id) {
            if (GameView.players[id].isActive) {
                this.battle.view.drawBar(this.battle.partyX[id], this.battle.partyY[id] + 32 + 3, 24, 5, GameView.colorTable[4][0], GameView.players[id].maxHp(), GameView.players[id].hp);
                GameView.players[id].drawLabel(this.battle.view);
            }
        }
        // Enemies are drawn from the last index down, so lower indices are drawn on top.
        for (int id = this.battle.enemies.length - 1; id >= 0; --id) {
            if (this.battle.enemies[id].health > 0) {
                this.battle.enemies[id].draw(this.battle.view);
                // During phase 101 the attacking enemy is drawn without its HP bar and label.
                if (id != this.battle.currentEnemy || this.battle.phase != 101) {
                    this.battle.view.drawBar(this.battle.enemyX[id], this.battle.enemyY[id] + this.battle.enemyBarOffset + 3, 24, 5, GameView.colorTable[4][0], this.battle.enemies[id].maxHealth, this.battle.enemies[id].health);
                    this.battle.enemies[id].drawLabel(this.battle.view);
                }
                // the enemy's attack animation has finished: work out the hit on the targeted ally
                if (id == this.battle.currentEnemy && this.battle.phase == 101 && this.battle.enemies[this.battle.currentEnemy].frameData[4] == 0) {
                    GameView.players[this.battle.targetAllyIndex].state = 0;
                    GameView.players[this.battle.targetAllyIndex].posX = this.battle.partyX[this.battle.targetAllyIndex];
                    this.battle.enemies[this.battle.currentEnemy].drawMode = 0;
                    this.battle.enemies[this.battle.currentEnemy].direction = 1;
                    // Base hit is attack * 3 / 2 minus defense() and guard, then scaled by stMul /
                    // fxMul, each step cast to short. For example, attack 40, defense() 10 and guard
                    // 5 give 45, and stMul 3 with fxMul 2 turn that into 67.
                    short base = (short) (this.battle.enemies[this.battle.currentEnemy].attack * 3 / 2 - GameView.players[this.battle.targetAllyIndex].defense() - GameView.players[this.battle.targetAllyIndex].guard);
                    int damage = (short) (base * GameView.players[this.battle.targetAllyIndex].stMul / GameView.players[this.battle.targetAllyIndex].fxMul);
                    // Rolls 1..100 against 50 plus half the clampRate result, and a roll above
                    // that cuts the hit to a third with integer division. A result of 20 gives a
                    // threshold of 60, so rolls 61..100 (40%) reduce 67 to 22.
                    if (GameView.randomInRange(1, 100) > 50 + clampRate(GameView.players[this.battle.targetAllyIndex].agility(), this.battle.enemies[this.battle.currentEnemy].speed) / 2) {
                        damage /= 3;
                    }
                    damage = damage * GameView.randomInRange(95, 105) / 100;
                    if (damage < this.battle.enemies[this.battle.currentEnemy].level * 2) {
                        damage = this.battle.enemies[this.battle.currentEnemy].level * 2;
                    }
                    damage += this.battle.enemies[this.battle.currentEnemy].level / 4;
                    byte enemyElement = this.battle.enemies[this.battle.currentEnemy].elementType;
                    byte statusChance = this.battle.enemies[this.battle.currentEnemy].statusChance;
                    byte targetCondition = GameView.players[this.battle.targetAllyIndex].condition;
                    // statusChance is a percentage; a roll at or below it tries statusEffect on
                    // the ally.
                    if (GameView.randomInRange(1, 100) <= statusChance) {
                        byte status = this.battle.enemies[this.battle.currentEnemy].statusEffect;
                        if (!GameView.players[this.battle.targetAllyIndex].resists(status)) {
                            // An ally whose condition is 16 keeps it and only gets pendingFlag. Any
                            // other ally has its condition replaced by the status, and
                            // targetCondition follows it.
                            if (GameView.players[this.battle.targetAllyIndex].condition == 16) {
                                GameView.players[this.battle.targetAllyIndex].pendingFlag = true;
                            } else {
                                GameView.players[this.battle.targetAllyIndex].condition = status;
                                targetCondition = status;
                                GameView.players[this.battle.targetAllyIndex].refreshCondition();
                            }
                        }
                    }
                    int elementDamage = Unit.applyElement(damage, GameView.players[this.battle.targetAllyIndex].element, enemyElement, targetCondition, GameView.players[this.battle.targetAllyIndex].pendingFlag);
                    // pendingFlag only feeds applyElement for this one hit and is cleared before the
                    // next.
                    GameView.players[this.battle.targetAllyIndex].pendingFlag = false;
                    // adjustDamage is keyed on the enemy's elementType as the digit.
                    damage = adjustDamage(elementDamage, this.battle.enemies[this.battle.currentEnemy].elementType, GameView.players[this.battle.targetAllyIndex].pendingEffect);
                    // The final damage is stored before chooseReaction, which advances the phase.
                    this.battle.pendingDamage = damage;
                    this.chooseReaction();
                }
            }
        }
        this.drawDamage();
        // Phase 103 moves on after more than 10 ticks or once showText is past the banner.
        if (this.battle.phase == 103 && (this.battle.tick > 10 || this.battle.view.showText(this.battle.bannerText, this.battle.bannerTimer, (byte) GameState.ARROW))) {
            if (GameView.players[this.battle.targetAllyIndex].reaction == 2) {
                this.finishAttack();
            } else {
                this.showDamage(this.battle.partyX[this.battle.targetAllyIndex], this.battle.partyY[this.battle.targetAllyIndex], -this.battle.pendingDamage, GameView.colorTable[4][0]);
                this.battle.phase = 102;
            }
        }
        if (this.battle.phase == 102 && !this.battle.damageShown) {
            // A positive amount goes to healHp for element 5 and to damageHp otherwise. A zero or
            // negative amount is negated before damageHp.
            if (this.battle.pendingDamage > 0) {
                if (GameView.players[this.battle.targetAllyIndex].element == 5) {
                    GameView.players[this.battle.targetAllyIndex].healHp(this.battle.pendingDamage);
                } else {
                    GameView.players[this.battle.targetAllyIndex].damageHp(this.battle.pendingDamage);
                }
            } else {
                GameView.players[this.battle.targetAllyIndex].damageHp(-this.battle.pendingDamage);
            }
            if (GameView.players[0].hp <= 0 && (GameView.players[1].hp <= 0 || !GameView.players[1].isActive) && (GameView.players[2].hp <= 0 || !GameView.players[2].isActive)) {
                this.battle.message = "\u6218\u6597\u5931\u8d25!";
                GameView.players[0].state = 2;
                this.battle.tick = 0;
                this.battle.endBattle();
                this.battle.state = 19;
            } else if (GameView.players[this.battle.targetAllyIndex].hp > 0 && GameView.players[this.battle.targetAllyIndex].isActive && GameView.players[this.battle.targetAllyIndex].reaction == 2) {
                this.battle.tick = 0;
                this.battle.phase = 103;
            } else if (this.battle.enemies[this.battle.currentEnemy].cursed) {
                // Each pass bumps curseTurns, and the effect switches off once curseTurns reaches 3.
                this.battle.enemies[this.battle.currentEnemy].curseTurns++;
                if (this.battle.enemies[this.battle.currentEnemy].curseTurns >= 3) {
                    this.battle.enemies[this.battle.currentEnemy].cursed = false;
                }
                this.battle.state = -36;
                this.showDamage(this.battle.enemyX[this.battle.currentEnemy], this.battle.enemyY[this.battle.currentEnemy], this.battle.enemies[this.battle.currentEnemy].curseDamage, GameView.colorTable[4][0]);
            } else if (this.battle.enemies[this.battle.currentEnemy].status == 3) {
                this.battle.state = -38;
                this.showDamage(this.battle.enemyX[this.battle.currentEnemy], this.battle.enemyY[this.battle.currentEnemy], this.battle.enemies[this.battle.currentEnemy].statusDamage, GameView.colorTable[6][0]);
            } else {
                this.pickNextActor();
            }
        }
    }

    /**
     * Checks the current enemy after a hit. A defeated enemy has its turnOrder codes set to 20. A
     * living enemy with status 3 goes to state -38 with its status damage shown, and the method
     * returns. After that, either every enemy is down, which ends the fight (state -22 on a
     * multiplayer server, otherwise startBattle and state 28), or pickNextActor continues.
     */
    private void checkEnemyDefeated() {
        if (this.battle.enemies[this.battle.currentEnemy].health <= 0) {
            // drop queued turns of the defeated enemy
            for (int j = 0; j < this.battle.turnCount; ++j) {
                if (this.battle.turnOrder[j] >= 10 && this.battle.turnOrder[j] < 20 && this.battle.turnOrder[j] - 10 == this.battle.currentEnemy) {
                    this.battle.turnOrder[j] = 20;
                }
            }
        } else if (this.battle.enemies[this.battle.currentEnemy].status == 3) {
            this.battle.state = -38;
            this.showDamage(this.battle.enemyX[this.battle.currentEnemy], this.battle.enemyY[this.battle.currentEnemy], this.battle.enemies[this.battle.currentEnemy].statusDamage, GameView.colorTable[6][0]);
            return;
        }
        boolean complete = true;
        for (int id = 0; id < this.battle.enemies.length; ++id) {
            if (this.battle.enemies[id].health > 0) {
                complete = false;
            }
        }
        if (complete) {
            if (this.battle.isMultiplayer && this.battle.isServer) {
                this.battle.state = -22;
            } else {
                this.battle.startBattle((byte) this.battle.enemies.length, this.battle.enemies[0].level, this.battle.enemies[0].groupId, this.battle.view.requiredLevel, this.battle.view.infoLabel, false);
                this.battle.state = 28;
                this.battle.actorIndex = 0;
            }
        } else {
            this.pickNextActor();
        }
    }

    /**
     * Draws the field and the closing fade, then ends the battle once the fade is complete.
     */
    public final void drawVictoryFade() {
        this.drawBackground();
        for (int id = 0; id < 3; ++id) {
            if (GameView.players[id].isActive) {
                GameView.players[id].draw(this.battle.view, this.battle.view.images[GameView.players[id].slot], false);
            }
        }
        for (int id = 0; id < 3; ++id) {
            if (GameView.players[id].isActive) {
                this.battle.view.drawBar(this.battle.partyX[id], this.battle.partyY[id] + 32 + 3, 24, 5, GameView.colorTable[4][0], GameView.players[id].maxHp(), GameView.players[id].hp);
                GameView.players[id].drawLabel(this.battle.view);
            }
        }
        for (int id = 0; id < this.battle.enemies.length; ++id) {
            this.battle.enemies[id].draw(this.battle.view);
            this.battle.view.drawBar(this.battle.enemyX[id], this.battle.enemyY[id] + this.battle.enemyBarOffset + 3, 24, 5, GameView.colorTable[4][0], this.battle.enemies[id].maxHealth, this.battle.enemies[id].health);
            this.battle.enemies[id].drawLabel(this.battle.view);
        }
        // fadeStep grows by 2 each frame, and the arc sweep is 360 - fadeStep * 20 degrees from
        // 90: 320 at step 2, down to 40 at step 16. At 18 the fade ends and battle.ended is set.
        this.battle.fadeStep += 2;
        if (this.battle.fadeStep < 18) {
            this.battle.view.graphics.setColor(0);
            this.battle.view.graphics.fillArc(GameView.screenWidth / 2 - 300, GameView.screenHeight / 2 - 300, 600, 600, 90, 360 - this.battle.fadeStep * 20);
        } else {
            this.battle.ended = true;
            if (!this.battle.isServer) {
                this.pickNextActor();
            } else {
                // A server posts syncValue as one short with message code 646. Any exception while
                // writing is dropped, and state -22 is set regardless.
                ByteArrayOutputStream backBytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(backBytes);
                try {
                    out.writeShort(this.battle.syncValue);
                    out.close();
                    backBytes.close();
                    this.battle.view.network.post(646, backBytes.toByteArray());
                } catch (Exception exception) {
                }
                this.battle.state = -22;
            }
        }
    }

    /**
     * Draws the field, then the command box with a 20-pixel row per command label, a highlight bar
     * behind menuIndex, and a status box for the acting member with its name and hp and mp bars.
     */
    public final void drawCommandMenu(int x, int y, boolean showCursor) {
        this.drawBackground();
        // Versus mode draws only the first two allies, and the opponentUnits take the enemy positions
        // instead.
        for (int id = 0; id < (this.battle.versusPlayers ? 2 : 3); ++id) {
            if (GameView.players[id].isActive) {
                GameView.players[id].draw(this.battle.view, this.battle.view.images[GameView.players[id].slot], false);
            }
        }
        for (int id = 0; id < (this.battle.versusPlayers ? 2 : 3); ++id) {
            if (GameView.players[id].isActive) {
                this.battle.view.drawBar(this.battle.partyX[id], this.battle.partyY[id] + 32 + 3, 24, 5, GameView.colorTable[4][0], GameView.players[id].maxHp(), GameView.players[id].hp);
                GameView.players[id].drawLabel(this.battle.view);
            }
        }
        if (this.battle.versusPlayers) {
            for (int id = 0; id < this.battle.opponentUnits.length; ++id) {
                this.battle.opponentUnits[id].draw(this.battle.view, this.battle.view.images[this.battle.opponentUnits[id].slot], false);
                this.battle.opponentUnits[id].drawLabel(this.battle.view);
                this.battle.view.drawBar(this.battle.enemyX[id], this.battle.enemyY[id] + 32 + 3, 24, 5, GameView.colorTable[4][0], this.battle.opponentUnits[id].maxHp(), this.battle.opponentUnits[id].hp);
            }
        } else {
            for (int id = 0; id < this.battle.enemies.length; ++id) {
                if (this.battle.enemies[id].health > 0) {
                    this.battle.enemies[id].draw(this.battle.view);
                    this.battle.view.drawBar(this.battle.enemyX[id], this.battle.enemyY[id] + this.battle.enemyBarOffset + 3, 24, 5, GameView.colorTable[4][0], this.battle.enemies[id].maxHealth, this.battle.enemies[id].health);
                    this.battle.enemies[id].drawLabel(this.battle.view);
                }
            }
        }
        this.battle.view.drawFrame((byte) 9, x, y, GameView.screenWidth, 96, true);
        this.battle.view.drawFrame((byte) 9, x + 3 + 5, y + 5, 45, 89, true);
        this.battle.view.drawFrame((byte) 9, x + 3, y + 4, 45, 89, true);
        this.battle.view.graphics.setColor(7702443);
        this.battle.view.graphics.fillArc(x + 5, y + 14 + this.battle.menuIndex * 20, 10, 10, 0, 360);
        this.battle.view.graphics.fillRect(x + 10, y + 14 + this.battle.menuIndex * 20, 30, 10);
        this.battle.view.graphics.fillArc(x + 35, y + 14 + this.battle.menuIndex * 20, 10, 10, 0, 360);
        int i = 0;
        while (i < GameState.commandLabels.length) {
            this.battle.view.graphics.setColor(GameView.colorTable[5][0]);
            this.battle.view.graphics.drawString(GameState.commandLabels[i], x + 8, y + 9 + i * 20, 0);
            ++i;
        }
        // cursorBlink flips on ticks divisible by 10, so the cursor shifts by one pixel every ten
        // ticks.
        if (this.battle.tick % 10 == 0 && showCursor) {
            this.battle.cursorBlink = !this.battle.cursorBlink;
        }
        if (showCursor && !this.armed) {
            this.drawCursor(x - 3 + (this.battle.cursorBlink ? -1 : 0), y + 11 + this.battle.menuIndex * 20);
        }
        // status box of the acting unit
        short rowY = (short) (y + 17);
        this.battle.view.graphics.setColor(GameView.colorTable[1][0]);
        this.battle.view.graphics.drawString(GameView.players[this.battle.actorIndex].name, 58, rowY, 20);
        this.battle.view.graphics.setColor(GameView.colorTable[5][0]);
        this.battle.view.graphics.drawString("\u6d3b\u529b", 58, rowY + 18, 20);
        this.battle.view.graphics.drawString("\u5e7b\u529b", 58, rowY + 18 + 20, 20);
        this.battle.view.drawLabeledBar(88, rowY + 20, 30, GameView.colorTable[4][0], GameView.players[this.battle.actorIndex].maxHp(), GameView.players[this.battle.actorIndex].hp, true);
        this.battle.view.drawLabeledBar(88, rowY + 20 + 20, 30, GameView.colorTable[3][0], GameView.players[this.battle.actorIndex].maxMp(), GameView.players[this.battle.actorIndex].mp, true);
    }

    public final void drawBackground() {
        GameView.map.drawAll(this.battle.view, this.battle.view.images[GameState.backgroundIndex], true);
        // black bars above and below the 160-pixel high battle field
        int band;
        // With screenHeight 208 the band is 24, so the bars cover rows 0 to 23 and everything from
        // row 184 down.
        if ((band = Math.max(0, GameView.screenHeight - 160) / 2) > 0) {
            this.battle.view.graphics.setColor(0);
            this.battle.view.graphics.fillRect(0, 0, GameView.screenWidth, band);
            this.battle.view.graphics.fillRect(0, 160 + band, GameView.screenWidth, GameView.screenHeight);
        }
    }

    /**
     * Draws the four-row action menu. A commandIndex below 0 hides both highlight and cursor,
     * which is the value state 27 sets when its cursor moves onto entry 3.
     */
    public final void drawActionMenu() {
        short menuY = this.battle.menuTop;
        this.battle.view.drawFrame((byte) 9, 40, menuY + 4, 85, 90, true);
        if (this.battle.commandIndex >= 0) {
            this.battle.view.graphics.setColor(7702443);
            this.battle.view.graphics.fillArc(42, menuY + 14 + this.battle.commandIndex * 20, 10, 10, 0, 360);
            this.battle.view.graphics.fillRect(47, menuY + 14 + this.battle.commandIndex * 20, 68, 10);
            this.battle.view.graphics.fillArc(110, menuY + 14 + this.battle.commandIndex * 20, 10, 10, 0, 360);
        }
        // Entry 1 is dimmed without canRun or in versus battles, and entry 2 is dimmed in versus
        // or multiplayer battles.
        for (int i = 0; i < GameState.actionLabels.length; ++i) {
            // unavailable entries are drawn in the dimmed colour
            if (i == 1 && (!this.battle.canRun || this.battle.versusPlayers) || i == 2 && this.battle.isMultiplayer || (this.battle.versusPlayers || this.battle.isMultiplayer) && i == 2) {
                this.battle.view.graphics.setColor(GameView.colorTable[4][0]);
            } else {
                this.battle.view.graphics.setColor(GameView.colorTable[5][0]);
            }
            this.battle.view.graphics.drawString(GameState.actionLabels[i], 45, menuY + 9 + i * 20, 0);
        }
        if (this.battle.commandIndex >= 0) {
            if (this.battle.tick % 10 == 0) {
                this.battle.cursorBlink = !this.battle.cursorBlink;
            }
            this.drawCursor(25 + (this.battle.cursorBlink ? -1 : 1), menuY + 11 + this.battle.commandIndex * 20);
        }
    }

    /**
     * Posts two bytes with message code 526: eventId, or 2 in multiplayer, followed by dataByte.
     * DataOutputStream writes straight through to the byte stream, so both bytes are already in
     * the array taken before close. Exceptions are dropped.
     */
    public final void sendAction(byte eventId, byte dataByte) {
        try {
            DataOutputStream dos;
            byte[] data = null;
            ByteArrayOutputStream backBytes = new ByteArrayOutputStream();
            dos = new DataOutputStream(backBytes);
            if (this.battle.isMultiplayer) {
                dos.writeByte(2);
            } else {
                dos.writeByte(eventId);
            }
            dos.writeByte(dataByte);
            data = backBytes.toByteArray();
            dos.close();
            backBytes.close();
            this.battle.view.network.post(526, data);
        } catch (Exception e) {
        }
    }

    private void endUnitTurn() {
        if (this.battle.versusPlayers) {
            this.battle.finished = true;
            // In versus mode the turn ends with actionMode 4 instead of going through the turn
            // queue.
            GameView.players[this.battle.actorIndex].actionMode = 4;
            this.nextActor();
        } else {
            // Outside versus battles the defend flag divides the next enemy hit by three in
            // updateBattle and allows reaction 0 in chooseReaction, and unitFlags 0 takes the
            // member out of this round.
            this.battle.defendFlags[this.battle.actorIndex] = 1;
            this.battle.unitFlags[this.battle.actorIndex] = 0;
            this.pickNextActor();
        }
    }

    private void trySteal() {
        this.subMenuOpen = false;
        this.battle.bannerTimer = 0;
        GameView.players[this.battle.actorIndex].state = 6;
        // Success is one chance in max(level - targetLevel, 2). Level 10 against 4 gives 1 in 6,
        // and any gap of 2 or less gives 1 in 2. It succeeds at most once while hasStolen stays
        // false, and never in multiplayer.
        if (!this.hasStolen && GameView.randomInRange(1, Math.max(GameView.players[this.battle.actorIndex].level - GameState.targetLevel, 2)) == 1 && !this.battle.isMultiplayer) {
            this.battle.popup = "\u5077\u76d7\u6210\u529f\uff01";
            // Two messages go out on success: event 0 with data 0, then GameState.targetGroup with
            // GameState.targetLevel.
            this.sendAction((byte) 0, (byte) 0);
            this.sendAction(GameState.targetGroup, GameState.targetLevel);
            this.hasStolen = true;
        } else {
            this.battle.popup = "\u5077\u76d7\u5931\u8d25\uff01";
        }
        // State -12 follows either way, with popup holding the outcome text.
        this.battle.state = -12;
    }

    void drawThiefMenu() {
        // The submenu only exists for typeIdx 5 or 6, and never for unit 1.
        if (GameView.players[this.battle.actorIndex].typeIdx != 5 && GameView.players[this.battle.actorIndex].typeIdx != 6 || this.battle.actorIndex == 1) {
            return;
        }
        // Closed, the menu draws only a hint arrow beside entry 0. Open, it draws two entries with
        // the highlight at subMenuCursor, and dims entry 1 in versus battles, where handleKey
        // ignores that entry.
        if (!this.subMenuOpen) {
            this.battle.drawArrow(45 + (this.battle.tick % 6 == 0 ? 1 : -1), this.battle.menuTop + 4 + 9, 5);
        } else {
            short menuY = this.battle.menuTop;
            menuY = (short) (menuY + 4);
            this.battle.view.drawFrame((byte) 9, 48, menuY, 75, 50, true);
            String[] items = new String[]{"\u5077 \u76d7", "\u9a6f \u670d"};
            this.battle.view.graphics.setColor(7702443);
            this.battle.view.graphics.fillArc(50, menuY + 10 + this.subMenuCursor * 20, 10, 10, 0, 360);
            this.battle.view.graphics.fillRect(55, menuY + 10 + this.subMenuCursor * 20, 55, 10);
            this.battle.view.graphics.fillArc(105, menuY + 10 + this.subMenuCursor * 20, 10, 10, 0, 360);
            byte i = 0;
            while (i < items.length) {
                if (this.battle.versusPlayers && i == 1) {
                    this.battle.view.graphics.setColor(GameView.colorTable[5][1]);
                } else {
                    this.battle.view.graphics.setColor(GameView.colorTable[5][0]);
                }
                this.battle.view.graphics.drawString(items[i], 56, menuY + 2 + i * 20, 0);
                this.drawCursor(37 + (this.battle.tick % 6 == 0 ? -1 : 1), menuY + 4 + this.subMenuCursor * 20);
                ++i;
            }
        }
    }

    void drawRageMenu() {
        // The rage option needs typeIdx 1 and jobLevel of at least 3.
        if (GameView.players[this.battle.actorIndex].typeIdx != 1 || GameView.players[this.battle.actorIndex].jobLevel < 3) {
            return;
        }
        // When not armed, only the hint arrow is drawn; when armed, the single option box from
        // drawSingleOption is drawn instead.
        if (!this.armed) {
            this.battle.drawArrow(45 + (this.battle.tick % 6 == 0 ? 1 : -1), this.battle.menuTop + 4 + 9, 5);
        } else {
            short menuY = this.battle.menuTop;
            menuY = (short) (menuY + 4);
            this.drawSingleOption("\u6012 \u51fb", 48, menuY);
        }
    }

    /**
     * Draws a one-row box at x, menuY with the highlight bar and the cursor 11 pixels to its left.
     */
    private void drawSingleOption(String desc, int x, int menuY) {
        this.battle.view.drawFrame((byte) 9, x, menuY, 75, 25, true);
        this.battle.view.graphics.setColor(7702443);
        this.battle.view.graphics.fillArc(x + 2, menuY + 10, 10, 10, 0, 360);
        this.battle.view.graphics.fillRect(x + 7, menuY + 10, 55, 10);
        this.battle.view.graphics.fillArc(x + 57, menuY + 10, 10, 10, 0, 360);
        this.battle.view.graphics.setColor(GameView.colorTable[5][0]);
        this.battle.view.graphics.drawString(desc, x + 8, menuY + 2, 0);
        this.drawCursor(x - 11 + (this.battle.tick % 6 == 0 ? -1 : 1), menuY + 4);
    }

    /**
     * Draws the skill list for the acting member: names and mp costs for non-zero slots, dimmed
     * when mp is below the cost, arrows when the list is scrolled or more than skillVisible rows
     * remain, and the highlight and cursor while skillCursor is 0 or above.
     */
    public final void drawSkillMenu() {
        short menuY = this.battle.menuTop;
        this.battle.view.drawFrame((byte) 9, 40, menuY + 4, 85, 90, true);
        // Without skillSlots only the empty frame is drawn, which matches handleKey refusing to
        // open or move the list.
        if (this.battle.skillSlots == null) {
            return;
        }
        if (this.battle.skillCursor >= 0) {
            this.battle.view.graphics.setColor(7702443);
            this.battle.view.graphics.fillArc(42, menuY + 14 + this.battle.skillCursor * 20, 10, 10, 0, 360);
            this.battle.view.graphics.fillRect(47, menuY + 14 + this.battle.skillCursor * 20, 68, 10);
            this.battle.view.graphics.fillArc(110, menuY + 14 + this.battle.skillCursor * 20, 10, 10, 0, 360);
        }
        for (int i = 0; i < this.battle.skillSlots[this.battle.actorIndex].length; ++i) {
            if (this.battle.skillScroll + i > this.battle.skillSlots[this.battle.actorIndex].length - 1) {
                return;
            }
            if (this.battle.skillSlots[this.battle.actorIndex][i] == 0) continue;
            // skills costing more than the unit's current points are dimmed
            if (GameView.players[this.battle.actorIndex].mp < this.battle.view.mpCosts[this.battle.skillScroll + i + this.battle.actorIndex * 4]) {
                this.battle.view.graphics.setColor(GameView.colorTable[4][0]);
            } else {
                this.battle.view.graphics.setColor(GameView.colorTable[5][0]);
            }
            this.battle.view.graphics.drawString(this.battle.view.names[this.battle.skillScroll + i + this.battle.actorIndex * 4], 45, menuY + 9 + i * 20, 0);
            this.battle.view.graphics.drawString(String.valueOf(this.battle.view.mpCosts[this.battle.skillScroll + i + this.battle.actorIndex * 4]), 122, menuY + 9 + i * 20, 24);
        }
        if (this.battle.skillScroll > 0) {
            this.battle.drawArrow(55, menuY, 0);
        }
        if (this.battle.skillScroll + this.battle.skillVisible < this.battle.skillSlots[this.battle.actorIndex].length) {
            this.battle.drawArrow(55, menuY + 85, 1);
        }
        if (this.battle.skillCursor >= 0) {
            if (this.battle.tick % 10 == 0) {
                this.battle.cursorBlink = !this.battle.cursorBlink;
            }
            this.drawCursor(25 + (this.battle.cursorBlink ? -1 : 1), menuY + 11 + this.battle.skillCursor * 20);
        }
    }

    public final void startMenuOpen() {
        // In versus battles the member's stored action is cleared to -1 before input starts; a
        // targetId of -1 makes performAction skip its target check.
        if (this.battle.versusPlayers) {
            GameView.players[this.battle.actorIndex].targetId = -1;
            GameView.players[this.battle.actorIndex].actionMode = -1;
            this.battle.pendingEnd = true;
            this.battle.finished = false;
            this.battle.lastAction = 0;
        }
        // In auto mode, member 1 goes to useAllySkill instead of the menu.
        if (this.battle.actorIndex == 1 && this.battle.view.autoMode) {
            this.useAllySkill();
            return;
        }
        // Opening uses fadeSpeed 20 up to screenHeight + 2 and state 29; startMenuClose uses 2 and
        // 224 with state 30.
        this.battle.fadeSpeed = 20;
        this.battle.fadeLimit = (short) (GameView.screenHeight + 2);
        this.battle.menuIndex = 0;
        this.battle.state = 29;
    }

    /**
     * Closing the menu sets the slower fade values and state 30, which useAllySkill and action
     * menu entry 2 also reach.
     */
    private void startMenuClose() {
        this.battle.fadeSpeed = 2;
        this.battle.fadeLimit = 224;
        this.battle.state = 30;
    }
}
