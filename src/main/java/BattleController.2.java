// BattleController — battle state-machine input handlers
public final class BattleController {
    /**
     * State changes cast battle to StateScreen, so the object assigned here must be one, or the
     * cast throws ClassCastException.
     */
    GameState battle = null;
    boolean armed = false;
    boolean actionPending = false;
    boolean subMenuOpen = false;
    boolean alternate = false;
    /**
     * phase holds 0 or 1 while subMenuOpen is set. It cycles with keys -2 and -1 in state 27.
     */
    byte phase;
    boolean active2;
    boolean active;

    /**
     * Handles one key press according to the battle screen state. Each branch changes only
     * cursors, flags or the state of battle and the acting player, then returns. Unknown states
     * and keys do nothing. Wrapping cursors need the arrays they index to be non-empty.
     */
    public final void handleKey(byte state, int keyCode) {
        switch (state) {
            case -1:
                switch (keyCode) {
                    case -7:
                        ((StateScreen) this.battle).state = 27;
                        return;
                    case -5:
                        this.battle.turnDone = true;
                        commitTarget();
                        nextUnit();
                        return;
                    case -2:
                        // enemyIndex wraps within 0 and party.length - 1 in both directions.
                        this.battle.enemyIndex = (byte) (this.battle.enemyIndex + 1);
                        if (this.battle.enemyIndex > this.battle.party.length - 1) {
                            this.battle.enemyIndex = 0;
                        }
                        return;
                    case -1:
                        this.battle.enemyIndex = (byte) (this.battle.enemyIndex - 1);
                        if (this.battle.enemyIndex < 0) {
                            this.battle.enemyIndex = (byte) (this.battle.party.length - 1);
                        }
                        return;
                    default:
                        return;
                }
            case 27: {
                byte select = GameView.players[this.battle.actorIndex].unitClass;
                int menuCount = GameState.menuItems.length;
                switch (keyCode) {
                    case -6:
                    case -5:
                        switch (this.battle.menuIndex) {
                            case 0:
                                if (this.subMenuOpen) {
                                    switch (this.phase) {
                                        case 0:
                                            if (this.battle.autoBattle) {
                                                this.subMenuOpen = false;
                                                (GameView.players[this.battle.actorIndex]).actionKind = this.alternate ? 0 : (byte) (GameView.randomInRange(1, Math.max(2, Math.abs((GameView.players[this.battle.actorIndex]).level - (this.battle.enemyUnits[0]).level))) == 1 ? 1 : 0);
                                                (GameView.players[this.battle.actorIndex]).actionOffset = 7;
                                                nextUnit();
                                                return;
                                            } else {
                                                trySteal();
                                                return;
                                            }
                                        case 1:
                                            // Phase 1 acts only outside auto battle. It raises
                                            // pendingHit, sets the actor's animState to 4 and
                                            // stateCode to 101, and enters state -35. In auto
                                            // battle the key does nothing and all flags stay as
                                            // they are.
                                            if (!this.battle.autoBattle) {
                                                Unit.pendingHit = true;
                                                (GameView.players[this.battle.actorIndex]).animState = 4;
                                                this.battle.stateCode = 101;
                                                ((StateScreen) this.battle).state = -35;
                                            }
                                            return;
                                        default:
                                            return;
                                    }
                                } else {
                                    // armed is copied into actionPending here because the lines
                                    // after this switch clear armed. Reading armed later would
                                    // always see false.
                                    this.actionPending = this.armed;
                                    enterResultLinesMenu();
                                }
                                break;
                            case 1:
                                this.armed = false;
                                this.subMenuOpen = false;
                                this.battle.itemMenuActive = true;
                                this.battle.itemScroll = 0;
                                this.battle.itemCursor = 0;
                                this.battle.itemSelected = false;
                                this.battle.itemPage = 0;
                                this.battle.itemTimer = 0;
                                ((StateScreen) this.battle).state = 11;
                                break;
                            case 2:
                                this.armed = false;
                                this.subMenuOpen = false;
                                // Without a spellTable the confirm ends here, after armed and
                                // subMenuOpen have already been cleared.
                                if (this.battle.spellTable == null) {
                                    return;
                                }
                                this.battle.spellOffset = 0;
                                this.battle.spellPage = 0;
                                ((StateScreen) this.battle).state = 74;
                                break;
                            case 3:
                                this.armed = false;
                                this.subMenuOpen = false;
                                this.battle.commandIndex = 0;
                                ((StateScreen) this.battle).state = 119;
                                break;
                            default:
                                break;
                        }
                        // Every confirm path that reaches this point leaves armed and subMenuOpen
                        // false. Only the sub-menu phase branches return earlier and keep them.
                        this.armed = false;
                        this.subMenuOpen = false;
                        return;
                    case -4:
                        if (this.battle.menuIndex == 0) {
                            // On entry 0 the flags depend on class. Class 1 with guildLevel 3 or
                            // more arms the action. Classes 5 and 6 open the two-phase sub menu at
                            // phase 0, except for the actor at index 1.
                            if ((GameView.players[this.battle.actorIndex]).guildLevel >= 3 && select == 1) {
                                this.armed = true;
                            }
                            if ((select == 5 || select == 6) && this.battle.actorIndex != 1) {
                                this.subMenuOpen = true;
                                this.phase = 0;
                            }
                        }
                        // Like confirm, key -4 opens the spell and command states directly, but it
                        // keeps the armed and subMenuOpen values set above.
                        if (this.battle.menuIndex == 2 && this.battle.spellTable != null) {
                            this.battle.spellOffset = 0;
                            this.battle.spellPage = 0;
                            ((StateScreen) this.battle).state = 74;
                        }
                        if (this.battle.menuIndex == 3) {
                            this.battle.commandIndex = 0;
                            ((StateScreen) this.battle).state = 119;
                            return;
                        }
                        return;
                    case -3:
                        if (this.battle.menuIndex == 0) {
                            // The reverse key undoes those flags for the same classes and does not
                            // move the cursor.
                            if (select == 5 || select == 6) {
                                this.subMenuOpen = false;
                            }
                            if ((GameView.players[this.battle.actorIndex]).guildLevel >= 3 && select == 1) {
                                this.armed = false;
                                return;
                            }
                            return;
                        }
                        return;
                    case -2:
                        if (this.subMenuOpen) {
                            // While the sub menu is open, this key only cycles phase between 0 and
                            // 1, and menuIndex stays put.
                            this.phase = (byte) (this.phase + 1);
                            if (this.phase > 1) {
                                this.phase = 0;
                                return;
                            }
                            return;
                        }
                        // Moving the menu cursor drops armed and subMenuOpen, so they hold only
                        // while the cursor stays on entry 0.
                        this.battle.menuIndex = (byte) (this.battle.menuIndex + 1);
                        this.armed = false;
                        this.subMenuOpen = false;
                        if (this.battle.menuIndex > menuCount - 1) {
                            this.battle.menuIndex = 0;
                        }
                        if (this.battle.menuIndex == 2) {
                            // Landing on entries 2 and 3 sets spellOffset or commandIndex to -1.
                            // Confirming resets them to 0 before state 74 or 119 is entered. State
                            // 74 sets the same -1 when it is left.
                            this.battle.spellOffset = -1;
                        }
                        if (this.battle.menuIndex == 3) {
                            this.battle.commandIndex = -1;
                            return;
                        }
                        return;
                    case -1:
                        if (this.subMenuOpen) {
                            this.phase = (byte) (this.phase - 1);
                            if (this.phase < 0) {
                                this.phase = 1;
                                return;
                            }
                            return;
                        }
                        this.battle.menuIndex = (byte) (this.battle.menuIndex - 1);
                        this.armed = false;
                        this.subMenuOpen = false;
                        if (this.battle.menuIndex < 0) {
                            this.battle.menuIndex = (byte) (menuCount - 1);
                        }
                        if (this.battle.menuIndex == 2) {
                            this.battle.spellOffset = -1;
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
            case 32:
                switch (keyCode) {
                    case -5:
                        ((StateScreen) this.battle).state = 27;
                        return;
                    default:
                        return;
                }
            case 33:
                switch (keyCode) {
                    case -5:
                        attackCurrent();
                        return;
                    default:
                        return;
                }
            case 42:
                switch (keyCode) {
                    case -7:
                        ((StateScreen) this.battle).state = 27;
                        return;
                    case -5:
                        // In autoMode no roll is made, and attackHits keeps whatever value it had
                        // before. Command 2 in state 119 switches autoMode on. Otherwise a draw
                        // from 1..100 hits when it is at most the clamped rate, so a rate of 65
                        // means draws 1..65 hit.
                        if (!this.battle.autoMode) {
                            boolean applied;
                            GameState gameState = this.battle;
                            int value = GameView.randomInRange(1, 100);
                            int rate = clampRate((this.battle.enemies[this.battle.enemyIndex]).rate, (GameView.players[this.battle.actorIndex]).accuracy);
                            if (value <= rate) {
                                applied = true;
                            } else {
                                applied = false;
                            }
                            gameState.attackHits = applied;
                        }
                        performAttack();
                        return;
                    case -2: {
                        // Step to the previous enemy that is still alive, wrapping around
                        this.battle.enemyIndex = (byte) (this.battle.enemyIndex - 1);
                        // This needs at least one enemy with hp above 0, because the loop ends
                        // only on a living one. An index of -1 wraps to the last enemy, and dead
                        // enemies are stepped over.
                        boolean step = this.battle.enemyIndex >= 0;
                        while (true) {
                            if (!step) {
                                this.battle.enemyIndex = (byte) (this.battle.enemies.length - 1);
                            }
                            if (this.battle.enemies[this.battle.enemyIndex].hp <= 0) {
                                this.battle.enemyIndex = (byte) (this.battle.enemyIndex - 1);
                                step = this.battle.enemyIndex >= 0;
                            } else {
                                return;
                            }
                        }
                    }
                    case -1: {
                        // Step to the next enemy that is still alive, wrapping around
                        this.battle.enemyIndex = (byte) (this.battle.enemyIndex + 1);
                        // Same rule stepping forward. Past the last enemy the index wraps to 0,
                        // and at least one enemy must be alive for the loop to end.
                        boolean step = this.battle.enemyIndex <= this.battle.enemies.length - 1;
                        while (true) {
                            if (!step) {
                                this.battle.enemyIndex = 0;
                            }
                            if (this.battle.enemies[this.battle.enemyIndex].hp <= 0) {
                                this.battle.enemyIndex = (byte) (this.battle.enemyIndex + 1);
                                step = this.battle.enemyIndex <= this.battle.enemies.length - 1;
                            } else {
                                return;
                            }
                        }
                    }
                    default:
                        return;
                }
            case 71:
                switch (keyCode) {
                    case -7:
                        ((StateScreen) this.battle).state = 11;
                        return;
                    case -5: {
                        short[] stats = GameView.players[0].loadStats(this.battle.weaponId);
                        short posX = 0;
                        short posY = 0;
                        // Kinds 10..19 index enemies as kind - 10. The lower bound check keeps
                        // that index from going negative.
                        if (this.battle.slotKinds[this.battle.slotIndex] >= 10 && this.battle.slotKinds[this.battle.slotIndex] < 20
                                && this.battle.enemies[this.battle.slotKinds[this.battle.slotIndex] - 10].elementType == 5) {
                            // This uses integer division, then negation. stats[0] = 30 gives -7.
                            // stats[0] = 2 gives -1, because max keeps the magnitude at least 1.
                            // The negated value is what applyEffect or pendingDamage receives
                            // below.
                            stats[0] = (short) -Math.max(1, stats[0] / 4);
                        }
                        // Kinds 0..2 and 30..32 both read party positions, and 10..12 read enemy
                        // positions. Any other kind leaves both coordinates at 0.
                        switch (this.battle.slotKinds[this.battle.slotIndex]) {
                            case 0:
                            case 1:
                            case 2:
                                posX = this.battle.partyX[this.battle.slotKinds[this.battle.slotIndex]];
                                posY = this.battle.partyY[this.battle.slotKinds[this.battle.slotIndex]];
                                break;
                            case 10:
                            case 11:
                            case 12:
                                posX = this.battle.enemyX[this.battle.slotKinds[this.battle.slotIndex] - 10];
                                posY = this.battle.enemyY[this.battle.slotKinds[this.battle.slotIndex] - 10];
                                break;
                            case 30:
                            case 31:
                            case 32:
                                posX = this.battle.partyX[this.battle.slotKinds[this.battle.slotIndex] - 30];
                                posY = this.battle.partyY[this.battle.slotKinds[this.battle.slotIndex] - 30];
                                break;
                            default:
                                break;
                        }
                        // An item whose findItemCost is 0 takes effect at once at the chosen
                        // position. Any other item stores the target and pending damage on the
                        // actor and moves to state -6 with stateCode 101.
                        if (Unit.findItemCost(Unit.itemIds[this.battle.weaponId]) == 0) {
                            GameView.applyEffect(stats, posX, posY, true);
                            return;
                        }
                        this.battle.targetX = posX;
                        this.battle.targetY = posY;
                        (GameView.players[this.battle.actorIndex]).pendingDamage = stats[0];
                        (GameView.players[this.battle.actorIndex]).animState = 5;
                        this.battle.stateCode = 101;
                        ((StateScreen) this.battle).state = -6;
                        return;
                    }
                    case -4: {
                        // Keys -4 and -3 behave the same and toggle sides. From an enemy-side slot
                        // (10..29) the cursor goes to the first slot with a party code below 10.
                        // Otherwise it goes to the first enemy slot in 10..19. If no slot
                        // qualifies, slotIndex stays where it was.
                        if (this.battle.slotKinds[this.battle.slotIndex] >= 10 && this.battle.slotKinds[this.battle.slotIndex] < 30) {
                            for (int i = 0; i < this.battle.partySize; i++) {
                                if (this.battle.slotKinds[i] < 10) {
                                    this.battle.slotIndex = (byte) i;
                                    return;
                                }
                            }
                            return;
                        }
                        for (int i = 0; i < this.battle.partySize; i++) {
                            if (this.battle.slotKinds[i] >= 10 && this.battle.slotKinds[i] < 20) {
                                this.battle.slotIndex = (byte) i;
                                return;
                            }
                        }
                        return;
                    }
                    case -3: {
                        if (this.battle.slotKinds[this.battle.slotIndex] >= 10 && this.battle.slotKinds[this.battle.slotIndex] < 30) {
                            for (int i = 0; i < this.battle.partySize; i++) {
                                if (this.battle.slotKinds[i] < 10) {
                                    this.battle.slotIndex = (byte) i;
                                    return;
                                }
                            }
                            return;
                        }
                        for (int i = 0; i < this.battle.partySize; i++) {
                            if (this.battle.slotKinds[i] >= 10 && this.battle.slotKinds[i] < 20) {
                                this.battle.slotIndex = (byte) i;
                                return;
                            }
                        }
                        return;
                    }
                    case -2: {
                        if (this.battle.slotKinds[this.battle.slotIndex] >= 10 && this.battle.slotKinds[this.battle.slotIndex] < 30) {
                            if (this.battle.slotKinds[this.battle.slotIndex] < 20) {
                                // Previous enemy slot, wrapping around
                                int found = this.battle.partySize;
                                int kind = this.battle.slotKinds[this.battle.slotIndex];
                                while (found >= this.battle.partySize) {
                                    if (--kind < 10) {
                                        kind = this.battle.enemyCount - 1 + 10;
                                    }
                                    for (found = 0; found < this.battle.partySize; found++) {
                                        if (this.battle.slotKinds[found] == kind) {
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
                        int found = this.battle.partySize;
                        int kind = this.battle.slotKinds[this.battle.slotIndex];
                        int member = kind >= 30 ? kind - 30 : kind;
                        while (found >= this.battle.partySize) {
                            if (++member >= 3) {
                                member = 0;
                            }
                            for (found = 0; found < this.battle.partySize; found++) {
                                if (this.battle.slotKinds[found] == member || this.battle.slotKinds[found] == member + 30) {
                                    this.battle.slotIndex = (byte) found;
                                    break;
                                }
                            }
                        }
                        return;
                    }
                    case -1: {
                        if (this.battle.slotKinds[this.battle.slotIndex] >= 10 && this.battle.slotKinds[this.battle.slotIndex] < 30) {
                            if (this.battle.slotKinds[this.battle.slotIndex] < 20) {
                                // Next enemy slot, wrapping around
                                int found = this.battle.partySize;
                                int kind = this.battle.slotKinds[this.battle.slotIndex];
                                while (found >= this.battle.partySize) {
                                    kind++;
                                    if (kind - 10 >= this.battle.enemyCount) {
                                        kind = 10;
                                    }
                                    for (found = 0; found < this.battle.partySize; found++) {
                                        if (this.battle.slotKinds[found] == kind) {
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
                        int found = this.battle.partySize;
                        int kind = this.battle.slotKinds[this.battle.slotIndex];
                        int member = kind >= 30 ? kind - 30 : kind;
                        while (found >= this.battle.partySize) {
                            if (--member < 0) {
                                member = 2;
                            }
                            for (found = 0; found < this.battle.partySize; found++) {
                                if (this.battle.slotKinds[found] == member || this.battle.slotKinds[found] == member + 30) {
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
            case 74:
                switch (keyCode) {
                    case -5:
                        // Skill entries are laid out four per actor: index = spellPage +
                        // spellOffset + actorIndex * 4. Actor 2 at page 0, offset 1 reads entry 9.
                        // A zero spellTable entry, or mp below the cost, leaves every state
                        // untouched.
                        if (this.battle.spellTable != null && this.battle.spellTable[this.battle.actorIndex][this.battle.spellPage + this.battle.spellOffset] != 0) {
                            if ((GameView.players[this.battle.actorIndex]).mp < this.battle.skillTable.mpCosts[this.battle.spellPage + this.battle.spellOffset + this.battle.actorIndex * 4]) {
                                return;
                            }
                            this.battle.waitTimer = 0;
                            byte seqLen = this.battle.skillTable.sequenceLengths[this.battle.spellPage + this.battle.spellOffset + this.battle.actorIndex * 4];
                            // sequencePos and waitTimer restart at 0 so each cast begins at the
                            // first step.
                            this.battle.sequencePos = 0;
                            this.battle.animStart = this.battle.skillTable.animFrames[this.battle.spellPage + this.battle.spellOffset + this.battle.actorIndex * 4];
                            this.battle.animEnd = this.battle.animStart;
                            // A fresh random sequence is built on every cast. The four direction
                            // keys in states 75 and 118 map to pressedDirection 0..3. Any other
                            // key gives 4, which lies outside the 0..3 range requested here.
                            this.battle.sequence = new byte[seqLen];
                            for (int i2 = 0; i2 < seqLen; i2++) {
                                this.battle.sequence[i2] = (byte) GameView.randomInRange(0, 3);
                            }
                            // Auto battle skips target selection. setupAction receives the
                            // sequence length, and the flow jumps straight to state 118 with
                            // stateCode 4.
                            if (this.battle.autoBattle) {
                                setupAction(seqLen);
                                this.battle.waitTimer = 0;
                                this.battle.stateCode = 4;
                                ((StateScreen) this.battle).state = 118;
                                return;
                            } else {
                                // The initial target depends on the target type. Type 0 picks the
                                // first enemy slot, types 1, 3, 4 and 5 pick the actor's own slot,
                                // and type 2 picks index 0. When no slot matches, targetIndex and
                                // stateCode keep their previous values, and state 75 is still
                                // entered.
                                switch (this.battle.skillTable.targetTypes[this.battle.spellPage + this.battle.spellOffset + this.battle.actorIndex * 4]) {
                                    case 0:
                                        for (int i = 0; i < this.battle.partySize; i++) {
                                            if (this.battle.slotKinds[i] >= 10 && this.battle.slotKinds[i] < 20) {
                                                this.battle.targetIndex = (byte) i;
                                                this.battle.waitTimer = 0;
                                                this.battle.stateCode = 4;
                                                break;
                                            }
                                        }
                                        break;
                                    case 1:
                                    case 3:
                                    case 4:
                                    case 5:
                                        for (int i3 = 0; i3 < this.battle.partySize; i3++) {
                                            if (this.battle.slotKinds[i3] < 10 && this.battle.slotKinds[i3] == this.battle.actorIndex) {
                                                this.battle.targetIndex = (byte) i3;
                                                this.battle.waitTimer = 0;
                                                this.battle.stateCode = 4;
                                                break;
                                            }
                                        }
                                        break;
                                    case 2:
                                        this.battle.waitTimer = 0;
                                        this.battle.targetIndex = 0;
                                        this.battle.stateCode = 4;
                                        break;
                                    default:
                                        break;
                                }
                                ((StateScreen) this.battle).state = 75;
                                return;
                            }
                        } else {
                            return;
                        }
                    case -3:
                        this.battle.spellPage = 0;
                        this.battle.spellOffset = -1;
                        ((StateScreen) this.battle).state = 27;
                        return;
                    case -2:
                        if (this.battle.spellTable == null) {
                            return;
                        }
                        this.battle.spellOffset = (byte) (this.battle.spellOffset + 1);
                        // The wrap test treats spellCounts as the last reachable offset. With
                        // spellCounts 3, offsets 0..3 are reachable and 4 wraps to 0.
                        if (this.battle.spellPage + this.battle.spellOffset > this.battle.spellCounts[this.battle.actorIndex]) {
                            this.battle.spellOffset = 0;
                            this.battle.spellPage = 0;
                            return;
                        }
                        return;
                    case -1:
                        if (this.battle.spellTable == null) {
                            return;
                        }
                        this.battle.spellOffset = (byte) (this.battle.spellOffset - 1);
                        if (this.battle.spellOffset < 0) {
                            // Wrapping backwards lands on that same last offset, spellCounts of
                            // the actor.
                            this.battle.spellOffset = this.battle.spellCounts[this.battle.actorIndex];
                            this.battle.spellPage = 0;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 75:
                switch (this.battle.stateCode) {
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
                        // Any wrong key sends sequencePos back to 0, so the whole sequence must be
                        // entered again. Only reaching the full length calls finishCommand.
                        if (this.battle.pressedDirection == this.battle.sequence[this.battle.sequencePos]) {
                            this.battle.sequencePos++;
                            if (this.battle.sequencePos == this.battle.sequence.length) {
                                this.battle.finishCommand();
                                return;
                            }
                            return;
                        }
                        this.battle.sequencePos = 0;
                        return;
                    case 4:
                        switch (this.battle.skillTable.targetTypes[this.battle.spellPage + this.battle.spellOffset + this.battle.actorIndex * 4]) {
                            case 0:
                                switch (keyCode) {
                                    case -7:
                                        ((StateScreen) this.battle).state = 74;
                                        return;
                                    case -5:
                                        // Skill id 30 also calls adjustHealth with half of totalHp
                                        // before the mp cost is paid. totalHp 75 passes 37.
                                        if (this.battle.skillTable.skillIds[this.battle.spellPage + this.battle.spellOffset + this.battle.actorIndex * 4] == 30) {
                                            int v = (GameView.players[this.battle.actorIndex]).totalHp / 2;
                                            (GameView.players[this.battle.actorIndex]).adjustHealth(v);
                                        }
                                        (GameView.players[this.battle.actorIndex]).applyCost(this.battle.skillTable.mpCosts[this.battle.spellPage + this.battle.spellOffset + this.battle.actorIndex * 4]);
                                        this.battle.waitTimer = 0;
                                        // A class 1 unit without quickCast drops back to stateCode
                                        // 0 instead of finishing now. The same test repeats in
                                        // every confirm branch below and in state 118.
                                        if (!this.battle.skillTable.quickCast && (GameView.players[this.battle.actorIndex]).unitClass == 1) {
                                            this.battle.stateCode = 0;
                                            return;
                                        } else {
                                            this.battle.finishCommand();
                                            return;
                                        }
                                    case -2:
                                        if (this.battle.slotKinds[this.battle.targetIndex] < 10) {
                                            return;
                                        }
                                        if (this.battle.slotKinds[this.battle.targetIndex] < 20) {
                                            // Previous enemy slot, wrapping around
                                            int found = this.battle.partySize;
                                            int idx = this.battle.slotKinds[this.battle.targetIndex];
                                            while (found >= this.battle.partySize) {
                                                if (--idx < 10) {
                                                    idx = this.battle.enemyCount - 1 + 10;
                                                }
                                                for (found = 0; found < this.battle.partySize; found++) {
                                                    if (this.battle.slotKinds[found] == idx) {
                                                        this.battle.targetIndex = (byte) found;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        return;
                                    case -1:
                                        if (this.battle.slotKinds[this.battle.targetIndex] < 10) {
                                            return;
                                        }
                                        if (this.battle.slotKinds[this.battle.targetIndex] < 20) {
                                            // Next enemy slot, wrapping around
                                            int found2 = this.battle.partySize;
                                            int idx2 = this.battle.slotKinds[this.battle.targetIndex];
                                            while (found2 >= this.battle.partySize) {
                                                idx2++;
                                                if (idx2 - 10 >= this.battle.enemyCount) {
                                                    idx2 = 10;
                                                }
                                                for (found2 = 0; found2 < this.battle.partySize; found2++) {
                                                    if (this.battle.slotKinds[found2] == idx2) {
                                                        this.battle.targetIndex = (byte) found2;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            case 1:
                                switch (keyCode) {
                                    case -7:
                                        ((StateScreen) this.battle).state = 74;
                                        return;
                                    case -5:
                                        (GameView.players[this.battle.actorIndex]).applyCost(this.battle.skillTable.mpCosts[this.battle.spellPage + this.battle.spellOffset + this.battle.actorIndex * 4]);
                                        this.battle.waitTimer = 0;
                                        if (!this.battle.skillTable.quickCast && (GameView.players[this.battle.actorIndex]).unitClass == 1) {
                                            this.battle.stateCode = 0;
                                            return;
                                        } else {
                                            this.battle.finishCommand();
                                            return;
                                        }
                                    case -4: {
                                        // Switch between the first enemy slot and the first party slot
                                        if (this.battle.slotKinds[this.battle.targetIndex] < 10) {
                                            for (int i4 = 0; i4 < this.battle.partySize; i4++) {
                                                if (this.battle.slotKinds[i4] >= 10 && this.battle.slotKinds[i4] < 20) {
                                                    this.battle.targetIndex = (byte) i4;
                                                    return;
                                                }
                                            }
                                            return;
                                        }
                                        for (int i5 = 0; i5 < this.battle.partySize; i5++) {
                                            if (this.battle.slotKinds[i5] < 10) {
                                                this.battle.targetIndex = (byte) i5;
                                                return;
                                            }
                                        }
                                        return;
                                    }
                                    case -3: {
                                        if (this.battle.slotKinds[this.battle.targetIndex] < 10) {
                                            for (int i6 = 0; i6 < this.battle.partySize; i6++) {
                                                if (this.battle.slotKinds[i6] >= 10 && this.battle.slotKinds[i6] < 20) {
                                                    this.battle.targetIndex = (byte) i6;
                                                    return;
                                                }
                                            }
                                            return;
                                        }
                                        for (int i7 = 0; i7 < this.battle.partySize; i7++) {
                                            if (this.battle.slotKinds[i7] < 10) {
                                                this.battle.targetIndex = (byte) i7;
                                                return;
                                            }
                                        }
                                        return;
                                    }
                                    case -2:
                                        if (this.battle.slotKinds[this.battle.targetIndex] < 10) {
                                            // Previous party slot, wrapping around
                                            int found3 = this.battle.partySize;
                                            int idx3 = this.battle.slotKinds[this.battle.targetIndex];
                                            while (found3 >= this.battle.partySize) {
                                                if (--idx3 < 0) {
                                                    idx3 = 2;
                                                }
                                                for (found3 = 0; found3 < this.battle.partySize; found3++) {
                                                    if (this.battle.slotKinds[found3] == idx3) {
                                                        this.battle.targetIndex = (byte) found3;
                                                        break;
                                                    }
                                                }
                                            }
                                            return;
                                        }
                                        if (this.battle.slotKinds[this.battle.targetIndex] < 20) {
                                            // Previous enemy slot, wrapping around
                                            int found4 = this.battle.partySize;
                                            int idx4 = this.battle.slotKinds[this.battle.targetIndex];
                                            while (found4 >= this.battle.partySize) {
                                                if (--idx4 < 10) {
                                                    idx4 = this.battle.enemyCount - 1 + 10;
                                                }
                                                for (found4 = 0; found4 < this.battle.partySize; found4++) {
                                                    if (this.battle.slotKinds[found4] == idx4) {
                                                        this.battle.targetIndex = (byte) found4;
                                                        break;
                                                    }
                                                }
                                            }
                                            return;
                                        }
                                        return;
                                    case -1:
                                        if (this.battle.slotKinds[this.battle.targetIndex] < 10) {
                                            // Next party slot, wrapping around
                                            int found5 = this.battle.partySize;
                                            int idx5 = this.battle.slotKinds[this.battle.targetIndex];
                                            while (found5 >= this.battle.partySize) {
                                                if (++idx5 >= 3) {
                                                    idx5 = 0;
                                                }
                                                for (found5 = 0; found5 < this.battle.partySize; found5++) {
                                                    if (this.battle.slotKinds[found5] == idx5) {
                                                        this.battle.targetIndex = (byte) found5;
                                                        break;
                                                    }
                                                }
                                            }
                                            return;
                                        }
                                        if (this.battle.slotKinds[this.battle.targetIndex] < 20) {
                                            // Next enemy slot, wrapping around
                                            int found6 = this.battle.partySize;
                                            int idx6 = this.battle.slotKinds[this.battle.targetIndex];
                                            while (found6 >= this.battle.partySize) {
                                                idx6++;
                                                if (idx6 - 10 >= this.battle.enemyCount) {
                                                    idx6 = 10;
                                                }
                                                for (found6 = 0; found6 < this.battle.partySize; found6++) {
                                                    if (this.battle.slotKinds[found6] == idx6) {
                                                        this.battle.targetIndex = (byte) found6;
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
                            case 2:
                                switch (keyCode) {
                                    case -7:
                                        ((StateScreen) this.battle).state = 74;
                                        return;
                                    case -5:
                                        (GameView.players[this.battle.actorIndex]).applyCost(this.battle.skillTable.mpCosts[this.battle.spellPage + this.battle.spellOffset + this.battle.actorIndex * 4]);
                                        this.battle.waitTimer = 0;
                                        if (!this.battle.skillTable.quickCast && (GameView.players[this.battle.actorIndex]).unitClass == 1) {
                                            this.battle.stateCode = 0;
                                            return;
                                        } else {
                                            this.battle.finishCommand();
                                            return;
                                        }
                                    default:
                                        return;
                                }
                            case 3:
                            case 4:
                                switch (keyCode) {
                                    case -7:
                                        ((StateScreen) this.battle).state = 74;
                                        return;
                                    case -5:
                                        (GameView.players[this.battle.actorIndex]).applyCost(this.battle.skillTable.mpCosts[this.battle.spellPage + this.battle.spellOffset + this.battle.actorIndex * 4]);
                                        this.battle.waitTimer = 0;
                                        if (!this.battle.skillTable.quickCast && (GameView.players[this.battle.actorIndex]).unitClass == 1) {
                                            this.battle.stateCode = 0;
                                            return;
                                        } else {
                                            this.battle.finishCommand();
                                            return;
                                        }
                                    case -4:
                                    case -2:
                                        // Next party slot, skipping enemy slots and wrapping around
                                        if (this.battle.targetIndex >= (byte) (this.battle.partySize - 1)) {
                                            this.battle.targetIndex = 0;
                                        } else {
                                            this.battle.targetIndex = (byte) (this.battle.targetIndex + 1);
                                        }
                                        while (this.battle.targetIndex < (byte) (this.battle.partySize - 1) && this.battle.slotKinds[this.battle.targetIndex] >= 10) {
                                            this.battle.targetIndex = (byte) (this.battle.targetIndex + 1);
                                        }
                                        if (this.battle.targetIndex == (byte) (this.battle.partySize - 1) && this.battle.slotKinds[this.battle.targetIndex] >= 10) {
                                            this.battle.targetIndex = 0;
                                            while (this.battle.targetIndex < (byte) (this.battle.partySize - 1) && this.battle.slotKinds[this.battle.targetIndex] >= 10) {
                                                this.battle.targetIndex = (byte) (this.battle.targetIndex + 1);
                                            }
                                        }
                                        return;
                                    case -3:
                                    case -1:
                                        // Previous party slot, skipping enemy slots and wrapping around
                                        if (this.battle.targetIndex <= 0) {
                                            this.battle.targetIndex = (byte) (this.battle.partySize - 1);
                                        } else {
                                            this.battle.targetIndex = (byte) (this.battle.targetIndex - 1);
                                        }
                                        while (this.battle.targetIndex > 0 && this.battle.slotKinds[this.battle.targetIndex] >= 10) {
                                            this.battle.targetIndex = (byte) (this.battle.targetIndex - 1);
                                        }
                                        if (this.battle.targetIndex == 0 && this.battle.slotKinds[this.battle.targetIndex] >= 10) {
                                            this.battle.targetIndex = (byte) (this.battle.partySize - 1);
                                            while (this.battle.targetIndex > 0 && this.battle.slotKinds[this.battle.targetIndex] >= 10) {
                                                this.battle.targetIndex = (byte) (this.battle.targetIndex - 1);
                                            }
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            case 5:
                                switch (keyCode) {
                                    case -7:
                                        ((StateScreen) this.battle).state = 74;
                                        return;
                                    case -5:
                                        (GameView.players[this.battle.actorIndex]).applyCost(this.battle.skillTable.mpCosts[this.battle.spellPage + this.battle.spellOffset + this.battle.actorIndex * 4]);
                                        this.battle.waitTimer = 0;
                                        if (!this.battle.skillTable.quickCast && (GameView.players[this.battle.actorIndex]).unitClass == 1) {
                                            this.battle.stateCode = 0;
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
            case 117:
                switch (keyCode) {
                    case -7:
                        ((StateScreen) this.battle).state = 11;
                        return;
                    case -4:
                    case -2:
                        this.battle.slotIndex = (byte) (this.battle.slotIndex + 1);
                        // slotIndex wraps within 0 and party.length - 1. Keys -4 and -2 move it
                        // forward, and keys -3 and -1 move it back.
                        if (this.battle.slotIndex > this.battle.party.length - 1) {
                            this.battle.slotIndex = 0;
                            return;
                        }
                        return;
                    case -3:
                    case -1:
                        this.battle.slotIndex = (byte) (this.battle.slotIndex - 1);
                        if (this.battle.slotIndex < 0) {
                            this.battle.slotIndex = (byte) (this.battle.party.length - 1);
                            return;
                        }
                        return;
                    case -5:
                        this.battle.turnDone = true;
                        // The item's cost, id, target code and stats are stored on the actor
                        // rather than applied here. The turn is marked done before nextUnit runs.
                        short[] stats = GameView.players[0].loadStats(this.battle.weaponId);
                        (GameView.players[this.battle.actorIndex]).actionOffset = 2;
                        (GameView.players[this.battle.actorIndex]).actionKind = (byte) Unit.findItemCost(Unit.itemIds[this.battle.weaponId]);
                        (GameView.players[this.battle.actorIndex]).actionSpeed = Unit.itemIds[this.battle.weaponId];
                        (GameView.players[this.battle.actorIndex]).actionData = this.battle.party[this.battle.slotIndex];
                        if (this.battle.party[this.battle.slotIndex] >= 10 && (this.battle.enemyUnits[this.battle.party[this.battle.slotIndex] - 10]).statusType == 5) {
                            // This applies the same quartering as state 71, here keyed on
                            // statusType of enemyUnits through the party code. 30 becomes -7 and 2
                            // becomes -1.
                            stats[0] = (short) -Math.max(1, stats[0] / 4);
                        }
                        // Only the first six stats are copied. Index 7 is set below, and index 6
                        // is not written here.
                        for (int i = 0; i < 6; i++) {
                            (GameView.players[this.battle.actorIndex]).statValues[i] = stats[i];
                        }
                        short itemId = Unit.itemIds[this.battle.weaponId];
                        GameView.players[0].setWeapon(itemId);
                        // statValues[7] becomes 10 only when bonusChance is exactly 100 and
                        // bonusMode is 1. In every other case it becomes 0.
                        if (Unit.bonusChance == 100 && Unit.bonusMode == 1) {
                            (GameView.players[this.battle.actorIndex]).statValues[7] = 10;
                        } else {
                            (GameView.players[this.battle.actorIndex]).statValues[7] = 0;
                        }
                        nextUnit();
                        return;
                    default:
                        return;
                }
            case 118:
                switch (this.battle.stateCode) {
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
                        // Completing the sequence here records animStart as the actor's castFrame
                        // and moves on with nextUnit, instead of calling finishCommand as state 75
                        // does. A wrong key again restarts at step 0.
                        if (this.battle.pressedDirection == this.battle.sequence[this.battle.sequencePos]) {
                            this.battle.sequencePos++;
                            if (this.battle.sequencePos == this.battle.sequence.length) {
                                (GameView.players[this.battle.actorIndex]).castFrame = this.battle.animStart;
                                nextUnit();
                                return;
                            }
                            return;
                        }
                        this.battle.sequencePos = 0;
                        return;
                    case 4:
                        switch (this.battle.skillTable.targetTypes[this.battle.spellPage + this.battle.spellOffset + this.battle.actorIndex * 4]) {
                            case 0:
                                switch (keyCode) {
                                    case -7:
                                        ((StateScreen) this.battle).state = 74;
                                        return;
                                    case -5:
                                        if (this.battle.autoBattle) {
                                            this.battle.turnDone = true;
                                        }
                                        this.battle.waitTimer = 0;
                                        (GameView.players[this.battle.actorIndex]).actionData = this.battle.party[this.battle.targetIndex];
                                        if (!this.battle.skillTable.quickCast && (GameView.players[this.battle.actorIndex]).unitClass == 1) {
                                            this.battle.stateCode = 0;
                                            return;
                                        } else {
                                            nextUnit();
                                            return;
                                        }
                                    case -4:
                                    case -2:
                                        this.battle.targetIndex = (byte) (this.battle.targetIndex + 1);
                                        // In state 118 the target cursor walks every entry of
                                        // party. It does not check whether an entry is a party or
                                        // an enemy code.
                                        if (this.battle.targetIndex > this.battle.party.length - 1) {
                                            this.battle.targetIndex = 0;
                                            return;
                                        }
                                        return;
                                    case -3:
                                    case -1:
                                        this.battle.targetIndex = (byte) (this.battle.targetIndex - 1);
                                        if (this.battle.targetIndex < 0) {
                                            this.battle.targetIndex = (byte) (this.battle.party.length - 1);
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
                                        ((StateScreen) this.battle).state = 74;
                                        return;
                                    case -5:
                                        if (this.battle.autoBattle) {
                                            this.battle.turnDone = true;
                                        }
                                        this.battle.waitTimer = 0;
                                        (GameView.players[this.battle.actorIndex]).actionData = this.battle.party[this.battle.targetIndex];
                                        if (!this.battle.skillTable.quickCast && (GameView.players[this.battle.actorIndex]).unitClass == 1) {
                                            this.battle.stateCode = 0;
                                            return;
                                        } else {
                                            nextUnit();
                                            return;
                                        }
                                    case -4:
                                    case -2:
                                        this.battle.targetIndex = (byte) (this.battle.targetIndex + 1);
                                        if (this.battle.targetIndex > this.battle.party.length - 1) {
                                            this.battle.targetIndex = 0;
                                            return;
                                        }
                                        return;
                                    case -3:
                                    case -1:
                                        this.battle.targetIndex = (byte) (this.battle.targetIndex - 1);
                                        if (this.battle.targetIndex < 0) {
                                            this.battle.targetIndex = (byte) (this.battle.party.length - 1);
                                            return;
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            case 2:
                                switch (keyCode) {
                                    case -7:
                                        ((StateScreen) this.battle).state = 74;
                                        return;
                                    case -5:
                                        if (this.battle.autoBattle) {
                                            this.battle.turnDone = true;
                                        }
                                        this.battle.waitTimer = 0;
                                        if (!this.battle.skillTable.quickCast && (GameView.players[this.battle.actorIndex]).unitClass == 1) {
                                            this.battle.stateCode = 0;
                                            return;
                                        } else {
                                            nextUnit();
                                            return;
                                        }
                                    default:
                                        return;
                                }
                            case 5:
                                switch (keyCode) {
                                    case -7:
                                        ((StateScreen) this.battle).state = 74;
                                        return;
                                    case -5:
                                        if (this.battle.autoBattle) {
                                            this.battle.turnDone = true;
                                        }
                                        this.battle.waitTimer = 0;
                                        (GameView.players[this.battle.actorIndex]).actionData = this.battle.actorIndex;
                                        if (!this.battle.skillTable.quickCast && (GameView.players[this.battle.actorIndex]).unitClass == 1) {
                                            this.battle.stateCode = 0;
                                            return;
                                        } else {
                                            nextUnit();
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
            case 119:
                switch (keyCode) {
                    case -3:
                        this.battle.commandIndex = -1;
                        ((StateScreen) this.battle).state = 27;
                        return;
                    case -2:
                        this.battle.commandIndex = (byte) (this.battle.commandIndex + 1);
                        // There are four commands, 0..3, and the index wraps both ways. Leaving
                        // with key -3 sets it to -1.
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
                                resultTurn();
                                return;
                            case 1:
                                // This acts only when a reserve exists and outside auto battle. It
                                // marks the actor's partyStates entry as 1.
                                if (this.battle.hasReserve && !this.battle.autoBattle) {
                                    this.battle.partyStates[this.battle.actorIndex] = 1;
                                    fillBlackScreen();
                                    return;
                                }
                                return;
                            case 2:
                                // Command 2 needs autoBattle, blockA and blockB all false. Setting
                                // autoMode makes state 42 skip its hit roll.
                                if (!this.battle.autoBattle && !this.battle.blockA && !this.battle.blockB) {
                                    ((StateScreen) this.battle).state = 30;
                                    this.battle.autoMode = true;
                                    return;
                                }
                                return;
                            case 3:
                                if (!this.battle.blockA) {
                                    // Classes 5 and 6 succeed on a draw of 1..3 from
                                    // randomInRange(1, 4). Every other class succeeds only on a
                                    // draw of 2 from randomInRange(1, 2).
                                    boolean success = false;
                                    byte action = GameView.players[this.battle.actorIndex].unitClass;
                                    if (action == 5 || action == 6) {
                                        success = GameView.randomInRange(1, 4) <= 3;
                                    } else if (GameView.randomInRange(1, 2) == 2) {
                                        success = true;
                                    }
                                    // In auto battle the outcome is only recorded on the actor as
                                    // actionOffset 5 or 6. Outside auto battle, success queues
                                    // action 0 and ends the turn. Failure goes to state 33, where
                                    // the confirm key calls attackCurrent.
                                    if (this.battle.autoBattle) {
                                        this.battle.turnDone = true;
                                        if (success) {
                                            (GameView.players[this.battle.actorIndex]).actionOffset = 5;
                                            nextUnit();
                                            return;
                                        } else {
                                            (GameView.players[this.battle.actorIndex]).actionOffset = 6;
                                            nextUnit();
                                            return;
                                        }
                                    } else if (success) {
                                        this.battle.queueAction((byte) 0);
                                        this.battle.endTurn();
                                        return;
                                    } else {
                                        this.battle.waitTimer = 0;
                                        ((StateScreen) this.battle).state = 33;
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
            case 120:
                switch (keyCode) {
                    case -4:
                    case -2:
                        // Searches the members after the current one, up to member 2, for
                        // partyStates 2. It then wraps from member 0 up to and including the
                        // current one, so the current slot can be picked again. Both key pairs run
                        // this same forward search.
                        for (int i2 = this.battle.slotKinds[this.battle.slotIndex] + 1; i2 < 3; i2++) {
                            if (this.battle.partyStates[i2] == 2) {
                                for (int i3 = 0; i3 < this.battle.partySize; i3++) {
                                    if (this.battle.slotKinds[i3] == i2) {
                                        this.battle.slotIndex = (byte) i3;
                                        return;
                                    }
                                }
                            }
                        }
                        for (int i4 = 0; i4 < this.battle.slotKinds[this.battle.slotIndex] + 1; i4++) {
                            if (this.battle.partyStates[i4] == 2) {
                                for (int i5 = 0; i5 < this.battle.partySize; i5++) {
                                    if (this.battle.slotKinds[i5] == i4) {
                                        this.battle.slotIndex = (byte) i5;
                                        return;
                                    }
                                }
                            }
                        }
                        return;
                    case -3:
                    case -1:
                        for (int i6 = this.battle.slotKinds[this.battle.slotIndex] + 1; i6 < 3; i6++) {
                            if (this.battle.partyStates[i6] == 2) {
                                for (int i7 = 0; i7 < this.battle.partySize; i7++) {
                                    if (this.battle.slotKinds[i7] == i6) {
                                        this.battle.slotIndex = (byte) i7;
                                        return;
                                    }
                                }
                            }
                        }
                        for (int i8 = 0; i8 < this.battle.slotKinds[this.battle.slotIndex] + 1; i8++) {
                            if (this.battle.partyStates[i8] == 2) {
                                for (int i9 = 0; i9 < this.battle.partySize; i9++) {
                                    if (this.battle.slotKinds[i9] == i8) {
                                        this.battle.slotIndex = (byte) i9;
                                        return;
                                    }
                                }
                            }
                        }
                        return;
                    case -5:
                        // The chosen slot's kind becomes actorIndex, which then indexes the player
                        // arrays. The slot must therefore hold a party code 0..2.
                        this.battle.actorIndex = (byte) this.battle.slotKinds[this.battle.slotIndex];
                        enterCommandState();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }
}
