// This part of the battle controller handles attack resolution: computing damage for a
// strike, preparing and finishing a unit's attack, and cancelling a pending action.
public final class BattleController {

	GameState battle = null;

	boolean active;

	boolean armed = false;

	boolean actionPending = false;

	private short computeDamage(int attackPower, int defense, int skillLevel,
			int strength, int agility, byte attackType, int hitChance,
			int variance, byte defenderDefense, byte attackerSpeed,
			byte attackerLuck) {
		// Skill levels below 37 make this negative, which flips the sign of the product below so
		// that the luck floor takes over.
		int level = skillLevel - 37;
		int baseDamage = attackPower - defense + 2 * level;

		switch (attackType) {
			case 3:
			case 4:
				baseDamage += attackPower / 3;
				break;

			default:
				break;
		}

		int agilityBonus = 0;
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

		// With strength 9 and agility 2 this is 15 + 10 + 100 = 125, read as a percentage.
		int strengthBonus = (strength / 3) * 5 + agilityBonus + 100;
		int multipliedDamage = baseDamage * strengthBonus * level;

		int divisor = 10;
		switch (attackType) {
			case 3:
			case 4:
				divisor = 15;
				break;

			default:
				break;
		}

		// Example: power 50, defense 20, skill 47, type 3, strength 9, agility 2 gives 66 * 125 *
		// 10 * 15 / 10000 = 123.
		int scaledDamage = multipliedDamage * divisor / 10000;

		// A roll above the hit threshold cuts the damage to a third
		if (hitChance > 50 + clampRate(defenderDefense, attackerSpeed) / 2) {
			scaledDamage /= 3;
		}

		// Damage never drops below four times the attacker's luck; the short cast wraps totals
		// above 32767.
		int totalDamage = Math.max(attackerLuck * 4, scaledDamage * variance / 100);
		return (short) totalDamage;
	}

	private void prepareAttack() {
		Unit.players[battle.currentUnit].actionType = battle.actionTypes[battle.targetIndex];

		if (actionPending || !canAct(battle.currentUnit)) {
			cancelPending();
			Unit.players[battle.currentUnit].atkType =
					(byte) Item.getAttribute(Unit.players[battle.currentUnit].stats[1]);
			Unit.players[battle.currentUnit].spacing = 0;
			Unit.players[battle.currentUnit].actionIndex = (byte) (battle.playerHit ? 1 : 0);
			Unit.players[battle.currentUnit].animStep = (byte) Unit.randomInRange(90, 110);
			Unit.players[battle.currentUnit].animating = (byte) Unit.randomInRange(1, 100);
			return;
		}

		Unit.players[battle.currentUnit].spacing = 8;

		short weaponItem = Unit.players[battle.currentUnit].stats[1];
		short spellItem = Unit.players[battle.currentUnit].stats[6];

		Unit.players[battle.currentUnit].skillLevels[0] =
				(short) (byte) Unit.players[battle.currentUnit].getSkillLevel(spellItem);

		Unit.players[battle.currentUnit].skillLevels[1] =
				(short) (byte) Item.getStrengthOf(weaponItem);

		Unit.players[battle.currentUnit].skillLevels[2] =
				(short) (byte) Item.getAgilityOf(weaponItem);

		// These two rolls use the same ranges as the hit roll and variance in performAttack.
		Unit.players[battle.currentUnit].skillLevels[3] =
				(short) Unit.randomInRange(1, 100);

		Unit.players[battle.currentUnit].skillLevels[4] =
				(short) Unit.randomInRange(95, 105);
	}

	private boolean canAct(final byte unitIndex) {
		// A -1 slot means no item, so it is rejected before its attribute is read.
		if (Unit.players[unitIndex].stats[1] == -1 || Unit.players[unitIndex].stats[6] == -1) {
			return false;
		}

		short weaponId = Unit.players[unitIndex].stats[1];
		short spellId = Unit.players[unitIndex].stats[6];

		if (Item.getAttribute(weaponId) != GameState.weaponItemType) {
			return false;
		}

		if (Item.getAttribute(spellId) != GameState.spellItemType) {
			return false;
		}

		return Unit.players[unitIndex].originX > 0;
	}

	private void finishAttack() {
		// The unit advances first, so both rolls below use the new unit's stats.
		battle.currentUnit = battle.nextUnit;
		battle.stateCode = 101;

		battle.playerHit = Unit.randomInRange(1, 640)
		                <= Unit.players[battle.currentUnit].getBonus()
		                + Unit.players[battle.currentUnit].speed
		                - battle.enemies[0].defense;
		// This reads targetIndex before it moves to nextTarget.
		battle.enemyHit = Unit.randomInRange(1, 100)
		               <= clampRate(
		                battle.enemies[battle.targetIndex].defense,
		                Unit.players[battle.currentUnit].speed
		           );

		battle.targetIndex = battle.nextTarget;
		battle.view.engine.stepBattle();
	}

	private void performAttack() {
		// Queue animation and commit damage
		if (battle.turnEnded || actionPending
		 || !canAct(battle.currentUnit)
				) {
			// A pending action is cleared only while the turn is still running.
			if (!battle.turnEnded) {
				cancelPending();
			}
			Unit.players[battle.currentUnit].moveOffsets[4] = 1;
			((Screen) battle).state = 23;
			return;
		}

		battle.targetX = battle.targetXs[battle.targetIndex];
		battle.targetY = battle.targetYs[battle.targetIndex];
		final short attack = Unit.players[battle.currentUnit]
		                          .getAttack();
		final short targetPower = battle.enemies[battle.targetIndex]
		                           .attackPower;
		final short weaponItem = Unit.players[battle.currentUnit]
		                          .stats[1];
		final short spellItem = Unit.players[battle.currentUnit]
		                          .stats[6];
		final int skillLevel = Unit.players[battle.currentUnit]
		                      .getSkillLevel(spellItem);
		final int strength = Item.getStrengthOf(weaponItem);
		final int agility = Item.getAgilityOf(weaponItem);
		final byte weaponType = Unit.players[battle.currentUnit].weaponType;
		final int hitRoll = Unit.randomInRange(1, 100);
		final int variance = Unit.randomInRange(95, 105);
		final byte targetDefense = battle.enemies[battle.targetIndex]
		                            .defense;
		final byte speed = Unit.players[battle.currentUnit].speed;
		final byte luck = (byte) Unit.players[battle.currentUnit]
		                        .luck;

		Unit.players[battle.currentUnit].barValues =
				computeDamage(attack, targetPower, skillLevel, strength,
						agility, weaponType, hitRoll, variance, targetDefense, speed, luck
				);
		Unit.players[battle.currentUnit].jadUrl = 5;
		battle.stateCode = 101;
		((Screen) battle).state = -9;
		Unit.players[battle.currentUnit].startAnimation();
	}

	private void cancelPending() {
		// Does nothing unless an action is pending; otherwise both hit flags keep their values.
		if (actionPending) {
			actionPending = false;
			armed = false;
			Unit.players[battle.currentUnit].defaultTownName = 0;
			battle.playerHit = true;
			battle.enemyHit = true;
		}
	}
}
