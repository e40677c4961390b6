/**
 * Drives battle turns. It builds the turn order and picks automatic actions, and it advances to
 * the next actor. Party members are referred to by index 0..2 and enemies by 10 + index, both in
 * turnOrder and in targetId.
 */
public final class BattleController {
    GameState battle = null;
    boolean actionPending = false;
    boolean subMenuOpen = false;
    boolean alternate = false;
    boolean active;
    byte phase;

    private boolean trySelectAction() {
        this.battle.actionBase = 0;
        // A slot count of -1 means the unit has no automatic action. Returning false makes
        // chooseAction2 fall back to prepareTurn.
        if (this.battle.unitSlots[this.battle.currentUnit] == -1) {
            return false;
        }
        if (this.battle.actionTable != null) {
            this.battle.actionSub = (byte) GameView.randomInRange(0, this.battle.unitSlots[this.battle.currentUnit]);
        }
        if (this.battle.actionTable != null
                && this.battle.actionTable[this.battle.currentUnit][this.battle.actionBase + this.battle.actionSub] != 0) {
            // Every unit owns 4 consecutive skill rows, so a skill's row is actionBase + actionSub
            // + currentUnit * 4. For example, unit 1 with actionSub 2 uses row 6.
            if (GameView.players[this.battle.currentUnit].level < this.battle.skills.requiredLevel[this.battle.actionBase
                    + this.battle.actionSub + this.battle.currentUnit * 4]) {
                return false;
            }
            // A healing skill is rejected when both party members are at or above two thirds of
            // max HP. The multiplication runs before the division, so maxHp 100 gives a threshold
            // of 66.
            if (this.battle.skills.category[this.battle.actionBase + this.battle.actionSub + this.battle.currentUnit * 4] == 1
                    && GameView.players[0].currentHp >= GameView.players[0].getMaxHp() * 2 / 3
                    && GameView.players[1].currentHp >= GameView.players[1].getMaxHp() * 2 / 3) {
                return false;
            }
            this.battle.turnCounter = 0;
            byte argCount = this.battle.skills.argCount[this.battle.actionBase + this.battle.actionSub + this.battle.currentUnit * 4];
            this.battle.actionStep = 0;
            this.battle.actionPower = this.battle.skills.startLevel[this.battle.actionBase + this.battle.actionSub + this.battle.currentUnit * 4];
            this.battle.actionLevel = this.battle.actionPower;
            this.battle.actionArgs = new byte[argCount];
            for (int i = 0; i < argCount; i++) {
                this.battle.actionArgs[i] = (byte) GameView.randomInRange(0, 3);
            }
            // setupAction rebuilds actionChoices, so it has to run before choiceIndex is picked
            // below. It also resets choiceIndex to 0, which the code that follows overwrites.
            setupAction(argCount);
            GameState owner;
            byte index;
            if (this.battle.skills.category[this.battle.actionBase + this.battle.actionSub + this.battle.currentUnit * 4] == 1) {
                // Healing-type action: pick the first party member below two thirds of max HP
                if (GameView.players[0].currentHp < GameView.players[0].getMaxHp() * 2 / 3) {
                    owner = this.battle;
                    index = 0;
                    owner.choiceIndex = index;
                } else if (GameView.players[1].currentHp < GameView.players[1].getMaxHp() * 2 / 3) {
                    owner = this.battle;
                    index = 1;
                    owner.choiceIndex = index;
                }
            } else {
                owner = this.battle;
                // This needs actionChoices to hold at least one entry. For categories 0 and 2,
                // that means at least one living enemy.
                index = (byte) GameView.randomInRange(0, this.battle.actionChoices.length - 1);
                owner.choiceIndex = index;
            }
            this.battle.actionChosen = true;
            // The chosen target is stored on the unit now and acted on later, when performAction
            // reaches this unit in the turn order.
            GameView.players[this.battle.currentUnit].targetId = this.battle.actionChoices[this.battle.choiceIndex];
            nextUnit();
            return true;
        }
        return false;
    }

    /**
     * The effectRate parameter receives the skill's arg count from trySelectAction. Every field
     * below is copied from the same skill row, so the row index must not change during this call.
     */
    private void setupAction(byte effectRate) {
        GameView.players[this.battle.currentUnit].actionMode = 1;
        // targetSide is 0 only when skills.isFixed is false and player 0's autoFlag is 1; in every
        // other case it is 1.
        GameView.players[this.battle.currentUnit].targetSide = (byte) (!this.battle.skills.isFixed && GameView.players[0].autoFlag == 1 ? 0 : 1);
        GameView.players[this.battle.currentUnit].effectRate = effectRate;
        GameView.players[this.battle.currentUnit].skillLevel = this.battle.actionLevel;
        GameView.players[this.battle.currentUnit].category = this.battle.skills.category[this.battle.actionBase + this.battle.actionSub + this.battle.currentUnit * 4];
        GameView.players[this.battle.currentUnit].barValue = this.battle.skills.barValue[this.battle.actionBase + this.battle.actionSub + this.battle.currentUnit * 4];
        GameView.players[this.battle.currentUnit].infoLabel = this.battle.skills.infoLabel[this.battle.actionBase + this.battle.actionSub + this.battle.currentUnit * 4];
        GameView.players[this.battle.currentUnit].requiredLevel = this.battle.skills.requiredLevel[this.battle.actionBase + this.battle.actionSub + this.battle.currentUnit * 4];
        GameView.players[this.battle.currentUnit].effectName = this.battle.skills.effectName[this.battle.actionBase + this.battle.actionSub + this.battle.currentUnit * 4];
        GameView.players[this.battle.currentUnit].animTicks = this.battle.skills.animTicks[this.battle.actionBase + this.battle.actionSub + this.battle.currentUnit * 4];
        GameView.players[this.battle.currentUnit].pageIndex = this.battle.skills.pageIndex[this.battle.actionBase + this.battle.actionSub + this.battle.currentUnit * 4];
        GameView.players[this.battle.currentUnit].labelIndex = this.battle.skills.labelIndex[this.battle.actionBase + this.battle.actionSub + this.battle.currentUnit * 4];
        GameView.players[this.battle.currentUnit].gridColor = this.battle.enemyColors[this.battle.actionBase + this.battle.actionSub + this.battle.currentUnit * 4];
        GameView.players[this.battle.currentUnit].messageText = this.battle.skills.messageText[this.battle.actionBase + this.battle.actionSub + this.battle.currentUnit * 4];
        Unit unit;
        byte crit;
        // The chance value is compared with <= against a roll taken once per action setup. The
        // result is stored as a 0/1 critFlag, not as a boolean.
        if (GameView.randomInRange(0, 100) <= this.battle.skills.chance[this.battle.actionBase + this.battle.actionSub + this.battle.currentUnit * 4]) {
            unit = GameView.players[this.battle.currentUnit];
            crit = 1;
        } else {
            unit = GameView.players[this.battle.currentUnit];
            crit = 0;
        }
        unit.critFlag = crit;
        GameView.players[this.battle.currentUnit].dodgeRoll = (byte) GameView.randomInRange(1, 100);
        GameView.players[this.battle.currentUnit].spreadA = (byte) GameView.randomInRange(95, 105);
        GameView.players[this.battle.currentUnit].spreadB = (byte) GameView.randomInRange(95, 105);
        byte statIndex = 0;
        while (true) {
            byte slot = statIndex;
            if (statIndex >= 4) {
                break;
            }
            // Exactly 4 stat values are copied from the enemyStats row that shares this skill's
            // row index.
            GameView.players[this.battle.currentUnit].statValues[slot] = this.battle.enemyStats[this.battle.actionBase + this.battle.actionSub + this.battle.currentUnit * 4][slot];
            statIndex = (byte) (slot + 1);
        }
        // Target ids: party members keep their index, enemies are stored as 10 + index
        switch (this.battle.skills.category[this.battle.actionBase + this.battle.actionSub + this.battle.currentUnit * 4]) {
            // Categories 0 and 2 list living enemies only, in enemy order, stored as 10 + index.
            case 0:
            case 2:
                {
                    byte count = 0;
                    for (int i = 0; i < this.battle.enemies.length; i++) {
                        if (this.battle.enemies[i].currentHp > 0) {
                            count++;
                        }
                    }
                    this.battle.actionChoices = new byte[count];
                    byte writePos = 0;
                    byte scanPos = 0;
                    while (true) {
                        byte slot = scanPos;
                        if (scanPos >= this.battle.enemies.length) {
                            break;
                        }
                        if (this.battle.enemies[slot].currentHp > 0) {
                            byte[] list = this.battle.actionChoices;
                            byte slot2 = writePos;
                            writePos++;
                            list[slot2] = (byte) (10 + slot);
                        }
                        scanPos = (byte) (slot + 1);
                    }
                    break;
                }
            // Category 1 lists every party slot whether alive or not. So actionChoices[i] == i,
            // which the healing choice in trySelectAction relies on.
            case 1:
                {
                    byte count = 0;
                    for (int i = 0; i < this.battle.playerCount; i++) {
                        count++;
                    }
                    this.battle.actionChoices = new byte[count];
                    byte writePos = 0;
                    byte scanPos = 0;
                    while (true) {
                        byte slot = scanPos;
                        if (scanPos >= this.battle.playerCount) {
                            break;
                        }
                        byte[] list = this.battle.actionChoices;
                        byte slot2 = writePos;
                        writePos++;
                        list[slot2] = slot;
                        scanPos = (byte) (slot + 1);
                    }
                    break;
                }
            // Categories 3 and 4 list living party members first and then living enemies. The
            // count loops above must apply the same HP test, or the array size will not match the
            // number of writes.
            case 3:
            case 4:
                {
                    byte count = 0;
                    for (int i = 0; i < this.battle.playerCount; i++) {
                        if (GameView.players[i].currentHp > 0) {
                            count++;
                        }
                    }
                    for (int i = 0; i < this.battle.enemies.length; i++) {
                        if (this.battle.enemies[i].currentHp > 0) {
                            count++;
                        }
                    }
                    this.battle.actionChoices = new byte[count];
                    byte writePos = 0;
                    byte scanPos = 0;
                    while (true) {
                        byte slot = scanPos;
                        if (scanPos >= this.battle.playerCount) {
                            break;
                        }
                        if (GameView.players[slot].currentHp > 0) {
                            byte[] list = this.battle.actionChoices;
                            byte slot2 = writePos;
                            writePos++;
                            list[slot2] = slot;
                        }
                        scanPos = (byte) (slot + 1);
                    }
                    byte slot = 0;
                    while (true) {
                        byte slot2 = slot;
                        if (slot >= this.battle.enemies.length) {
                            break;
                        }
                        if (this.battle.enemies[slot2].currentHp > 0) {
                            byte[] list = this.battle.actionChoices;
                            byte slot3 = writePos;
                            writePos++;
                            list[slot3] = (byte) (10 + slot2);
                        }
                        slot = (byte) (slot2 + 1);
                    }
                    break;
                }
            // An unknown category returns without rebuilding actionChoices or resetting
            // choiceIndex, so the previous list stays in place.
            default:
                return;
        }
        this.battle.choiceIndex = 0;
    }

    private void chooseAction2() {
        if (!trySelectAction()) {
            prepareTurn();
        }
    }

    /**
     * Only units with HP above 0 get a turn. The array sizes come from the first two counting
     * loops, so the fill loops must use the same HP test.
     */
    public final void buildTurnOrder() {
        byte total = 0;
        byte playerScan = 0;
        while (true) {
            byte playerCur = playerScan;
            if (playerScan >= this.battle.playerCount) {
                break;
            }
            if (GameView.players[playerCur].currentHp > 0) {
                total++;
            }
            playerScan = (byte) (playerCur + 1);
        }
        byte enemyScan = 0;
        while (true) {
            byte enemyCur = enemyScan;
            if (enemyScan >= this.battle.enemies.length) {
                break;
            }
            if (this.battle.enemies[enemyCur].currentHp > 0) {
                total++;
            }
            enemyScan = (byte) (enemyCur + 1);
        }
        this.battle.turnOrder = new byte[total];
        byte[] priorities = new byte[total];
        byte writePos = 0;
        // playerFirst decides which side is written first, which is the order units keep before
        // sorting.
        if (this.battle.playerFirst) {
            byte scan = 0;
            while (true) {
                byte cur = scan;
                if (scan >= this.battle.playerCount) {
                    break;
                }
                if (GameView.players[cur].currentHp > 0) {
                    this.battle.turnOrder[writePos] = cur;
                    // priorities runs parallel to turnOrder. Every swap in the sort must move both
                    // arrays together, or units will pick up the wrong priority.
                    priorities[writePos] = GameView.players[cur].getElement();
                    writePos++;
                }
                scan = (byte) (cur + 1);
            }
            byte eScan = 0;
            while (true) {
                byte eCur = eScan;
                if (eScan >= this.battle.enemies.length) {
                    break;
                }
                if (this.battle.enemies[eCur].currentHp > 0) {
                    this.battle.turnOrder[writePos] = (byte) (10 + eCur);
                    priorities[writePos] = this.battle.enemies[eCur].getElement();
                    writePos++;
                }
                eScan = (byte) (eCur + 1);
            }
        } else {
            byte scan = 0;
            while (true) {
                byte cur = scan;
                if (scan >= this.battle.enemies.length) {
                    break;
                }
                if (this.battle.enemies[cur].currentHp > 0) {
                    this.battle.turnOrder[writePos] = (byte) (10 + cur);
                    priorities[writePos] = this.battle.enemies[cur].getElement();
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
                if (GameView.players[pCur].currentHp > 0) {
                    this.battle.turnOrder[writePos] = pCur;
                    priorities[writePos] = GameView.players[pCur].getElement();
                    writePos++;
                }
                pScan = (byte) (pCur + 1);
            }
        }
        // Sort the turn order by priority, highest first
        byte outer = 0;
        while (true) {
            byte sortI = outer;
            // The comparison is done in int, so when total is 0 the bound is -1 and the sort is
            // skipped. A single unit is likewise left as it is.
            if (outer >= total - 1) {
                break;
            }
            byte sortJ;
            for (byte k = sortI; (sortJ = (byte) (k + 1)) < total; k = sortJ) {
                // A swap happens only for a strictly higher priority, so units with equal
                // getElement() values are never swapped against each other directly.
                if (priorities[sortI] < priorities[sortJ]) {
                    byte tmpPriority = priorities[sortI];
                    priorities[sortI] = priorities[sortJ];
                    priorities[sortJ] = tmpPriority;
                    byte tmpOrder = this.battle.turnOrder[sortI];
                    this.battle.turnOrder[sortI] = this.battle.turnOrder[sortJ];
                    this.battle.turnOrder[sortJ] = tmpOrder;
                }
            }
            outer = (byte) (sortI + 1);
        }
        // turnIndex restarts at 0, so the first nextTurn call skips the after-action block and
        // takes turnOrder[0].
        this.battle.turnCount = total;
        this.battle.turnIndex = 0;
    }

    public final void nextTurn() {
        // A turnIndex above zero means the unit at turnIndex - 1 has just acted. Its after-action
        // effects resolve here, before the index moves on.
        if (this.battle.turnIndex > 0 && this.battle.turnIndex <= this.battle.turnCount) {
            Object placeholder = null;
            byte slot;
            Unit[] units;
            int unitIndex;
            // The win/lose checks run in a different order depending on which side just acted. If
            // both sides are wiped out at once, the side that just acted wins: defeat is checked
            // first after an enemy's turn and victory first after a party member's turn.
            if ((slot = this.battle.turnOrder[this.battle.turnIndex - 1]) >= 10) {
                if (countAliveAllies() == 0) {
                    this.battle.showMessage("\u6218\u6597\u5931\u8d25!", 1);
                    return;
                }
                if (countAliveEnemies() == 0) {
                    this.battle.showMessage("\u6218\u6597\u80dc\u5229!");
                    return;
                }
                units = this.battle.enemies;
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
            // This returns with state -2 and without advancing turnIndex, so the same unit is
            // examined again on the next call. The attacked flag is what stops this damage from
            // being applied a second time on that re-entry.
            if ((unit = units[unitIndex]).kind == 3 && unit.currentHp > 0 && !unit.attacked) {
                unit.attacked = true;
                unit.applyDamage(unit.attackValue);
                short posX = 0;
                short posY = 0;
                short[] posYs;
                int index;
                // Only slots 0..2 and 10..12 have screen positions. Any other slot leaves the text
                // at (0, 0).
                switch (slot) {
                    case 0:
                    case 1:
                    case 2:
                        posX = this.battle.skillX[slot];
                        posYs = this.battle.skillY;
                        index = slot;
                        posY = posYs[index];
                        break;
                    case 10:
                    case 11:
                    case 12:
                        posX = this.battle.itemX[slot - 10];
                        posYs = this.battle.itemY;
                        index = slot - 10;
                        posY = posYs[index];
                        break;
                    default:
                        break;
                }
                showDamageText(posX, posY, unit.attackValue, GameView.colorTable[6][0]);
                this.battle.state = -2;
                return;
            }
            // Each trigger bumps counterCount, and counterReady is cleared once it reaches 3, so
            // this effect fires at most three times while counterReady stays false. The countered
            // flag prevents a repeat on the re-entry caused by the early return below.
            if (unit.counterReady && unit.currentHp > 0 && !unit.countered) {
                unit.counterCount++;
                if (unit.counterCount >= 3) {
                    unit.counterReady = false;
                }
                unit.countered = true;
                unit.applyDamage(unit.counterValue);
                short posX = 0;
                short posY = 0;
                short[] posYs;
                int index;
                switch (slot) {
                    case 0:
                    case 1:
                    case 2:
                        posX = this.battle.skillX[slot];
                        posYs = this.battle.skillY;
                        index = slot;
                        posY = posYs[index];
                        break;
                    case 10:
                    case 11:
                    case 12:
                        posX = this.battle.itemX[slot - 10];
                        posYs = this.battle.itemY;
                        index = slot - 10;
                        posY = posYs[index];
                        break;
                    default:
                        break;
                }
                showDamageText(posX, posY, unit.counterValue, GameView.colorTable[4][0]);
                this.battle.state = -2;
                return;
            }
        }
        // The round is over. Command input starts with party member 0, or with member 1 when
        // member 0 is down.
        if (this.battle.turnIndex >= this.battle.turnCount) {
            this.battle.currentUnit = 0;
            if (GameView.players[0].currentHp <= 0) {
                this.battle.currentUnit = 1;
            }
            enterCommandState();
            return;
        }
        // The index is advanced before the action runs, so the next call to nextTurn treats this
        // unit as the one that just acted.
        byte slot = this.battle.turnOrder[this.battle.turnIndex];
        this.battle.turnIndex++;
        if (slot >= 10) {
            performAction2((byte) (slot - 10));
            return;
        }
        performAction(slot);
    }

    private void performAction(byte unitIndex) {
        // A downed actor is skipped by recursing into nextTurn. Because turnIndex has already
        // advanced, every skip consumes one entry.
        if (GameView.players[unitIndex].currentHp <= 0) {
            nextTurn();
            return;
        }
        // A targetId other than -1 is expected to be 0..2 or 10..12. Any other value leaves target
        // null.
        if (GameView.players[unitIndex].targetId != -1) {
            Unit target = null;
            Unit[] list;
            int id;
            switch (GameView.players[unitIndex].targetId) {
                case 0:
                case 1:
                case 2:
                    list = GameView.players;
                    id = GameView.players[unitIndex].targetId;
                    target = list[id];
                    break;
                case 10:
                case 11:
                case 12:
                    list = this.battle.enemies;
                    id = GameView.players[unitIndex].targetId - 10;
                    target = list[id];
                    break;
                default:
                    break;
            }
            // If the chosen target is already at 0 HP, the turn is skipped. Action mode 2 is the
            // exception: it proceeds against such a target.
            if (target.currentHp <= 0 && GameView.players[unitIndex].actionMode != 2) {
                nextTurn();
                return;
            }
        }
        this.battle.currentUnit = unitIndex;
        GameState owner;
        byte nextState;
        switch (GameView.players[this.battle.currentUnit].actionMode) {
            case 0:
                GameView.players[this.battle.currentUnit].state = 4;
                this.battle.nextAnimation = 101;
                owner = this.battle;
                nextState = 114;
                break;
            case 1:
                // prepareAttack takes over the state change, so this case returns without reaching
                // the owner.state assignment at the end.
                prepareAttack(GameView.players[this.battle.currentUnit], true);
                return;
            case 2:
                {
                    Unit.playSound(GameView.players[this.battle.currentUnit].actionPower);
                    short posX = 0;
                    short posY = 0;
                    GameState battleRef;
                    Unit[] list;
                    int id;
                    switch (GameView.players[this.battle.currentUnit].targetId) {
                        case 0:
                        case 1:
                        case 2:
                            posX = this.battle.skillX[GameView.players[this.battle.currentUnit].targetId];
                            posY = this.battle.skillY[GameView.players[this.battle.currentUnit].targetId];
                            battleRef = this.battle;
                            list = GameView.players;
                            id = GameView.players[this.battle.currentUnit].targetId;
                            battleRef.targetUnit = list[id];
                            break;
                        case 10:
                        case 11:
                        case 12:
                            posX = this.battle.itemX[GameView.players[this.battle.currentUnit].targetId - 10];
                            posY = this.battle.itemY[GameView.players[this.battle.currentUnit].targetId - 10];
                            battleRef = this.battle;
                            list = this.battle.enemies;
                            id = GameView.players[this.battle.currentUnit].targetId - 10;
                            battleRef.targetUnit = list[id];
                            break;
                        default:
                            break;
                    }
                    // When useFlag is 0, the action plays immediately at the target position, and
                    // neither the battle state nor targetX/targetY is changed.
                    if (GameView.players[this.battle.currentUnit].useFlag == 0) {
                        GameView.playAction(GameView.players[this.battle.currentUnit].stats, posX, posY, true);
                        return;
                    }
                    this.battle.targetX = posX;
                    this.battle.targetY = posY;
                    GameView.players[this.battle.currentUnit].state = 5;
                    this.battle.actor = GameView.players[this.battle.currentUnit];
                    this.battle.nextAnimation = 101;
                    owner = this.battle;
                    nextState = -4;
                    break;
                }
            case 3:
                {
                    GameView.players[this.battle.currentUnit].applyAction((int) GameView.players[this.battle.currentUnit].stats[7], (int) this.battle.currentUnit);
                    GameView.players[this.battle.currentUnit].displayIndex = GameView.players[this.battle.currentUnit].displayBase;
                    byte statIndex = 0;
                    while (true) {
                        byte slot = statIndex;
                        if (statIndex >= 6) {
                            break;
                        }
                        GameView.players[this.battle.currentUnit].savedStats[slot] = GameView.players[this.battle.currentUnit].baseStats[slot];
                        statIndex = (byte) (slot + 1);
                    }
                    nextTurn();
                    return;
                }
            case 4:
                GameView.players[this.battle.currentUnit].finished = 1;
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
                    // and the actor's useFlag is nonzero.
                    if ((itemId = this.battle.enemies[0].itemId) != -1 && GameView.players[this.battle.currentUnit].useFlag != 0) {
                        this.alternate = true;
                        boolean added = GameView.players[0].addItem(itemId, 1);
                        GameView.players[0].removeItem(itemId);
                        String stolenName = Unit.lastStolenName;
                        this.battle.message = new StringBuffer().append("\u5077\u5f97 ").append(stolenName).toString();
                        // When addItem reports failure, the message gets an extra suffix and
                        // stolenItem is left unchanged.
                        if (!added) {
                            StringBuffer sb = new StringBuffer();
                            GameState battleRef = this.battle;
                            battleRef.message = sb.append(battleRef.message)
                                    .append(",\u80cc\u5305\u653e\u4e0d\u4e0b\u53ea\u597d\u4e22\u5f03").toString();
                        } else {
                            this.battle.stolenItem = itemId;
                        }
                    } else {
                        this.battle.message = "\u5077\u76d7\u5931\u8d25";
                    }
                    // Success and failure both end in the same animation state, -13; only the
                    // message differs.
                    this.active = true;
                    this.battle.actor = GameView.players[this.battle.currentUnit];
                    GameView.players[this.battle.currentUnit].state = 6;
                    this.battle.nextAnimation = 101;
                    owner = this.battle;
                    nextState = -13;
                    break;
                }
            case 8:
                {
                    // Mode 8 assumes targetId is an enemy id, 10..12. The position and target are
                    // both looked up at targetId - 10.
                    short posX = this.battle.itemX[GameView.players[this.battle.currentUnit].targetId - 10];
                    short posY = this.battle.itemY[GameView.players[this.battle.currentUnit].targetId - 10];
                    this.battle.targetUnit = this.battle.enemies[GameView.players[this.battle.currentUnit].targetId - 10];
                    this.battle.targetX = posX;
                    this.battle.targetY = posY;
                    GameView.players[this.battle.currentUnit].state = 5;
                    this.battle.actor = GameView.players[this.battle.currentUnit];
                    // reset() runs before the actor's attack and stats are read, so computeDamage
                    // sees the post-reset values. Its result then replaces stats[0].
                    this.battle.actor.reset();
                    short attack = this.battle.actor.getAttack();
                    short defense = this.battle.targetUnit.getDefense();
                    short stat0 = this.battle.actor.stats[0];
                    short stat1 = this.battle.actor.stats[1];
                    short stat2 = this.battle.actor.stats[2];
                    byte autoFlag = this.battle.actor.autoFlag;
                    short stat3 = this.battle.actor.stats[3];
                    short stat4 = this.battle.actor.stats[4];
                    byte element = this.battle.targetUnit.getElement();
                    byte rank = this.battle.actor.bonus;
                    byte level = (byte) this.battle.actor.magic;
                    this.battle.actor.stats[0] = computeDamage(attack, defense, stat0, stat1, stat2, autoFlag, stat3, stat4, element, rank, level);
                    this.battle.nextAnimation = 101;
                    owner = this.battle;
                    nextState = -10;
                    break;
                }
            default:
                return;
        }
        // Only modes 0, 2, 7 and 8 reach this point. Every other mode has already returned or
        // handed off to nextTurn.
        owner.state = nextState;
    }
}
