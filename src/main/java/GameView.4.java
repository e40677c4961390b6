import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas for the status and equipment screens, plus static movement and scrolling helpers that
 * work on players[0] and map.
 */
final class GameView extends GameCanvas implements GameCallback {

    static int screenWidth;
    static int screenHeight;
    /**
     * scrollMap uses this as the visible width in pixels.
     */
    static short baseScore;
    /**
     * scrollMap uses this as the visible height in pixels.
     */
    static short cameraY;
    /**
     * Holds the tile indices currently in view, filled by scrollMap, and its length caps how many
     * are kept.
     */
    static short[] levelData;
    static boolean dirty = false;
    static String version = "1.509";
    static String pendingText;
    static byte frameDelay = 10;
    static String jadUrl = "http://downloads.example:8888/MLAND/K700/MagicalLand_K700.jad";

    boolean isMenuOpen = false;
    byte mode = 1;
    boolean isKeyLocked = false;
    boolean isBusy = false;

    public byte cursorFrames = 10;
    boolean active = true;

    static final int[][] colorTable;

    public Graphics graphics = null;
    Image[] images;
    public static Actor[] players;
    public static TileMap map;
    static GameWorld game;
    public short[] levelIds = null;
    /**
     * Setting this makes the next scrollMap call rebuild levelData from scratch.
     */
    public static boolean isReady;
    public short originX;
    byte pageIndex = 0;
    String[][] labelTable;
    String[] infoLabels;
    String[] messageTexts;
    short[] labelOffsets;
    int[][] gridColors;
    int[][] barValues;
    int[] barLengths;
    byte columnOffset;
    int[] levelValues;
    int[] deltaValues;
    int rowTotal;
    String[] effectNames = null;
    String[] attributeNames;

    // -----------------------------------------------------------------------
    // drawInfoPage – two-page status screen of the selected party member
    // -----------------------------------------------------------------------
    public final void drawInfoPage() {
        // Page 0 shows member rowTotal's labels, bars and either gold or nickname, and page 1
        // shows its stats. Only member 0 gets the hero portrait and gold.
        drawFrame((byte) 9, 0, 0, 128, 128, true);
        drawFrame((byte) 9, 0, 40, 128, 88, true);
        drawFrame((byte) 9, 0, 0, 128, 128, false);
        drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, false);
        int idx;

        if (pageIndex == 0) {
            if (rowTotal == 0) {
                drawImageRegionOnCanvas(3, 4, 36, 36, 0, 0, game.heroPortrait, 0);
            }
            drawNumber(80, 25, players[rowTotal].level, images[5], 20);

            for (idx = 0; idx < 2; ++idx) {
                if (idx == 0) {
                    graphics.setColor(colorTable[0][0]);
                } else {
                    graphics.setColor(colorTable[5][0]);
                }
                // labelOffsets holds an x, y pair per label, so label idx is drawn at (7 +
                // labelOffsets[2*idx], labelOffsets[2*idx+1]).
                graphics.drawString(labelTable[rowTotal][idx], 7 + labelOffsets[idx * 2], labelOffsets[2 * idx + 1], 20);
            }

            // The last three labels of the row are not drawn here. The one just before them is
            // highlighted unless it equals the fixed string tested below.
            idx = labelTable[rowTotal].length - 3;

            for (int j = 2; j >= 2 && j < idx; ++j) {
                if (j == idx - 1 && !labelTable[rowTotal][idx - 1].equals("\u6b63\u5e38")) {
                    graphics.setColor(colorTable[1][0]);
                } else {
                    graphics.setColor(colorTable[5][0]);
                }
                graphics.drawString(labelTable[rowTotal][j], 7 + labelOffsets[j * 2], labelOffsets[2 * j + 1], 20);
            }

            for (idx = 0; idx < 2; ++idx) {
                graphics.setColor(colorTable[5][0]);
                graphics.drawString(infoLabels[idx], 7, 65 + 20 * idx, 20);
                drawLabeledBar(47, 69 + 20 * idx, 30, barLengths[idx],
                        gridColors[rowTotal][2 * idx], gridColors[rowTotal][2 * idx + 1], true);
            }

            if (rowTotal == 0) {
                drawImageRegionOnCanvas(10, 108, 16, images[8].getHeight(), 112, 0, images[8], 0);
                drawNumber(32, 110, players[0].gold, images[5], 20);
            } else {
                graphics.setColor(colorTable[5][0]);
                graphics.drawString("\u6635\u79f0", 7, 105, 0);
                graphics.drawString(players[rowTotal].nickname, 52, 105, 20);
            }
        } else if (pageIndex == 1) {
            // Labels 4 to 6 land at (7, 4), (43, 4) and (7, 24).
            for (idx = 0; idx < 3; ++idx) {
                graphics.setColor(colorTable[5][0]);
                graphics.drawString(labelTable[rowTotal][4 + idx],
                        7 + (idx > 0 && (idx + 1) % 2 == 0 ? 36 : 0),
                        4 + (idx > 1 && idx % 2 == 0 ? 20 : 0), 20);
            }

            // Member 1 shows member 0's experience figures.
            idx = rowTotal == 1 ? 0 : rowTotal;
            drawNumber(43, 27, players[idx].experience, images[5], 20);
            drawNumber(87, 51, players[idx].nextLevelExperience, images[5], 24);
            int row = -1;

            // Entries 0 and 1 take rows 0 and 1, and entry 2 takes row 2 on the left. After that,
            // each odd entry shares the previous entry's row at x offset 60, so entry 3 sits at
            // row 2 right and entry 4 at row 3 left. Values for entries from 2 on come from
            // barValues[rowTotal][i + 1].
            for (int i = 0; i < messageTexts.length; ++i) {
                columnOffset = 0;

                if (i > 1 && (i + 1) % 2 == 0) {
                    columnOffset = 60;
                }

                if (i <= 2 || i > 2 && i % 2 == 0) {
                    ++row;
                }

                graphics.setColor(colorTable[5][0]);
                graphics.drawString(messageTexts[i], 7 + columnOffset, 45 + 20 * row, 20);

                if (i == 1) {
                    drawLabeledBar(43, 64, 76, colorTable[5][0], barValues[rowTotal][2], barValues[rowTotal][1], false);
                    if (deltaValues[rowTotal] < 0) {
                        // The sign glyph sits left of the level number, one 7-pixel digit per tens
                        // step: level 5 puts it at 82 - 7 = 75 and level 12 at 68. The glyph strip
                        // images[5] is 17 cells wide.
                        drawImageRegionOnCanvas(82 - (levelValues[rowTotal] / 10 + 1) * 7, 70, 7, 7,
                                images[5].getWidth() / 17 * 15, 0, images[5], 0);
                    }
                    drawNumber(89, 70, levelValues[rowTotal], images[5], 24);
                    // Numbers drawn with anchor 24 are right-aligned at x, so a 0 right-aligned at
                    // 103 pads a single digit and 5 shows as 05.
                    if (Math.abs(deltaValues[rowTotal]) < 10) {
                        drawNumber(103, 70, 0, images[5], 24);
                    }
                    drawNumber(110, 70, Math.abs(deltaValues[rowTotal]), images[5], 24);
                    drawImageRegionOnCanvas(89, 70, 7, 7, images[5].getWidth() / 17 * 16, 0, images[5], 0);
                    drawImageRegionOnCanvas(110, 70, 7, 7, images[5].getWidth() / 17 * 11, 0, images[5], 0);
                } else if (i > 1) {
                    drawNumber(43 + columnOffset, 50 + 20 * row, barValues[rowTotal][i + 1], images[5], 20);
                }
            }
        }

        if (pageIndex > 0) {
            drawBlinkingImage(60, 118, (byte) 0, images[41]);
        }

        if (pageIndex < 1) {
            drawBlinkingImage(60, 118, (byte) 1, images[41]);
        }

        // idx becomes the highest party slot in use among 0 to 2. The right arrow shows while a
        // later member exists, and the left arrow shows past member 0. Both bob by one pixel when
        // tick is a multiple of 6.
        idx = 0;

        for (int i = 0; i < 3; ++i) {
            if (players[i].inParty) {
                idx = i;
            }
        }

        if (idx > 0 && rowTotal < idx) {
            game.drawArrow(118 + (game.tick % 6 == 0 ? 1 : -1), 10, 5);
        }

        if (rowTotal > 0 && rowTotal <= idx) {
            game.drawArrow(1 + (game.tick % 6 == 0 ? -1 : 1), 10, 6);
        }
    }

    // -----------------------------------------------------------------------
    // drawStatusPage – player info summary
    // -----------------------------------------------------------------------
    public final void drawStatusPage() {
        drawFrame((byte) 9, 0, 0, 128, 128, true);
        drawFrame((byte) 9, 0, 40, 128, 88, true);
        drawFrame((byte) 9, 0, 0, 128, 128, false);
        drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, false);
        drawImageRegionOnCanvas(3, 4, 36, 36, 0, 0, game.viewedPortrait, 0);
        graphics.setColor(colorTable[0][0]);
        // The clip keeps a long name inside the 82 by 22 box, and the full-screen clip must be
        // restored before the rest is drawn.
        graphics.setClip(41, 1, 82, 22);
        graphics.drawString(game.viewedName, 42, 2, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(colorTable[5][0]);
        graphics.drawString("\u7b49\u7ea7", 42, 22, 20);
        drawNumber(80, 25, game.viewedLevel, images[5], 20);
        graphics.drawString("\u804c\u4e1a  " + Actor.jobNames[game.viewedJob], 7, 45, 20);
        graphics.drawString("\u6218\u76df " + game.viewedGuild, 7, 65, 20);
        drawImageRegionOnCanvas(10, 108, 16, images[8].getHeight(), 112, 0, images[8], 0);
        drawNumber(32, 110, game.viewedGold, images[5], 20);
    }

    // -----------------------------------------------------------------------
    // initNames – reset the equipment selection and build the attribute and
    // status effect name tables
    // -----------------------------------------------------------------------
    public final void initNames() {
        // The equipment screen starts on slot 1 of member 0.
        game.selectedSlot = 1;
        game.selectedMember = 0;
        // Indexed by attribute. drawSelection needs statBonuses to return at most 8 values, the
        // last one naming the effect row.
        attributeNames = new String[]{"\u8155\u529b", "\u80f8\u529b", "\u6d3b\u529b", "\u5e7b\u529b", "\u654f\u6377", "\u5e7b\u653b", "\u5e7b\u9632", "\u62b5\u6297"};
        // Indexed by effect id. Ids 0 and 1 are blank, and drawSelection draws the effect only for
        // ids above 1.
        effectNames = new String[]{"", "", "\u6df7\u4e71", "\u4e2d\u6bd2", "\u8870\u5f31", "\u72c2\u66b4",
                "\u5174\u594b", "\u795d\u798f", "\u8bc5\u5492", "\u7981\u8a00", "\u5931\u660e", "\u6cb3\u7ae5",
                "\u77f3\u5316", "\u51b0\u51bb", "\u708e\u4fb5", "\u98ce\u4fb5", "\u5373\u6b7b"};
    }

    // -----------------------------------------------------------------------
    // clearData – release label table and effect names
    // -----------------------------------------------------------------------
    public final void clearData() {
        // After this, drawInfoPage and an effect row in drawSelection need these tables set again.
        labelTable = (String[][]) null;
        effectNames = null;
    }

    // -----------------------------------------------------------------------
    // drawSelection – draw the equipment slots with item details
    // -----------------------------------------------------------------------
    public final void drawSelection() {
        drawFrame((byte) 9, 0, 0, 128, 128, true);
        drawFrame((byte) 9, 0, 40, 128, 88, true);
        drawFrame((byte) 9, 0, 0, 128, 128, false);
        drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, false);

        // Unselected slots are drawn from 6 up to 1 with 24-pixel frames 12 pixels apart, so each
        // upper frame overlaps the one below. The selected slot is drawn last, 5 pixels right and
        // 4 up, on top of them.
        for (int slot = 6; slot >= 1; --slot) {
            if (game.selectedSlot != slot) {
                drawImageRegionOnCanvas(3, 42 + (slot - 1) * 12, 24, 24, 0, 0, images[12], 0);
                // -1 marks an empty slot. Icons are 16-pixel cells of images[8] picked by
                // itemIcon.
                if (players[game.selectedMember].equipment[slot] != -1) {
                    drawImageRegionOnCanvas(6, 46 + 12 * (slot - 1), 16, 16,
                            Actor.itemIcon(players[game.selectedMember].equipment[slot]) * 16, 0, images[8], 0);
                }
            }
        }

        drawImageRegionOnCanvas(8, 38 + (game.selectedSlot - 1) * 12, 24, 24, 0, 0, images[12], 0);

        if (players[game.selectedMember].equipment[game.selectedSlot] != -1) {
            short itemId = players[game.selectedMember].equipment[game.selectedSlot];
            drawImageRegionOnCanvas(11, 42 + 12 * (game.selectedSlot - 1), 16, 16, Actor.itemIcon(itemId) * 16, 0, images[8], 0);
            // The ammo count is shown only for slot 6 holding the stacking item icon.
            if (game.selectedSlot == 6 && Actor.itemIcon(players[game.selectedMember].equipment[6]) == GameWorld.stackItemIcon) {
                drawNumber(28, 112, players[game.selectedMember].ammoCount, images[5], 8);
            }

            graphics.setColor(colorTable[1][0]);
            graphics.drawString(Actor.itemNames[itemId], 6, 2, 20);

            byte level;
            if ((level = (byte) Actor.itemLevel(itemId)) > 0) {
                graphics.setColor(colorTable[5][0]);
                graphics.drawString("\u7b49\u7ea7", 6, 22, 20);
                drawNumber(45, 26, level, images[5], 20);
            }

            // Bits 16 and 17 of the item flags give a value from 0 to 3.
            drawUnitIcons((int) (Actor.itemFlags[itemId] >> 16 & 3L), Actor.itemKind(itemId), 95, 5);

            if (players[game.selectedMember].hitBonus(itemId) != 0) {
                graphics.setColor(colorTable[5][0]);
                graphics.drawString("\u547d\u4e2d", 68, 22, 20);
                drawNumber(115, 26, players[game.selectedMember].hitBonus(itemId), images[5], 24);
                drawImageRegionOnCanvas(115, 26, 7, 7, 77, 0, images[5], 0);
            }

            int idx = 0;
            short[] stats = players[game.selectedMember].statBonuses(game.selectedSlot);

            // Only nonzero attributes take a row, so rows stay packed 20 pixels apart. The last
            // stats entry is an effect id, not an attribute.
            for (int stat = 0; stat < stats.length - 1; ++stat) {
                short val = stats[stat];
                int w = Font.getFont(0, 0, 8).stringWidth(attributeNames[stat]);

                if (val != 0) {
                    graphics.setColor(colorTable[5][0]);
                    graphics.drawString(attributeNames[stat], 40, 44 + idx * 20, 20);
                    if (stat == 2 || stat == 3 || stat == 4) {
                        drawImageRegionOnCanvas(42 + w, 44 + idx * 20, 15, 15, 75, 0, images[7], 0);
                    }
                    drawNumber(120, 48 + idx * 20, val < 0 ? -val : val, images[5], 24);
                    ++idx;
                }

                // up or down marker for a raised or lowered attribute
                if (val > 0) {
                    // This is drawn after idx advances, so 28 + idx * 20 hits the row just
                    // written: the first row's number is at y 48 and its marker at 28 + 20 = 48.
                    // Up and down markers bob in opposite phase.
                    drawImageRegionOnCanvas(90, 28 + idx * 20 + (game.tick % 3 == 0 ? -1 : 1), 7, 9, 0, 0, images[13], 0);
                } else if (val < 0) {
                    drawImageRegionOnCanvas(90, 28 + idx * 20 + (game.tick % 3 == 0 ? 1 : -1), 7, 9, 7, 0, images[13], 0);
                }
            }

            if (stats[stats.length - 1] > 1) {
                graphics.setColor(colorTable[5][0]);
                graphics.drawString(attributeNames[stats.length - 1], 40, 44 + idx * 20, 20);
                graphics.setColor(colorTable[1][0]);
                graphics.drawString(effectNames[stats[stats.length - 1]], 90, 44 + idx * 20, 20);
            }
        }

        drawFrame((byte) 9, 34, 42, 92, 84, false);

        // The member-switching arrow shows only when member 1 is in the party, and it points
        // toward the other of members 0 and 1.
        if (players[1].inParty) {
            switch (game.selectedMember) {
                case 0:
                    drawBlinkingImage(122, 24, (byte) 3, images[41]);
                    break;
                case 1:
                    drawBlinkingImage(4, 24, (byte) 2, images[41]);
            }
        }
    }

    // -----------------------------------------------------------------------
    // movePlayer – collision detection and movement for the player
    // -----------------------------------------------------------------------
    public static void movePlayer() {
        // Collision uses a 24 by 32 pixel box whose top 12 rows are ignored, probing 6 pixels
        // ahead in the facing direction. A negative map.collision value blocks. Cases 0 and 2 stop
        // when both corners or the middle probe are blocked, while cases 1 and 3 stop only when
        // both of their probes are blocked. A single blocked probe with canSlide set slides the
        // player 3 pixels sideways instead.
        switch (players[0].direction) {
            case 0:
                if (players[0].posY + Actor.dirY[players[0].direction] * 6 <= 0) {
                    players[0].posY = 0;
                    players[0].setFacing((byte) 0);
                    players[0].stopMoving();
                } else if ((map.collision[game.tileIndexAt(players[0].posX + 1, players[0].posY + 12 + Actor.dirY[players[0].direction] * 6)] < 0
                        && map.collision[game.tileIndexAt(players[0].posX + 24 - 1, players[0].posY + 12 + Actor.dirY[players[0].direction] * 6)] < 0)
                        || map.collision[game.tileIndexAt(players[0].posX + 12 - 1, players[0].posY + 12 + Actor.dirY[players[0].direction] * 6)] < 0) {
                    // Snaps the feet band to the blocked tile's lower edge. The tile row is the
                    // index divided by map.columns, so with tileHeight 16 a hit in row 3 gives
                    // posY = 48 + 16 - 12 = 52, putting posY + 12 at 64.
                    players[0].posY = (short) (game.tileIndexAt(players[0].posX, players[0].posY + 12 + Actor.dirY[players[0].direction] * 6)
                            / map.columns * TileMap.tileHeight + TileMap.tileHeight - 12);
                    players[0].setFacing((byte) 0);
                    players[0].stopMoving();
                } else if (map.collision[game.tileIndexAt(players[0].posX + 1, players[0].posY + 12 + Actor.dirY[players[0].direction] * 6)] < 0
                        && players[0].canSlide) {
                    // Only the left corner is blocked, so the player aligns as above and slides
                    // toward direction 1, staying 1 pixel inside the map's right edge.
                    players[0].posY = (short) (game.tileIndexAt(players[0].posX, players[0].posY + 12 + Actor.dirY[players[0].direction] * 6)
                            / map.columns * TileMap.tileHeight + TileMap.tileHeight - 12);
                    players[0].posX += Actor.dirX[1] * 3;
                    if (players[0].posX + 24 >= map.pixelWidth) {
                        players[0].posX = (short) (map.pixelWidth - 24 - 1);
                    }
                } else if (map.collision[game.tileIndexAt(players[0].posX + 24 - 1, players[0].posY + 12 + Actor.dirY[players[0].direction] * 6)] < 0
                        && players[0].canSlide) {
                    // Only the right corner is blocked, so the player slides toward direction 3,
                    // clamped at 0.
                    players[0].posY = (short) (game.tileIndexAt(players[0].posX, players[0].posY + 12 + Actor.dirY[players[0].direction] * 6)
                            / map.columns * TileMap.tileHeight + TileMap.tileHeight - 12);
                    players[0].posX += Actor.dirX[3] * 3;
                    if (players[0].posX < 0) {
                        players[0].posX = 0;
                    }
                }
                break;
            case 1:
                // The border test comes first, so the probes below only look at points inside the
                // map width.
                if (players[0].posX + Actor.dirX[players[0].direction] * 6 + 24 >= map.pixelWidth) {
                    players[0].posX = (short) (map.pixelWidth - 24);
                    players[0].setFacing((byte) 1);
                    players[0].stopMoving();
                } else if (map.collision[game.tileIndexAt(players[0].posX + 24 + Actor.dirX[players[0].direction] * 6, players[0].posY + 12)] < 0
                        && map.collision[game.tileIndexAt(players[0].posX + 24 + Actor.dirX[players[0].direction] * 6, players[0].posY + 32 - 1)] < 0) {
                    // The right edge is placed on the blocked column's left edge. With tileWidth
                    // 16 and column 5, posX = 80 - 24 = 56.
                    players[0].posX = (short) (game.tileIndexAt(players[0].posX + 24 + Actor.dirX[players[0].direction] * 6, players[0].posY + 12)
                            % map.columns * TileMap.tileWidth - 24);
                    players[0].setFacing((byte) 1);
                    players[0].stopMoving();
                } else if (map.collision[game.tileIndexAt(players[0].posX + 24 + Actor.dirX[players[0].direction] * 6, players[0].posY + 12)] < 0
                        && players[0].canSlide) {
                    // Only the upper probe is blocked, so the player slides toward direction 2,
                    // keeping posY + 32 below map.pixelHeight.
                    players[0].posX = (short) (game.tileIndexAt(players[0].posX + 24 + Actor.dirX[players[0].direction] * 6, players[0].posY + 12)
                            % map.columns * TileMap.tileWidth - 24);
                    players[0].posY += Actor.dirY[2] * 3;
                    if (players[0].posY + 32 >= map.pixelHeight) {
                        players[0].posY = (short) (map.pixelHeight - 32 - 1);
                    }
                } else if (map.collision[game.tileIndexAt(players[0].posX + 24 + Actor.dirX[players[0].direction] * 6, players[0].posY + 32 - 1)] < 0
                        && players[0].canSlide) {
                    // The snap uses the upper probe's column, which equals the lower probe's
                    // because both share the same x.
                    players[0].posX = (short) (game.tileIndexAt(players[0].posX + 24 + Actor.dirX[players[0].direction] * 6, players[0].posY + 12)
                            % map.columns * TileMap.tileWidth - 24);
                    players[0].posY += Actor.dirY[0] * 3;
                    if (players[0].posY < 0) {
                        players[0].posY = 0;
                    }
                }
                break;
            case 2:
                if (players[0].posY + Actor.dirY[players[0].direction] * 6 + 32 >= map.pixelHeight) {
                    players[0].posY = (short) (map.pixelHeight - 32);
                    players[0].setFacing((byte) 2);
                    players[0].stopMoving();
                } else if ((map.collision[game.tileIndexAt(players[0].posX + 1, players[0].posY + Actor.dirY[players[0].direction] * 6 + 32)] < 0
                        && map.collision[game.tileIndexAt(players[0].posX + 24 - 1, players[0].posY + Actor.dirY[players[0].direction] * 6 + 32)] < 0)
                        || map.collision[game.tileIndexAt(players[0].posX + 12 - 1, players[0].posY + Actor.dirY[players[0].direction] * 6 + 32)] < 0) {
                    // The bottom of the box is placed on the blocked row's top edge. Row 4 with
                    // tileHeight 16 gives posY = 64 - 32 = 32.
                    players[0].posY = (short) (game.tileIndexAt(players[0].posX, players[0].posY + Actor.dirY[players[0].direction] * 6 + 32)
                            / map.columns * TileMap.tileHeight - 32);
                    players[0].setFacing((byte) 2);
                    players[0].stopMoving();
                } else if (map.collision[game.tileIndexAt(players[0].posX + 1, players[0].posY + Actor.dirY[players[0].direction] * 6 + 32)] < 0
                        && players[0].canSlide) {
                    players[0].posY = (short) (game.tileIndexAt(players[0].posX, players[0].posY + Actor.dirY[players[0].direction] * 6 + 32)
                            / map.columns * TileMap.tileHeight - 32);
                    players[0].posX += Actor.dirX[1] * 3;
                    if (players[0].posX + 24 >= map.pixelWidth) {
                        players[0].posX = (short) (map.pixelWidth - 24 - 1);
                    }
                } else if (map.collision[game.tileIndexAt(players[0].posX + 24 - 1, players[0].posY + Actor.dirY[players[0].direction] * 6 + 32)] < 0
                        && players[0].canSlide) {
                    players[0].posY = (short) (game.tileIndexAt(players[0].posX, players[0].posY + Actor.dirY[players[0].direction] * 6 + 32)
                            / map.columns * TileMap.tileHeight - 32);
                    players[0].posX += Actor.dirX[3] * 3;
                    if (players[0].posX < 0) {
                        players[0].posX = 0;
                    }
                }
                break;
            case 3:
                if (players[0].posX + Actor.dirX[players[0].direction] * 6 <= 0) {
                    players[0].posX = 0;
                    players[0].setFacing((byte) 3);
                    players[0].stopMoving();
                } else if (map.collision[game.tileIndexAt(players[0].posX + Actor.dirX[players[0].direction] * 6, players[0].posY + 12)] < 0
                        && map.collision[game.tileIndexAt(players[0].posX + Actor.dirX[players[0].direction] * 6, players[0].posY + 32 - 1)] < 0) {
                    // The left edge is placed just past the blocked column. Column 2 with
                    // tileWidth 16 gives posX = 32 + 16 = 48.
                    players[0].posX = (short) (game.tileIndexAt(players[0].posX + Actor.dirX[players[0].direction] * 6, players[0].posY + 12)
                            % map.columns * TileMap.tileWidth + TileMap.tileWidth);
                    players[0].setFacing((byte) 3);
                    players[0].stopMoving();
                } else if (map.collision[game.tileIndexAt(players[0].posX + Actor.dirX[players[0].direction] * 6, players[0].posY + 12)] < 0
                        && players[0].canSlide) {
                    players[0].posX = (short) (game.tileIndexAt(players[0].posX + Actor.dirX[players[0].direction] * 6, players[0].posY + 12)
                            % map.columns * TileMap.tileWidth + TileMap.tileWidth);
                    players[0].posY += Actor.dirY[2] * 3;
                    if (players[0].posY + 32 >= map.pixelHeight) {
                        players[0].posY = (short) (map.pixelHeight - 32 - 1);
                    }
                } else if (map.collision[game.tileIndexAt(players[0].posX + Actor.dirX[players[0].direction] * 6, players[0].posY + 32 - 1)] < 0
                        && players[0].canSlide) {
                    players[0].posX = (short) (game.tileIndexAt(players[0].posX + Actor.dirX[players[0].direction] * 6, players[0].posY + 12)
                            % map.columns * TileMap.tileWidth + TileMap.tileWidth);
                    players[0].posY += Actor.dirY[0] * 3;
                    if (players[0].posY < 0) {
                        players[0].posY = 0;
                    }
                }
        }
    }

    // -----------------------------------------------------------------------
    // scrollMap – camera scrolling and tile visibility calculation
    // -----------------------------------------------------------------------
    public static void scrollMap() {

        // When isReady is set, every tile whose rectangle overlaps the view (viewX, viewY,
        // baseScore wide, cameraY high) is listed in levelData, stopping once levelData is full.
        // The flag is then cleared so later calls only shift the list.
        if (isReady) {
            short count = 0;

            for (int i = 0; i < map.collision.length; ++i) {
                if (i % map.columns * TileMap.tileWidth + TileMap.tileWidth > players[0].viewX && i % map.columns * TileMap.tileWidth < players[0].viewX + baseScore && i / map.columns * TileMap.tileHeight + TileMap.tileHeight > players[0].viewY
                        && i / map.columns * TileMap.tileHeight < players[0].viewY + cameraY) {
                    // Indices are row-major: i % map.columns is the column and i / map.columns is
                    // the row.
                    levelData[count] = (short) i;
                    if (++count > levelData.length - 1) {
                        break;
                    }
                }
            }

            isReady = false;
        } else {
            // Scrolling moves at most one tile per call. An index shifts by map.columns for a row
            // and by 1 for a column, and the view origin moves by one tile, clamped to the map.
            switch (players[0].scrollDirection) {
                case 0:
                    if (players[0].focusY < players[0].viewY) {

                        int val;
                        for (val = 0; val < levelData.length; ++val) {
                            levelData[val] -= map.columns;
                        }

                        players[0].viewY -= TileMap.tileHeight;
                        if (players[0].viewY < 0) {
                            players[0].viewY = 0;
                        }
                    }
                    break;
                case 1:
                    if (players[0].focusX + screenWidth > players[0].viewX + baseScore) {
                        int val;
                        for (val = 0; val < levelData.length; ++val) {
                            ++levelData[val];
                        }

                        players[0].viewX += TileMap.tileWidth;
                        if (players[0].viewX + screenWidth > map.pixelWidth) {
                            players[0].viewX = (short) (map.pixelWidth - baseScore);
                        }
                    }
                    break;
                case 2:
                    if (players[0].focusY + screenHeight > players[0].viewY + cameraY) {
                        int val;
                        for (val = 0; val < levelData.length; ++val) {
                            levelData[val] += map.columns;
                        }

                        players[0].viewY += TileMap.tileHeight;
                        if (players[0].viewY + cameraY > map.pixelHeight) {
                            players[0].viewY = (short) (map.pixelHeight - cameraY);
                        }
                    }
                    break;
                case 3:
                    if (players[0].focusX < players[0].viewX) {

                        int val;
                        for (val = 0; val < levelData.length; ++val) {
                            --levelData[val];
                        }

                        players[0].viewX -= TileMap.tileWidth;
                        if (players[0].viewX < 0) {
                            players[0].viewX = 0;
                        }
                    }
            }
        }

    }
}
