/**
 * Turn flow of a battle: choosing who acts, enemy and ally attacks,
 * damage display and the drawing of units.
 */
public final class BattleController {

	/**
	 * Must be set before any method runs, since every method dereferences it.
	 */
	GameState battle = null;

	boolean actionPending = false;

	boolean subMenuOpen = false;

	boolean alternate = false;

     boolean active;
     byte phase;

     /**
      * Picks who acts next from the turn order. Refs below 10 are party
      * members, refs from 10 are enemies, refs from 30 mark fallen party
      * members.
      */
      public final void chooseAction3() {
         // no party member left in the turn order: the battle is lost
         int wipeIdx = 0;
         while (true) {
            if (wipeIdx >= battle.unitCount) break;
            if (battle.turnOrder[wipeIdx] < 10) break;
            wipeIdx++;
         }
         // This scan runs before fallen members are renumbered below, so a member whose hp reached
         // 0 since the last call still counts as alive until the next call.
         if (wipeIdx == battle.unitCount) {
            battle.battleMessage = "战斗失败!";
            GameView.players[0].state = 2;
            battle.tick = 0;
            battle.endBattle();
            ((Screen)battle).state = 19;
            return;
         }

         // fallen party members are stored as 30 + idx, revived ones get their index back
         int i = 0;
         while (true) {
            if (i >= battle.unitCount) break;
            int ref = battle.turnOrder[i];
            if (ref >= 10) {
               // Only 30 to 32 are fallen party refs; 10 to 29 are enemies and stay as they are.
               if (ref >= 30 && ref < 33) {
                  int pi = ref - 30;
                  if (GameView.players[pi].present && GameView.players[pi].hp > 0) {
                     battle.turnOrder[i] = ref - 30;
                  }
               }
            } else {
               if (GameView.players[ref].hp <= 0) {
                  GameView.players[ref].status = 17;
                  battle.unitFlags[ref] = 0;
                  battle.turnOrder[i] = 30 + ref;
               }
            }
            i++;
         }

         // if turnIndex >= unitCount, wrap to 0 and reset flags
         if (battle.turnIndex >= battle.unitCount) {
            battle.turnIndex = 0;
            int j = 0;
            while (j < 3) {
               battle.unitFlags[j] = 1;
               if (!GameView.players[j].present || GameView.players[j].hp <= 0) {
                  battle.unitFlags[j] = 0;
               }
               battle.unitCounters[j] = 0;
               j++;
            }
         }

         int slot = battle.turnOrder[battle.turnIndex];
         // Covers refs from 30. The recursion ends because the check above leaves a party ref
         // below 10 somewhere in the order, so at most one wrap is needed.
         if (slot >= 20) {
            // fallen unit: skip this slot
            battle.turnIndex++;
            if (battle.turnIndex >= battle.unitCount) {
               battle.turnIndex = 0;
               int j = 0;
               while (j < 3) {
                  battle.unitFlags[j] = 1;
                  if (!GameView.players[j].present || GameView.players[j].hp <= 0) {
                     battle.unitFlags[j] = 0;
                  }
                  battle.unitCounters[j] = 0;
                  j++;
               }
            }
            chooseAction3();
            return;
         } else if (slot >= 10) {
            // enemy turn: attack a random living party member
            final int ENEMY_50_SLOT = 10;
            battle.targetSlot = (byte)(slot - ENEMY_50_SLOT);
            // Retries until it draws a present, living member of slots 0 to 2; at least one must
            // exist or this never ends.
            pick_loop: while (true) {
               battle.actorSlot = (byte) GameView.randomInRange(0, 2);
               if (GameView.players[battle.actorSlot].present
                     && GameView.players[battle.actorSlot].hp > 0) {
                  resolveAttack();
                  break pick_loop;
               }
            }
         } else {
            // party turn
            battle.inputLocked = true;
            // count ready (flag != 0) units up to this slot and mark them "selected" (flag=2)
            int readyCount = 0;
            // readyCount covers party refs up to the first position holding slot. After the scan,
            // the lowest member index with flag 2 is taken, not the earliest one in turn order.
            int selectedFromClick = slot;
            int scanIdx = 0;
            while (true) {
               if (scanIdx >= battle.unitCount) break;
               int ref = battle.turnOrder[scanIdx];
               if (ref >= 10) { scanIdx++; continue; }
               int pi = ref;
               if (battle.unitFlags[pi] != 0) {
                  readyCount++;
                  battle.unitFlags[pi] = 2;
               }
               if (battle.turnOrder[scanIdx] == slot) {
                  break;
               }
               scanIdx++;
            }
            // selectedFromClick = first flagged 2
            int p = 0;
            while (p < 3) {
               if (battle.unitFlags[p] == 2) {
                  selectedFromClick = p;
                  break;
               }
               p++;
            }
            if (readyCount > 1) {
               // two or more ready: let the player choose who acts
               int chosenIdx = 0;
               while (true) {
                  // If the member is not in the order, chosenIdx ends at unitCount.
                  if (chosenIdx >= battle.unitCount) break;
                  if (battle.turnOrder[chosenIdx] == selectedFromClick) break;
                  chosenIdx++;
               }
               ((Screen)battle).state = 120;
               // actorIndex is the member; targetCursor is its position in turnOrder, used by
               // state 120.
               battle.actorIndex = (byte) selectedFromClick;
               battle.targetCursor = (byte) chosenIdx;
               // Check if there are ready party members after this point.
               int remaining = 0;
               int k = battle.turnIndex + 1;
               while (k < battle.unitCount) {
                  if (battle.turnOrder[k] < 10
                        && battle.unitFlags[battle.turnOrder[k]] != 0) remaining++;
                  k++;
               }
               if (remaining == 0) {
                  battle.inputLocked = false;
                  // Cancels the increment at the end of the method, so turnIndex stays on this
                  // slot while the choice in state 120 is pending.
                  battle.turnIndex--;
               }
            } else {
               // exactly one ready (already marked flag=2)
               int q = 0;
               while (q < 3) {
                  if (battle.unitFlags[q] == 2) {
                     selectedFromClick = q;
                     break;
                  }
                  q++;
               }
               int remaining = 0;
               int k = battle.turnIndex + 1;
               while (k < battle.unitCount) {
                  if (battle.turnOrder[k] < 10
                        && battle.unitFlags[battle.turnOrder[k]] != 0) remaining++;
                  k++;
               }
               if (remaining == 0) {
                  battle.inputLocked = false;
               }
               // Cleared so this member is not counted as ready again until the flags are reset at
               // the wrap.
               battle.unitFlags[selectedFromClick] = 0;
               battle.actorIndex = (byte) selectedFromClick;
               // Both branches advance turnIndex exactly once; for member 1 it happens before
               // enterCommandState, for the others after it.
               if (selectedFromClick == 1) {
                  battle.turnIndex++;
                  enterCommandState();
                  return;
               } else {
                  enterCommandState();
               }
            }
         }
         // Enemy turns and the single-ready party path end here, moving past the slot just
         // handled.
         battle.turnIndex++;
      }

   /**
    * Lets the ally in slot 1 use a random skill if it has the mp for it;
    * otherwise, or when the party is far above the area level, goes on to state 30.
    */
   private void useAllySkill() {
      // A lead of 5 or more levels over the area skips skills, so level 12 in area 7 goes straight
      // to state 30.
      if (GameView.players[0].level - GameState.areaLevel >= 5) {
         ((Screen) this.battle).state = 30;
         return;
      }
      int skillCount = 0;
      for (int i = 0; i < this.battle.skillSlots[1].length; i++) {
         if (this.battle.skillSlots[1][i] != 0) {
            skillCount++;
         }
      }
      if (skillCount > 0) {
         int skill = GameView.randomInRange(0, skillCount - 1);
         // Member 1's skills sit at offset 4 in the view tables, so draw k reads entry 4 + k. k
         // only ranges over the count of nonzero skillSlots entries.
         short cost = this.battle.view.skillCosts[4 + skill];
         Screen screen;
         byte nextState;
         if (this.battle.view.skillIds[skill + 4] != 0 && cost <= GameView.players[1].mp) {
            this.battle.skillPhase = 0;
            this.battle.skillIndex = (byte) skill;
            this.battle.actorIndex = 1;
            switch (this.battle.view.skillTargetTypes[skill + 4]) {
               case 0: {
                  // a random living enemy
                  byte living = 0;
                  for (byte i = 0; i < this.battle.enemies.length; i++) {
                     if (this.battle.enemies[i].hp > 0) {
                        living++;
                     }
                  }
                  byte[] refs = new byte[living];
                  byte count = 0;
                  for (byte i = 0; i < this.battle.enemies.length; i++) {
                     if (this.battle.enemies[i].hp > 0) {
                        // Enemy refs are 10 + index, matching turnOrder. The loop below turns
                        // targetChoice from a position in refs into a position in turnOrder.
                        refs[count++] = (byte) (10 + i);
                     }
                  }
                  this.battle.targetChoice = (byte) GameView.randomInRange(0, refs.length - 1);
                  for (byte i = 0; i < this.battle.turnOrder.length; i++) {
                     if (this.battle.turnOrder[i] == refs[this.battle.targetChoice]) {
                        this.battle.targetChoice = i;
                        break;
                     }
                  }
                  break;
               }
               case 1: {
                  // the first party member below two thirds of its hp
                  boolean found = false;
                  int wounded = -1;
                  for (int i = 0; i < this.battle.memberCount; i++) {
                     // Integer math: with max hp 100 the bound is 66, so hp 65 counts as wounded
                     // and 66 does not. Only the first such member is considered, and if it has
                     // status 17 no skill is used.
                     if (GameView.players[i].hp < GameView.players[i].getMaxHp() * 2 / 3) {
                        wounded = i;
                        break;
                     }
                  }
                  if (wounded != -1) {
                     for (byte i = 0; i < this.battle.turnOrder.length; i++) {
                        if (this.battle.turnOrder[i] == wounded && GameView.players[wounded].status != 17) {
                           this.battle.targetChoice = i;
                           found = true;
                           break;
                        }
                     }
                  }
                  if (!found) {
                     ((Screen) this.battle).state = 30;
                     return;
                  }
                  break;
               }
               case 2:
                  this.battle.targetChoice = 0;
                  break;
               case 3:
               case 4:
                  this.battle.targetChoice = (byte) GameView.randomInRange(0, this.battle.memberCount - 1);
                  break;
               default:
                  break;
            }
            this.battle.tick = 0;
            // Skill id 30 costs half the current hp and mp, rounded down, instead of its mp cost:
            // hp 75 becomes 37.
            if (this.battle.view.skillIds[skill + 4] == 30) {
               GameView.players[1].hp /= 2;
               GameView.players[1].mp /= 2;
            } else {
               GameView.players[1].spendMp(cost);
            }
            this.battle.beginSkill();
            screen = this.battle;
            nextState = 75;
         } else {
            screen = this.battle;
            nextState = 30;
         }
         screen.state = nextState;
         return;
      }
      ((Screen) this.battle).state = 30;
   }

    public final void attackCurrent() {
        if (GameView.players[this.battle.actorIndex].status == 3) {
           ((Screen)this.battle).state = 83;
           GameView.players[this.battle.actorIndex].applyDamage(GameView.players[this.battle.actorIndex].amount);
           this.showDamageText(this.battle.playerX[this.battle.actorIndex], this.battle.playerY[this.battle.actorIndex],
                 -GameView.players[this.battle.actorIndex].amount, GameView.colorTable[6][0]);
           return;
        }
        this.skipTurn();
     }

    public final void skipTurn() {
       // Clearing the flag keeps chooseAction3 from offering this member again this round.
       this.battle.unitFlags[this.battle.actorIndex] = 0;
       this.chooseAction3();
    }

    /** Starts the attack of enemy targetSlot on party member actorSlot. */
    private void resolveAttack() {
       Screen screen;
       byte nextState;
       if (GameView.randomInRange(1, 100) <= this.battle.enemies[0].specialRate) {
          this.battle.tick = 0;
          this.battle.attackPhase = 101;
          for (int i = 0; i < 5; i++) {
             this.battle.comboSlots[i] = -1;
          }
          // hitCount grows only for members 0 and 2, in both the special and the normal branch.
          if (this.battle.actorSlot == 0 || this.battle.actorSlot == 2) {
             GameView.players[this.battle.actorSlot].hitCount++;
          }
          this.battle.enemies[this.battle.targetSlot].actionMode = 2;
          screen = this.battle;
          nextState = 82;
       } else {
          this.battle.enemies[this.battle.targetSlot].actionMode = 1;
          this.battle.animFrame = 0;
          this.battle.attackHits = GameView.randomInRange(1, 100)
                <= hitChance(GameView.players[this.battle.actorSlot].agility(), this.battle.enemies[this.battle.targetSlot].hitRate);
          // Roll out of 1280: luck 20 plus hitRate 30 minus agility 10 gives 40, about 3 percent.
          // A sum of 0 or less never crits.
          this.battle.criticalHit = GameView.randomInRange(1, 1280)
                <= this.battle.enemies[this.battle.targetSlot].luck + this.battle.enemies[this.battle.targetSlot].hitRate
                      - GameView.players[this.battle.actorSlot].agility();
          if (this.battle.actorSlot == 0 || this.battle.actorSlot == 2) {
             GameView.players[this.battle.actorSlot].hitCount++;
          }
          this.battle.attackPhase = 101;
          screen = this.battle;
          nextState = 24;
       }
       screen.state = nextState;
    }

    private static boolean matchesTens(byte digit, byte code) {
       if (Math.abs(code / 10) == digit) {
          return true;
       }
       return false;
    }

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
       // Java division truncates toward zero, so code -34 has tens -3 and units -4, and the
       // helpers compare absolute values. With code -34, digit 3 gives 0 and digit 4 doubles 7 to
       // 14.
       if (matchesTens(digit, code)) {
          if (code > 0) {
             if (damage > 0) {
                return Math.max(damage / 2, 1);
             }
             // Damage 0 is not positive, so it lands here and returns -1. With code 34 and digit
             // 3, 9 gives 4, 1 gives 1 and -5 gives -2.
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
       // The tens and units digits of each code are the pair adjustDamage compares; a val outside
       // 1 to 4 also gives 0.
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
          actorX = this.battle.playerX;
          actorY = this.battle.playerY;
          foeX = this.battle.enemyX;
          foeY = this.battle.enemyY;
          actors = GameView.players;
          foes = this.battle.enemyUnits;
          actorCount = this.battle.partySize;
          foeCount = this.battle.enemyUnits.length;
       } else {
          // On the enemy side the acting enemy is targetSlot, the field chooseAction3 fills with
          // slot - 10, while actorSlot holds the party member being attacked.
          actor = this.battle.targetSlot;
          actorX = this.battle.enemyX;
          actorY = this.battle.enemyY;
          foeX = this.battle.playerX;
          foeY = this.battle.playerY;
          actors = this.battle.enemyUnits;
          foes = GameView.players;
          actorCount = this.battle.enemyUnits.length;
          foeCount = this.battle.partySize;
       }
       // combo length that finishes the attack, by battle mode and unit kind
       int comboLength = 0;
       switch (GameView.battleMode) {
          case 2:
             switch (actors[actor].kind) {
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
             switch (actors[actor].kind) {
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
       // Exactly at comboLength, with comboState[1] of 5, 6, 11 or 12, the frame is drawn through
       // runTurn instead of drawBackground.
       if (actors[actor].attackStyle == 1 && this.battle.attackPhase == 101 && actors[actor].comboState[2] == comboLength
             && (actors[actor].comboState[1] == 11 || actors[actor].comboState[1] == 5
                   || actors[actor].comboState[1] == 6 || actors[actor].comboState[1] == 12)) {
          runTurn();
       } else {
          drawBackground();
       }
       for (int i = 0; i < foeCount; i++) {
          foes[i].drawSprite(this.battle.view, this.battle.view.images[foes[i].kind], false);
          foes[i].drawStatus(this.battle.view);
          this.battle.view.drawBar(foeX[i], foeY[i] + 32 + 3, 24, 5, GameView.colorTable[4][0], foes[i].getMaxHp(), foes[i].hp);
       }
       for (int i = 0; i < actorCount; i++) {
          boolean attacking = false;
          // The acting unit gets no status or hp bar during phase 101. Only an acting enemy is
          // drawn with the attacking flag.
          if (this.battle.attackPhase == 101 && actor == i) {
             if (!playerSide) {
                attacking = true;
             }
          } else {
             actors[i].drawStatus(this.battle.view);
             this.battle.view.drawBar(actorX[i], actorY[i] + 32 + 3, 24, 5, GameView.colorTable[4][0], actors[i].getMaxHp(), actors[i].hp);
          }
          actors[i].drawSprite(this.battle.view, this.battle.view.images[actors[i].kind], attacking);
       }
       switch (this.battle.attackPhase) {
          case 101: {
             if (actors[actor].attackStyle == 1 && actor == 1 && actors[actor].weapon != 7 && !GameView.quickMode) {
                actors[actor].poseFrame = 6;
                actors[actor].state = 3;
             } else {
                actors[actor].state = 4;
             }
             if (actors[actor].comboState[2] > comboLength
                   && (actors[actor].comboState[1] == 11 || actors[actor].comboState[1] == 5
                         || actors[actor].comboState[1] == 6 || actors[actor].comboState[1] == 12)) {
                // targetRef must be 10 or more here, since targetRef - 10 indexes foes.
                foes[actors[actor].targetRef - 10].state = 2;
                // Past comboLength the target shakes, +5 on even ticks and -5 on odd ones, until
                // posX is reset to foeX below.
                foes[actors[actor].targetRef - 10].posX += this.battle.tick % 2 == 0 ? 5 : -5;
             }
             // Waits until comboState[1] is 5, 6, 11 or 12 and comboState[4] is 0. Only then are
             // positions reset and damage computed.
             if (actors[actor].comboState[1] != 11 && actors[actor].comboState[1] != 5
                   && actors[actor].comboState[1] != 6 && actors[actor].comboState[1] != 12
                   || actors[actor].comboState[4] != 0) {
                break;
             }
             actors[actor].state = 0;
             actors[actor].posX = actorX[actor];
             actors[actor].posY = actorY[actor];
             foes[actors[actor].targetRef - 10].state = 0;
             foes[actors[actor].targetRef - 10].posX = foeX[actors[actor].targetRef - 10];
             short damage = calculateDamage(actors[actor], foes[actors[actor].targetRef - 10]);
             this.battle.damageValue = damage;
             // Damage is computed before the guard check. A guarded target first shows the banner
             // in phase 103, then the same damageValue.
             if (foes[actors[actor].targetRef - 10].guarded == 1) {
                this.battle.bannerText = "防御";
                this.battle.bannerTimer = 0;
                this.battle.tick = 0;
                this.battle.attackPhase = 103;
             } else {
                showDamageText(foeX[actors[actor].targetRef - 10], foeY[actors[actor].targetRef - 10],
                      this.battle.damageValue, GameView.colorTable[4][0]);
                this.battle.attackPhase = 102;
             }
             break;
          }
          case 102:
             // hp changes only after the floating number is gone, so the bar keeps the old value
             // while it shows.
             if (!this.battle.damageShowing) {
                foes[actors[actor].targetRef - 10].applyDamage(this.battle.damageValue);
                finishAction();
             }
             break;
          case 103:
             // Holds while tick is at most 10 and the banner is not done. After tick 10 it goes on
             // even if drawBanner still returns false.
             if (this.battle.tick <= 10 && !this.battle.view.drawBanner(this.battle.bannerText, this.battle.bannerTimer, (byte) 41)) {
                break;
             }
             showDamageText(foeX[actors[actor].targetRef - 10], foeY[actors[actor].targetRef - 10],
                   this.battle.damageValue, GameView.colorTable[4][0]);
             this.battle.attackPhase = 102;
             break;
          default:
             break;
       }
       drawDamageText();
    }

    public final void drawUnits() {
        // During enemyPhase only members 0 and 1 are drawn, and enemies come from enemyUnits.
        // Otherwise all three members are drawn, plus only living enemies offset by enemyOffsetY.
        int count = this.battle.enemyPhase ? 2 : 3;

        int i;
        for(i = 0; i < count; ++i) {
           if (GameView.players[i].present) {
              GameView.players[i].drawSprite(this.battle.view, this.battle.view.images[GameView.players[i].kind], false);
              this.battle.view.drawBar(this.battle.playerX[i], this.battle.playerY[i] + 32 + 3, 24, 5, GameView.colorTable[4][0], GameView.players[i].getMaxHp(), GameView.players[i].hp);
              GameView.players[i].drawStatus(this.battle.view);
           }
        }

        if (this.battle.enemyPhase) {
           for(i = 0; i < this.battle.enemyUnits.length; ++i) {
              this.battle.enemyUnits[i].drawSprite(this.battle.view, this.battle.view.images[this.battle.enemyUnits[i].kind], false);
              this.battle.enemyUnits[i].drawStatus(this.battle.view);
              this.battle.view.drawBar(this.battle.enemyX[i], this.battle.enemyY[i] + 32 + 3, 24, 5, GameView.colorTable[4][0], this.battle.enemyUnits[i].getMaxHp(), this.battle.enemyUnits[i].hp);
           }
        } else {
           for(i = 0; i < this.battle.enemies.length; ++i) {
              if (this.battle.enemies[i].hp > 0) {
                 this.battle.enemies[i].draw(this.battle.view);
                 this.battle.view.drawBar(this.battle.enemyX[i], this.battle.enemyY[i] + this.battle.enemyOffsetY + 3, 24, 5, GameView.colorTable[4][0], this.battle.enemies[i].maxHp, this.battle.enemies[i].hp);
                 this.battle.enemies[i].drawEffects(this.battle.view);
              }
           }
        }

     }

    /**
     * Draws the field while a skill effect plays; once it is done, frees the
     * effect data and applies the skill to its target.
     */
    public final void playSkillEffect(boolean playerSide) {
       drawBackground();
       drawUnits();
       this.battle.view.flush();
       if (this.battle.effectDone) {
          // Dropping these references lets the collector reclaim the effect data; System.gc is
          // only a request to run it.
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
             // targetRef is relative to the acting side: 0 to 2 index the actor's own side and 10
             // to 12 the opposite side, so the arrays swap in the enemy branch. Any other ref
             // applies nothing, but finishAction still runs.
             switch (GameView.players[this.battle.actorIndex].targetRef) {
                case 0:
                case 1:
                case 2:
                   GameView.players[GameView.players[this.battle.actorIndex].targetRef]
                         .receiveSkill(GameView.players[this.battle.actorIndex].pendingSkill);
                   break;
                case 10:
                case 11:
                case 12:
                   this.battle.enemyUnits[GameView.players[this.battle.actorIndex].targetRef - 10]
                         .receiveSkill(GameView.players[this.battle.actorIndex].pendingSkill);
                   break;
                default:
                   break;
             }
          } else {
             switch (this.battle.enemyUnits[this.battle.targetSlot].targetRef) {
                case 0:
                case 1:
                case 2:
                   this.battle.enemyUnits[this.battle.enemyUnits[this.battle.targetSlot].targetRef]
                         .receiveSkill(this.battle.enemyUnits[this.battle.targetSlot].pendingSkill);
                   break;
                case 10:
                case 11:
                case 12:
                   GameView.players[this.battle.enemyUnits[this.battle.targetSlot].targetRef - 10]
                         .receiveSkill(this.battle.enemyUnits[this.battle.targetSlot].pendingSkill);
                   break;
                default:
                   break;
             }
          }
          finishAction();
       }
    }

    /** Moves on to the next party member, or ends the round when none is left. */
    public final void nextActor() {
       this.battle.actorIndex++;
       // The round ends at the first index past the party or at a member with hp at or below 0.
       if (this.battle.actorIndex <= this.battle.partySize - 1 && GameView.players[this.battle.actorIndex].hp > 0) {
          // Under autoBattle only member 0 gets the command menu. Member 1 acts through
          // runAllyTurn, and member 2 returns with nothing started here.
          if (this.battle.actorIndex != 0 && this.battle.view.autoBattle) {
             if (this.battle.actorIndex == 1) {
                runAllyTurn();
             }
             return;
          }
          enterCommandState();
          return;
       }
       this.battle.endRound();
       ((Screen) this.battle).state = 113;
    }

    /** Rolls a critical hit and a random living enemy as target for the current party member. */
    private void startPlayerAttack() {
       byte foeAgility = this.battle.enemyUnits[0].agility();
       // Roll out of 640, twice the odds of the enemy roll for the same sum. Agility 30 plus
       // critBonus 5 minus foe agility 15 gives 20/640, about 3 percent.
       this.battle.criticalHit = GameView.randomInRange(1, 640)
             <= GameView.players[this.battle.actorIndex].agility() + GameView.players[this.battle.actorIndex].critBonus - foeAgility;
       byte living = 0;
       for (int i = 0; i < this.battle.enemyUnits.length; i++) {
          if (this.battle.enemyUnits[i].hp > 0) {
             living++;
          }
       }
       // targetRefs holds 10 + index for each living enemy, and targetPick is a position in that
       // array.
       this.battle.targetRefs = new byte[living];
       byte count = 0;
       for (int i = 0; i < this.battle.enemyUnits.length; i++) {
          if (this.battle.enemyUnits[i].hp > 0) {
             this.battle.targetRefs[count++] = (byte) (10 + i);
          }
       }
       this.battle.targetPick = (byte) GameView.randomInRange(0, this.battle.targetRefs.length - 1);
       this.battle.targetChosen = true;
       // prepareAttack runs while actorIndex still names the attacker; nextActor then moves it on.
       prepareAttack();
       nextActor();
    }
}
