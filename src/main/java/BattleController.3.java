public final class BattleController {
    GameState battle = null;
    boolean actionPending = false;
    boolean subMenuOpen = false;
    boolean active;
    boolean active2;

    // A hero acts against the enemies
    public final void updateCombat() {
        drawBackground();
        // Enemies are drawn before heroes, so heroes overlap them.
        for (int index = 0; index < battle.enemy.length; ++index) {
            if (battle.phase == 101) {
                if (GameView.heroes[battle.currentHero].actionType == 0) {
                    // The single-target hit window excludes hitFrameEnd; the all-enemies window
                    // below includes it.
                    if (GameView.heroes[battle.currentHero].target - 10 == index && GameView.heroes[battle.currentHero].animState[2] >= GameView.heroes[battle.currentHero].hitFrameStart && GameView.heroes[battle.currentHero].animState[2] < GameView.heroes[battle.currentHero].hitFrameEnd) {
                        // Alternating +5 and -5 each tick shakes the target. Leaving the window
                        // restores enemyX, so the shake never shifts it.
                        battle.enemy[index].x += battle.tick % 2 == 0 ? 5 : -5;
                        battle.enemy[index].pose = 2;
                        battle.enemy[index].drawSprite(battle.view, battle.view.images[battle.enemy[index].imageIndex], true);
                    } else {
                        battle.enemy[index].pose = 0;
                        battle.enemy[index].x = battle.enemyX[index];
                        battle.enemy[index].drawSprite(battle.view, battle.view.images[battle.enemy[index].imageIndex], false);
                    }
                } else if (GameView.heroes[battle.currentHero].actionType == 1 || GameView.heroes[battle.currentHero].actionType == 3 || GameView.heroes[battle.currentHero].actionType == 4 || GameView.heroes[battle.currentHero].actionType == 5) {
                    battle.enemy[index].pose = 0;
                    battle.enemy[index].drawSprite(battle.view, battle.view.images[battle.enemy[index].imageIndex], false);
                } else if (GameView.heroes[battle.currentHero].actionType == 2) {
                    if (GameView.heroes[battle.currentHero].animState[2] >= GameView.heroes[battle.currentHero].hitFrameStart && GameView.heroes[battle.currentHero].animState[2] <= GameView.heroes[battle.currentHero].hitFrameEnd) {
                        battle.enemy[index].x += battle.tick % 2 == 0 ? 5 : -5;
                        battle.enemy[index].pose = 2;
                        battle.enemy[index].drawSprite(battle.view, battle.view.images[battle.enemy[index].imageIndex], true);
                    } else {
                        battle.enemy[index].pose = 0;
                        battle.enemy[index].x = battle.enemyX[index];
                        battle.enemy[index].drawSprite(battle.view, battle.view.images[battle.enemy[index].imageIndex], false);
                    }
                }
            } else {
                battle.enemy[index].pose = 0;
                battle.enemy[index].x = battle.enemyX[index];
                battle.enemy[index].drawSprite(battle.view, battle.view.images[battle.enemy[index].imageIndex], false);
                if (battle.phase == 4) {
                    // The enemy HP gauge, 24 by 5, sits 35 pixels below the enemy only during
                    // target selection.
                    battle.view.drawGauge(battle.enemyX[index], battle.enemyY[index] + 32 + 3, 24, 5, GameView.colorTable[4][0], battle.enemy[index].maxHp(), battle.enemy[index].hp);
                }
            }
            battle.enemy[index].drawStatus(battle.view);
        }
        byte index1 = 0;
        while (index1 < battle.playerCount) {
            GameView.heroes[index1].drawSprite(battle.view, battle.view.images[GameView.heroes[index1].imageIndex], false);
            // Hero gauges and status are hidden while the attack animation runs.
            if (battle.phase != 3) {
                battle.view.drawGauge(battle.heroX[index1], battle.heroY[index1] + 32 + 3, 24, 5, GameView.colorTable[4][0], GameView.heroes[index1].maxHp(), GameView.heroes[index1].hp);
                GameView.heroes[index1].drawStatus(battle.view);
            }
            index1 = (byte) (index1 + 1);
        }
        switch (battle.phase) {
            case 0:
                for (int index = 0; index < battle.progressStates.length; index++) {
                    // Each icon cycles through states 0 to 3; 3 steps to 4 and wraps to 0.
                    battle.progressStates[index] = (byte) (int) (++battle.progressStates[index] % 4);
                    this.drawProgressIcon(battle.progressIcons[index], battle.progressValues[index], battle.progressStates[index]);
                }
                // The bound is rerolled every frame, so this phase ends after about 16 to 19
                // ticks.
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
                for (int index = 0; index < battle.progressStates.length; index++) {
                    this.drawProgressIcon(battle.progressIcons[index], battle.progressValues[index], battle.progressStates[index]);
                }
                // Phase 0 leaves the bar at 2 by 15, so this passes on the first pass unless those
                // values are changed.
                if (battle.barWidth >= 2 && battle.barHeight >= 15) {
                    battle.barWidth = 2;
                    battle.barHeight = 15;
                    battle.phase = 2;
                    return;
                }
                break;
            case 2:
                // At zero the wait ends, the hero's delay is stored as 0 and the next unit acts.
                if (battle.waitTicks == 0) {
                    GameView.heroes[battle.currentHero].delay = battle.waitTicks;
                    nextUnit();
                    return;
                }
                --battle.waitTicks;
                this.drawHpBar(battle.barWidth, battle.barHeight);
                if (battle.progressStart == 0) {
                    for (int j = battle.progressStart; j < battle.progressStates.length; ++j) {
                        this.drawProgressIcon(battle.progressIcons[j], battle.progressValues[j], battle.progressStates[j]);
                    }
                    return;
                }
                break;
            case 3:
                // Start the skill effect once the attack animation has finished
                if (GameView.heroes[battle.currentHero].animState[1] == GameView.heroes[battle.currentHero].lastFrame && GameView.heroes[battle.currentHero].animState[4] == 0) {
                    // A fresh effect state per effect, with slot 1 set to -1 before start.
                    battle.effectState = new int[5];
                    battle.effectState[1] = -1;
                    battle.effectPlayer.start(GameView.heroes[battle.currentHero].effectId, 0, battle.effectState);
                    GameView.heroes[battle.currentHero].pose = 0;
                    battle.phase = 101;
                    return;
                }
                break;
            case 4:
                if (battle.tick % 2 == 0) {
                    battle.cursorBlink = !battle.cursorBlink;
                }
                // Menu categories sit four per hero. Hero 1 with scroll 0 and cursor 2 reads entry
                // 6.
                switch (battle.view.categories[battle.menuScroll + battle.menuCursor + battle.currentHero * 4]) {
                    case 0: {
                        // Enemy target ids start at 10, so subtracting 10 gives the enemy slot.
                        // The cursor sits 5 right and 20 up and bobs one pixel as cursorBlink
                        // flips every second tick.
                        this.drawCursor(battle.enemyX[battle.targetIds[battle.targetCursor] - 10] + 5, battle.enemyY[battle.targetIds[battle.targetCursor] - 10] - 20 + (battle.cursorBlink ? 1 : -1));
                        battle.view.showTargetInfo(battle.targetIds[battle.targetCursor]);
                        break;
                    }
                    case 1:
                    case 3:
                    case 4: {
                        short cursorX = 0;
                        short cursorY = 0;
                        // Targets 0-2 are heroes, 10-12 are enemies
                        switch (battle.targetIds[battle.targetCursor]) {
                            case 0:
                            case 1:
                            case 2: {
                                cursorX = battle.heroX[battle.targetIds[battle.targetCursor]];
                                cursorY = battle.heroY[battle.targetIds[battle.targetCursor]];
                                break;
                            }
                            case 10:
                            case 11:
                            case 12: {
                                cursorX = battle.enemyX[battle.targetIds[battle.targetCursor] - 10];
                                cursorY = battle.enemyY[battle.targetIds[battle.targetCursor] - 10];
                                break;
                            }
                        }
                        this.drawCursor(cursorX + 5, cursorY - 20 + (battle.cursorBlink ? 1 : -1));
                        battle.view.showTargetInfo(battle.targetIds[battle.targetCursor]);
                        break;
                    }
                    case 2: {
                        // This category marks every living enemy at once.
                        for (int j = 0; j < battle.enemy.length; ++j) {
                            if (battle.enemy[j].hp > 0) {
                                this.drawCursor(battle.enemyX[j] + 5, battle.enemyY[j] - 20 + (battle.cursorBlink ? 1 : -1));
                                battle.view.showTargetInfo((byte) (10 + j));
                            }
                        }
                        break;
                    }
                    case 5: {
                        byte letter = 0;
                        // Only hero slots 0 and 1 are checked, each needing to be present and
                        // alive.
                        while (true) {
                            final byte current = letter;
                            if (current >= 2) {
                                break;
                            }
                            if (GameView.heroes[current].present && GameView.heroes[current].hp > 0) {
                                this.drawCursor(battle.heroX[current] + 5, battle.heroY[current] - 20 + (battle.cursorBlink ? 1 : -1));
                                battle.view.showTargetInfo(current);
                            }
                            letter = (byte) (current + 1);
                        }
                        break;
                    }
                }
                // Target selection returns here and never reaches the later phases.
                battle.view.finishTargetInfo();
                return;
            case 101: {
                // Black out the screen on the four flash frames. Frame 0 never flashes, so zero
                // entries in flashFrames are inert.
                if ((battle.effectState[2] == GameView.heroes[battle.currentHero].flashFrames[0] || battle.effectState[2] == GameView.heroes[battle.currentHero].flashFrames[1] || battle.effectState[2] == GameView.heroes[battle.currentHero].flashFrames[2] || battle.effectState[2] == GameView.heroes[battle.currentHero].flashFrames[3]) && battle.effectState[2] != 0) {
                    fillBlackScreen();
                }
                // Drawn after the black fill so the effect shows on top of it.
                battle.effectPlayer.draw(battle.view.graphics, battle.effectOffsetX, battle.effectOffsetY, battle.effectSprites, battle.effectState, false, false);
                battle.effectPlayer.update(battle.effectState);
                // effectState[4] reaching 0 ends the effect; the hero returns to its home x before
                // damage is applied.
                if (battle.effectState[4] == 0) {
                    GameView.heroes[battle.currentHero].x = battle.heroX[battle.currentHero];
                    battle.phase = 102;
                    return;
                }
                break;
            }
            case 102:
                // Damage is applied only once isReady holds; until then the phase stays 102 and
                // this repeats each frame.
                if (battle.isReady()) {
                    switch (GameView.heroes[battle.currentHero].actionType) {
                        case 0: {
                            // A positive hpChange heals, otherwise lowerHp gets the magnitude;
                            // zero calls lowerHp(0).
                            if (battle.hpChange > 0) {
                                battle.enemy[GameView.heroes[battle.currentHero].target - 10].raiseHp(battle.hpChange);
                                break;
                            }
                            battle.enemy[GameView.heroes[battle.currentHero].target - 10].lowerHp(-battle.hpChange);
                            break;
                        }
                        case 1:
                            switch (GameView.heroes[battle.currentHero].target) {
                                case 0:
                                case 1: {
                                    if (battle.hpChange > 0) {
                                        GameView.heroes[GameView.heroes[battle.currentHero].target].raiseHp(battle.hpChange);
                                        break;
                                    }
                                    GameView.heroes[GameView.heroes[battle.currentHero].target].lowerHp(-battle.hpChange);
                                    break;
                                }
                                case 10:
                                case 11: {
                                    if (battle.hpChange > 0) {
                                        battle.enemy[GameView.heroes[battle.currentHero].target - 10].raiseHp(battle.hpChange);
                                        break;
                                    }
                                    battle.enemy[GameView.heroes[battle.currentHero].target - 10].lowerHp(-battle.hpChange);
                                    break;
                                }
                            }
                            break;
                        case 2: {
                            // hpChanges is indexed by living enemies, not by slot. With enemy 0
                            // down and enemies 1 and 2 alive, hpChanges[0] goes to enemy 1 and
                            // hpChanges[1] to enemy 2, so the array must be filled with the same
                            // alive filter and order.
                            byte changeIndex = 0;
                            for (int j = 0; j < battle.enemy.length; ++j) {
                                if (battle.enemy[j].hp > 0) {
                                    if (battle.hpChanges[changeIndex] > 0) {
                                        battle.enemy[j].raiseHp(battle.hpChanges[changeIndex]);
                                    } else {
                                        battle.enemy[j].lowerHp(-battle.hpChanges[changeIndex]);
                                    }
                                    ++changeIndex;
                                }
                            }
                            break;
                        }
                        case 5:
                            for (byte slot = 0; slot < 2; ++slot) {
                                if (GameView.heroes[slot].present && GameView.heroes[slot].hp > 0) {
                                    if (battle.hpChange > 0) {
                                        GameView.heroes[slot].raiseHp(battle.hpChange);
                                    } else {
                                        GameView.heroes[slot].lowerHp(-battle.hpChange);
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

    // Picks how the defending hero reacts to an enemy attack
    private void chooseAction() {
        byte letter = 0;
        while (true) {
            final byte current = letter;
            if (current >= 3) {
                break;
            }
            // Clear the reaction of all three heroes so only the current defender carries one.
            GameView.heroes[current].reaction = -1;
            letter = (byte) (current + 1);
        }
        int n = -1;
        // Screen state 24 with the defend flag set always forces reaction 0 and skips every random
        // roll.
        if (((Screen) battle).state == 24 && battle.defendFlags[battle.defender] == 1) {
            n = 0;
        } else {
            // Counter chance in percent is 4 * (|speed difference| / 6 + 1), in integer maths. A
            // difference of 13 gives 4 * 3 = 12, so a roll below 12 counters. The enemy side
            // always uses enemyStats[0].speed.
            if (GameView.randomInRange(1, 100) < 4 * (Math.abs(GameView.heroes[battle.defender].getSpeed() - battle.enemyStats[0].speed) / 6 + 1)) {
                n = 2;
            }
            // Hero 0 at or below a third of max HP (integer division, so 100 gives 33) takes
            // reaction 1 on a roll below 40, overriding a counter.
            if (GameView.heroes[0].hp <= GameView.heroes[0].maxHp() / 3 && GameView.randomInRange(1, 100) < 40) {
                n = 1;
            }
            // Reaction 1 is dropped when hero 1 is the defender, absent or down, since it hands
            // the hit to hero 1.
            if (n == 1 && (battle.defender == 1 || !GameView.heroes[1].present || GameView.heroes[1].hp <= 0)) {
                n = -1;
            }
        }
        // Phase 102 is the default; reactions 0 and 1 override it with 103 below.
        battle.phase = 102;
        battle.reactionStep = 0;
        // With assist off, defender 1 gets no reaction at all, even a forced defend.
        if (!battle.view.assistEnabled && battle.defender == 1) {
            n = -1;
        }
        short enemyTypeIndex = 0;
        if (battle.enemyStats[battle.currentEnemy].buffed) {
            enemyTypeIndex += battle.enemyStats[battle.currentEnemy].buffValue;
        }
        if (battle.enemyStats[battle.currentEnemy].statusType == 3) {
            enemyTypeIndex += battle.enemyStats[battle.currentEnemy].statusValue;
        }
        // When buff and status-3 values cancel the enemy's power to zero or less, no reaction is
        // taken.
        if (battle.enemyStats[battle.currentEnemy].power - enemyTypeIndex <= 0) {
            n = -1;
        }
        GameView.heroes[battle.defender].reaction = (byte) n;
        switch (n) {
            case 0: {
                battle.actionText = "防御";
                battle.tick = 0;
                battle.phase = 103;
                break;
            }
            case 1: {
                battle.actionText = "宠物格挡";
                battle.tick = 0;
                battle.phase = 103;
                // The hit now lands on hero 1.
                battle.defender = 1;
                break;
            }
            case 2: {
                battle.actionText = "反击";
                break;
            }
        }
        // Only the counter and no-reaction cases show the damage number here, at the defender's
        // home position.
        if (n == 2 || n == -1) {
            showDamageNumber(battle.heroX[battle.defender], battle.heroY[battle.defender], -battle.lastDamage, GameView.colorTable[4][0]);
        }
    }

    // An enemy acts against the heroes
    public final void updateCombatEnemyFirst() {
        drawBackground();
        for (int index = 0; index < battle.playerCount; ++index) {
            if (battle.phase == 101) {
                if (battle.enemy[battle.currentEnemy].actionType == 0) {
                    // Only the hero whose index equals target - 10 shakes; the others stand at
                    // home.
                    if (battle.enemy[battle.currentEnemy].target - 10 == index && battle.enemy[battle.currentEnemy].animState[2] >= battle.enemy[battle.currentEnemy].hitFrameStart && battle.enemy[battle.currentEnemy].animState[2] < battle.enemy[battle.currentEnemy].hitFrameEnd) {
                        GameView.heroes[index].x += battle.tick % 2 == 0 ? 5 : -5;
                        GameView.heroes[index].pose = 2;
                    } else {
                        GameView.heroes[index].pose = 0;
                        GameView.heroes[index].x = battle.heroX[index];
                    }
                    GameView.heroes[index].drawSprite(battle.view, battle.view.images[GameView.heroes[index].imageIndex], false);
                } else if (battle.enemy[battle.currentEnemy].actionType == 1 || battle.enemy[battle.currentEnemy].actionType == 3 || battle.enemy[battle.currentEnemy].actionType == 4 || battle.enemy[battle.currentEnemy].actionType == 5) {
                    GameView.heroes[index].pose = 0;
                    GameView.heroes[index].drawSprite(battle.view, battle.view.images[GameView.heroes[index].imageIndex], false);
                } else if (battle.enemy[battle.currentEnemy].actionType == 2) {
                    if (battle.enemy[battle.currentEnemy].animState[2] >= battle.enemy[battle.currentEnemy].hitFrameStart && battle.enemy[battle.currentEnemy].animState[2] <= battle.enemy[battle.currentEnemy].hitFrameEnd) {
                        GameView.heroes[index].x += battle.tick % 2 == 0 ? 5 : -5;
                        GameView.heroes[index].pose = 2;
                    } else {
                        GameView.heroes[index].pose = 0;
                        GameView.heroes[index].x = battle.heroX[index];
                    }
                    GameView.heroes[index].drawSprite(battle.view, battle.view.images[GameView.heroes[index].imageIndex], false);
                }
            } else {
                GameView.heroes[index].pose = 0;
                GameView.heroes[index].x = battle.heroX[index];
                GameView.heroes[index].drawSprite(battle.view, battle.view.images[GameView.heroes[index].imageIndex], false);
            }
            // Unlike the hero turn, hero gauges are drawn in every phase.
            battle.view.drawGauge(battle.heroX[index], battle.heroY[index] + 32 + 3, 24, 5, GameView.colorTable[4][0], GameView.heroes[index].maxHp(), GameView.heroes[index].hp);
            GameView.heroes[index].drawStatus(battle.view);
        }
        byte letter = 0;
        while (true) {
            final byte slot = letter;
            if (slot >= battle.enemy.length) {
                break;
            }
            // Only the acting enemy shows its status, and not during its attack animation.
            if (battle.phase != 3 && slot == battle.currentEnemy) {
                battle.enemy[slot].drawStatus(battle.view);
            }
            boolean highlighted = false;
            // The acting enemy is drawn highlighted only while its attack animation runs.
            if (battle.phase == 3 && slot == battle.currentEnemy) {
                highlighted = true;
            }
            battle.enemy[slot].drawSprite(battle.view, battle.view.images[battle.enemy[slot].imageIndex], highlighted);
            letter = (byte) (slot + 1);
        }
        switch (battle.phase) {
            case 3: {
                if (battle.enemy[battle.currentEnemy].animState[1] == battle.enemy[battle.currentEnemy].lastFrame && battle.enemy[battle.currentEnemy].animState[4] == 0) {
                    battle.effectState = new int[5];
                    battle.effectState[1] = -1;
                    battle.effectPlayer.start(battle.enemy[battle.currentEnemy].effectId, 0, battle.effectState);
                    battle.enemy[battle.currentEnemy].pose = 0;
                    battle.phase = 101;
                    return;
                }
                break;
            }
            case 101: {
                if ((battle.effectState[2] == battle.enemy[battle.currentEnemy].flashFrames[0] || battle.effectState[2] == battle.enemy[battle.currentEnemy].flashFrames[1] || battle.effectState[2] == battle.enemy[battle.currentEnemy].flashFrames[2] || battle.effectState[2] == battle.enemy[battle.currentEnemy].flashFrames[3]) && battle.effectState[2] != 0) {
                    fillBlackScreen();
                }
                battle.effectPlayer.draw(battle.view.graphics, battle.effectOffsetX, battle.effectOffsetY, battle.effectSprites, battle.effectState, true, false);
                battle.effectPlayer.update(battle.effectState);
                if (battle.effectState[4] == 0) {
                    // Restore the acting enemy's home x before damage is applied.
                    battle.enemy[battle.currentEnemy].x = battle.enemyX[battle.currentEnemy];
                    battle.phase = 102;
                    return;
                }
                break;
            }
            case 102: {
                if (battle.isReady()) {
                    switch (battle.enemy[battle.currentEnemy].actionType) {
                        case 0: {
                            if (battle.hpChange > 0) {
                                // The hit goes to the hero at index target - 10.
                                GameView.heroes[battle.enemy[battle.currentEnemy].target - 10].raiseHp(battle.hpChange);
                                break;
                            }
                            GameView.heroes[battle.enemy[battle.currentEnemy].target - 10].lowerHp(-battle.hpChange);
                            break;
                        }
                        case 1:
                            switch (battle.enemy[battle.currentEnemy].target) {
                                case 0:
                                case 1: {
                                    if (battle.hpChange > 0) {
                                        battle.enemy[battle.enemy[battle.currentEnemy].target].raiseHp(battle.hpChange);
                                        break;
                                    }
                                    battle.enemy[battle.enemy[battle.currentEnemy].target].lowerHp(-battle.hpChange);
                                    break;
                                }
                                case 10:
                                case 11: {
                                    if (battle.hpChange > 0) {
                                        GameView.heroes[battle.enemy[battle.currentEnemy].target - 10].raiseHp(battle.hpChange);
                                        break;
                                    }
                                    GameView.heroes[battle.enemy[battle.currentEnemy].target - 10].lowerHp(-battle.hpChange);
                                    break;
                                }
                            }
                            break;
                        case 2: {
                            byte changeIndex = 0;
                            // Same packing as the enemy side: hpChanges holds one entry per living
                            // hero, in slot order, skipping fallen heroes.
                            for (int j = 0; j < battle.playerCount; ++j) {
                                if (GameView.heroes[j].hp > 0) {
                                    if (battle.hpChanges[changeIndex] > 0) {
                                        GameView.heroes[j].raiseHp(battle.hpChanges[changeIndex]);
                                    } else {
                                        GameView.heroes[j].lowerHp(-battle.hpChanges[changeIndex]);
                                    }
                                    ++changeIndex;
                                }
                            }
                            break;
                        }
                        case 5:
                            for (byte slot = 0; slot < 2; ++slot) {
                                if (battle.enemy[slot].present && battle.enemy[slot].hp > 0) {
                                    if (battle.hpChange > 0) {
                                        battle.enemy[slot].raiseHp(battle.hpChange);
                                    } else {
                                        battle.enemy[slot].lowerHp(-battle.hpChange);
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

    private void drawCursor(final int x, final int y) {
        battle.view.drawRegion(x, y, battle.view.images[6].getWidth(), battle.view.images[6].getHeight(), 0, 0, battle.view.images[6], 1);
    }

    public final void sortTurnOrder() {
        // Holds the speeds alongside turnOrder, for at most 20 units.
        int[] array = new int[20];
        // The sort covers turnCount entries but only present heroes are listed, so partySize must
        // equal the number of present heroes or stale entries are sorted in.
        battle.turnCount = battle.partySize + battle.enemyCount;
        int count = 0;
        for (int slot = 0; slot < 3; ++slot) {
            if (GameView.heroes[slot].present) {
                battle.turnOrder[count] = slot;
                array[count] = GameView.heroes[slot].getSpeed();
                if (GameView.heroes[slot].hp <= 0) {
                    GameView.heroes[slot].motion = 17;
                }
                ++count;
            }
        }
        // Enemies are listed as 10 + their index
        for (int slot = 0; slot < battle.enemyCount; ++slot) {
            battle.turnOrder[count] = 10 + slot;
            array[count] = battle.enemyStats[slot].speed;
            ++count;
        }
        // Fastest first
        for (int first = 0; first < battle.turnCount - 1; ++first) {
            for (int second = first + 1; second < battle.turnCount; ++second) {
                if (array[first] < array[second]) {
                    int speed = array[first];
                    array[first] = array[second];
                    array[second] = speed;
                    int unitId = battle.turnOrder[first];
                    battle.turnOrder[first] = battle.turnOrder[second];
                    battle.turnOrder[second] = unitId;
                }
            }
        }
        battle.turnIndex = 0;
        for (int slot = 0; slot < 3; ++slot) {
            // A hero counts as alive only when present with HP above 0; defend flags reset on
            // every sort.
            battle.aliveFlags[slot] = 1;
            if (!GameView.heroes[slot].present || GameView.heroes[slot].hp <= 0) {
                battle.aliveFlags[slot] = 0;
            }
            battle.defendFlags[slot] = 0;
        }
        // Fallen heroes are moved to 30 + their index
        for (int slot = 0; slot < battle.turnCount; ++slot) {
            if (battle.turnOrder[slot] < 10 && GameView.heroes[battle.turnOrder[slot]].hp <= 0) {
                GameView.heroes[battle.turnOrder[slot]].motion = 17;
                battle.turnOrder[slot] = 30 + battle.turnOrder[slot];
            }
        }
    }
}
