import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameView extends GameCanvas implements GameCallback {
    static int screenWidth;
    static int screenHeight;
    static short[] shortTable;
    static byte focusIndex;
    static int defaultDelay = 70;
    static boolean enabled = true;
    static boolean suspended = false;
    static boolean pending = false;
    static String jadUrl = "http://download.example:8888/MLAND/K700/MagicalLand_K700.jad";
    boolean busy = false;
    public byte scrollSpeed = 10;
    boolean running = true;
    static final int[][] colorTable;
    public Graphics graphics = null;

    int charWidth;

    static GameState game;

    public NetworkClient network;

    static Unit[] players;
    Actor[] actors = null;
    int animTicks;
    int scrollCounter = 0;
    public byte[] dataBytes = null;
    public int waitTime = 800;

    Image[] images;
    Image[] iconImages;

    /**
     * Draws one frame of the hire flow chosen by game.hireState. State 0 only resets the hire
     * fields and moves to 5, without drawing.
     */
    public final void paintHireMenu() {
        switch (game.hireState) {
            case 0:
                game.messageOffset = 0;
                game.hireChoice = 0;
                game.hireState = 5;
                game.digitIndex = 0;
                game.hirePrice = 1000;
                return;
            case 5:
                showText("你需要雇佣佣兵,还是想成为一名佣兵", game.messageOffset, (byte) 41);
                return;
            case 6: {
                int i = 0;
                int i3 = charWidth;

                for (int i4 = 1; i4 < 3; i4++) {
                    if (i < GameState.hireOptions[i4].length()) {
                        i = GameState.hireOptions[i4].length();
                    }

                }
                // The box is the longest option's length times charWidth, plus 60 pixels of
                // margin. With charWidth 12 and 5 characters it is 120 wide.
                i = (short) (i3 * i + 30 * 2);
                drawFrame((byte) 9, screenWidth / 2 - i / 2, screenHeight / 2 + 15, i, 50, true);
                game.barX = screenWidth / 2 - i / 2 + 20 - 1;
                // The highlight moves 20 pixels per choice, matching the two option rows drawn at
                // +5 and +25.
                game.barY = screenHeight / 2 + 15 + 5 + game.hireChoice * 20 + 11;
                game.barWidth = i - 25;
                game.barHeight = 10;
                graphics.setColor(7702443);
                graphics.fillArc(game.barX, game.barY, game.barHeight, game.barHeight, 0, 360);
                // Circles of diameter barHeight at both ends join this rectangle into a rounded
                // bar. The rectangle is inset by half a height at each end so they overlap.
                graphics.fillRect(game.barX + game.barHeight / 2, game.barY, game.barWidth - game.barHeight, game.barHeight);
                graphics.fillArc(game.barX + game.barWidth - game.barHeight, game.barY, game.barHeight, game.barHeight, 0, 360);
                graphics.setColor(colorTable[5][0]);
                graphics.drawString(GameState.hireOptions[1], game.barX, screenHeight / 2 + 15 + 5, 20);
                graphics.drawString(GameState.hireOptions[2], game.barX, screenHeight / 2 + 15 + 5 + 20, 20);
                return;
            }
            case 10: {
                // This is the small plain system font (size constant 8). Its height spaces the
                // four text lines and the digit row.
                int height = Font.getFont(0, 0, 8).getHeight();
                game.resetKeys();
                drawFrame((byte) 9, screenWidth / 2 - charWidth * 7 / 2 - 5, screenHeight / 2 - height * 3 - 3,
                        charWidth * 7 + 10, height * 6 + 3, true);
                graphics.setColor(colorTable[5][0]);
                graphics.drawString("请设置你的雇佣", screenWidth / 2 - charWidth * 7 / 2, screenHeight / 2 - height * 3, 0);
                graphics.drawString("价格,我们收取", screenWidth / 2 - charWidth * 7 / 2, screenHeight / 2 - height * 2, 0);
                graphics.drawString("其中的十分之", screenWidth / 2 - charWidth * 7 / 2, screenHeight / 2 - height * 1, 0);
                graphics.drawString("一将作为保证金", screenWidth / 2 - charWidth * 7 / 2, screenHeight / 2 - 0, 0);
                int i = 0;
                // digitIndex 0 is the units place, and each higher place sits 7 pixels further
                // left.
                for (int i1 = 0; i1 < 6; i1++) {
                    if (i1 == game.digitIndex) {
                        game.drawArrow(screenWidth / 2 - i1 * 7 + 10, screenHeight / 2 +
                                height + 10 - 7 + (animTicks % 10 == 0 ? 0 : -1), 3);
                        game.drawArrow(screenWidth / 2 - i1 * 7 + 10, screenHeight / 2 +
                                height + 10 + 7 + (animTicks % 10 == 0 ? 0 : 1), 0);
                        // the selected digit blinks
                        if (animTicks % 10 == 0) {
                            continue;
                        }
                    }
                    // This picks decimal digit i1 of hirePrice, where 0 is the units on the right.
                    // For example, a price of 1000 gives 0,0,0,1,0,0 for i1 = 0..5. Six places
                    // cover 0 to 999999.
                    int i3 = game.hirePrice;

                    for (int i4 = 0; i4 < i1; i4++) {
                        i3 /= 10;
                    }

                    int i4 = i3 % 10;
                    // images[5] is read as a strip of 7x7 glyphs, with digit d at source x = d*7.
                    drawImageRegionOnCanvas(screenWidth / 2 - i1 * 7 + 14, screenHeight / 2 +
                            height + 10, 7, 7, i4 * 7, 0, images[5], 0);
                }
                drawFooterIcon();
                drawCursor();
                return;
            }
            case 11:
                showText("保证金不够", game.messageOffset, (byte) 41);
                return;
            case 12:
                drawLoadingBar("载入中...");
                // The request goes out only on a frame where requestDelay has run down to zero or
                // below. It is then set to 10000, so later frames count down instead of sending
                // again, and the request repeats only after 10000 more frames. Errors while
                // building or sending are dropped, and the countdown still applies.
                if (game.requestDelay <= 0) {
                    game.requestDelay = 10000;
                    ByteBufferStream byteStream = null;
                    DataOutputStream dataOutputStream = null;
                    try {
                        byteStream = new ByteBufferStream();
                        dataOutputStream = new DataOutputStream(byteStream);
                        // DataOutputStream writes the price as a 4-byte big-endian int, so request
                        // 602 carries exactly four bytes.
                        dataOutputStream.writeInt(game.hirePrice);
                        dataOutputStream.close();
                        byteStream.close();
                        network.send(602, byteStream.toByteArray());

                    } catch (Exception e) {

                    }
                    return;
                }
                game.requestDelay--;
                return;

            case 13:
            case 14:

                game.resetKeys();
                showText(game.serverMessage, game.messageOffset, (byte) 41);
                return;
            case 15:
                game.resetKeys();
                game.showConfirm("现在你可以确定是否退出", "是", "否");
                return;
            case 30:
                drawLoadingBar("载入中...");
                if (game.requestDelay <= 0) {
                    game.requestDelay = 10000;
                    ByteBufferStream byteStream = null;
                    DataOutputStream dataOutputStream = null;
                    try {
                        byteStream = new ByteBufferStream();
                        dataOutputStream = new DataOutputStream(byteStream);
                        // Request 600 carries listStart as a 4-byte big-endian int.
                        dataOutputStream.writeInt(game.listStart);
                        dataOutputStream.close();
                        byteStream.close();
                        network.send(600, byteStream.toByteArray());

                    } catch (Exception e) {

                    }
                    return;
                }
                game.requestDelay--;
                return;
            case 31:

                game.resetKeys();
                return;
            case 32:

                game.resetKeys();
                drawFrame((byte) 9, screenWidth / 2 - 60, screenHeight / 2 - 60, 120, 120, true);
                // At most six entries are shown, starting at listStart and stopping early at
                // listSize. Rows are 16 pixels apart.
                for (int i = game.listStart;
                     i < (game.listStart + 6 > game.listSize ? game.listSize : game.listStart + 6); i++) {
                    short s = 0;
                    String text;

                    if (game.listSelection == i) {
                        graphics.setColor(7702443);
                        graphics.fillArc(screenWidth / 2 - 50, (screenHeight / 2 - 50) + (i - game.listStart) * 16 + 4, 10, 10, 0, 360);
                        graphics.fillRect(screenWidth / 2 - 50 + 5, (screenHeight / 2 - 50) + (i - game.listStart) * 16 + 4, 90, 10);
                        graphics.fillArc(screenWidth / 2 - 50 + 90, (screenHeight / 2 - 50) + (i - game.listStart) * 16 + 4, 10, 10, 0, 360);
                        // Only the selected row uses the ticker offset and adds level and job.
                        // Other rows stay still and show name and fee.
                        s = game.tickerOffset;
                        text = game.mercNames[i] + "  佣金:" + game.mercFees[i] + "  等级:" + game.mercLevels[i]
                                + "  职业:" + game.mercJobs[i];
                    } else {
                        text = game.mercNames[i] + "  佣金:" + game.mercFees[i];
                    }

                    // Each row is clipped to 100x20 so the moving text cannot draw outside its own
                    // row. The full-screen clip is restored right after.
                    graphics.setClip(screenWidth / 2 - 50, (screenHeight / 2 - 50) + (i - game.listStart) * 16, 100, 20);
                    graphics.setColor(0xffffff);
                    graphics.drawString(text, screenWidth / 2 - 50 + s, (screenHeight / 2 - 50) +
                            (i - game.listStart) * 16, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }

                // scroll the selected entry's text, pausing when it reaches the start
                if (game.tickerPause > 0) {
                    game.tickerPause--;
                } else if (game.tickerOffset > -300) {
                    // The text moves left by scrollSpeed - 2 pixels a frame, which is 8 with the
                    // default 10. An offset landing within one step above zero snaps to 0 and
                    // holds for 15 frames. For example it runs 120, 112, ..., 8, then 0 with a
                    // pause, then on down past -300 before restarting at 120.
                    if (game.tickerOffset > 0 && game.tickerOffset <= scrollSpeed - 2) {
                        game.tickerOffset = 0;
                        game.tickerPause = 15;
                    } else {
                        game.tickerOffset = (short) (game.tickerOffset - (scrollSpeed - 2));
                    }

                } else {
                    game.tickerOffset = 120;
                }
                drawFooterIcon();
                drawCursor();
                return;
            case 33:
                showText("你带的钱不够", game.messageOffset, (byte) 41);
                return;
            case 34:
                drawLoadingBar("载入中...");
                if (game.requestDelay <= 0) {
                    game.requestDelay = 10000;
                    ByteBufferStream byteStream = null;
                    DataOutputStream dataOutputStream = null;
                    try {
                        byteStream = new ByteBufferStream();
                        dataOutputStream = new DataOutputStream(byteStream);
                        // writeUTF writes a two-byte length and then the modified UTF-8 name.
                        // listSelection must be a valid index into mercNames.
                        dataOutputStream.writeUTF(game.mercNames[game.listSelection]);
                        dataOutputStream.close();
                        byteStream.close();
                        network.send(604, byteStream.toByteArray());

                    } catch (Exception e) {

                    }
                    return;
                }
                game.requestDelay--;
                return;
            case 35:
                game.resetKeys();
                showText("佣兵" + players[2].name + "已加入你的队伍", game.messageOffset, (byte) 41);
                return;
            case 36:
                showText("空列表", game.messageOffset, (byte) 41);
                return;
            case 37:
                showText("目前已有一名佣兵,不能再雇佣佣兵", game.messageOffset, (byte) 41);
                return;
            case 50:
                game.resetKeys();
                break;
            case 80:
                showText("佣兵" + players[2].name + "上线了,必须离开你的队伍", game.messageOffset, (byte) 41);
                return;
            case 81:
                // The mercenary in players[2] is marked out of the party, then the screen exits as
                // in state 50.
                players[2].inParty = false;
                break;
            default:
                return;
        }

        ((Screen) game).state = 0;

    }

    /**
     * Draws the stat-point screens: states 20/21 for players[0] and 40/41 for players[1]. State 5
     * decides which one, if any, to open.
     */
    public final void paintBattleMenu() {
        int num5;

        Font.getFont(0, 0, 8).getHeight();
        GameView view;
        switch (game.statState) {
            case 5:
                game.statListTop = 0;

                game.statRow = 0;

                game.statDigit = 0;

                game.statValues[0] = 0;

                game.statValues[1] = 0;

                game.statValues[2] = 0;

                game.statValues[3] = 0;

                game.statValues[4] = 0;

                game.statValues[5] = 0;

                // The hero is handled before the partner. With status 5 or 6 the points go to the
                // manual screen. Otherwise they are applied at once, and the state stays 5 so the
                // next frame checks the partner.
                if (game.heroPointsPending == 1) {
                    if (players[0].status == 5 || players[0].status == 6) {
                        game.totalPoints = players[0].calcPoints(players[0].stats, 0);
                        game.remainingPoints = game.totalPoints;
                        game.heroPointsPending = 0;
                        game.statState = 20;
                        return;
                    }
                    players[0].applyPoints();
                    players[0].refreshStats();
                    game.heroPointsPending = 0;
                    game.statState = 5;
                    return;
                }
                if (game.partnerPointsPending == 1) {
                    game.totalPoints = players[1].calcPoints(players[1].stats, 1);
                    if (players[1].level < 2) {
                        game.totalPoints = 0;
                        for (num5 = 0; num5 < 6; num5++) {
                            game.totalPoints += game.statValues[num5];
                            game.statValues[num5] = 0;
                        }
                        game.remainingPoints = game.totalPoints;
                        game.partnerPointsPending = 0;
                        game.statState = 40;
                        return;
                    }
                    players[1].applyPoints();
                    players[1].refreshStats();
                    game.partnerPointsPending = 0;
                    game.statState = 5;
                    return;
                }
                ((Screen) game).state = 0;
                return;
            case 20:
                game.resetKeys();
                drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, true);
                graphics.setColor(colorTable[5][0]);

                num5 = Font.getFont(0, 0, 8).stringWidth(players[0].name);

                graphics.drawString("" + players[0].name, (screenWidth - num5) / 2, 10, 0);

                graphics.drawString("剩余能力点:" + game.remainingPoints, 10, 26, 0);
                graphics.setColor(7702443);

                graphics.fillArc(10, 42 + game.statRow * 16 + 5, 10, 10, 0, 360);
                graphics.fillRect(15, 42 + game.statRow * 16 + 5, 100, 10);
                graphics.fillArc(110, 42 + game.statRow * 16 + 5, 10, 10, 0, 360);
                graphics.setColor(colorTable[5][0]);

                graphics.drawString("活力:", 10, 42, 0);

                graphics.drawString("幻力:", 10, 58, 0);
                // Only the first two stats are shown for the hero. Leading zeros are dropped, but
                // the units digit always draws. For example, 205 draws 5, 0, 2 and stops when the
                // next quotient is 0.
                for (int i = 0; i < 2; i++) {
                    for (short num6 = 0; num6 < 4; num6++) {
                        int i1 = game.statValues[i];

                        for (int i2 = 0; i2 < num6; i2++) {
                            i1 /= 10;
                        }

                        if (num6 > 0 && i1 == 0) {
                            break;
                        }
                        drawImageRegionOnCanvas(100 - num6 * 7, 10 + 16 * (2 + i) + 6, 7, 7, i1 % 10 * 7, 0, images[5], 0);
                    }

                }

                // The pointer flips every fifth animTicks value.
                if (animTicks % 5 == 0) {
                    game.pointerBlink = !game.pointerBlink;
                }
                game.drawPointer(game.pointerBlink ? 0 : 2, 42 + game.statRow * 16 + 4);

                // The footer icon appears only once every point is spent.
                if (game.remainingPoints != 0) {
                    return;
                }
                drawFooterIcon();
                return;
            case 21:
                game.resetKeys();
                drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, true);
                graphics.setColor(colorTable[5][0]);

                num5 = Font.getFont(0, 0, 8).stringWidth(players[0].name);

                graphics.drawString("" + players[0].name, (screenWidth - num5) / 2, 10, 0);

                graphics.drawString("剩余能力点:" + game.remainingPoints, 10, 26, 0);

                graphics.drawString("活力:", 10, 42, 0);

                graphics.drawString("幻力:", 10, 58, 0);
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 4; j++) {
                        if (game.statRow == i && game.statDigit == j) {
                            game.drawArrow(100 - j * 7 - 3, 10 + 16 * (2 + i) - 7 + 5 + (animTicks % 10 == 0 ? 0 : -1), 3);
                            game.drawArrow(100 - j * 7 - 3, 10 + 16 * (2 + i) + 7 + 5 + (animTicks % 10 == 0 ? 0 : 1), 0);
                            // the selected digit blinks
                            if (animTicks % 10 == 0) {
                                continue;
                            }
                        }
                        int i1 = game.statValues[i];

                        for (int i2 = 0; i2 < j; i2++) {
                            i1 /= 10;
                        }

                        // On the row being edited all four places draw, zeros included, so any
                        // digit can be selected. Other rows drop leading zeros.
                        if (game.statRow != i && j > 0 && i1 == 0) {
                            break;
                        }
                        drawImageRegionOnCanvas(100 - j * 7, 10 + 16 * (2 + i) + 6, 7, 7, i1 % 10 * 7, 0, images[5], 0);
                    }
                }
                // States 21 and 41 always end by drawing the footer icon and cursor, whatever
                // points remain.
                view = this;
                break;
            case 40:
                game.resetKeys();
                drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, true);
                graphics.setColor(colorTable[5][0]);

                num5 = Font.getFont(0, 0, 8).stringWidth(players[1].name);

                graphics.drawString("" + players[1].name, (screenWidth - num5) / 2, 10, 0);

                graphics.drawString("剩余能力点:" + game.remainingPoints, 10, 26, 0);
                graphics.setColor(7702443);

                graphics.fillArc(10, 42 + (game.statRow - game.statListTop) * 16 + 5 + 8, 10, 10, 0, 360);
                graphics.fillRect(15, 42 + (game.statRow - game.statListTop) * 16 + 5 + 8, 100, 10);
                graphics.fillArc(110, 42 + (game.statRow - game.statListTop) * 16 + 5 + 8, 10, 10, 0, 360);
                graphics.setColor(colorTable[5][0]);
                for (short num6 = 0; num6 < 6; num6++) {
                    // Only three of the six stats are visible, starting at statListTop. The extra
                    // 8 pixels push this list lower than on the hero screen.
                    if (num6 - game.statListTop >= 0 && num6 - game.statListTop < 3) {
                        graphics.drawString(GameState.statNames[num6], 10, 10 + 16 * (2 + num6 - game.statListTop) + 8, 0);
                        for (int i2 = 0; i2 < 4; i2++) {
                            int i1 = game.statValues[num6];

                            for (int i3 = 0; i3 < i2; i3++) {
                                i1 /= 10;
                            }

                            if (i2 > 0 && i1 == 0) {
                                break;
                            }

                            int i3 = i1 % 10;
                            drawImageRegionOnCanvas(100 - i2 * 7, 10 + 16 * (2 + num6 - game.statListTop) + 6 + 8, 7, 7, i3 * 7, 0, images[5], 0);
                        }

                    }

                }

                // This blink follows game.frameCounter, not animTicks as on the hero screen.
                if (game.frameCounter % 5 == 0) {
                    game.pointerBlink = !game.pointerBlink;
                }
                game.drawPointer(game.pointerBlink ? 0 : 2, 42 + (game.statRow - game.statListTop) * 16 + 4 + 8);
                // The up arrow shows when rows lie above the window. The down arrow shows while
                // statListTop < 3, and 3 is the last top position with six rows and three visible.
                if (game.statListTop > 0) {
                    drawBlinkingImage(56, 45, (byte) 0, images[41]);
                }
                if (game.statListTop > 0 && game.statListTop < 3) {
                    scrollCounter--;
                }
                if (game.statListTop < 3) {
                    drawBlinkingImage(56, 100, (byte) 1, images[41]);
                }

                if (game.remainingPoints != 0) {
                    return;
                }
                drawFooterIcon();
                return;
            case 41:
                game.resetKeys();
                drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, true);
                graphics.setColor(colorTable[5][0]);

                num5 = Font.getFont(0, 0, 8).stringWidth(players[1].name);

                graphics.drawString("" + players[1].name, (screenWidth - num5) / 2, 10, 0);

                graphics.drawString("剩余能力点:" + game.remainingPoints, 10, 26, 0);
                for (int i = 0; i < 6; i++) {
                    if (i - game.statListTop >= 0 && i - game.statListTop < 3) {
                        graphics.drawString(GameState.statNames[i], 10, 10 + 16 * (2 + i - game.statListTop) + 8, 0);
                        for (int j = 0; j < 4; j++) {
                            if (game.statRow == i && game.statDigit == j) {
                                game.drawArrow(100 - j * 7 - 3, 10 + 16 * (2 + i - game.statListTop) - 7 + 5 + 8 + (animTicks % 10 == 0 ? 0 : -1), 3);
                                game.drawArrow(100 - j * 7 - 3, 10 + 16 * (2 + i - game.statListTop) + 7 + 5 + 8 + (animTicks % 10 == 0 ? 0 : 1), 0);
                                // the selected digit blinks
                                if (animTicks % 10 == 0) {
                                    continue;
                                }
                            }
                            int i1 = game.statValues[i];

                            for (int i2 = 0; i2 < j; i2++) {
                                i1 /= 10;
                            }

                            if (game.statRow != i && j > 0 && i1 == 0) {
                                break;
                            }
                            int i2 = i1 % 10;
                            drawImageRegionOnCanvas(100 - j * 7, 10 + 16 * (2 + i - game.statListTop) + 6 + 8, 7, 7, i2 * 7, 0, images[5], 0);
                        }

                    }
                }
                view = this;
                break;
            default:
                return;
        }
        view.drawFooterIcon();
        drawCursor();

    }

}
