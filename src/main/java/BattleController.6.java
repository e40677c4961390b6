/**
 * Runs a queued enemy action for one unit and sets up the attack effects the battle loop then
 * plays.
 */
public final class BattleController {

    GameState battle = null;

    boolean alternate = false;

    boolean actionPending = false;

    byte phase;

    boolean active;

    boolean active2;

    /**
     * Carries out the stored action of battle.units[unitIndex] and either ends the turn at once or
     * sets a battle state with a wait count.
     */
    private void performAction2(byte unitIndex) {

        // 如果单位死亡则跳过
        if (battle.units[unitIndex].hp <= 0) {
            nextTurn();
            return;
        }
        
        // 如果单位有动作目标，检查目标是否有效
        if (battle.units[unitIndex].actionType != -1) {
            Unit target = null;
            switch (battle.units[unitIndex].actionType) {
                case 0:
                case 1:
                case 2:
                    target = battle.units[battle.units[unitIndex].actionType];
                    break;
                case 10:
                case 11:
                case 12:
                    target = GameView.players[battle.units[unitIndex].actionType - 10];
                    break;
            }
            
            // 如果目标已死亡且动作类型不为 2，跳过
            if (target.hp <= 0 && battle.units[unitIndex].actionIndex != 2) {
                nextTurn();
                return;
            }
        }
        int action;

        // currentUnit must be set before the switch because prepareAttack takes the attacker slot
        // from it.
        battle.currentUnit = unitIndex;
        switch (battle.units[battle.currentUnit].actionIndex) {

            case 0: {
                GameView.players[battle.units[battle.currentUnit].actionType - 10].rageCount++;
                battle.units[battle.currentUnit].state = 4;
                battle.waitTicks = 101;
                battle.state = 115;
                break;
            }

            case 1: {
                if (battle.units[battle.currentUnit].targetGroup == 0) {
                    GameView.players[battle.units[battle.currentUnit].actionType - 10].rageCount++;
                } else if (battle.units[battle.currentUnit].targetGroup == 2) {
                    // The second player counts only while players[1].alive is set, and among those
                    // only living ones gain rage.
                    for (action = 0; action < (GameView.players[1].alive ? 2 : 1); action++) {
                        if (GameView.players[action].hp > 0) {
                            GameView.players[action].rageCount++;
                        }
                    }
                }
                prepareAttack(battle.units[battle.currentUnit], false);
                break;
            }

            case 2: {
                short x = 0;
                short y = 0;
                switch (battle.units[battle.currentUnit].actionType) {
                    case 0:
                    case 1:
                    case 2:
                        x = battle.enemyX[battle.units[battle.currentUnit].actionType];
                        y = battle.enemyY[battle.units[battle.currentUnit].actionType];
                        battle.target = battle.units[battle.units[battle.currentUnit].actionType];
                        break;
                    case 10:
                    case 11:
                    case 12:
                        x = battle.playerX[battle.units[battle.currentUnit].actionType - 10];
                        y = battle.playerY[battle.units[battle.currentUnit].actionType - 10];
                        battle.target = GameView.players[battle.units[battle.currentUnit].actionType - 10];
                        break;
                }

                // actionResult 0 starts a move using the unit's skill arguments. Any other result
                // stores the target position and waits in state -4.
                if (battle.units[battle.currentUnit].actionResult == 0) {
                    GameView.startMove(battle.units[battle.currentUnit].skillArgs,
                            x, y, false);
                } else {
                    battle.targetX = x;
                    battle.targetY = y;
                    battle.units[battle.currentUnit].state = 5;
                    battle.actor = battle.units[battle.currentUnit];
                    battle.waitTicks = 101;
                    battle.state = -4;
                }
                break;
            }

            case 3: {
                battle.units[battle.currentUnit].stat1 = battle.units[battle.currentUnit].skillArgs[0];
                battle.units[battle.currentUnit].stat2 = battle.units[battle.currentUnit].skillArgs[1];
                battle.units[battle.currentUnit].stat3 = battle.units[battle.currentUnit].skillArgs[2];
                battle.units[battle.currentUnit].stat4 = battle.units[battle.currentUnit].skillArgs[3];
                battle.units[battle.currentUnit].stat5 = battle.units[battle.currentUnit].skillArgs[4];
                // Entries 5 and 6 are narrowed to byte, so values outside -128..127 wrap.
                battle.units[battle.currentUnit].stat6 = (byte) battle.units[battle.currentUnit].skillArgs[5];
                battle.units[battle.currentUnit].power = (byte) battle.units[battle.currentUnit].skillArgs[6];
                // The current buffer and all six colors are saved before refresh so they can be
                // restored later.
                battle.units[battle.currentUnit].savedBuffer = battle.units[battle.currentUnit].buffer2;

                for (action = 0; action < 6; action++) {
                    battle.units[battle.currentUnit].savedColors[action] = battle.units[battle.currentUnit].colors[action];
                }

                battle.units[battle.currentUnit].refresh();
                nextTurn();
                break;
            }

            case 4: {
                battle.units[battle.currentUnit].ready = 1;
                nextTurn();
                break;
            }

            case 5: {
                // This case shows the victory message and does not call nextTurn.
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
                // selected. selectTarget must run first, since the name is read from
                // Unit.lastTargetName afterwards.
                if (GameView.players[0].menuIndex != -1 && battle.units[battle.currentUnit].actionResult == 1) {
                    Unit.selectTarget(GameView.players[0].menuIndex);
                    GameView.players[0].setTarget(GameView.players[0].menuIndex);
                    stolenName = Unit.lastTargetName;

                    battle.message = new StringBuffer().append("对方偷走 ").append(stolenName).toString();
                } else {
                    battle.message = "对方偷盗失败";
                }

                active = false;
                battle.actor = battle.units[battle.currentUnit];
                battle.units[battle.currentUnit].state = 6;
                battle.waitTicks = 101;
                battle.state = -13;
                break;
            }

            case 8: {
                short x = battle.playerX[battle.units[battle.currentUnit].actionType - 10];
                short y = battle.playerY[battle.units[battle.currentUnit].actionType - 10];
                battle.target = GameView.players[battle.units[battle.currentUnit].actionType - 10];
                battle.targetX = x;
                battle.targetY = y;
                battle.units[battle.currentUnit].state = 5;
                battle.actor = battle.units[battle.currentUnit];
                short attack = battle.actor.getAttack();
                short defense = battle.target.getDefense();
                short skillArg0 = battle.actor.skillArgs[0];
                short skillArg1 = battle.actor.skillArgs[1];
                short skillArg2 = battle.actor.skillArgs[2];
                byte skillId = battle.actor.skillId;
                short skillArg3 = battle.actor.skillArgs[3];
                short skillArg4 = battle.actor.skillArgs[4];
                byte agility = battle.target.getAgility();
                byte power = battle.actor.power;
                // Levels above 127 wrap when cast to byte.
                byte level = (byte) battle.actor.level;
                // The computed damage overwrites skillArgs[0], so later reads of that argument see
                // the result rather than the original value.
                battle.actor.skillArgs[0] = computeDamage(attack, defense, skillArg0, skillArg1, skillArg2, skillId, skillArg3, skillArg4, agility, power, level);
                battle.waitTicks = 101;
                battle.state = -10;
                break;
            }
        }
    }

    /**
     * Computes damage or effects for one attack and fills the effect arrays. fromPlayer picks
     * which side is attacking and which side is hit.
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
            attacker.setPosition(attacker.position);
            allies = GameView.players;
            opponents = battle.units;
            allyX = battle.playerX;
            allyY = battle.playerY;
            opponentX = battle.enemyX;
            opponentY = battle.enemyY;
            attackerSlot = battle.attackerIndex;
            opponentCount = (byte) battle.units.length;
            allyCount = battle.playerCount;
        } else {
            allies = battle.units;
            opponents = GameView.players;
            allyX = battle.enemyX;
            allyY = battle.enemyY;
            opponentX = battle.playerX;
            opponentY = battle.playerY;
            attackerSlot = battle.currentUnit;
            opponentCount = battle.playerCount;
            allyCount = (byte) battle.units.length;
        }

        allyLimit = allyCount;
        if (attacker.attackKind == 30) {
            // Attack kind 30 costs the attacker half its hp before any damage is computed. The
            // hp/2 is truncated.
            attacker.setHealth(attacker.hp / 2);
        }

        byte lastStatus = 0;
        byte skillDamage = attacker.damage;
        byte statusEffect = attacker.statusEffect;
        byte elem = attacker.elem;
        byte flag2 = attacker.flag2;
        switch (attacker.attackType) {
            case 0:
                // Enemy-side labels are offset 20 to the right of the attacker's slot.
                battle.labelX = allyX[attackerSlot] + (fromPlayer ? 0 : 20);
                battle.labelY = allyY[attackerSlot];
                if (attacker.aliveFlag == 1 && attacker.skillId != 7 && !GameView.flagM) {
                    attacker.animCode = 6;
                } else {
                    attacker.animCode = 12;
                }
                break;
            case 1:
                if (attacker.targetGroup == 2) {
                    battle.labelX = opponentX[0] + (fromPlayer ? 20 : 0);
                    battle.labelY = opponentY[0];
                } else {
                    battle.labelX = opponentX[attacker.actionType - 10] + (fromPlayer ? 20 : 0);
                    battle.labelY = opponentY[attacker.actionType - 10];
                }

                if (attacker.aliveFlag == 1 && attacker.skillId != 7 && !GameView.flagM) {
                    attacker.animCode = 5;
                } else {
                    attacker.animCode = 11;
                }
        }

        battle.attackType = 8;
        switch (attacker.targetGroup) {
            case 0: {
                byte targetStatus = opponents[attacker.actionType - 10].statusEffect;
                if (targetStatus == 5) {
                    opponents[attacker.actionType - 10].statusLevel = 16;
                    opponents[attacker.actionType - 10].updateStatus();
                }

                // The status is written before the damage is computed because applyModifier below
                // reads the target's statusLevel and crit. A target already forced to 16 gets crit
                // instead of having its status replaced.
                if (flag2 == 1 && !opponents[attacker.actionType - 10].setTarget(elem)) {
                    if (opponents[attacker.actionType - 10].statusLevel == 16) {
                        opponents[attacker.actionType - 10].crit = true;
                    } else {
                        opponents[attacker.actionType - 10].statusLevel = elem;
                        opponents[attacker.actionType - 10].updateStatus();
                    }
                }

                short attack = attacker.getAttack();
                short defense = opponents[attacker.actionType - 10].getDefense();
                if (attacker.skillId == 1) {
                    attack = attacker.getMagic();
                    defense = opponents[attacker.actionType - 10].getSpeed();
                }

                // The (short) cast binds only to the negated difference, so the rest is computed
                // in int. A hit is negative: attack 80 against defense 30 with attackPower 12
                // gives -50 * 12 / 10 = -60. Skill 1 swaps in magic against speed.
                battle.damage = (short) -(attack - defense) * attacker.attackPower / 10;
                if (attacker.skillId == 5 || attacker.skillId == 6) {
                    if (attacker.attackKind == 30) {
                        // Halving and then subtracting half the defense value leaves the result
                        // still negative, assuming the defense value is positive.
                        battle.damage /= 2;
                        battle.damage -= attacker.getDefenseValue() / 2;
                    }
                }

                if (attacker.useScaling == 0) {
                    if (attacker.scaleNum == 0) {
                        // With no scale numerator the value is cut to 70%: -50 becomes -35.
                        battle.damage = battle.damage * 7 / 10;
                    } else {
                        // 4 * scaleNum / scaleDen is truncated before the rest. With num 1 and den
                        // 2 that is 2, so the factor is 12/10 and -50 becomes -60. scaleDen must
                        // be nonzero whenever scaleNum is.
                        battle.damage = (short) (battle.damage * (10 + 4 * attacker.scaleNum / attacker.scaleDen) / 10);
                    }
                }

                if (attacker.statusLevel == 4) {
                    battle.damage /= 2;
                }

                // Rage past 50 plus half the clamped rate divides the hit by 3, e.g. -60 becomes
                // -20.
                if (attacker.rage > 50 + clampRate(opponents[attacker.actionType - 10].getAgility(), attacker.power) / 2) {
                    battle.damage /= 3;
                }

                battle.damage = battle.damage * attacker.attackRatio / 100;
                // Damage is negative here, so subtracting level/4 enlarges the hit: level 12 adds
                // 3.
                battle.damage -= attacker.level / 4;
                // A normal target always loses at least level*2: at level 20 any result above -40
                // becomes -40. A target whose statusEffect is 5 gets a positive value instead,
                // with a floor of 1.
                if (targetStatus != 5 && battle.damage > -attacker.level * 2) {
                    battle.damage = -attacker.level * 2;
                } else if (targetStatus == 5 && battle.damage <= 0) {
                    battle.damage = 1;
                }

                battle.damage = (short) (battle.damage * attacker.multN / attacker.multD);
                battle.damage = Unit.applyModifier(battle.damage, targetStatus, skillDamage, opponents[attacker.actionType - 10].statusLevel, opponents[attacker.actionType - 10].crit);
                // crit is cleared right after use so it affects only this one hit.
                opponents[attacker.actionType - 10].crit = false;
                battle.damage = adjustDamage(battle.damage, attacker.damage, opponents[attacker.actionType - 10].pendingEffect);
                if (attacker.attackKind == 36) {
                    opponents[attacker.actionType - 10].dodging = true;
                    // The shield is two fifths of the hit's size: -50 gives 20.
                    opponents[attacker.actionType - 10].shieldAmount = (short) Math.abs(battle.damage * 2 / 5);
                    opponents[attacker.actionType - 10].flashTimer = 0;
                }

                if (flag2 == 1 && !opponents[attacker.actionType - 10].setTarget(elem)) {
                    if (opponents[attacker.actionType - 10].statusLevel == 3) {
                        // The counter is a third of the hit's size, truncated: -50 gives 16.
                        opponents[attacker.actionType - 10].counterDamage = (short) Math.abs(battle.damage / 3);
                    }
                }

                battle.effectX = new short[1];
                battle.effectY = new short[1];
                battle.effectValues = new int[1];
                battle.effectX[0] = opponentX[attacker.actionType - 10];
                // The +32 - 40 puts the number 8 units above the target's stored y.
                battle.effectY[0] = (short) (opponentY[attacker.actionType - 10] + 32 - 40);
                battle.effectValues[0] = battle.damage;
                battle.effectType = 4;
                if (targetStatus == 5) {
                    battle.effectType = 1;
                    break;
                }
                break;
            }
            case 1:
            case 5: {
                // This value is not reduced by the target's defense, and it is positive before
                // modifiers.
                battle.damage = (short) (attacker.attackPower * attacker.getAttack() / 10);
                if (attacker.useScaling == 0) {
                    if (attacker.scaleNum == 0) {
                        battle.damage = battle.damage * 7 / 10;
                    } else {
                        battle.damage = (short) (battle.damage * (10 + 4 * attacker.scaleNum / attacker.scaleDen) / 10);
                    }
                }

                if (attacker.rage > 50 + attacker.power / 2) {
                    battle.damage /= 3;
                }

                battle.damage = battle.damage * attacker.attackRatio / 100;
                byte ownStatus = statusEffect;
                battle.damage = Unit.applyModifier(battle.damage, statusEffect, skillDamage, attacker.statusLevel, attacker.crit);
                attacker.crit = false;
                // A zero result is never shown. It becomes 1 for a caster whose statusEffect is 5
                // and -1 otherwise.
                if (battle.damage == 0) {
                    if (ownStatus == 5) {
                        battle.damage = 1;
                    } else {
                        battle.damage = -1;
                    }
                }

                byte slot;
                byte count;
                if (attacker.targetGroup == 1) {
                    battle.effectX = new short[1];
                    battle.effectY = new short[1];
                    battle.effectValues = new int[1];
                    if (attacker.actionType >= 10) {
                        battle.effectX[0] = opponentX[attacker.actionType - 10];
                        battle.effectY[0] = opponentY[attacker.actionType - 10];
                        battle.effectValues[0] = battle.damage;
                    } else {
                        battle.effectX[0] = allyX[attacker.actionType];
                        battle.effectY[0] = allyY[attacker.actionType];
                        battle.effectValues[0] = battle.damage;
                    }
                } else {
                    count = 0;

                    // Only ally slots 0 and 1 are scanned. The count pass sizes the arrays
                    // exactly, and with no living ally they have length 0.
                    for (slot = 0; slot < 2; slot++) {
                        if (allies[slot].alive && allies[slot].hp > 0) {
                            count++;
                        }
                    }

                    battle.effectX = new short[count];
                    battle.effectY = new short[count];
                    battle.effectValues = new int[count];
                    count = 0;

                    for (slot = 0; slot < 2; slot++) {
                        if (allies[slot].alive && allies[slot].hp > 0) {
                            battle.effectX[count] = allyX[slot];
                            battle.effectY[count] = allyY[slot];
                            battle.effectValues[count] = battle.damage;
                            count++;
                        }
                    }
                }

                // The effect type here is the reverse of the single-target hit: 1 normally, 4 for
                // status 5.
                battle.effectType = 1;
                if (ownStatus == 5) {
                    battle.effectType = 4;
                }
                break;
            }
            case 2: {
                byte count = 0;

                // Every living opponent is hit, each with its own status handling and damage.
                for (int slot = 0; slot < opponentCount; slot++) {
                    if (opponents[slot].hp > 0) {
                        count++;
                    }
                }

                battle.effectValues = new int[count];
                battle.effectX = new short[count];
                battle.effectY = new short[count];
                count = 0;

                for (int index = 0; index < opponentCount; index++) {
                    if (opponents[index].hp > 0) {
                        battle.effectX[count] = opponentX[index];
                        battle.effectY[count] = (short) (opponentY[index] + 32 - 40);
                        byte targetStatus = opponents[index].statusEffect;
                        if (targetStatus == 5) {
                            opponents[index].statusLevel = 16;
                            opponents[index].updateStatus();
                        }

                        if (flag2 == 1 && !opponents[index].setTarget(elem)) {
                            if (opponents[index].statusLevel == 16) {
                                opponents[index].crit = true;
                            } else {
                                opponents[index].statusLevel = elem;
                                opponents[index].updateStatus();
                            }
                        }

                        short attack = attacker.getAttack();
                        short defense = opponents[index].getDefense();
                        if (attacker.skillId == 1) {
                            attack = attacker.getMagic();
                            defense = opponents[index].getSpeed();
                        }

                        battle.damage = (short) -(attack - defense) * attacker.attackPower / 10;
                        if (attacker.useScaling == 0) {
                            if (attacker.scaleNum == 0) {
                                battle.damage = battle.damage * 7 / 10;
                            } else {
                                battle.damage = (short) (battle.damage * (10 + 4 * attacker.scaleNum / attacker.scaleDen) / 10);
                            }
                        }

                        if (attacker.statusLevel == 4) {
                            battle.damage /= 2;
                        }

                        if (attacker.rage > 50 + clampRate(opponents[index].getAgility(), attacker.power) / 2) {
                            battle.damage /= 3;
                        }

                        // This tests the slot, not the first living target. If slot 0 is dead,
                        // every hit uses attackRatioAlt.
                        if (index == 0) {
                            battle.effectValues[count] = battle.damage * attacker.attackRatio / 100;
                        } else {
                            battle.effectValues[count] = battle.damage * attacker.attackRatioAlt / 100;
                        }

                        battle.effectValues[count] -= attacker.level / 4;
                        if ((lastStatus = opponents[index].statusEffect) != 5 && battle.effectValues[count] > -attacker.level * 2) {
                            battle.effectValues[count] = -attacker.level * 2;
                        } else if (lastStatus == 5 && battle.effectValues[count] <= 0) {
                            battle.effectValues[count] = 1;
                        }

                        battle.effectValues[count] = (short) (battle.effectValues[count] * attacker.multN / attacker.multD);
                        battle.effectValues[count] = Unit.applyModifier(battle.effectValues[count], lastStatus, skillDamage, opponents[index].statusLevel, opponents[index].crit);
                        opponents[index].crit = false;
                        battle.effectValues[count] = adjustDamage(battle.effectValues[count], attacker.damage, opponents[index].pendingEffect);
                        if (attacker.attackKind == 36) {
                            opponents[index].dodging = true;
                            opponents[index].shieldAmount = (short) Math.abs(battle.effectValues[count] * 2 / 5);
                            opponents[index].flashTimer = 0;
                        }

                        if (flag2 == 1 && !opponents[index].setTarget(elem)) {
                            if (opponents[index].statusLevel == 3) {
                                opponents[index].counterDamage = (short) Math.abs(battle.effectValues[count] / 3);
                            }
                        }

                        count++;
                    }
                }

                // lastStatus holds the status of the last opponent visited. If none is alive it
                // stays 0 and the effect type is 4.
                battle.effectType = 4;
                if (lastStatus == 5) {
                    battle.effectType = 1;
                }
                break;
            }
            case 3:
                // An actionType below 10 spreads the effect to every living ally up to the ally
                // count. Otherwise only the one opponent gets it.
                if (attacker.actionType < 10) {
                    for (byte slot = 0; slot < allyLimit; slot++) {
                        if (allies[slot].hp > 0) {
                            allies[slot].pendingEffect = toPositionCode((byte) 3, attacker.damage);
                        }
                    }
                } else {
                    opponents[attacker.actionType - 10].pendingEffect = toPositionCode((byte) 3, attacker.damage);
                }

                // Cases 3 and 4 compute no damage. They queue a pending effect and mark attackType
                // -100 instead of 8.
                battle.attackType = -100;
                break;
            case 4:
                if (attacker.actionType < 10) {
                    for (byte slot = 0; slot < allyLimit; slot++) {
                        if (allies[slot].hp > 0) {
                            allies[slot].pendingEffect = toPositionCode((byte) 4, attacker.damage);
                        }
                    }
                } else {
                    opponents[attacker.actionType - 10].pendingEffect = toPositionCode((byte) 4, attacker.damage);
                }

                battle.attackType = -100;
        }

        // The same wait of 3 ticks is used for both sides. Only the next battle state differs: 118
        // for the player side, 115 for the enemy side.
        battle.animTimer = 0;
        attacker.state = 3;
        battle.waitTicks = 3;
        if (fromPlayer) {
            battle.state = 118;
        } else {
            battle.state = 115;
        }

    }

}
