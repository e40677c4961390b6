import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameView extends GameCanvas implements GameCallback {
   static int screenWidth;
   static int screenHeight;
   static short originX;
   static short[] tileCodes;
   static byte stageIndex;
   static boolean isVisible = true;
   static boolean isPaused = false;
   static boolean isLoggedIn = false;
   static boolean dialogOpen = false;
   static boolean disguiseEnabled = false;
   static boolean overlayOpen = false;
   static String updateUrl = "http://update.example:8888/app/app.jad";
   boolean initialized = false;
   public byte speedLevel = 10;
   public byte layoutMode = 0;
   byte othersHidden = 0;
   public static final String[] CHAT_CHANNELS = {"\u516c  \u804a", "\u76df  \u804a", "GM\u9891\u9053"};
   public static final String[] ALLIANCE_MENU = {"\u5165  \u76df", "\u9000  \u76df", "\u5728\u7ebf\u6210\u5458",
         "\u56de\u5927\u672c\u8425"};
   public static final String[] TEAM_MENU = {"\u961f  \u804a", "\u5165  \u961f", "\u9000  \u961f", "\u961f\u53cb\u5217\u8868"};
   /**
    * The eight bytes of the standard PNG file signature.
    */
   static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
   static final int[][] colorTable;
   GameAppBase app;
   public Graphics graphics= null;
   short pendingIndex = 0;
   
   Image[] images;
   AnimationPlayer[] animations = null;
   public Screen activeMenu = null;

   public static Unit[] players;
   public static TileLayer map;
   LoadingScreen loader = null;
   static GameState game;
   BattleController engine = null;
   public SyncClient network;
   public int rowCount= 9;
   public int frameLimit= 800;
   static byte[] levelData;

   public final void drawMonsters() {
      // Locks on the position array, which collectVisibleEntries also locks, so the list is never
      // built while units are moved and drawn.
      synchronized(game.posX) {
         moveTowardTargets();

         for(game.cursor = (short)(game.count - 1); game.cursor >= 0; --game.cursor) {
            if (GameState.viewMode == 3) {
               // in this view only names from the filter list are drawn
               if (!players[0].nameFilterOn) {
                  continue;
               }

               boolean found = false;
               for(int i = 0; i < game.filterNames.length; ++i) {
                  if (game.filterNames[i].equals(game.names[game.cursor])) {
                     found = true;
                     break;
                  }
               }

               if (!found) {
                  continue;
               }
            }

            // A position of 0 on either axis means the unit is never drawn. The rest is a cull
            // against the 24 by 32 sprite box.
            if (game.posX[game.cursor] != 0 && game.posY[game.cursor] != 0 && game.posX[game.cursor] < players[0].viewX + screenWidth && game.posX[game.cursor] + 24 > players[0].viewX && game.posY[game.cursor] < players[0].viewY + screenHeight && game.posY[game.cursor] + 32 > players[0].viewY && othersHidden == 0) {
               byte direction = 0;
               // A unit standing on its destination with pose 0 shows the idle frame of its last
               // walking facing, with 5..8 mapping to 9..12. A nonzero pose is used as the
               // direction itself.
               if (game.posX[game.cursor] == game.destX[game.cursor] && game.posY[game.cursor] == game.destY[game.cursor]) {
                  if (game.pose[game.cursor] == 0) {
                     switch(game.facing[game.cursor]) {
                     case 5:
                        direction = 9;
                        break;
                     case 6:
                        direction = 10;
                        break;
                     case 7:
                        direction = 11;
                        break;
                     case 8:
                        direction = 12;
                     }
                  } else {
                     direction = game.pose[game.cursor];
                  }
               } else {
                  byte moveDirection;
                  // Horizontal movement wins over vertical. A unit off target on both axes walks
                  // as 5 or 6 until its x matches, then as 7 or 8.
                  moveDirection = game.posX[game.cursor] > game.destX[game.cursor] ? (byte) 5 : (game.posX[game.cursor] < game.destX[game.cursor] ? (byte) 6 : (game.posY[game.cursor] > game.destY[game.cursor] ? (byte) 7 : (byte) 8));
                  direction = moveDirection;
                  game.facing[game.cursor] = moveDirection;
               }

               boolean disguised = false;
               if (disguiseEnabled && (game.disguiseMode == 2 || game.disguiseMode == 3 && game.disguiseTarget != game.cursor || game.disguiseMode == 4 && game.disguiseTarget == game.cursor)) {
                  disguised = true;
                  boolean flipped = false;
                  // All disguised units share one animation state in animStates[2][3]. It is
                  // copied out here and written back after drawing, so every disguised unit shows
                  // and advances the same frames.
                  int[] frame = new int[]{game.animStates[2][3][0], game.animStates[2][3][1], game.animStates[2][3][2], game.animStates[2][3][3], game.animStates[2][3][4]};
                  switch(direction) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                     animations[3].reset(3, 0, frame);
                     switch(game.facing[game.cursor]) {
                     case 6:
                     case 8:
                        flipped = true;
                        break;
                     case 7:
                     default:
                        flipped = false;
                     }
                     break;
                  case 9:
                  case 11:
                     animations[3].reset(3, 0, frame);
                     flipped = false;
                     break;
                  case 6:
                  case 8:
                     // Walking facings 6 and 8 keep whatever frame the shared state already holds
                     // instead of resetting it.
                     flipped = true;
                     break;
                  case 10:
                  case 12:
                     animations[3].reset(3, 0, frame);
                     flipped = true;
                  }

                  // Flipped frames are mirrored about their anchor, so the 24-pixel sprite width
                  // is added to keep them in place.
                  animations[3].draw(graphics, game.posX[game.cursor] - players[0].viewX + (flipped ? 24 : 0), game.posY[game.cursor] - players[0].viewY + 10, images[3], frame, flipped, false);
                  game.animStates[2][3][0] = frame[0];
                  game.animStates[2][3][1] = frame[1];
                  game.animStates[2][3][2] = frame[2];
                  game.animStates[2][3][3] = frame[3];
                  game.animStates[2][3][4] = frame[4];
               } else {
                  animations[game.spriteSet[game.cursor]].draw(graphics, game.posX[game.cursor] - players[0].viewX, game.posY[game.cursor] - players[0].viewY, images[game.spriteSet[game.cursor]], game.animStates[game.spriteSet[game.cursor]][direction], false, false);
               }

               // Status icons show only for direction 0 or 12 on map kind 1, and never on a
               // disguised unit.
               if ((direction == 0 || direction == 12) && map.kind == 1 && (!disguised || !disguiseEnabled)) {
                  if (game.statusIcons[game.cursor][0] != 0) {
                     drawImageRegion(game.posX[game.cursor] - players[0].viewX - 10, game.posY[game.cursor] - players[0].viewY + 9, 24, 24, (game.statusIcons[game.cursor][0] - 1) * 24, 0, images[50], 0);
                  }

                  game.statusFrames[game.cursor][0] = drawStatusEffect(game.posX[game.cursor] - players[0].viewX - 5, game.posY[game.cursor] - players[0].viewY + 17, game.statusIcons[game.cursor][1], game.statusFrames[game.cursor][0]);
                  game.statusFrames[game.cursor][1] = drawStatusEffect(game.posX[game.cursor] - players[0].viewX + 5, game.posY[game.cursor] - players[0].viewY + 22, game.statusIcons[game.cursor][2], game.statusFrames[game.cursor][1]);
                  game.statusFrames[game.cursor][2] = drawStatusEffect(game.posX[game.cursor] - players[0].viewX + 8, game.posY[game.cursor] - players[0].viewY + 10, game.statusIcons[game.cursor][3], game.statusFrames[game.cursor][2]);
               }

               if (this.layoutMode != 1) {
                  byte nameColor = 0;
                  if (game.guildNames[game.cursor].trim().length() > 0) {
                     // Colour 1 marks the viewer's own guild, 3 any other guild, and 0 no guild.
                     nameColor = (byte)(game.guildNames[game.cursor].equals(players[0].guildName) ? 1 : 3);
                  }

                  // Anchor 17 is TOP|HCENTER, centring the name over the 24-pixel sprite.
                  this.drawShadowText(game.names[game.cursor], game.posX[game.cursor] + 12 - players[0].viewX, game.posY[game.cursor] - 15 - players[0].viewY, 17, nameColor, 0);
               }

               if ((game.flags[game.cursor] & 4) > 0) {
                  this.drawSlotGroup(game.posX[game.cursor] - players[0].viewX, game.posY[game.cursor] - players[0].viewY, game.slotIds[game.cursor], game.slotLevels[game.cursor], game.slotCounts[game.cursor]);
               }
            }
         }

         // Animation states advance once per frame after all units are drawn, so units sharing a
         // sprite set stay in step.
         for(byte i = 0; i < 13; ++i) {
            animations[0].advance(game.animStates[0][i]);
            animations[1].advance(game.animStates[1][i]);
         }

         if (disguiseEnabled && images[3] != null) {
            animations[3].advance(game.animStates[2][3]);
         }

      }
   }

   final void sendWorldChat(String message) {
      DataOutputStream stream = null;
      ByteBufferStream buf = new ByteBufferStream();
      stream = new DataOutputStream(buf);

      try {
         // writeUTF prefixes a two-byte length and fails for text over 65535 encoded bytes. The
         // exception is printed and nothing is sent.
         stream.writeUTF(message);
         stream.close();
         buf.close();
         // The four chat senders differ only in the code passed to post.
         this.network.post('\u0220', buf.toByteArray());
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   final void sendTeamChat(String message) {
      DataOutputStream stream = null;
      ByteBufferStream buf = new ByteBufferStream();
      stream = new DataOutputStream(buf);

      try {
         stream.writeUTF(message);
         stream.close();
         buf.close();
         this.network.post('\u01f8', buf.toByteArray());
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   final void sendGuildChat(String message) {
      DataOutputStream stream = null;
      ByteBufferStream out = new ByteBufferStream();
      stream = new DataOutputStream(out);

      try {
         stream.writeUTF(message);
         stream.close();
         out.close();
         this.network.post('\u0224', out.toByteArray());
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   final void sendAllianceChat(String message) {
      DataOutputStream stream = null;
      ByteBufferStream buf = new ByteBufferStream();
      stream = new DataOutputStream(buf);

      try {
         stream.writeUTF(message);
         stream.close();
         buf.close();
         this.network.post('\u01fc', buf.toByteArray());
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public static void setupStatPopup(short[] stats, int x, int y, boolean primary) {
      byte count = 0;

      byte index;
      for(index = 0; index < 6; ++index) {
         // Slot 3 counts only when exactly 1, the other five whenever nonzero. The second pass
         // uses the same test, and the two must stay equal or the arrays overrun.
         if (index == 3 && stats[index] == 1 || index != 3 && stats[index] != 0) {
            ++count;
         }
      }

      game.popupColors = new int[count];
      game.popupTexts = new String[count];
      game.popupX = new short[count];
      game.popupY = new short[count];
      game.popupSpeed = new byte[count];

      for(index = 0; index < count; ++index) {
         game.popupX[index] = (short)(x + 3);
         game.popupY[index] = (short)(y + 15 + index * 5);
         game.popupSpeed[index] = 10;
      }

      index = 0;

      for(int stat = 0; stat < 6; ++stat) {
         if (stat == 3 && stats[stat] == 1 || stat != 3 && stats[stat] != 0) {
            // Only the first three stats produce number text. Slots 3 to 5 add a coloured entry
            // with empty text.
            game.popupTexts[index] = stat > 2 ? "" : (stats[stat] > 0 ? "+" + stats[stat] : "" + stats[stat]);
            switch(stat) {
            case 0:
               game.popupColors[index] = 4;
               break;
            case 1:
               game.popupColors[index] = 3;
               break;
            case 2:
               game.popupColors[index] = 0;
               break;
            case 3:
               game.popupColors[index] = 1;
               break;
            case 4:
               game.popupColors[index] = 4;
               break;
            case 5:
               game.popupColors[index] = 3;
            }

            ++index;
         }
      }

      // larger totals get more and bigger sparks
      byte sparkCount;
      byte minSize;
      // Slot 2 weighs ten times the others. Stats {5, 5, 15, 0, 0, 0} total 160 and give 10 sparks
      // sized 6 to 10.
      if (stats[0] + stats[1] + stats[2] * 10 + stats[3] + stats[4] + stats[5] < 200) {
         minSize = 6;
         sparkCount = 10;
      } else if (stats[0] + stats[1] + stats[2] * 10 + stats[3] + stats[4] + stats[5] < 800) {
         minSize = 8;
         sparkCount = 15;
      } else {
         minSize = 10;
         sparkCount = 30;
      }

      game.sparkX = new short[sparkCount];
      game.sparkY = new short[sparkCount];
      game.sparkSize = new byte[sparkCount];
      game.sparkColor = new int[sparkCount];

      for(int spark = 0; spark < game.sparkX.length; ++spark) {
         game.sparkX[spark] = (short)randomInRange(x - 5, x + 30);
         game.sparkY[spark] = (short)randomInRange(y + 15, y + 40);
         game.sparkSize[spark] = (byte)randomInRange(minSize, 10);
         // Sparks reuse the colours of the popup entries.
         game.sparkColor[spark] = colorTable[game.popupColors[randomInRange(0, game.popupColors.length - 1)]][0];
      }

      game.tick = 0;
      game.popupDone = false;
      game.sparksDone = false;
      game.popupShown = (short)2;
      game.nextState = (byte)(game.versusPlayers ? (primary ? 114 : 115) : 72);
   }

public static void applyStartState()
{
    // Only the first character of modeCode matters. 0, 1, 2 and 3 set the matching view mode, and
    // any other digit leaves it unchanged. A non-digit throws NumberFormatException, and an empty
    // code throws from substring.
    if (map.modeCode.substring(0, 1).equals("1"))
    {
        GameState.viewMode = (byte)1;
    }
    if (Byte.parseByte(map.modeCode.substring(0, 1)) == 0)
    {
        GameState.viewMode = (byte)0;
    }
    else if (Byte.parseByte(map.modeCode.substring(0, 1)) == 2)
    {
        GameState.viewMode = (byte)2;
    }
    else
    {
        if (Byte.parseByte(map.modeCode.substring(0, 1)) != 3)
        {
            return;
        }
        GameState.viewMode = (byte)3;
    }
}

   public final void startLoadingScreen() {
      ((Screen) game).rowCount = this.rowCount;
      ((Screen) game).frameLimit = this.frameLimit;
      System.out.println(this.rowCount + ", " + this.frameLimit);
      this.loader.enter(game, game, false, true);
      Unit.triggerEvent((short)283);
   }

   public final void updateParticles() {
      byte finished;
      int i;
      if (!game.sparksDone) {
         finished = 0;

         for(i = 0; i < game.sparkX.length; ++i) {
            if (game.sparkSize[i] < 0) {
               ++finished;
            } else if (game.tick >= i) {
               game.sparkY[i] -= game.sparkSize[i];
               if (game.tick % 2 == 0) {
                  // On even ticks the flag flips once per active spark, so consecutive sparks
                  // drift opposite ways. On odd ticks they all move the same way.
                  game.swayRight = !game.swayRight;
               }

               game.sparkX[i] = (short)(game.sparkX[i] + (game.swayRight ? 1 : -1));
               game.sparkSize[i]--;
               graphics.setColor(game.sparkColor[i]);
               graphics.drawLine(game.sparkX[i], game.sparkY[i] + game.sparkSize[i] / 2, game.sparkX[i] + game.sparkSize[i], game.sparkY[i] + game.sparkSize[i] / 2);
               graphics.drawLine(game.sparkX[i] + game.sparkSize[i] / 2, game.sparkY[i], game.sparkX[i] + game.sparkSize[i] / 2, game.sparkY[i] + game.sparkSize[i]);
               if (game.sparkSize[i] > 4) {
                  graphics.setColor(colorTable[5][0]);
                  graphics.fillArc(game.sparkX[i] + game.sparkSize[i] / 2 - 1, game.sparkY[i] + game.sparkSize[i] / 2 - 1, 2, 2, 0, 360);
               }
            }
         }

         if (finished == game.sparkX.length) {
            game.sparksDone = true;
            // The tick restarts so the popup phase counts from zero.
            game.tick = 0;
         }
      } else {
         if (game.tick % 3 == 2) {
            // popupShown starts at 2, so the first three entries rise at once and one more joins
            // every third tick.
            ++game.popupShown;
         }

         finished = 0;

         for(i = 0; i < game.popupTexts.length; ++i) {
            if (game.popupShown >= i) {
               if (game.popupSpeed[i] < 1) {
                  ++finished;
               } else {
                  // Speed falls from 10 to 0, so each entry rises 10+9+...+1 = 55 pixels before it
                  // counts as finished.
                  game.popupY[i] -= game.popupSpeed[i];
                  game.popupSpeed[i]--;
                  this.drawShadowText(game.popupTexts[i], game.popupX[i], game.popupY[i], 0, game.popupColors[i], 0);
               }
            }
         }

         if (finished == game.popupTexts.length) {
            game.popupDone = true;
         }
      }

   }

   public final void drawItemOverlays() {
      if (game.enemyConfigs != null) {
         EnemyConfig entry = null;

         for(int i = 0; i < game.enemyConfigs.length; ++i) {
            entry = game.enemyConfigs[i];
            // Culling uses the image size. The frame state advances only while the entry is on
            // screen.
            if (entry.x < players[0].viewX + screenWidth && entry.x + this.images[entry.imageIndex].getWidth() > players[0].viewX && entry.y < players[0].viewY + screenHeight && entry.y + this.images[entry.imageIndex].getHeight() > players[0].viewY && entry.visible) {
               this.animations[entry.animIndex].draw(this.graphics, entry.x - players[0].viewX, entry.y - players[0].viewY, this.images[entry.imageIndex], entry.frameState, false, false);
               this.animations[entry.animIndex].advance(entry.frameState);
               if (this.layoutMode != 1) {
                  this.drawShadowText(entry.name, entry.x + 10 - players[0].viewX, entry.y - 25 - players[0].viewY, 17, 4, 0);
               }
            }
         }
      }

   }

   public static Vector collectVisibleEntries() {
      Vector result = new Vector<>();
      int index = 0;
      synchronized(game.posX) {
         // At most 30 units are listed. visibleIds[k] matches the k-th element of the result, and
         // slots past the last visible unit stay 0.
         game.visibleIds = new int[Math.min(game.count, 30)];

         for(int i = 0; i < Math.min(game.count, 30); ++i) {
            // The 15-pixel margin lets units partly past the left or top edge appear.
            if (game.posX[i] > players[0].viewX - 15 && game.posX[i] < players[0].viewX + screenWidth && game.posY[i] > players[0].viewY - 15 && game.posY[i] < players[0].viewY + screenHeight) {
               // entry text: flag bit 2 as a digit, followed by the name
               result.addElement(String.valueOf((game.flags[i] & 4) >> 2) + game.names[i]);
               game.visibleIds[index] = game.ids[i];
               index++;
            }
         }
      }

      return result;
   }

   public final void drawNameTag(byte type) {
      // Codes from 30 up refer to the same tags as those 30 lower. From 10 up they are enemy tag
      // slots, below 10 player indices.
      if (type >= 30) {
         type -= 30;
      }

      int x;
      int y;
      String text;
      int anchor;
      if (type >= 10) {
         x = game.enemyTagX[type - 10] + 5;
         y = game.enemyTagY[type - 10] - 20;
         text = game.versusPlayers ? game.opponentUnits[type - 10].name : game.enemies[type - 10].displayName;
         // Anchor 20 is Graphics TOP|LEFT and 24 is TOP|RIGHT. Enemy names start 20 pixels right
         // of the tag, and player names end 3 pixels right of it.
         anchor = 20;
         x += 15;
      } else {
         x = game.unitTagX[type] + 5;
         y = game.unitTagY[type] - 20;
         text = players[type].name;
         anchor = 24;
         x -= 2;
      }

      this.drawShadowText(text, x, y, anchor, 0, 0);
   }

   public static byte countActivePlayers() {
      byte result = 0;

      for(int i = 0; i < 3; ++i) {
         // Only the first three player slots are counted.
         if (players[i].inParty && players[i].hp > 0) {
            ++result;
         }
      }

      return result;
   }

   public final void sendPartyInfo() {
      try {
         ByteBufferStream buf = new ByteBufferStream();
         DataOutputStream stream = new DataOutputStream(buf);
         // One record is sent unless players[1] is in the party. The loop must write exactly as
         // many records as this count byte says.
         stream.writeByte(players[1].inParty ? 2 : 1);

         // Level goes into the high byte, so a level of 128 or more makes the short negative, and
         // a class id over 255 overlaps the level bits.
         for(int i = 0; i < (players[1].inParty ? 2 : 1); ++i) {
            // class id in the low byte, level in the high byte
            short packed = (short)((short)players[i].classId | players[i].level << 8);
            // Equipment slot j fills byte j, so slots {1, 2, 3, 4} give 0x04030201. A value
            // outside 0..255 spills into the neighbouring slot.
            int equipment = 0;

            for(int j = 0; j < 4; ++j) {
               equipment |= game.equipment[i][j] << 8 * j;
            }

            stream.writeUTF(players[i].name);
            stream.writeShort(packed);
            stream.writeInt(equipment);
            stream.writeLong(players[i].accountId);
         }

         // DataOutputStream keeps no buffer of its own, so taking the bytes before closing loses
         // nothing.
         byte[] data = buf.toByteArray();
         stream.close();
         buf.close();
         this.network.post(566, data);
      } catch (Exception ex) {
         return;
      }

   }

}
