import java.io.DataOutputStream;

public final class BattleScene {
    Battle battle = null;
    boolean armed = false;
    boolean actionPending = false;
    boolean subMenuOpen = false;
    boolean alternate = false;
    boolean active;
    byte phase;
    boolean active2;

    public final void showDamage(short posX, short posY, int value, int color) {
        // Only the magnitude is kept, so callers may pass a negated amount and the sign is lost.
        this.battle.damageAmount = Math.abs(value);
        this.battle.damageX = posX;
        this.battle.damageY = posY;
        this.battle.damageLife = 6;
        this.battle.damageShown = true;
        this.battle.damageColor = color;
    }

    public final void drawDamage() {
        if (this.battle.damageShown) {
            // The number rises by its remaining life each frame. Life 6 moves it up 6+5+4+3+2+1 =
            // 21 pixels over six frames before it is hidden.
            this.battle.damageY += -this.battle.damageLife;
            if (Globals.shadowText) {
                this.battle.view.graphics.setColor(0);
                // Black copies one pixel right and one pixel down go first, so the coloured text
                // drawn next sits on top of them.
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

    public final void drawEnemyTurn() {
        drawBackground();
        if (this.battle.stage == 101 && this.battle.unitCounters[3] >= this.battle.enemies[this.battle.activeEnemy].attackFrame) {
            Globals.party[this.battle.activeAlly].action = 2;
            // The target shakes 4 pixels left and right on alternate ticks. Its position is put
            // back from allyX once the hit resolves.
            Globals.party[this.battle.activeAlly].posX += this.battle.tick % 2 == 0 ? -4 : 4;
        }
        for (int id = 0; id < 3; ++id) {
            if (Globals.party[id].present) {
                Globals.party[id].drawUnit(this.battle.view, this.battle.view.images[Globals.party[id].imageIndex], false);
            }
        }
        for (int id = 0; id < 3; ++id) {
            if (Globals.party[id].present) {
                this.battle.view.drawHpBar(this.battle.allyX[id], this.battle.allyY[id] + 32 + 3, 24, 5, Globals.colors[4][0], Globals.party[id].getHpValue(), Globals.party[id].hp);
                Globals.party[id].drawLabel(this.battle.view);
            }
        }
        // Enemies are drawn from the last index down, so lower indices end up on top.
        for (int id = this.battle.enemies.length - 1; id >= 0; --id) {
            if (this.battle.enemies[id].hp > 0) {
                this.battle.enemies[id].drawBody(this.battle.view);
                // During stage 101 the attacking enemy is drawn without its HP bar and label.
                if (id != this.battle.activeEnemy || this.battle.stage != 101) {
                    this.battle.view.drawHpBar(this.battle.enemyX[id], this.battle.enemyY[id] + this.battle.enemyOffset + 3, 24, 5, Globals.colors[4][0], this.battle.enemies[id].maxHp, this.battle.enemies[id].hp);
                    this.battle.enemies[id].drawLabel(this.battle.view);
                }
                // the enemy's attack animation has finished: work out the hit on the targeted ally
                if (id == this.battle.activeEnemy && this.battle.stage == 101 && this.battle.enemies[this.battle.activeEnemy].timers[4] == 0) {
                    Globals.party[this.battle.activeAlly].action = 0;
                    Globals.party[this.battle.activeAlly].posX = this.battle.allyX[this.battle.activeAlly];
                    this.battle.enemies[this.battle.activeEnemy].frame = 0;
                    this.battle.enemies[this.battle.activeEnemy].direction = 1;
                    // Base hit is power * 3 / 2 minus getX() and guard, then scaled by speedA /
                    // speedB, each step cast to short. For example, power 40, getX() 10 and guard
                    // 5 give 45, and speedA 3 with speedB 2 turn that into 67.
                    short base = (short) ((short) (this.battle.enemies[0].power * 3 / 2 - Globals.party[this.battle.activeAlly].getX() - Globals.party[this.battle.activeAlly].guard));
                    int damage = (short) (base * Globals.party[0].speedA / Globals.party[0].speedB);
                    // Rolls 1..100 against 50 plus half the compareStat result, and a roll above
                    // that cuts the hit to a third with integer division. A result of 20 gives a
                    // threshold of 60, so rolls 61..100 (40%) reduce 67 to 22.
                    if (Globals.random(1, 100) > 50 + compareStat(Globals.party[0].getSpeed(), this.battle.enemies[this.battle.activeEnemy].speed) / 2) {
                        damage /= 3;
                    }
                    // Random spread of 95..105 percent with integer division, so 100 becomes
                    // 95..105 and 10 becomes 9..10.
                    damage = damage * Globals.random(95, 105) / 100;
                    // The floor is twice the level, so level 12 never deals less than 24 before
                    // the bonus below.
                    if (damage < this.battle.enemies[0].level * 2) {
                        damage = this.battle.enemies[0].level * 2;
                    }
                    // The level / 4 bonus is added after the floor, so level 12 deals at least 24
                    // + 3 = 27.
                    damage += this.battle.enemies[0].level / 4;
                    byte enemyType = this.battle.enemies[0].enemyType;
                    byte revista = this.battle.enemies[0].statusChance;
                    byte aiming = Globals.party[this.battle.activeAlly].element;
                    // statusChance is a percentage: 0 never passes this roll, and 100 or more
                    // always does.
                    if (Globals.random(1, 100) <= revista) {
                        byte status = this.battle.enemies[0].statusEffect;
                        if (!Globals.party[this.battle.activeAlly].canUse(status)) {
                            // An ally whose element is 16 keeps it and only gets pendingFlag. Any
                            // other ally has its element replaced by the status, and aiming
                            // follows it.
                            if (Globals.party[this.battle.activeAlly].element == 16) {
                                Globals.party[this.battle.activeAlly].pendingFlag = true;
                            } else {
                                Globals.party[this.battle.activeAlly].element = status;
                                aiming = status;
                                Globals.party[this.battle.activeAlly].resetPose();
                            }
                        }
                    }
                    int armor = Unit.calcDamage(damage, Globals.party[this.battle.activeAlly].skillType, enemyType, aiming, Globals.party[this.battle.activeAlly].pendingFlag);
                    // pendingFlag only feeds calcDamage for this one hit and is cleared before the
                    // next.
                    Globals.party[this.battle.activeAlly].pendingFlag = false;
                    damage = applyDefense(armor, this.battle.enemies[0].enemyType, Globals.party[this.battle.activeAlly].defense);
                    // The final damage is stored before applyEnemyHit, which advances the stage.
                    this.battle.pendingDamage = damage;
                    this.applyEnemyHit();
                }
            }
        }
        this.drawDamage();
        // Stage 103 moves on after more than 10 ticks or when key 41 is held.
        if (this.battle.stage == 103 && (this.battle.tick > 10 || this.battle.view.isKeyDown(this.battle.keyMap, this.battle.keyIndex, (byte) 41))) {
            if (Globals.party[this.battle.activeAlly].type == 2) {
                this.resolveAllyReaction();
            } else {
                this.showDamage(this.battle.allyX[this.battle.activeAlly], this.battle.allyY[this.battle.activeAlly], -this.battle.pendingDamage, Globals.colors[4][0]);
                this.battle.stage = 102;
            }
        }
        if (this.battle.stage == 102 && !this.battle.damageShown) {
            // A positive amount goes to addHp for skillType 5 and to adjustHp otherwise. A zero or
            // negative amount is negated before adjustHp.
            if (this.battle.pendingDamage > 0) {
                if (Globals.party[this.battle.activeAlly].skillType == 5) {
                    Globals.party[this.battle.activeAlly].addHp(this.battle.pendingDamage);
                } else {
                    Globals.party[this.battle.activeAlly].adjustHp(this.battle.pendingDamage);
                }
            } else {
                Globals.party[this.battle.activeAlly].adjustHp(-this.battle.pendingDamage);
            }
            // Defeat needs slot 0 at hp <= 0 whether or not it is present. Slots 1 and 2 only
            // count when present.
            if (Globals.party[0].hp <= 0 && (Globals.party[1].hp <= 0 || !Globals.party[1].present) && (Globals.party[2].hp <= 0 || !Globals.party[2].present)) {
                this.battle.message = "\u6218\u6597\u5931\u8d25!";
                Globals.party[0].action = 2;
                this.battle.tick = 0;
                this.battle.refresh();
                ((BattleScreen) this.battle).state = 19;
            } else if (Globals.party[this.battle.activeAlly].hp > 0 && Globals.party[this.battle.activeAlly].present && Globals.party[this.battle.activeAlly].type == 2) {
                this.battle.tick = 0;
                this.battle.stage = 103;
            } else if (this.battle.enemies[this.battle.activeEnemy].effectActive) {
                // Each pass bumps lastDir, and the effect switches off once lastDir reaches 3.
                this.battle.enemies[this.battle.activeEnemy].lastDir++;
                if (this.battle.enemies[this.battle.activeEnemy].lastDir >= 3) {
                    this.battle.enemies[this.battle.activeEnemy].effectActive = false;
                }
                ((BattleScreen) this.battle).state = -36;
                this.showDamage(this.battle.enemyX[this.battle.activeEnemy], this.battle.enemyY[this.battle.activeEnemy], this.battle.enemies[this.battle.activeEnemy].effectDamage, Globals.colors[4][0]);
            } else if (this.battle.enemies[this.battle.activeEnemy].extraD == 3) {
                ((BattleScreen) this.battle).state = -38;
                this.showDamage(this.battle.enemyX[this.battle.activeEnemy], this.battle.enemyY[this.battle.activeEnemy], this.battle.enemies[this.battle.activeEnemy].statusAmount, Globals.colors[6][0]);
            } else {
                this.nextTurn();
            }
        }
    }

    private void checkEnemyDefeated() {
        if (this.battle.enemies[this.battle.activeEnemy].hp <= 0) {
            // drop queued turns of the defeated enemy
            for (int j = 0; j < this.battle.eventCount; ++j) {
                // Queued ids 10..19 stand for enemy index + 10, so enemy 2 is id 12. Setting one
                // to 20 puts it outside that range.
                if (this.battle.eventIds[j] >= 10 && this.battle.eventIds[j] < 20 && this.battle.eventIds[j] - 10 == this.battle.activeEnemy) {
                    this.battle.eventIds[j] = 20;
                }
            }
        } else if (this.battle.enemies[this.battle.activeEnemy].extraD == 3) {
            ((BattleScreen) this.battle).state = -38;
            this.showDamage(this.battle.enemyX[this.battle.activeEnemy], this.battle.enemyY[this.battle.activeEnemy], this.battle.enemies[this.battle.activeEnemy].statusAmount, Globals.colors[6][0]);
            return;
        }
        // The battle is complete only when no enemy has hp above 0. An empty enemies array also
        // counts as complete.
        boolean complete = true;
        for (int id = 0; id < this.battle.enemies.length; ++id) {
            if (this.battle.enemies[id].hp > 0) {
                complete = false;
            }
        }
        if (complete) {
            // A multiplayer server hands off through state -22. Every other case restarts through
            // startBattle with the first enemy's level and group.
            if (this.battle.isMultiplayer && this.battle.isServer) {
                ((BattleScreen) this.battle).state = -22;
            } else {
                this.battle.startBattle((byte) this.battle.enemies.length, this.battle.enemies[0].level, this.battle.enemies[0].groupId, this.battle.view.resources.levelIds, this.battle.view.resources.statusData, false);
                ((BattleScreen) this.battle).state = 28;
                this.battle.activeUnit = 0;
            }
        } else {
            this.nextTurn();
        }
    }

    public final void drawVictoryFade() {
        this.drawBackground();
        for (int id = 0; id < 3; ++id) {
            if (Globals.party[id].present) {
                Globals.party[id].drawUnit(this.battle.view, this.battle.view.images[Globals.party[id].imageIndex], false);
            }
        }
        for (int id = 0; id < 3; ++id) {
            if (Globals.party[id].present) {
                this.battle.view.drawHpBar(this.battle.allyX[id], this.battle.allyY[id] + 32 + 3, 24, 5, Globals.colors[4][0], Globals.party[id].getHpValue(), Globals.party[id].hp);
                Globals.party[id].drawLabel(this.battle.view);
            }
        }
        for (int id = 0; id < this.battle.enemies.length; ++id) {
            this.battle.enemies[id].drawBody(this.battle.view);
            this.battle.view.drawHpBar(this.battle.enemyX[id], this.battle.enemyY[id] + this.battle.enemyOffset + 3, 24, 5, Globals.colors[4][0], this.battle.enemies[id].maxHp, this.battle.enemies[id].hp);
            this.battle.enemies[id].drawLabel(this.battle.view);
        }
        // fadeStep rises by 2 per frame. The black arc spans 360 - fadeStep * 20 degrees, so 2
        // gives 320 and 16 gives 40, and at 18 the fade ends.
        this.battle.fadeStep += 2;
        if (this.battle.fadeStep < 18) {
            this.battle.view.graphics.setColor(0);
            // The 600 by 600 arc is centred on the screen, so it covers any screen up to 600
            // pixels across.
            this.battle.view.graphics.fillArc(Globals.screenWidth / 2 - 300, Globals.screenHeight / 2 - 300, 600, 600, 90, 360 - this.battle.fadeStep * 20);
        } else {
            this.battle.ended = true;
            if (!this.battle.isServer) {
                this.nextTurn();
            } else {
                PacketBuffer backBytes = new PacketBuffer();
                DataOutputStream out = new DataOutputStream(backBytes);
                try {
                    // The server sends syncValue as a two-byte short under message 646. A failed
                    // send is ignored, and the state still moves to -22.
                    out.writeShort(((BattleScreen) this.battle).syncValue);
                    out.close();
                    backBytes.close();
                    this.battle.view.network.send(646, backBytes.toByteArray());
                } catch (Exception exception) {
                }
                ((BattleScreen) this.battle).state = -22;
            }
        }
    }

    public final void drawCommandMenu(int x, int y, boolean showCursor) {
        this.drawBackground();
        // Summon mode draws only the first two allies, and the summons take the enemy positions
        // instead.
        for (int id = 0; id < (this.battle.summonMode ? 2 : 3); ++id) {
            if (Globals.party[id].present) {
                Globals.party[id].drawUnit(this.battle.view, this.battle.view.images[Globals.party[id].imageIndex], false);
            }
        }
        for (int id = 0; id < (this.battle.summonMode ? 2 : 3); ++id) {
            if (Globals.party[id].present) {
                this.battle.view.drawHpBar(this.battle.allyX[id], this.battle.allyY[id] + 32 + 3, 24, 5, Globals.colors[4][0], Globals.party[id].getHpValue(), Globals.party[id].hp);
                Globals.party[id].drawLabel(this.battle.view);
            }
        }
        if (this.battle.summonMode) {
            for (int id = 0; id < this.battle.summons.length; ++id) {
                this.battle.summons[id].drawUnit(this.battle.view, this.battle.view.images[this.battle.summons[id].imageIndex], false);
                this.battle.summons[id].drawLabel(this.battle.view);
                this.battle.view.drawHpBar(this.battle.enemyX[id], this.battle.enemyY[id] + 32 + 3, 24, 5, Globals.colors[4][0], this.battle.summons[id].getHpValue(), this.battle.summons[id].hp);
            }
        } else {
            for (int id = 0; id < this.battle.enemies.length; ++id) {
                if (this.battle.enemies[id].hp > 0) {
                    this.battle.enemies[id].drawBody(this.battle.view);
                    this.battle.view.drawHpBar(this.battle.enemyX[id], this.battle.enemyY[id] + this.battle.enemyOffset + 3, 24, 5, Globals.colors[4][0], this.battle.enemies[id].maxHp, this.battle.enemies[id].hp);
                    this.battle.enemies[id].drawLabel(this.battle.view);
                }
            }
        }
        this.battle.view.drawPanel((byte) 9, x, y, Globals.screenWidth, 96, true);
        this.battle.view.drawPanel((byte) 9, x + 3 + 5, y + 5, 45, 89, true);
        this.battle.view.drawPanel((byte) 9, x + 3, y + 4, 45, 89, true);
        this.battle.view.graphics.setColor(7702443);
        // The highlight is two 10-pixel circles joined by a bar, and rows are 20 pixels apart.
        this.battle.view.graphics.fillArc(x + 5, y + 14 + this.battle.menuRow * 20, 10, 10, 0, 360);
        this.battle.view.graphics.fillRect(x + 10, y + 14 + this.battle.menuRow * 20, 30, 10);
        this.battle.view.graphics.fillArc(x + 35, y + 14 + this.battle.menuRow * 20, 10, 10, 0, 360);
        int i = 0;
        while (i < Battle.commandLabels.length) {
            this.battle.view.graphics.setColor(Globals.colors[5][0]);
            this.battle.view.graphics.drawString(Battle.commandLabels[i], x + 8, y + 9 + i * 20, 0);
            ++i;
        }
        // The cursor blink flips every 10 ticks while the cursor is shown.
        if (this.battle.tick % 10 == 0 && showCursor) {
            this.battle.blinkOn = !this.battle.blinkOn;
        }
        if (showCursor && !this.armed) {
            this.battle.drawCursor(x - 3 + (this.battle.blinkOn ? -1 : 0), y + 11 + this.battle.menuRow * 20);
        }
        // status box of the acting unit
        short rowY = (short) (y + 17);
        this.battle.view.graphics.setColor(Globals.colors[1][0]);
        this.battle.view.graphics.drawString(Globals.party[this.battle.activeUnit].name, 58, rowY, 20);
        this.battle.view.graphics.setColor(Globals.colors[5][0]);
        this.battle.view.graphics.drawString("\u6d3b\u529b", 58, rowY + 18, 20);
        this.battle.view.graphics.drawString("\u5e7b\u529b", 58, rowY + 18 + 20, 20);
        this.battle.view.drawStatBar(88, rowY + 20, 30, Globals.colors[4][0], Globals.party[this.battle.activeUnit].getHpValue(), Globals.party[this.battle.activeUnit].hp, true);
        this.battle.view.drawStatBar(88, rowY + 20 + 20, 30, Globals.colors[3][0], Globals.party[this.battle.activeUnit].getMpValue(), Globals.party[this.battle.activeUnit].mp, true);
    }

    public final void drawBackground() {
        Globals.background.draw(this.battle.view, this.battle.view.images[Battle.backgroundIndex], true);
        // black bars above and below the 160-pixel high battle field
        int band;
        // The band is half the height left over above 160 pixels, so a 208-pixel screen gets 24
        // pixels top and bottom. Screens of 160 pixels or less draw no bars.
        if ((band = Math.max(0, Globals.screenHeight - 160) / 2) > 0) {
            this.battle.view.graphics.setColor(0);
            this.battle.view.graphics.fillRect(0, 0, Globals.screenWidth, band);
            this.battle.view.graphics.fillRect(0, 160 + band, Globals.screenWidth, Globals.screenHeight);
        }
    }

    public final void drawActionMenu() {
        short menu_y = this.battle.menuTop;
        this.battle.view.drawPanel((byte) 9, 40, menu_y + 4, 85, 90, true);
        if (this.battle.cursorRow >= 0) {
            this.battle.view.graphics.setColor(7702443);
            this.battle.view.graphics.fillArc(42, menu_y + 14 + this.battle.cursorRow * 20, 10, 10, 0, 360);
            this.battle.view.graphics.fillRect(47, menu_y + 14 + this.battle.cursorRow * 20, 68, 10);
            this.battle.view.graphics.fillArc(110, menu_y + 14 + this.battle.cursorRow * 20, 10, 10, 0, 360);
        }
        for (int i = 0; i < Battle.actionLabels.length; ++i) {
            // unavailable entries are drawn in the dimmed colour
            if (i == 1 && (!this.battle.canRun || this.battle.summonMode) || i == 2 && this.battle.isMultiplayer || (this.battle.summonMode || this.battle.isMultiplayer) && i == 2) {
                this.battle.view.graphics.setColor(Globals.colors[4][0]);
            } else {
                this.battle.view.graphics.setColor(Globals.colors[5][0]);
            }
            this.battle.view.graphics.drawString(Battle.actionLabels[i], 45, menu_y + 9 + i * 20, 0);
        }
        if (this.battle.cursorRow >= 0) {
            if (this.battle.tick % 10 == 0) {
                this.battle.blinkOn = !this.battle.blinkOn;
            }
            this.battle.drawCursor(25 + (this.battle.blinkOn ? -1 : 1), menu_y + 11 + this.battle.cursorRow * 20);
        }
    }

    public final void sendAction(byte eventId, byte dataByte) {
        try {
            DataOutputStream dos;
            byte[] data = null;
            PacketBuffer backBytes = new PacketBuffer();
            dos = new DataOutputStream(backBytes);
            // In multiplayer the first byte is always 2 and eventId is not sent.
            if (this.battle.isMultiplayer) {
                dos.writeByte(2);
            } else {
                dos.writeByte(eventId);
            }
            dos.writeByte(dataByte);
            data = backBytes.toByteArray();
            dos.close();
            backBytes.close();
            // Every action goes out as message 526 with two bytes, and send errors are dropped.
            this.battle.view.network.send(526, data);
        } catch (Exception e) {
        }
    }

    private void endUnitTurn() {
        if (this.battle.summonMode) {
            this.battle.finished = true;
            // In summon mode the turn ends with targetIndex 4 instead of going through the turn
            // queue.
            Globals.party[this.battle.activeUnit].targetIndex = 4;
            this.finishSummonTurn();
        } else {
            // The unit is marked ready with its acted flag cleared before the next turn is chosen.
            this.battle.unitReady[this.battle.activeUnit] = 1;
            this.battle.unitActed[this.battle.activeUnit] = 0;
            this.nextTurn();
        }
    }

    private void trySteal() {
        this.subMenuOpen = false;
        this.battle.keyIndex = 0;
        Globals.party[this.battle.activeUnit].action = 6;
        // Success is one chance in max(level - targetLevel, 2). Level 10 against 4 gives 1 in 6,
        // and any gap of 2 or less gives 1 in 2. It succeeds at most once while alternate stays
        // false, and never in multiplayer.
        if (!this.alternate && Globals.random(1, Math.max(Globals.party[this.battle.activeUnit].level - Battle.targetLevel, 2)) == 1 && !this.battle.isMultiplayer) {
            this.battle.popup = "\u5077\u76d7\u6210\u529f\uff01";
            // Two messages go out in this order: first (0, 0), then the target group and level.
            this.sendAction((byte) 0, (byte) 0);
            this.sendAction(Battle.targetGroup, Battle.targetLevel);
            this.alternate = true;
        } else {
            this.battle.popup = "\u5077\u76d7\u5931\u8d25\uff01";
        }
        ((BattleScreen) this.battle).state = -12;
    }

    private void drawThiefMenu() {
        // The submenu only exists for jobType 5 or 6, and never for unit 1.
        if (Globals.party[this.battle.activeUnit].jobType != 5 && Globals.party[this.battle.activeUnit].jobType != 6 || this.battle.activeUnit == 1) {
            return;
        }
        if (!this.subMenuOpen) {
            this.battle.drawArrow(45 + (this.battle.tick % 6 == 0 ? 1 : -1), this.battle.menuTop + 4 + 9, 5);
        } else {
            short menu_y = this.battle.menuTop;
            menu_y = (short) (menu_y + 4);
            this.battle.view.drawPanel((byte) 9, 48, (short) menu_y, 75, 50, true);
            String[] items = new String[]{"\u5077 \u76d7", "\u9a6f \u670d"};
            this.battle.view.graphics.setColor(7702443);
            this.battle.view.graphics.fillArc(50, menu_y + 10 + this.phase * 20, 10, 10, 0, 360);
            this.battle.view.graphics.fillRect(55, menu_y + 10 + this.phase * 20, 55, 10);
            this.battle.view.graphics.fillArc(105, menu_y + 10 + this.phase * 20, 10, 10, 0, 360);
            byte i = 0;
            while (i < items.length) {
                if (this.battle.summonMode && i == 1) {
                    this.battle.view.graphics.setColor(Globals.colors[5][1]);
                } else {
                    this.battle.view.graphics.setColor(Globals.colors[5][0]);
                }
                this.battle.view.graphics.drawString(items[i], 56, menu_y + 2 + i * 20, 0);
                this.battle.drawCursor(37 + (this.battle.tick % 6 == 0 ? -1 : 1), menu_y + 4 + this.phase * 20);
                ++i;
            }
        }
    }

    private void drawRageMenu() {
        // The rage option needs jobType 1 and jobLevel of at least 3.
        if (Globals.party[this.battle.activeUnit].jobType != 1 || Globals.party[this.battle.activeUnit].jobLevel < 3) {
            return;
        }
        if (!this.armed) {
            this.battle.drawArrow(45 + (this.battle.tick % 6 == 0 ? 1 : -1), this.battle.menuTop + 4 + 9, 5);
        } else {
            short menu_y = this.battle.menuTop;
            menu_y = (short) (menu_y + 4);
            this.drawSingleOption("\u6012 \u51fb", 48, menu_y);
        }
    }

    private void drawSingleOption(String desc, int x, int menu_y) {
        this.battle.view.drawPanel((byte) 9, x, menu_y, 75, 25, true);
        this.battle.view.graphics.setColor(7702443);
        this.battle.view.graphics.fillArc(x + 2, menu_y + 10, 10, 10, 0, 360);
        this.battle.view.graphics.fillRect(x + 7, menu_y + 10, 55, 10);
        this.battle.view.graphics.fillArc(x + 57, menu_y + 10, 10, 10, 0, 360);
        this.battle.view.graphics.setColor(Globals.colors[5][0]);
        this.battle.view.graphics.drawString(desc, x + 8, menu_y + 2, 0);
        this.battle.drawCursor(x - 11 + (this.battle.tick % 6 == 0 ? -1 : 1), menu_y + 4);
    }

    public final void drawSkillMenu() {
        short menu_y = this.battle.menuTop;
        this.battle.view.drawPanel((byte) 9, 40, menu_y + 4, 85, 90, true);
        if (this.battle.skills == null) {
            return;
        }
        if (this.battle.skillCursor >= 0) {
            this.battle.view.graphics.setColor(7702443);
            this.battle.view.graphics.fillArc(42, menu_y + 14 + this.battle.skillCursor * 20, 10, 10, 0, 360);
            this.battle.view.graphics.fillRect(47, menu_y + 14 + this.battle.skillCursor * 20, 68, 10);
            this.battle.view.graphics.fillArc(110, menu_y + 14 + this.battle.skillCursor * 20, 10, 10, 0, 360);
        }
        for (int i = 0; i < this.battle.skills[this.battle.activeUnit].length; ++i) {
            // Drawing stops once the scrolled index would pass the last entry.
            if (this.battle.skillScroll + i > this.battle.skills[this.battle.activeUnit].length - 1) {
                return;
            }
            // Zero entries are skipped but still take up their 20-pixel row.
            if (this.battle.skills[this.battle.activeUnit][i] == 0) continue;
            // skills costing more than the unit's current points are dimmed
            if (Globals.party[this.battle.activeUnit].mp < this.battle.view.iconIds[this.battle.skillScroll + i + this.battle.activeUnit * 4]) {
                this.battle.view.graphics.setColor(Globals.colors[4][0]);
            } else {
                this.battle.view.graphics.setColor(Globals.colors[5][0]);
            }
            this.battle.view.graphics.drawString(this.battle.view.names[this.battle.skillScroll + i + this.battle.activeUnit * 4], 45, menu_y + 9 + i * 20, 0);
            this.battle.view.graphics.drawString(String.valueOf(this.battle.view.iconIds[this.battle.skillScroll + i + this.battle.activeUnit * 4]), 122, menu_y + 9 + i * 20, 24);
        }
        if (this.battle.skillScroll > 0) {
            this.battle.drawArrow(55, menu_y, 0);
        }
        // The down arrow shows while entries remain below the visible window.
        if (this.battle.skillScroll + this.battle.skillVisible < this.battle.skills[this.battle.activeUnit].length) {
            this.battle.drawArrow(55, menu_y + 85, 1);
        }
        if (this.battle.skillCursor >= 0) {
            if (this.battle.tick % 10 == 0) {
                this.battle.blinkOn = !this.battle.blinkOn;
            }
            this.battle.drawCursor(25 + (this.battle.blinkOn ? -1 : 1), menu_y + 11 + this.battle.skillCursor * 20);
        }
    }

    public final void startMenuOpen() {
        if (this.battle.summonMode) {
            Globals.party[this.battle.activeUnit].actionType = -1;
            Globals.party[this.battle.activeUnit].targetIndex = -1;
            this.battle.pendingEnd = true;
            this.battle.finished = false;
            this.battle.lastAction = 0;
        }
        // Unit 1 plays by itself in auto mode and never opens the menu.
        if (this.battle.activeUnit == 1 && this.battle.view.autoMode) {
            this.runAutoTurn();
            return;
        }
        // Opening uses step 20 with a limit just past the screen bottom. Closing at 474 uses step
        // 2 with limit 224.
        this.battle.fadeSpeed = 20;
        this.battle.fadeLimit = (short) (Globals.screenHeight + 2);
        this.battle.menuRow = 0;
        ((BattleScreen) this.battle).state = 29;
    }

    private void startMenuClose() {
        this.battle.fadeSpeed = 2;
        this.battle.fadeLimit = 224;
        ((BattleScreen) this.battle).state = 30;
    }
}
