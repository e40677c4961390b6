import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameView extends GameCanvas implements GameCallback {

    static int screenWidth;
    static int screenHeight;
    static short baseScore;
    static byte focusIndex;
    static boolean isRunning = true;
    static boolean isActive = true;
    static boolean listActive = false;
    static boolean flagN = false;
    static boolean isVisible = false;
    static String messageText;
    boolean isBusy = false;
    public byte cursorFrames = 10;
    boolean active = true;
    static final int[][] colorTable;
    public Graphics graphics = null;
    Image[] images;
    public Screen activeMenu = null;
    public static Unit[] players;//角色单位
    static GameScreen game;
    public EventManager connection = null;
    public String[] names = null;
    public byte[] categories = null;
    public byte animStep = 0;
    public byte pendingAction = -1;
    public boolean isNetworkActive = false;
    int cursorIndex;
    int animTicks = 0;
    byte pageIndex = 0;
    String[][] formattedLabels;
    String[] panelLabels;
    String[] pendingText;
    short[] panelXOffsets;
    int[][] gridColors;
    int[][] barPositions;
    int[] barOffsetYs;
    int[] barColors;
    int[] barOffsets;
    int rowTotal;
    static byte[] buffer2;

    /**
     * Ignored while isNetworkActive. Only modes 0 and 1 are accepted, and both restart animStep.
     */
    public final void setMode(byte mode) {
        if (!isNetworkActive) {
            switch (mode) {
                case 0: // '\0'
                    pendingAction = 0;
                    applyModeChange((byte) 0);
                    animStep = 0;
                    return;

                case 1: // '\001'
                    pendingAction = 1;
                    applyModeChange((byte) 1);
                    animStep = 0;
                    return;
            }
        }
    }

    /**
     * Forwards to activeMenu, which must be set.
     */
    public final void sendBytes(int command, byte[] data) {
        activeMenu.receiveData(command, data);
    }

    /**
     * Does nothing while graphics is unset. When isRunning, draws a shadow one pixel right and one
     * pixel down, then the text in column 0 of the colour row. Otherwise it draws only the text,
     * in column 1.
     */
    public final void drawShadowText(String text, int x, int y, int anchor, int colorIndex, int shadowColor) {
        if (graphics != null) {
            if (isRunning) {
                graphics.setColor(shadowColor);
                graphics.drawString(text, x + 1, y, anchor);
                graphics.drawString(text, x, y + 1, anchor);
                graphics.setColor(colorTable[colorIndex][0]);
            } else {
                graphics.setColor(colorTable[colorIndex][1]);
            }
            graphics.drawString(text, x, y, anchor);
        }
    }

    public final void drawLoadingBar(String text) {
        // Advances on every call, so the bar only animates when it is redrawn repeatedly.
        cursorIndex++;
        graphics.setColor(0x1e293f);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xefefef);
        graphics.drawString(text + "...", screenWidth / 8, screenHeight / 2 - 20, 20);
        graphics.setColor(0);
        graphics.fillRect(screenWidth / 8 + 2, screenHeight / 2 + 2, screenWidth * 3 / 4, 11);
        graphics.setColor(0xee0000);
        graphics.fillRect(screenWidth / 8 + 1, screenHeight / 2 + 1, screenWidth * 3 / 4 - 1, 10);
        for (int i = cursorIndex % 12; i >= cursorIndex % 12 - 5; i--) {
            if (i > 5 || i < 0) {
                continue;
            }
            // Up to six segments trail the head at i = cursorIndex % 12. Indices outside 0..5 are
            // skipped, so with cursorIndex % 12 = 7 only segments 2..5 are drawn.
            graphics.setColor(0xcc0000 - (i - cursorIndex % 12 - 4) * 0x220000);
            graphics.fillRect(16 + screenWidth / 8 * i, screenHeight / 2 + 1, screenWidth / 8, 10);
        }
    }

    public final void drawAnimatedImage(int x, int y, int transform, Image image) {
        drawImageRegionOnCanvas(x, y, image.getWidth(), image.getHeight(), 0, 0, image, transform);
    }

    /**
     * Direction 0..3 selects transform 0, 1, 6 or 5, and any other value draws nothing. The image
     * is offset one pixel for five of every six ticks and the opposite way on the sixth, with the
     * sense reversed for directions 1 and 3.
     */
    public final void drawBlinkingImage(int x, int y, byte direction, Image image) {
        animTicks++;
        animTicks = animTicks <= 0x7fffffff ? animTicks : 0;
        switch (direction) {
            case 0: // '\0'
                drawAnimatedImage(x, y + (animTicks % 6 != 0 ? 1 : -1), 0, image);
                return;

            case 1: // '\001'
                drawAnimatedImage(x, y + (animTicks % 6 == 0 ? 1 : -1), 1, image);
                return;

            case 2: // '\002'
                drawAnimatedImage(x + (animTicks % 6 != 0 ? 1 : -1), y, 6, image);
                return;

            case 3: // '\003'
                drawAnimatedImage(x + (animTicks % 6 == 0 ? 1 : -1), y, 5, image);
                return;
        }
    }

    /**
     * Box outline plus a 6 by 6 fill when checked. The label starts 18 pixels right.
     */
    private void drawCheckbox(String label, boolean checked, int x, int y) {
        graphics.setColor(colorTable[5][0]);
        graphics.drawRoundRect(x + 3, y + 1, 12, 12, 5, 5);
        graphics.drawRect(x + 2 + 3, y + 3, 8, 8);
        if (checked) {
            graphics.setColor(colorTable[1][0]);
            graphics.fillRect(x + 6, y + 4, 6, 6);
        }
        graphics.drawString(label, x + 18, y, 0);
    }

    public final void drawOptionList(byte first, byte visibleCount, byte total, String[] titles, String[][] options, byte[] selected) {
        int x = 10;
        int spacing = 36;
        for (int row = first; row < first + visibleCount; row++) {
            if (row >= total) {
                continue;
            }
            int rowY;
            // A row that would run past the bottom wraps onto a screen-sized page. For example,
            // with screenHeight 208 there are 6 rows per page, and row 7 lands at 3 + 1 * 34 = 37.
            if ((rowY = 3 + row * 34) + 34 > screenHeight) {
                rowY = 3 + row % (screenHeight / 34) * 34;
            }
            graphics.setColor(colorTable[5][0]);
            graphics.drawString(titles[row], x, rowY, 0);
            // Spacing depends on the option count. x and spacing are not reset per row, so values
            // set by an earlier row carry into later rows.
            switch (options[row].length) {
                case 3: // '\003'
                    spacing = 31;
                    break;

                case 4: // '\004'
                    x = 3;
                    spacing = 31;
                    break;

                case 2: // '\002'
                    spacing = 50;
                    break;
            }
            int option = 0;
            while (option < options[row].length) {
                drawCheckbox(options[row][option], option == selected[row], x + option * spacing, rowY + 17);
                option++;
            }
        }

    }

    public final void drawPopupMenu(int x, int y, byte selected, String[] items) {
        int maxWidth = 0;
        for (int k = 0; k < items.length; k++) {
            // Face 0, style 0, size 8 are the system face, plain style and small size.
            if (Font.getFont(0, 0, 8).stringWidth(items[k]) > maxWidth) {
                maxWidth = Font.getFont(0, 0, 8).stringWidth(items[k]);
            }
        }
        // Clamps the popup so its frame, maxWidth + 14 wide and 20 pixels per item tall, stays
        // inside the screen.
        int x1 = Math.min(x, screenWidth - maxWidth - 15);
        int y1 = Math.min(y, screenHeight - items.length * 20 - 10);
        drawFrame((byte) 9, x1, y1, maxWidth + 14, items.length * 20 + 8, true);
        graphics.setColor(0x7587ab);
        // Highlight pill behind the selected row: two circles joined by a rectangle.
        graphics.fillArc(x1 + 4, y1 + selected * 20 + 11, 10, 10, 0, 360);
        graphics.fillRect(x1 + 4 + 5, y1 + selected * 20 + 11, maxWidth, 10);
        graphics.fillArc(x1 + 9 + maxWidth - 8, y1 + selected * 20 + 11, 10, 10, 0, 360);
        for (int item = 0; item < items.length; item++) {
            // Entries unavailable in the current state are drawn greyed out
            if (((Screen) game).state == 17 && (item == 2 && (game.actionLocked || players[0].locked || !game.optionEnabled
                    || GameScreen.mode == 1 || !active || GameScreen.mode == 3)
                    || item == 1 && (players[0].locked || game.selectedTarget < 0))
                    || item == 2 && ((Screen) game).state == 89 && game.userName.toUpperCase().equals("GM")
                    || ((Screen) game).state == 53 && ((!players[0].allianceName.equals("---") || !game.allianceEnabled) && item == 2
                    || item == 3 && players[0].restricted)) {
                graphics.setColor(colorTable[5][1]);
            } else {
                graphics.setColor(colorTable[5][0]);
            }
            graphics.drawString(items[item], x1 + 8, y1 + item * 20 + 5, 20);
        }

        // The cursor bobs by one pixel, flipping side on every tenth frame.
        game.drawCursor(x1 - 10 + (game.frameCount % 10 != 0 ? 1 : -1), y1 + selected * 20 + 8);
    }

    public final void drawMainScreen() {//画主要屏幕
        drawFrame((byte) 9, 0, 0, 128, 128, true); //画边框背景
        drawFrame((byte) 9, 0, 26, 128, 102, true);
        drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, false);
        for (int row = 0; row < game.gridRows; row++)//画格子背景
        {
            for (int col = 0; col < game.gridColumns; col++) {
                graphics.setColor((row + col) % 2 == 0 ? 0xe0a838 : 0xf8d880);
                graphics.fillRect(7 + col * 19, 36 + row * 20, 19, 20);
            }

        }

        drawFrame((byte) 9, 4, 33, game.gridColumns * 19 + 6, game.gridRows * 20 + 6, false);
        int cellY = 0;
        int shown = 0;
        int cellX = 0;
        int counter = 0;
        for (int slot = 0; slot < (Unit.hasExtraItem ? Unit.itemCount + 1 : Unit.itemCount); slot++) {
            // counter is 1-based, and only slots in (page * perPage, (page + 1) * perPage] are
            // drawn. With 5 columns and 4 rows, page 1 draws slots 20..39.
            if (++counter >= game.gridPage * game.gridColumns * game.gridRows + 1) {
                if (counter > (game.gridPage + 1) * game.gridColumns * game.gridRows) {
                    break;
                }
                // shown is the position within the current page, not the slot index.
                cellY = shown / game.gridColumns * 20 + 36;
                cellX = shown % game.gridColumns * 19 + 7;
                // The extra item sits at index itemCount and uses the fixed icon at x 304 with no
                // count.
                if (Unit.hasExtraItem && slot == Unit.itemCount) {
                    drawImageRegionOnCanvas(cellX, cellY, 16, 16, 304, 0, images[8], 0);
                } else {
                    drawImageRegionOnCanvas(cellX, cellY, 16, 16, Unit.iconIndex(Unit.itemIds[slot]) * 16, 0, images[8], 0);
                    drawNumber(cellX + 19, cellY + 20, Unit.itemCounts[slot], images[5], 40);
                }

                shown++;
            }
        }

        int cursorX = 9 + game.cursorColumn * 19;
        int cursorY = 43 + game.cursorRow * 20;
        // The grid cursor is hidden while the item menu is open.
        if (!game.itemMenuOpen) {
            graphics.drawImage(images[6], cursorX, cursorY + (game.frameCount % 5 == 0 ? -1 : 1), 20);
        }
        game.selectedSlot = isFirstCharacterVisible();
        if (game.selectedSlot != -1) {
            short itemId = Unit.itemIds[game.selectedSlot];
            if (Unit.hasExtraItem && game.selectedSlot == Unit.itemCount) {
                // Text is clipped to the 120 by 20 header strip. The clip is reset to the full
                // screen before anything else is drawn.
                graphics.setClip(4, 2, 120, 20);
                graphics.setColor(colorTable[1][0]);
                graphics.drawString(Unit.extraItemName, game.scrollX, 5, 20);
                graphics.setColor(colorTable[2][0]);
                graphics.drawString(Unit.extraItemInfo, game.scrollX + Font.getFont(0, 0, 8).stringWidth(Unit.extraItemName) + 15, 5, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Marquee: once frameCount passes 15, the text moves left by cursorFrames - 2
                // pixels per frame, 8 with the default of 10. After it has fully passed x 4, it
                // restarts at x 128.
                if (Font.getFont(0, 0, 8).stringWidth(Unit.extraItemName) + Font.getFont(0, 0, 8).stringWidth(Unit.extraItemInfo) + 15 > 120) {
                    if (game.frameCount > 15) {
                        game.scrollX -= cursorFrames - 2;
                    }
                    if (game.scrollX + Font.getFont(0, 0, 8).stringWidth(Unit.extraItemName) + Font.getFont(0, 0, 8).stringWidth(Unit.extraItemInfo) + 15 < 4) {
                        game.scrollX = 128;
                    }
                }
            } else {
                graphics.setClip(4, 2, 120, 20);
                graphics.setColor(colorTable[1][0]);
                graphics.drawString(Unit.itemNames[itemId], game.scrollX, 5, 20);
                int nameWidth = Font.getFont(0, 0, 8).stringWidth(Unit.itemNames[itemId]);
                // Bits 16 and 17 of the item flags give the element, 0..3. drawUnitIcons returns
                // how many 15-pixel icons it drew, so this is their total width.
                int iconsWidth = drawUnitIcons((byte) (int) (Unit.itemFlags[itemId] >> 16 & 3L), Unit.itemMark(itemId), game.scrollX + nameWidth + 5, 6) * 15;
                graphics.drawString(Unit.itemDescriptions[Unit.itemIds[game.selectedSlot]], game.scrollX + nameWidth + iconsWidth + 10, 5, 20);
                int descWidth = Font.getFont(0, 0, 8).stringWidth(" " + Unit.itemDescriptions[Unit.itemIds[game.selectedSlot]]);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (nameWidth + iconsWidth + descWidth + 10 > 120) {
                    if (game.frameCount > 15) {
                        game.scrollX -= cursorFrames - 2;
                    }
                    if (game.scrollX + nameWidth + iconsWidth + descWidth + 10 < 4) {
                        game.scrollX = 128;
                    }
                }
            }
        }
        if (game.itemMenuOpen) {
            int menuRight;
            // Keeps the 60-wide item menu on screen at the right and bottom edges.
            int menuX = Math.min(menuRight = cursorX + 19, screenWidth - 60);
            int menuTop = cursorY;
            int menuY = Math.min(cursorY, screenHeight - 108);
            drawFrame((byte) 9, menuX, menuY, 60, 88, true);
            graphics.setColor(0x7587ab);
            graphics.fillArc(menuX + 3, menuY + 5 + 6 + game.itemMenuIndex * 20, 10, 10, 0, 360);
            graphics.fillRect(menuX + 3 + 5, menuY + 5 + 6 + game.itemMenuIndex * 20, 44, 10);
            graphics.fillArc(menuX + 3 + 5 + 60 - 16 - 5, menuY + 5 + game.itemMenuIndex * 20 + 6, 10, 10, 0, 360);
            for (int entry = 1; entry <= Unit.itemMenuLabels.length; entry++) {
                graphics.setColor(colorTable[entry == game.itemMenuIndex + 1 ? 1 : 5][0]);
                // Entries are 1-based. The third entry gets its own label when the extra item is
                // selected.
                graphics.drawString(game.selectedSlot == Unit.itemCount && Unit.hasExtraItem && entry == 3 ? "\u5C01 \u5370" : Unit.itemMenuLabels[entry - 1], menuX + 9, menuY + 5 + 20 * (entry - 1), 20);
            }

            // Recounted each frame because the target sub-menu's height depends on it.
            game.partyCount = 0;
            for (int member = 0; member < 3; member++) {
                if (players[member].inParty) {
                    game.partyCount++;
                }
            }

            // In these states a target sub-menu opens. targetIndex counts visible party rows, not
            // member indexes.
            if (((Screen) game).state == 123 || ((Screen) game).state == -11) {
                int shownRow;
                int subX = menuX + 10;
                int subY = menuY + 30;
                drawFrame((byte) 9, subX, subY, 60, game.partyCount * 20 + 8, true);
                graphics.setColor(0x7587ab);
                graphics.fillArc(subX + 3, subY + 5 + 6 + game.targetIndex * 20, 10, 10, 0, 360);
                graphics.fillRect(subX + 3 + 5, subY + 5 + 6 + game.targetIndex * 20, 44, 10);
                graphics.fillArc(subX + 3 + 5 + 60 - 16 - 5, subY + 5 + game.targetIndex * 20 + 6, 10, 10, 0, 360);
                shownRow = 0;
                for (int member = 0; member < 3; member++) {
                    if (players[member].inParty) {
                        graphics.setClip(subX + 3 + 5, subY + 5 + 6 + shownRow * 20 - 6, 44, 16);
                        graphics.setColor(colorTable[shownRow == game.targetIndex ? 1 : 5][0]);
                        // In state -11 the third member is shown greyed.
                        if (((Screen) game).state == -11 && member == 2) {
                            graphics.setColor(colorTable[5][1]);
                        }
                        graphics.drawString(players[member].name, subX + 9, subY + 5 + 20 * shownRow, 20);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        shownRow++;
                    }
                }

                game.drawCursor(subX - 10 + (game.frameCount % 5 == 0 ? -1 : 1), subY + 11 + game.targetIndex * 20);
            } else {
                game.drawCursor(menuX - 10 + (game.frameCount % 5 == 0 ? -1 : 1), menuY + 11 + game.itemMenuIndex * 20);
            }
        }
    }

    /**
     * Element 1 uses source x 30 and element 2 uses x 15. Mark 1, 2 and 3 map to 0, 45 and 60, and
     * any other nonzero mark also uses 0. Returns the number of icons drawn, 0 to 2.
     */
    private byte drawUnitIcons(int element, int mark, int x, int y) {
        byte count = 0;
        if (element == 1) {
            drawImageRegionOnCanvas(x, y, 15, 15, 30, 0, images[7], 0);
            count = 1;
        } else if (element == 2) {
            drawImageRegionOnCanvas(x, y, 15, 15, 15, 0, images[7], 0);
            count = 1;
        }
        x += count * 15;
        byte offset = 0;
        if (mark != 0) {
            switch (mark) {
                case 1: // '\001'
                    offset = 0;
                    break;

                case 2: // '\002'
                    offset = 45;
                    break;

                case 3: // '\003'
                    offset = 60;
                    break;
            }
            drawImageRegionOnCanvas(x, y, 15, 15, offset, 0, images[7], 0);
            count++;
        }
        return count;
    }

    // Slot under the grid cursor, or -1 when the cursor is past the last slot
    private static int isFirstCharacterVisible() {
        // Linear cursor position is page * perPage + row * columns + column. The loop returns it
        // when it is below the slot count, otherwise -1.
        int cursorPos = game.gridPage * game.gridColumns * game.gridRows + game.cursorColumn + game.cursorRow * game.gridColumns;
        int counter = 0;
        int slots = Unit.itemCount;
        if (Unit.hasExtraItem) {
            slots++;
        }
        for (int slot = 0; slot < slots; slot++) {
            if (++counter > cursorPos) {
                return slot;
            }
        }

        return -1;
    }

    public final void initStatusTexts() {
        rowTotal = 0;
        pageIndex = 0;
        panelLabels = new String[]{
                "\u6d3b\u529b", "\u5e7b\u529b", "\u9965\u997f"
        };
        // One colour per panel label, taken from colorTable rows 4, 3 and 0.
        barOffsetYs = new int[]{
                colorTable[4][0], colorTable[3][0], colorTable[0][0]
        };
        gridColors = new int[3][4];
        barPositions = new int[3][7];
        formattedLabels = new String[3][7];
        barColors = new int[3];
        barOffsets = new int[3];
        for (int member = 0; member < 3; member++) {
            gridColors[member][0] = players[member].getVitality();
            gridColors[member][1] = players[member].maxVitality;
            gridColors[member][2] = players[member].getMagic();
            gridColors[member][3] = players[member].maxMagic;
            barPositions[member][0] = players[member].skillPoints;
            // Member 1 shows member 0's skill points, and further down member 0's alliance name,
            // but its own alternate job name.
            barPositions[member][0] = players[member == 1 ? 0 : member].skillPoints;
            barPositions[member][1] = players[member].experience;
            // expSpan is the experience between the current level and the next.
            int expSpan = Unit.expForLevel(players[member].level + 1) - Unit.expForLevel((int) players[member].level);
            barPositions[member][2] = expSpan;
            barPositions[member][3] = players[member].getArmPower();
            barPositions[member][4] = players[member].getChestPower();
            barPositions[member][5] = players[member].getMagicAttack();
            barPositions[member][6] = players[member].getMagicDefense();
            // barColors holds the whole percent and barOffsets the hundredths. For example,
            // experience 250 of a span of 800 gives 31 and (25000 % 800) * 100 / 800 = 25, that is
            // 31.25%.
            barColors[member] = players[member].experience * 100 / expSpan;
            int remainder = players[member].experience * 100 % expSpan;
            barOffsets[member] = remainder * 100 / expSpan;
            formattedLabels[member][0] = member == 1 ? Unit.altJobNames[players[member].job] : Unit.jobNames[players[member].job];
            formattedLabels[member][1] = "\u7b49\u7ea7"; //等级
            formattedLabels[member][2] = "\u72b6\u6001"; //状态
            formattedLabels[member][3] = players[member].statusText;
            formattedLabels[member][4] = "\u6218\u76df"; //战盟
            formattedLabels[member][5] = players[member].allianceName;
            formattedLabels[member][5] = players[member == 1 ? 0 : member].allianceName;
            formattedLabels[member][6] = "\u8363\u8a89"; //荣誉
        }

        panelXOffsets = new short[]{
                40, 2, 40, 22, 0, 45, 45, 45
        };
        pendingText = new String[]{
                "\u6280\u80fd\u70b9", "\u7ecf\u9a8c", "\u8155\u529b", "\u80f8\u529b", "\u5e7b\u653b", "\u5e7b\u9632"
        };
        ((Screen) game).state = 13;
    }

    /**
     * After this, initStatusTexts must run again before the status panel is drawn.
     */
    public final void releaseStatusTexts() {
        panelLabels = null;
        gridColors = (int[][]) null;
        formattedLabels = (String[][]) null;
        panelXOffsets = null;
        pendingText = null;
        barPositions = (int[][]) null;
        pageIndex = 0;
    }
}
