public final class BattleController {
    GameState battle = null;
    boolean paused = false;
    boolean finished = false;
    boolean waiting;
    byte selection;
    boolean locked;

    private void drawHpBar(int x, int y) {
        battle.renderer.graphics.setColor(GameView.colors[2][0]);
        battle.renderer.graphics.fillRect(x, y, 69, 7);
        battle.renderer.graphics.setColor(0);
        battle.renderer.graphics.fillRect(x + 1, y + 1, 67, 5);
        battle.renderer.graphics.setColor(GameView.colors[4][0]);
        // The fill width scales with progress over progressMax, so progressMax must be nonzero.
        // Progress 50 of 100 gives 33 of 67 pixels.
        battle.renderer.graphics.fillRect(x + 1, y + 2, 67 * battle.progress / battle.progressMax, 3);
    }
    
    private void drawActionIcon(int x, int y, byte type) {
        battle.renderer.drawImageFrame(x, y, battle.renderer.images[48].getWidth(), battle.renderer.images[48].getHeight(), 0, 0, battle.renderer.images[48], 0);
        int frame = 0;
        // Types outside 0..3 keep frame 0.
        switch (type) {
            case 0: frame = 0; break;
            case 1: frame = 5; break;
            case 2: frame = 3; break;
            case 3: frame = 6; break;
        }
        battle.renderer.drawImageFrame(x + 2, y + 2, battle.renderer.images[47].getWidth(), battle.renderer.images[47].getHeight(), 0, 0, battle.renderer.images[47], frame);
    }
    
    private byte countAliveAllies() {
        byte count = 0;
        for (int i = 0; i < battle.partySize; i++) {
            if (GameView.party[i].hp > 0) {
                count++;
            }
        }
        return count;
    }
    
    private byte countAliveEnemies() {
        byte count = 0;
        for (int i = 0; i < battle.enemyParty.length; i++) {
            if (battle.enemyParty[i].hp > 0) {
                count++;
            }
        }
        return count;
    }
    
    private short computeDamage(Unit attacker, Unit defender) {
        // A skill always hits. Otherwise the hit needs missRoll at or below the clamped rate. A
        // miss deals exactly 1.
        if (attacker.skillFlag == 1 || attacker.missRoll <= clampRate(defender.getEvasion(), attacker.accuracy)) {
            short raw = (short) (attacker.getAttack() - defender.getDefense());
            if ((attacker.jobType == 5 || attacker.jobType == 6) && attacker.element == GameState.bonusElement) {
                // Multiplying before dividing keeps precision, e.g. raw 25 becomes 30. Dividing
                // first would multiply by 1 and give no bonus.
                raw = (short) (raw * 12 / 10);
            }
            raw = (short) (raw * attacker.attackNum / attacker.attackDen);
            if (attacker.skillFlag == 1) raw *= 2;
            if (defender.condition == 4) raw *= 2;
            if (attacker.condition == 4) raw /= 2;
            short damage = (short) (raw * attacker.damageRate / 100);
            System.out.println(damage);
            // Damage is floored at the attacker's level, then level/5 is added. Level 12 with
            // damage 3 gives 12, then 14.
            if (damage < attacker.level) damage = attacker.level;
            damage = (short) (damage + attacker.level / 5);
            if (defender.guardFlag == 1) {
                // A guarded hit keeps a third of the damage but never less than 1. Damage 2
                // becomes 1.
                damage = (short) Math.max(1, damage / 3);
            }
            return damage;
        }
        return 1;
    }
    
    public static byte clampRate(byte a, byte b) {
        // The rate is computed in int and then clamped to 0..100, so the byte cast cannot wrap.
        // For a=40, b=80 the result is 80+20=100. For a=90, b=60 it is 60-15=45, because integer
        // division truncates toward zero.
        int result = Math.min(b + (b - a) / 2, 100);
        result = Math.max(result, 0);
        return (byte)result;
    }
    
    public final void updateBattle() {
        // The screen goes black only on the effectStep 2 frame of a critical enemy hit.
        if (battle.critical && battle.hit && battle.phase == 101 && battle.effectStep == 2) {
            fillBlackScreen();
        } else {
            drawBackground();
        }
        for (int i = 0; i < 3; i++) {
            if (GameView.party[i].active) {
                GameView.party[i].draw(battle.renderer, battle.renderer.images[GameView.party[i].spriteIndex], false);
            }
        }
        for (int i = 0; i < 3; i++) {
            if (GameView.party[i].active) {
                battle.renderer.drawBar(battle.allyX[i], battle.allyY[i] + 32 + 3, 24, 5, GameView.colors[4][0], GameView.party[i].getMaxHp(), GameView.party[i].hp);
                GameView.party[i].drawEffects(battle.renderer);
            }
        }
        // Draw enemies
        for (int i = 0; i < battle.enemies.length; i++) {
            if (battle.enemies[i].health > 0) {
                battle.enemies[i].draw(battle.renderer);
                // The bar and effects of the enemy that is attacking stay hidden while phase 101
                // plays.
                if (i != battle.attackerIndex || battle.phase != 101) {
                    battle.renderer.drawBar(battle.enemyX[i], battle.enemyY[i] + battle.enemyBarOffset + 3, 24, 5, GameView.colors[4][0], battle.enemies[i].maxHealth, battle.enemies[i].health);
                    battle.enemies[i].drawEffects(battle.renderer);
                }
            }
        }
        // Battle state machine
        switch (battle.phase) {
            case 101: // Start attack
                // Target shakes while the enemy attack animation plays
                if (battle.enemies[battle.attackerIndex].animState[2] > 3) {
                    GameView.party[battle.targetAllyIndex].action = 2;
                    // The x offset alternates by 4 each frame. It is reset to allyX once the
                    // animation ends.
                    GameView.party[battle.targetAllyIndex].x += battle.frame % 2 == 0 ? 4 : -4;
                }
                if (battle.enemies[battle.attackerIndex].animState[4] == 0) {
                    GameView.party[battle.targetAllyIndex].action = 0;
                    GameView.party[battle.targetAllyIndex].x = battle.allyX[battle.targetAllyIndex];
                    battle.enemies[battle.attackerIndex].animMode = 1;
                    battle.enemies[battle.attackerIndex].animFrame = 0;
                    // Calculate damage
                    if (battle.hit || battle.critical) {
                        // The base damage is at least 1 before the guard ratio and a 90..110
                        // percent roll are applied.
                        short atk = (short) Math.max(battle.enemies[battle.attackerIndex].attack - GameView.party[battle.targetAllyIndex].getDefense(), 1);
                        atk = (short) (atk * GameView.party[battle.targetAllyIndex].guardNum / GameView.party[battle.targetAllyIndex].guardDen);
                        atk = (short) (atk * GameView.random(90, 110) / 100);
                        if (battle.critical) atk *= 2;
                        if (battle.enemies[battle.attackerIndex].status == 4) atk /= 2;
                        // As with party attacks, the level floor comes after halving, so a halved
                        // hit still deals at least the level.
                        if (atk < battle.enemies[battle.attackerIndex].level) atk = (short) battle.enemies[battle.attackerIndex].level;
                        atk = (short) (atk + battle.enemies[battle.attackerIndex].level / 5);
                        if (battle.guarding[battle.targetAllyIndex] == 1) { // Guarding reduces damage
                            atk /= 3;
                            // Dividing small damage by 3 can give 0, so it is raised back to 1.
                            if (atk == 0) atk = 1;
                        }
                        battle.pendingDamage = atk;
                    } else {
                        battle.pendingDamage = 1;
                    }
                    chooseAction();
                }
                break;
            case 102: // Apply damage to defender
                if (battle.animating) break; // Still animating
                GameView.party[battle.targetAllyIndex].takeDamage(battle.pendingDamage);
                // Check if party wiped
                if (GameView.party[0].hp <= 0 && (GameView.party[1].hp <= 0 || !GameView.party[1].active) && (GameView.party[2].hp <= 0 || !GameView.party[2].active)) {
                    battle.message = "\u6218\u6597\u5931\u8d25!";
                    GameView.party[0].action = 2;
                    battle.frame = 0;
                    // endBattle runs before the state change. The early return skips drawHud for
                    // this frame.
                    battle.endBattle();
                    ((Screen) battle).state = 19;
                    return;
                }
                // Target reacts before the next enemy acts
                if (GameView.party[battle.targetAllyIndex].hp > 0 && GameView.party[battle.targetAllyIndex].active && GameView.party[battle.targetAllyIndex].reaction == 2) {
                    battle.frame = 0;
                    battle.phase = 103;
                    return;
                }
                // Check if enemy is cursed
                if (battle.enemies[battle.attackerIndex].cursed) {
                    battle.enemies[battle.attackerIndex].curseTurns++;
                    // The curse is cleared on its third counted turn. Its damage is still shown on
                    // that turn.
                    if (battle.enemies[battle.attackerIndex].curseTurns >= 3) {
                        battle.enemies[battle.attackerIndex].cursed = false;
                    }
                    ((Screen) battle).state = -36;
                    showDamageText(battle.enemyX[battle.attackerIndex], battle.enemyY[battle.attackerIndex], battle.enemies[battle.attackerIndex].curseDamage, GameView.colors[4][0]);
                    return;
                }
                if (battle.enemies[battle.attackerIndex].status == 3) {
                    ((Screen) battle).state = -38;
                    showDamageText(battle.enemyX[battle.attackerIndex], battle.enemyY[battle.attackerIndex], battle.enemies[battle.attackerIndex].statusDamage, GameView.colors[6][0]);
                    return;
                }
                chooseAction3(); // Next enemy
                return;
            case 103: // Wait for the reaction
                // The phase ends after more than 10 frames or on key 41, whichever comes first.
                if (battle.frame > 10 || battle.renderer.checkKey(battle.inputState, battle.inputKey, (byte)41)) {
                    if (GameView.party[battle.targetAllyIndex].reaction == 2) {
                        finishAttack();
                    } else {
                        showDamageText(battle.allyX[battle.targetAllyIndex], battle.allyY[battle.targetAllyIndex], -battle.pendingDamage, GameView.colors[4][0]);
                        battle.phase = 102;
                    }
                }
                break;
        }
        drawHud();
    }
    
    public final void updateTurn() {
        int animFrames = 0;
        // Frame of the attack animation at which the hit lands
        switch (GameView.mode) {
            case 2:
                switch (GameView.party[battle.actorIndex].spriteIndex) {
                    case 3: case 4: animFrames = 6; break;
                    case 0: case 1: animFrames = 5; break;
                }
                break;
            case 3: case 5:
                switch (GameView.party[battle.actorIndex].spriteIndex) {
                    case 3: case 4: animFrames = 7; break;
                    case 0: case 1: animFrames = 10; break;
                }
                break;
            default:
                animFrames = 5;
                break;
        }
        if (battle.critical && (GameView.party[battle.actorIndex].animState[1] == 11 || GameView.party[battle.actorIndex].animState[1] == 6 || GameView.party[battle.actorIndex].animState[1] == 5 || GameView.party[battle.actorIndex].animState[1] == 12) && battle.phase == 101 && GameView.party[battle.actorIndex].animState[2] == animFrames) {
            fillBlackScreen();
        } else {
            drawBackground();
        }
        // Draw enemies
        for (int i = 0; i < battle.enemies.length; i++) {
            if (battle.enemies[i].health > 0) {
                battle.enemies[i].draw(battle.renderer);
                battle.renderer.drawBar(battle.enemyX[i], battle.enemyY[i] + battle.enemyBarOffset + 3, 24, 5, GameView.colors[4][0], battle.enemies[i].maxHealth, battle.enemies[i].health);
                battle.enemies[i].drawEffects(battle.renderer);
            }
        }
        // Draw allies
        for (int i = 0; i < 3; i++) {
            if (GameView.party[i].active) {
                GameView.party[i].draw(battle.renderer, battle.renderer.images[GameView.party[i].spriteIndex], false);
                battle.renderer.drawBar(battle.allyX[i], battle.allyY[i] + 32 + 3, 24, 5, GameView.colors[4][0], GameView.party[i].getMaxHp(), GameView.party[i].hp);
            }
        }
        drawHud();
        switch (battle.phase) {
            case 101: // Attack
                // The rush pose is used only by party slot 1 on a critical hit, when its jobType
                // is not 7 and rush is enabled.
                if (battle.critical && battle.actorIndex == 1 && GameView.party[battle.actorIndex].jobType != 7 && !GameView.rushDisabled) {
                    GameView.party[battle.actorIndex].effect = 6;
                    GameView.party[battle.actorIndex].action = 3;
                } else {
                    GameView.party[battle.actorIndex].action = 4;
                }
                // Target shakes once the attack animation reaches the hit frame
                if (GameView.party[battle.actorIndex].animState[1] == 11 || GameView.party[battle.actorIndex].animState[1] == 6 || GameView.party[battle.actorIndex].animState[1] == 5 || GameView.party[battle.actorIndex].animState[1] == 12) {
                    if (GameView.party[battle.actorIndex].animState[2] >= animFrames) {
                        battle.enemies[battle.targetEnemyIndex].x += battle.frame % 2 == 0 ? 5 : -5;
                    }
                }
                // The phase waits here until the animation is in one of the four attack states and
                // animState[4] has reached 0.
                if (GameView.party[battle.actorIndex].animState[1] != 11 && GameView.party[battle.actorIndex].animState[1] != 6 && GameView.party[battle.actorIndex].animState[1] != 5 && GameView.party[battle.actorIndex].animState[1] != 12 || GameView.party[battle.actorIndex].animState[4] != 0) {
                    break;
                }
                GameView.party[battle.actorIndex].animPlaying = false;
                battle.enemies[battle.targetEnemyIndex].x = battle.enemyX[battle.targetEnemyIndex];
                if (battle.capturing) { // Capture attempt
                    int skillId = 0;
                    // Stages not listed leave skillId at 0, which makes capture fail with result
                    // 2.
                    switch (((Screen)battle).stageId) {
                        case 2: case 3: case 4: case 10: case 21: case 23: case 31: case 36: case 42: case 47:
                            skillId = ((Screen)battle).stageId; break;
                        case 7: skillId = 4; break;
                        case 22: skillId = 21; break;
                        case 24: skillId = 23; break;
                        case 32: case 33: skillId = 31; break;
                        case 37: skillId = 36; break;
                    }
                    battle.captureResult = -1;
                    if (skillId == 0 || battle.enemies[battle.targetEnemyIndex].catchable == 0) {
                        battle.captureResult = 2;
                    } else if (battle.enemies[battle.targetEnemyIndex].health > battle.enemies[battle.targetEnemyIndex].maxHealth / 4) {
                        battle.captureResult = 3;
                    } else if (GameView.random(0, (9 + battle.enemies[battle.targetEnemyIndex].level) * (Unit.captureBoost ? 1 : 4)) == 1 && Unit.petCount <= Unit.petLimit - 1 && !Unit.petLocked) {
                        battle.captureResult = 0;
                        int rate = GameView.random(1, 4);
                        // A roll of 4 is turned into 5, so 4 is never passed to addPet.
                        if (rate == 4) rate = 5;
                        GameView.party[1].addPet(battle.enemies[battle.targetEnemyIndex].speciesId, rate, battle.enemies[battle.targetEnemyIndex].level, skillId);
                        battle.enemies[battle.targetEnemyIndex].health = 0;
                        battle.enemies[battle.targetEnemyIndex].dead = true;
                        for (int i = 0; i < battle.turnCount; i++) {
                            // Enemies appear in turnOrder as their index plus 10, e.g. enemy 2 is
                            // stored as 12. Every matching entry is overwritten with 20, so a
                            // caught enemy no longer matches its own slot number.
                            if (battle.targetEnemyIndex + 10 == battle.turnOrder[i]) {
                                battle.turnOrder[i] = 20;
                            }
                        }
                    } else {
                        battle.captureResult = 1;
                    }
                    if (battle.captureResult != 0) {
                        // Every capture that does not succeed still costs the target health equal
                        // to its own level.
                        battle.enemies[battle.targetEnemyIndex].health -= battle.enemies[battle.targetEnemyIndex].level;
                        if (battle.enemies[battle.targetEnemyIndex].health <= 0) {
                            battle.enemies[battle.targetEnemyIndex].dead = true;
                            for (int i = 0; i < battle.turnCount; i++) {
                                // Same turnOrder rewrite as for a caught enemy. It runs only when
                                // the chip damage from a failed capture takes health to zero or
                                // below.
                                if (battle.targetEnemyIndex + 10 == battle.turnOrder[i]) {
                                    battle.turnOrder[i] = 20;
                                }
                            }
                        }
                    }
                    GameView.party[0].refresh();
                    battle.capturing = false;
                    battle.phase = 102;
                    battle.frame = 0;
                    ((Screen) battle).state = -25;
                    return;
                }
                // Normal attack damage
                if (!battle.hit && !battle.critical) {
                    showDamageText(battle.enemyX[battle.targetEnemyIndex], (short)(battle.enemyY[battle.targetEnemyIndex] + battle.enemyBarOffset - 40), -1, GameView.colors[4][0]);
                    battle.enemies[battle.targetEnemyIndex].health--;
                    battle.recordDamage(-1);
                } else {
                    short dmg = (short) (GameView.party[battle.actorIndex].getAttack() - battle.enemies[battle.targetEnemyIndex].defense);
                    // Party attackers take their element from equipment slot 1, not from a unit
                    // field.
                    if ((GameView.party[battle.actorIndex].jobType == 5 || GameView.party[battle.actorIndex].jobType == 6) && Unit.elementOf(GameView.party[battle.actorIndex].equipment[1]) == GameState.bonusElement) {
                        dmg = (short) (dmg * 12 / 10);
                    }
                    dmg = (short) (dmg * GameView.party[battle.actorIndex].attackNum / GameView.party[battle.actorIndex].attackDen);
                    if (battle.critical) dmg *= 2;
                    if (battle.enemies[battle.targetEnemyIndex].status == 4) dmg *= 2;
                    if (GameView.party[battle.actorIndex].condition == 4) dmg /= 2;
                    // The random spread comes after the critical and status multipliers. The level
                    // floor afterwards is not randomized.
                    dmg = (short) (dmg * GameView.random(90, 110) / 100);
                    if (dmg < GameView.party[battle.actorIndex].level) dmg = GameView.party[battle.actorIndex].level;
                    dmg = (short) (dmg + GameView.party[battle.actorIndex].level / 5);
                    showDamageText(battle.enemyX[battle.targetEnemyIndex], (short)(battle.enemyY[battle.targetEnemyIndex] + battle.enemyBarOffset - 40), -dmg, GameView.colors[4][0]);
                    battle.enemies[battle.targetEnemyIndex].health -= dmg;
                    battle.recordDamage(-dmg);
                }
                if (battle.enemies[battle.targetEnemyIndex].health <= 0) {
                    battle.enemies[battle.targetEnemyIndex].dead = true;
                    for (int i = 0; i < battle.turnCount; i++) {
                        // Marks a slain target's turnOrder entries the same way. This also covers
                        // a miss, where the single point of damage can finish an enemy at 1
                        // health.
                        if (battle.targetEnemyIndex + 10 == battle.turnOrder[i]) {
                            battle.turnOrder[i] = 20;
                        }
                    }
                }
                battle.phase = 102;
                break;
            case 102: // Return from attack
                GameView.party[battle.actorIndex].pose = 3;
                GameView.party[battle.actorIndex].action = 0;
                // nextTurn waits until the return animation has finished.
                if (!battle.animating) { // Not animating
                    battle.nextTurn();
                }
                break;
        }
    }
    
    public final void fillBlackScreen() {
        battle.renderer.graphics.setColor(GameView.colors[5][0]);
        battle.renderer.graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
    }
}
