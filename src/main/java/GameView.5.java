import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameView extends GameCanvas implements GameCallback {
    // ---- Static Fields ----
    static int screenWidth;
    static int screenHeight;
    static short[] levelData;
    static byte focusIndex;

    static int defaultValue = 70;
    static boolean isRunning = true;

    static boolean isVisible = true;
    static boolean dirty = false;
    static String pendingText;
    static byte frameDelay = 10;

    static String jadUrl = "http://game.example:8888/MLAND/K700/MagicalLand_K700.jad";

    boolean isKeyLocked = false;
    boolean isBusy = false;
    public byte cursorFrames = 10;
    public byte layoutMode = 0;

    byte optionLanguage = 0;

    byte selectedItem = 0;

    boolean active = true;

    boolean hasNpcData = true;

    public static final String[] mainMenuLabels = {"自身", "区域", "交互", "聊天", "商城", "系统"};
    public static final String[] chatTypeNames = {"盟聊", "队聊"};

    public static final String[] guildMenuLabels = {"公  聊", "盟  聊", "GM频道"};
    public static final String[] guildActionLabels = {"入  盟", "退  盟", "在线成员", "回大本营"};
    public static final String[] teamActionLabels = {"队  聊", "入  队", "退  队", "队友列表"};

    static final int[][] colorTable;
    public Graphics graphics = null;
    Image[] images;
    Sprite[] animators = null;
    public Screen activeMenu = null;

    public static Unit[] players;
    public static TileLayer map;
    static GameState game;
    Engine engine = null;
    boolean isMoving = false;
    public NetworkClient network;
    public byte[] portraitData = null;
    public String[] names = null;
    public byte[] categories = null;
    public short[] iconIds = null;
    public byte[] attributes = null;
    public short[] levelIds = null;
    public byte[] statusData = null;
    public short[] costs = null;
    public byte[] flagData = null;
    public byte[] effectData = null;
    public int[] effectValues = null;
    public String[] descriptions = null;
    public byte[] slotData = null;
    public byte[] buffer = null;
    public byte[] slotExtra = null;
    public int frameLimit = 800;
    /**
     * Small plain system font height plus 3 pixels of spacing.
     */
    byte lineHeight = (byte) (Font.getFont(0, 0, 8).getHeight() + 3);
    String[] currentMenu;
    byte labelMode;
    static byte[] buffer2;

    /**
     * Splits by character count, not pixel width, and rounds the line count up: 25 characters at
     * 10 per line give 3 lines (10, 10, 5). Empty text draws nothing and returns 0; charsPerLine
     * must be positive.
     */
    public final byte drawWrappedText(int x, int y, int lineSpacing, int charsPerLine, String text) {
        int lineCount = text.length() / charsPerLine;
        if (lineCount * charsPerLine < text.length()) {
            ++lineCount;
        }

        for(int line = 0; line < lineCount; ++line) {
            String part;
            // The last chunk takes whatever remains.
            if (line * charsPerLine + charsPerLine >= text.length()) {
                part = text.substring(line * charsPerLine);
            } else {
                part = text.substring(line * charsPerLine, line * charsPerLine + charsPerLine);
            }

            this.graphics.setColor(colorTable[5][0]);
            this.graphics.drawString(part, x, y + line * lineSpacing, 0);
        }

        return (byte)lineCount;
    }

    // Chat messages have the form "<channel letter><sender>|:|<content>".
    public static String getSenderName(String message) {
        if (message == null) {
            return "";
        } else if (message.length() == 0) {
            return "";
        } else {
            String sender = null;

            try {
                // Throws when "|:|" is absent or sits at index 0, and the sender becomes "".
                sender = message.substring(1, message.indexOf("|:|"));
            } catch (Exception e) {
                sender = "";
                e.printStackTrace();
            }

            return sender;
        }
    }

    public static String getChannelTag(String message) {
        if (message == null) {
            return "";
        } else if (message.length() == 0) {
            return "";
        } else {
            String channel;
            if ((channel = message.substring(0, 1)).equals("g")) {
                return "[公]";
            } else if (channel.equals("s")) {
                return "[私]";
            } else if (channel.equals("m")) {
                return "[盟]";
            } else {
                return channel.equals("d") ? "[队]" : "[]";
            }
        }
    }

    public static boolean isPrivateChannel(String message) {
        if (message == null) {
            return false;
        } else if (message.length() == 0) {
            return false;
        } else {
            return message.substring(0, 1).equals("s");
        }
    }

    public static boolean isAllianceChannel(String message) {
        if (message == null) {
            return false;
        } else if (message.length() == 0) {
            return false;
        } else {
            return message.substring(0, 1).equals("m");
        }
    }

    public static boolean isTeamChannel(String message) {
        if (message == null) {
            return false;
        } else if (message.length() == 0) {
            return false;
        } else {
            return message.substring(0, 1).equals("d");
        }
    }

    public static String getMessageContent(String message) {
        if (message == null) {
            return "";
        } else {
            String content = null;

            try {
                // Without the separator indexOf gives -1, so the substring starts at index 2; only
                // a message shorter than two characters throws and yields "".
                content = message.substring(message.indexOf("|:|") + 3);
            } catch (Exception e) {
                content = "";
                e.printStackTrace();
            }

            return content;
        }
    }

    /**
     * Scaling applies only while frameDelay is above 9. The value is multiplied before dividing to
     * keep precision, e.g. 10 becomes 15 and 7 becomes 10. Results above 32767 wrap when cast back
     * to short.
     */
    public static short scaleUp(short value) {
        return frameDelay > 9 ? (short)(value * 3 / 2) : value;
    }

    public static short scaleDown(short value) {
        // Integer division rounds down: 15 becomes 10, 10 becomes 6.
        return frameDelay > 9 ? (short)(value * 2 / 3) : value;
    }

    private void readMonsterRecord(DataInputStream stream, int index, boolean full) throws Exception {
        // Read order must match the resource layout exactly; the discarded UTF and int are still
        // read to keep later fields aligned.
        stream.readUTF();
        this.portraitData[index] = stream.readByte();
        stream.readInt();
        this.names[index] = stream.readUTF();
        this.descriptions[index] = stream.readUTF();
        short storedValue = stream.readShort();
        // The portrait value 30 replaces the stored short with half the MP of player 0 for slots
        // 0-3, or of player 2 for slots 8-11. Slots 4-7 always keep the stored value.
        if (index >= 0 && index <= 3 && this.portraitData[index] == 30) {
            this.iconIds[index] = (short) (players[0].getMp() / 2);
        } else if (index >= 8 && index <= 11 && this.portraitData[index] == 30) {
            this.iconIds[index] = (short) (players[2].getMp() / 2);
        } else {
            this.iconIds[index] = storedValue;
        }

        this.effectValues[index] = stream.readInt();
        // Without the full flag, reading stops after effectValues and the remaining arrays keep
        // their earlier contents.
        if (full) {
            this.categories[index] = stream.readByte();
            this.attributes[index] = stream.readByte();
            this.levelIds[index] = stream.readShort();
            this.statusData[index] = stream.readByte();
            this.costs[index] = stream.readShort();
            this.flagData[index] = stream.readByte();
            this.effectData[index] = stream.readByte();
            this.slotData[index] = stream.readByte();
            this.buffer[index] = stream.readByte();
            this.slotExtra[index] = stream.readByte();
            game.memberGrades[index] = stream.readByte();

            for(int skill = 0; skill < 4; ++skill) {
                game.memberSkills[index][skill] = stream.readByte();
            }
        }

    }

    /**
     * Twelve entries cover 3 members by 4 slots, indexed member*4+slot, e.g. member 2 slot 1 is
     * index 9. Arrays are reallocated on every call, so disabled members and empty ids (0) leave
     * zero or null entries.
     */
    public final void loadMonsterData() {
        try {
            this.portraitData = new byte[12];
            this.names = new String[12];
            this.categories = new byte[12];
            this.iconIds = new short[12];
            this.attributes = new byte[12];
            this.levelIds = new short[12];
            this.statusData = new byte[12];
            this.costs = new short[12];
            this.flagData = new byte[12];
            this.effectData = new byte[12];
            this.effectValues = new int[12];
            this.descriptions = new String[12];
            this.slotData = new byte[12];
            this.buffer = new byte[12];
            this.slotExtra = new byte[12];
            game.memberGrades = new byte[12];
            game.memberSkills = new byte[12][4];

            for(int member = 0; member < 3; ++member) {
                if (players[member].enabled) {
                    for(int slot = 0; slot < 4; ++slot) {
                        if (game.memberIds[member][slot] != 0) {
                            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/m" + String.valueOf(game.memberIds[member][slot]) + ".m"));
                            this.readMonsterRecord(stream, member * 4 + slot, true);
                            stream.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void drawMenuPanel() {
        // Any other labelMode keeps the previously chosen list.
        switch(this.labelMode) {
            case 0:
                this.currentMenu = guildActionLabels;
                break;
            case 1:
                this.currentMenu = guildMenuLabels;
                break;
            case 2:
                this.currentMenu = teamActionLabels;
        }

        int left = 90;
        int top = screenHeight - this.currentMenu.length * this.lineHeight - 5;
        // Panel width is measured from the last label only.
        int textWidth = Font.getFont(0, 0, 8).stringWidth(this.currentMenu[this.currentMenu.length - 1]);
        // The panel top is capped at three line heights, so it never starts lower than that.
        top = Math.min(3 * this.lineHeight, top);
        // Moves the panel left when needed to keep a 10-pixel margin from the right screen edge.
        left = Math.min(left, screenWidth - textWidth - 10);
        this.drawFrame((byte)9, left, top, textWidth + 14, this.currentMenu.length * this.lineHeight + 2, true);

        for(int item = 0; item < this.currentMenu.length; ++item) {
            this.graphics.setColor(16777164);
            // The highlight appears only while the game state is -5.
            if (item == game.menuIndex && ((Screen)game).state == -5) {
                this.graphics.setColor(5397874);
                this.graphics.fillRoundRect(left + 3, 2 + top + item * this.lineHeight, textWidth + 8, this.lineHeight - 2, 8, 8);
                this.graphics.setColor(60928);
            }

            String label = this.currentMenu[item];
            if (this.labelMode == 0) {
                if (item == 3 && game.atHeadquarters || players[0].allianceName.equals("---")) {
                    this.graphics.setColor(colorTable[5][1]);
                }

                // The first two guild actions use the disabled colour while the alliance is not
                // enabled.
                if (item == 0 && !players[0].allianceEnabled || item == 1 && !players[0].allianceEnabled) {
                    this.graphics.setColor(colorTable[5][1]);
                }
            } else if (this.labelMode == 2 && (item == 0 && !players[0].inTeam || item == 3 && !players[0].inTeam || item == 1 && players[0].inTeam && !players[0].isTeamLeader || item == 2 && (GameState.gameMode == 3 || !players[0].inTeam))) {
                this.graphics.setColor(colorTable[5][1]);
            }

            this.graphics.drawString(label, left + 6, 3 + top + item * this.lineHeight, 20);
        }

    }

    /**
     * True only when flagIndex is in 0 to 31 and that bit of flags is set, e.g. flags 5 (binary
     * 101) with flagIndex 2.
     */
    public static boolean hasFlagBit(int flags, int playerIndex) {
        for(int bit = 0; bit < 32; ++bit) {
            if ((flags >> bit & 1) == 1 && bit == players[playerIndex].flagIndex) {
                return true;
            }
        }

        return false;
    }

    public final void drawHeaderInfo() {
        // Drawn right to left; each digit and icon is 7 pixels wide, so x moves left by digit
        // count times 7. The sheet in images[5] is 17 equal cells.
        int x = screenWidth - 20;
        // substring(1) drops the first character of the map name.
        this.drawShadowText("[" + map.name.substring(1) + "]", x + 5, 9, 24, 0, 0);
        this.drawImageRegionOnCanvas(x, 2, 7, 7, this.images[5].getWidth() / 17 * 13, 0, this.images[5], 0);
        x -= String.valueOf(players[0].pixelY).length() * 7;
        this.drawNumber(x, 2, players[0].pixelY, this.images[5], 20);
        x -= 7;
        this.drawImageRegionOnCanvas(x, 2, 7, 7, this.images[5].getWidth() / 17 * 14, 0, this.images[5], 0);
        x -= String.valueOf(players[0].pixelX).length() * 7;
        this.drawNumber(x, 2, players[0].pixelX, this.images[5], 20);
        x -= 7;
        this.drawImageRegionOnCanvas(x, 2, 7, 7, this.images[5].getWidth() / 17 * 12, 0, this.images[5], 0);
    }

    public final void drawPlayerStats() {
        // Grade and bars are hidden in layout mode 1.
        if (this.layoutMode != 1) {
            this.drawNumber(20, 2, players[0].grade, this.images[5], 20);
            this.drawImageRegionOnCanvas(20 + 7 * String.valueOf(players[0].grade).length(), 2, 7, 7, this.images[5].getWidth() / 17 * 11, 0, this.images[5], 0);
            this.drawBar(20, 10, 24, 3, colorTable[4][0], players[0].getHp(), players[0].maxHp);
            this.drawBar(20, 15, 24, 3, colorTable[3][0], players[0].getMp(), players[0].maxMp);
        }
    }

    /**
     * Files are named by posY and a 1-based event number, e.g. posY 3, event 0 reads
     * "/monster3_1.evt". A failure stops the remaining events, and the System.gc call is skipped.
     */
    public static void loadMonsterEvents() {
        try {
            for(int event = 0; event < GameState.monsterCount; ++event) {
                DataInputStream stream = new DataInputStream(new ByteArrayInput(game.loadResource("/monster" + ((Screen)game).posY + "_" + (event + 1) + ".evt")));
                GameState.eventNames[event] = stream.readUTF();
                GameState.eventX[event] = stream.readShort();
                GameState.eventY[event] = stream.readShort();
                GameState.eventHp[event] = stream.readShort();
                GameState.eventAttack[event] = stream.readShort();
                // Defense is stored as a short but kept as a byte, so only its low 8 bits survive.
                GameState.eventDefense[event] = (byte)stream.readShort();
                GameState.eventSpeed[event] = stream.readByte();
                GameState.eventExp[event] = stream.readShort();
                GameState.eventGold[event] = stream.readShort();
                GameState.eventSprite[event] = stream.readByte();
                GameState.eventLevel[event] = stream.readByte();
                GameState.eventType[event] = stream.readByte();
                GameState.eventRange[event] = stream.readByte();
                GameState.eventDelay[event] = stream.readByte();
                GameState.eventDrop[event] = stream.readByte();
                GameState.eventDropRate[event] = stream.readByte();
                GameState.eventSkill[event] = stream.readByte();
                GameState.eventSkillRate[event] = stream.readByte();
                GameState.eventElement[event] = stream.readByte();
                GameState.eventBehavior[event] = stream.readByte();
                GameState.eventRespawn[event] = stream.readByte();
                stream.close();
            }

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void resetMonsterSlots() {
        // The count is reset first, so readers that loop to npcCount see no NPCs while slots are
        // cleared.
        game.npcCount = 0;

        for(int slot = 0; slot < 30; ++slot) {
            game.npcIds[slot] = 0;
            game.npcNames[slot] = "";
            game.npcX[slot] = 0;
            game.npcY[slot] = 0;
            game.npcDirection[slot] = 0;
            game.npcFrame[slot] = 0;
            game.npcFlags[slot] = 0;
            game.npcTitles[slot] = null;
            game.npcGuilds[slot] = null;
            game.npcTeams[slot] = null;
            game.npcHeads[slot] = null;
            game.npcBodies[slot] = null;
            game.npcWeapons[slot] = null;
            game.npcWings[slot] = null;
            game.npcMounts[slot] = null;
            game.npcPets[slot] = null;
            game.npcEffects[slot] = null;
            game.npcEquips[slot] = null;
            game.npcBuffs[slot] = null;
            game.npcMessages[slot] = null;
            game.npcTargetX[slot] = 0;
            game.npcTargetY[slot] = 0;
        }

        game.selectedNpc = null;
    }

    public final void updatePanels() {
        this.animators[0].setPart(6, 0, game.partIds[0][0]);
        this.animators[1].setPart(6, 0, game.partIds[1][0]);
        this.animators[0].setPart(9, 0, game.partIds[0][1]);
        this.animators[1].setPart(9, 0, game.partIds[1][1]);
        this.animators[0].setPart(10, 0, game.partIds[0][2]);
        this.animators[1].setPart(10, 0, game.partIds[1][2]);
        this.animators[0].setPart(8, 0, game.partIds[0][3]);
        this.animators[1].setPart(8, 0, game.partIds[1][3]);
        this.animators[0].setPart(10, 0, game.partIds[0][4]);
        this.animators[1].setPart(10, 0, game.partIds[1][4]);
        this.animators[0].setPart(1, 0, game.partIds[0][5]);
        this.animators[1].setPart(1, 0, game.partIds[1][5]);
        this.animators[0].setPart(0, 0, game.partIds[0][6]);
        this.animators[1].setPart(0, 0, game.partIds[1][6]);
        this.animators[0].setPart(3, 0, game.partIds[0][7]);
        this.animators[1].setPart(3, 0, game.partIds[1][7]);
        this.animators[0].setPart(2, 0, game.partIds[0][8]);
        this.animators[1].setPart(2, 0, game.partIds[1][8]);
        this.animators[0].setPart(7, 0, game.partIds[0][11]);
        this.animators[1].setPart(7, 0, game.partIds[1][11]);
        this.animators[0].setPart(5, 0, game.partIds[0][9]);
        this.animators[1].setPart(5, 0, game.partIds[1][9]);
        this.animators[0].setPart(4, 0, game.partIds[0][10]);
        this.animators[1].setPart(4, 0, game.partIds[1][10]);
        this.animators[0].setPart(6, 0, game.partIds[0][12]);
        this.animators[1].setPart(6, 0, game.partIds[1][12]);
    }

    // Steps every NPC 6 pixels per axis toward its target position, snapping when close.
    private static void moveTowardTargets() {
        // Locks on the same array as checkMoveBlocked, so positions are never read halfway through
        // a step.
        synchronized(game.npcX) {
            int npc = 0;

            while(true) {
                if (npc >= game.npcCount) {
                    break;
                }

                // Snapping before stepping lets an NPC within 6 pixels land exactly on its target
                // instead of overshooting and bouncing around it. Example: x 100 toward 110 steps
                // to 106, then snaps to 110.
                if (Math.abs(game.npcTargetX[npc] - game.npcX[npc]) <= 6) {
                    game.npcX[npc] = game.npcTargetX[npc];
                }

                if (Math.abs(game.npcTargetY[npc] - game.npcY[npc]) <= 6) {
                    game.npcY[npc] = game.npcTargetY[npc];
                }

                if (game.npcTargetX[npc] > game.npcX[npc]) {
                    game.npcX[npc] += 6;
                } else if (game.npcTargetX[npc] < game.npcX[npc]) {
                    game.npcX[npc] -= 6;
                }

                if (game.npcTargetY[npc] > game.npcY[npc]) {
                    game.npcY[npc] += 6;
                } else if (game.npcTargetY[npc] < game.npcY[npc]) {
                    game.npcY[npc] -= 6;
                }

                ++npc;
            }
        }
    }

    /**
     * Acts only in state 0 and handles at most one drop per call.
     */
    public final boolean checkTriggerHit() {
        if (((Screen)game).state == 0) {
            for(int drop = 0; drop < GameState.dropTimers.length; ++drop) {
                // Probes at foot level (y+25): 5 pixels left of the sprite, its centre (x+12), and
                // 5 pixels past its 24-pixel right edge. Only a drop with a running timer can be
                // picked up.
                if ((game.tileIndexAt(players[0].pixelX - 5, players[0].pixelY + 25) == game.dropTiles[drop] || game.tileIndexAt(players[0].pixelX + 24 + 5, players[0].pixelY + 25) == game.dropTiles[drop] || game.tileIndexAt(players[0].pixelX + 12, players[0].pixelY + 25) == game.dropTiles[drop]) && GameState.dropTimers[drop] > 0) {
                    // A timer of -1 marks the slot free, so the same drop is not collected twice.
                    GameState.dropTimers[drop] = -1;
                    players[0].onPickup();

                    try {
                        ByteBufferStream byteStream = new ByteBufferStream();
                        DataOutputStream stream;
                        (stream = new DataOutputStream(byteStream)).writeByte(0);
                        stream.writeByte(0);
                        byte[] payload = byteStream.toBytes();
                        stream.close();
                        byteStream.close();
                        // A send failure is swallowed below; the pickup still counts and the
                        // method still returns true.
                        this.network.send(526, payload);
                    } catch (Exception e) {
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns 1 when no slot is pending and Unit.busy is false, 2 when the player is next to a map
     * edge, a negative tile or a flagged NPC, and 0 otherwise.
     */
    public static byte checkMoveBlocked() {
        byte total = 0;

        for(int slot = 0; slot < Unit.slotCount; ++slot) {
            if (!players[0].hasFinished(slot)) {
                total += Unit.slotWeights[slot];
            }
        }

        if (Unit.busy) {
            ++total;
        }

        if (total == 0) {
            return 1;
        } else {
            // Scans along the player's row from two tiles left to one tile past the right edge of
            // the 24-pixel-wide sprite; any position outside the map counts as blocked.
            for(int x = players[0].pixelX - 2 * TileLayer.tileWidth; x <= players[0].pixelX + 24 + TileLayer.tileWidth; x += TileLayer.tileWidth) {
                if (x < 0 || x > map.pixelWidth - TileLayer.tileWidth) {
                    return 2;
                }

                if (map.tiles[game.tileIndexAt(x, players[0].pixelY)] < 0) {
                    return 2;
                }
            }

            // Same scan down the player's column, using the 32-pixel sprite height.
            for(int y = players[0].pixelY - 2 * TileLayer.tileHeight; y <= players[0].pixelY + 32 + TileLayer.tileHeight; y += TileLayer.tileHeight) {
                if (y < 0 || y > map.pixelHeight - TileLayer.tileHeight) {
                    return 2;
                }

                if (map.tiles[game.tileIndexAt(players[0].pixelX, y)] < 0) {
                    return 2;
                }
            }

            synchronized(game.npcX) {
                // The count is capped at 30, the size of the NPC arrays.
                for(int npc = 0; npc < Math.min(game.npcCount, 30); ++npc) {
                    // Player centre (x+12, y+16) grown by 80 pixels each way, overlapped with the
                    // NPC's 24x32 box. Only NPCs with flag value 4 count.
                    if (game.npcX[npc] < players[0].pixelX + 12 + 80 && game.npcX[npc] + 24 > players[0].pixelX + 12 - 80 && game.npcY[npc] < players[0].pixelY + 16 + 80 && game.npcY[npc] + 32 > players[0].pixelY + 16 - 80 && (game.npcFlags[npc] & 4) > 0) {
                        return 2;
                    }
                }

                return 0;
            }
        }
    }

    public final void drawBlasts() {
        // Every running timer loses one tick per frame and reaches -1 one tick after 0, which
        // frees the slot.
        for(int drop = game.dropTiles.length - 1; drop >= 0; --drop) {
            if (GameState.dropTimers[drop] >= 0) {
                --GameState.dropTimers[drop];
                // blink during the last 20 ticks
                if (GameState.dropTimers[drop] < 20 && game.frameCount % 2 == 0) {
                    continue;
                }

                // The tile index splits into column tile % cols and row tile / cols, e.g. 45 with
                // 20 columns is column 5, row 2, offset by the camera.
                this.drawImageRegionOnCanvas(game.dropTiles[drop] % map.cols * TileLayer.tileWidth - players[0].cameraX, game.dropTiles[drop] / map.cols * TileLayer.tileHeight - players[0].cameraY, 16, this.images[8].getHeight(), 208, 0, this.images[8], 0);
            }
        }

    }

    // Draws the current frame for the given mode and returns the next frame index, wrapping at the end.
    public final byte drawAndAdvanceFrame(int x, int y, int mode, byte frame) {
        // Mode 0 neither draws nor advances the frame.
        if (mode == 0) {
            return frame;
        } else {
            switch(mode) {
                case 1:
                    // Negative entries draw nothing but still advance. Mode 1 uses the top
                    // 10-pixel row and mode 2 the next row; other modes only advance.
                    if (buffer2[frame] >= 0) {
                        this.drawImageRegionOnCanvas(x, y, 10, 10, buffer2[frame], 0, this.images[49], 0);
                    }
                    break;
                case 2:
                    if (buffer2[frame] >= 0) {
                        this.drawImageRegionOnCanvas(x, y, 10, 10, buffer2[frame], 10, this.images[49], 0);
                    }
            }

            byte next;
            if ((next = (byte)(frame + 1)) >= buffer2.length) {
                next = 0;
            }

            return next;
        }
    }

    public static void collectItemsNearby() {
        // Nothing is collected when posY is 1.
        if (((Screen)game).posY != 1) {
            int startCol;
            // The column scan starts half a tile left of the sprite and ends half a tile past its
            // right edge, clamped to the map. Three rows are scanned.
            if ((startCol = (players[0].pixelX - 1 * TileLayer.tileWidth / 2) / TileLayer.tileWidth) < 0) {
                startCol = 0;
            }

            int startRow;
            if ((startRow = (players[0].pixelY + 12 - 8) / TileLayer.tileHeight) < 0) {
                startRow = 0;
            }

            int endCol = Math.min(players[0].pixelX + 24 + 1 * TileLayer.tileWidth / 2, map.pixelWidth - TileLayer.tileWidth) / TileLayer.tileWidth;
            int endRow = Math.min((startRow + 2) * TileLayer.tileHeight, map.pixelHeight - TileLayer.tileHeight) / TileLayer.tileHeight;

            for(int col = startCol; col <= endCol; ++col) {
                for(int row = startRow; row <= endRow; ++row) {
                    int tile;
                    // A tile qualifies only when bit 9 is set and bits 6 to 8 are all set (value
                    // 7).
                    if ((map.tiles[tile = row * map.cols + col] >> 9 & 1) == 1 && (map.tiles[tile] >> 6 & 7) == 7) {
                        for(int drop = 0; drop < GameState.dropTimers.length; ++drop) {
                            // Each free slot gets its own roll, so more free slots raise the spawn
                            // chance; the first success claims that slot and ends the search. Odds
                            // per roll are 5 in 5000 + level*50, e.g. level 10 gives 5 in 5500.
                            if (GameState.dropTimers[drop] < 0 && randomInRange(1, 5000 + players[0].level * 50) <= 5) {
                                GameState.dropTypes[drop] = 0;
                                GameState.dropTimers[drop] = 168;
                                game.dropTiles[drop] = tile;
                                break;
                            }
                        }

                        // Masking with 0x7c3f clears bits 6 to 9, so this tile no longer matches
                        // the test above and is collected only once.
                        map.tiles[tile] = (short)(map.tiles[tile] & 0x7c3f);
                        map.tiles[tile] = (short)(map.tiles[tile] | map.tiles[tile] & 0x40);
                        byte gain;
                        // Gain is half the level, never less than 1: level 7 gives 3, level 1
                        // gives 1.
                        if ((gain = (byte)(players[0].level / 2)) == 0) {
                            gain = 1;
                        }

                        players[0].addPoints((int) gain);
                    }
                }
            }
        }

    }
}
