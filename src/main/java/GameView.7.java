import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameView extends GameCanvas implements GameCallback
{
    static int screenWidth;     // 屏幕宽
    static int screenHeight;    // 屏幕高
    static short baseScore;
    static byte focusIndex;
    static boolean flagM = false;
    static boolean dirty = false;
    static String version = "1.509";
    static byte frameDelay = 10;
    static String jadUrl = "http://downloads.example:8888/MLAND/K700/MagicalLand_K700.jad";
    byte chatMode = 2;
    boolean isKeyLocked = false;
    boolean enabled = true;
    static final int[][] colorTable;    // 颜色表
    public Graphics graphics = null;
    Image[] images;
    public static Unit[] players;
    static GameState game;
    public SyncClient network;
    public int rowCount = 9;
    int cursorIndex;

    public final void paintFundPanel() {
        drawFrame((byte) 0x09, 0, 0, screenWidth, screenHeight, true);//框

        // 基金
        graphics.setColor(colorTable[5][0]);
        graphics.drawString("盟基金:", 6, 4, 0);
        int addusermoney = game.allianceFund;

        drawNumber(120, 24, game.transferMode == 0 ? addusermoney + game.transferAmount : addusermoney - game.transferAmount, images[5], 24);
        String label = "预捐金额:";
        if (game.transferMode == 1) {
            label = "预取金额:";
        }
        graphics.drawString(label, 6, 39, 0);
        // 输入框底
        graphics.setColor(0x7587ab);
        graphics.fillArc(6, 57, 10, 10, 0, 360);
        graphics.fillRect(11, 57, 105, 10);
        graphics.fillArc(111, 57, 10, 10, 0, 360);
        if (game.editing) {
            // 逐位编辑：14 位数字，当前位上下画箭头并闪烁
            for (byte i = 0; i < 14; i++) {
                if (i == game.digitIndex) {
                    // The arrows shift by one pixel whenever cursorIndex is not a multiple of 10,
                    // which gives them a small bob.
                    game.drawArrow(22 + i * 7 - 4, 51 + (cursorIndex % 10 == 0 ? 0 : -1), (3));
                    game.drawArrow(22 + i * 7 - 4, 66 + (cursorIndex % 10 == 0 ? 0 : 1), (0));
                    // The selected digit is skipped on every tenth tick so that it blinks. The
                    // loop assumes amountText holds exactly 14 digit characters.
                    if (game.tick % 10 == 0) {
                        continue;
                    }
                }
                // The digit strip in images[5] has cells 7 pixels wide, so the source x is the
                // digit times 7.
                drawImageRegionOnCanvas(22 + i * 7, 59, 7, 7, Byte.parseByte(game.amountText.substring(i, i + 1)) * 7, 0, images[5], (0));
            }
        } else {
            drawNumber(120, 59, Integer.parseInt(game.amountText), images[5], 24);
        }
        // 所持金
        graphics.setColor(colorTable[5][0]);
        graphics.drawString("持有金额:", 6, 74, 0);
        int addusermoneyp = players[0].money;
        drawNumber(120, 94, game.transferMode == 0 ? addusermoneyp - game.transferAmount : addusermoneyp + game.transferAmount, images[5], 24);
    }

    public final void handleCommand(int key) {
        switch (((GameStateBase) game).state) {
            case -34:
                switch (key) {
                    case -6:
                    case -5:
                        if (game.buttonIndex == 0) {
                            // 确定
                            try {
                                ByteBufferStream bos = new ByteBufferStream();
                                DataOutputStream dos = new DataOutputStream(bos);
                                // A donation is deducted from the player's money locally before it
                                // is posted. A withdrawal only sends the amount negated and does
                                // not change the player's money here.
                                if (game.transferMode == 0)
                                {
                                    dos.writeInt(game.transferAmount);
                                    players[0].money -= game.transferAmount;
                                } else {
                                    //预取金额
                                    dos.writeInt(-game.transferAmount);
                                }

                                dos.close();
                                bos.close();
                                // 666：预捐，668：预取
                                network.post(
                                        game.transferMode == 0 ? 666
                                                : 668, bos.toByteArray());
                                // The state still becomes -7 if building or posting the message
                                // throws, because the exception is dropped.
                                game.startWaiting();
                            } catch (Exception ex) {
                            }

                            ((GameStateBase) game).state = -7;
                        } else if (game.buttonIndex == 1) {
                            // 取消，回到金额编辑
                            game.digitValue =
                                    Byte.parseByte(game.amountText.substring(game.digitIndex,
                                            game.digitIndex + 1));
                            ((GameStateBase) game).state = -33;
                        }
                        break;
                    case -2:
                    case -1:
                        // 确定/取消 选择
                        game.buttonIndex = (game.buttonIndex == 0) ? (byte) 1 : 0;
                        break;
                }
                break;
            case -33:
                switch (key) {
                    // The -7 and -6 keys are ignored while a digit is being edited. Editing must
                    // be ended with -5 first, which also runs the range checks.
                    case -7:
                        if (game.editing) {
                            return;
                        }
                        ((GameStateBase) game).state = 0;
                        break;
                    case -6:
                        if (game.editing) {
                            return;
                        }
                        game.buttonIndex = 0;
                        ((GameStateBase) game).state = -34;
                        break;
                    case -5:
                        game.editing = !game.editing;
                        if (game.editing) {
                            // Editing starts on index 13, the last and least significant digit.
                            // digitValue must always be re-read from amountText whenever
                            // digitIndex changes, because the up and down keys step from it.
                            game.digitIndex = 13;
                            game.digitValue = Byte.parseByte(game.amountText.substring(game.digitIndex, game.digitIndex + 1));
                        } else if ((Long.parseLong(game.amountText) > 0x7fffffff)) {                   // 2,147,483,647
                            game.editing = ((true));
                        } else if ((Integer.parseInt(game.amountText) > game.amountLimit)) {
                            game.editing = ((true));
                        } else {
                            // transferAmount is set only here, after both range checks pass. For
                            // example, "00000003000000" gives 3,000,000.
                            game.transferAmount = Integer.parseInt(game.amountText);
                        }
                        break;
                    case -4:
                        if (!game.editing) {
                            break;
                        }
                        game.digitIndex++;
                        // digitIndex wraps around within 0..13 in both directions.
                        if (game.digitIndex > 13) {
                            game.digitIndex = 0;
                        }
                        game.digitValue = Byte.parseByte(game.amountText.substring(game.digitIndex, game.digitIndex + 1));
                        break;
                    case -3:
                        if (!game.editing) {
                            break;
                        }
                        game.digitIndex--;
                        if (game.digitIndex < 0) {
                            game.digitIndex = 13;
                        }
                        game.digitValue = Byte.parseByte(game.amountText.substring(game.digitIndex, game.digitIndex + 1));
                        break;
                    case -2:
                        if (!game.editing) {
                            break;
                        }
                        game.digitValue++;
                        if (game.digitValue > 9) {
                            game.digitValue = 0;
                        }
                        StringBuffer sb = new StringBuffer(game.amountText);
                        // 48 is '0', so this writes the wrapped digit 0..9 back into the text at
                        // digitIndex.
                        sb.setCharAt(game.digitIndex, (char) (48 + game.digitValue));
                        game.amountText = sb.toString();
                        break;
                    case -1:
                        if (!game.editing) {
                            break;
                        }
                        game.digitValue--;
                        if (game.digitValue < 0) {
                            game.digitValue = 9;
                        }
                        sb = new StringBuffer(game.amountText);
                        sb.setCharAt(game.digitIndex, (char) (48 + game.digitValue));
                        game.amountText = sb.toString();
                        break;
                }
                break;
            case -32:
            case -31:
                switch (key) {
                    case -6:
                    case -5:
                        // Button 0 always picks donate. Button 1 picks withdraw only in state -31,
                        // and in -32 it leaves the screen instead. Both choices post 670 with no
                        // body before moving to state -7.
                        if (game.buttonIndex == 0) {
                            game.transferMode = 0;
                            network.post(670, null);
                            ((GameStateBase) game).state = -7;
                        } else if (game.buttonIndex == 1) {
                            if (((GameStateBase) game).state == -31) {
                                game.transferMode = 1;
                                network.post(670, null);
                                ((GameStateBase) game).state = -7;
                            } else {
                                ((GameStateBase) game).state = 0;
                            }
                        }
                        break;
                    case -2:
                    case -1:
                        game.buttonIndex = (game.buttonIndex == 0) ? (byte) 1 : (byte) 0;
                        break;
                }
                break;
        }
    }

    public static void drawRowFrame(int k) {
        switch (game.menuState) {
            case 5:
                switch (k) {
                    case -6:
                    case -5:
                        game.menuState = 6;
                        break;
                }
                break;
            case 6:
                switch (k) {
                    case -6:
                    case -5:
                        if (game.menuOption == 0) {
                            game.menuState = 10;
                        } else if (game.menuOption == 1) {
                            // Option 1 goes to state 37 when players[2] is active. Otherwise it
                            // opens state 30 with the label, scroll and list count reset.
                            if (players[2].active) {
                                game.menuState = 37;
                            } else {
                                game.menuState = 30;
                                game.labelIndex = 0;
                                game.listTop = 0;
                                game.listCount = 0;
                            }
                        }
                        break;
                    case -2:
                    case -1:
                        game.menuOption = game.menuOption == 0 ? 1 : 0;
                        break;
                }
                break;

            case 10:
                switch (k) {
                    case -7:
                        game.menuState = 50;
                        break;
                    case -6:
                    case -5:
                        // The fee is a flat 100 below 1000, otherwise inputValue/10. For example,
                        // 5000 costs 500. If the player cannot pay, the state goes to 11 and
                        // nothing is deducted.
                        if ((game.inputValue < 1000 && players[0].money < 100) || (game.inputValue >= 1000 && players[0].money < game.inputValue / 10)) {
                            game.menuState = 11;
                        } else {
                            if (game.inputValue < 1000) {
                                players[0].money -= 100;
                            } else {
                                players[0].money -= game.inputValue / 10;
                            }
                            game.menuState = 12;
                            game.labelIndex = 0;
                            game.redraw = true;
                        }
                        break;
                    case -4:
                        // digitPos chooses the decimal place being edited, from 0 (ones) to 5
                        // (hundred-thousands).
                        if (game.digitPos > 0) {
                            game.digitPos--;
                        }
                        break;
                    case -3:
                        if (game.digitPos < 5) {
                            game.digitPos++;
                        }
                        break;
                    case -2:
                        int z = 1, c = game.inputValue;
                        for (int i = 0; i < game.digitPos; i++) {
                            z = z * 10;
                        } //z=1,10,100,1000,10000,100000
                        int t = ((c % (z * 10)) / z);// 当前位的数字
                        if (t > 0) {
                            t--;
                        } else {
                            t = 9;
                        }
                        // This replaces only the digit at place z and leaves the other digits
                        // alone. For example, c=4321 with z=10 gives t=2. Going down gives
                        // ((43*10)+1)*10+1=4311, and a 0 wraps to 9 without any borrow.
                        game.inputValue = ((c / (z * 10)) * 10 + t) * z + (c % z);

                        break;
                    case -1:
                        z = 1;
                        c = game.inputValue;
                        for (int i = 0; i < game.digitPos; i++) {
                            z = z * 10;
                        } //z=1,10,100,1000,10000,100000
                        t = ((c % (z * 10)) / z);// 当前位的数字
                        if (t < 9) {
                            t++;
                        } else {
                            t = 0;
                        }
                        // For example, c=4321 with z=10 gives t=2 and the result 4331. A 9 wraps
                        // to 0 without carrying into the next place.
                        game.inputValue = ((c / (z * 10)) * 10 + t) * z + (c % z);
                        break;
                }
                break;
            // This state ignores the key. It only resets the button to 0 and moves on to 15.
            case 13:
                game.buttonIndex = 0;
                game.menuState = 15;
                break;
            case 15:
                switch (k) {
                    case -5:
                        switch (game.buttonIndex) {
                            case 0:
                                game.confirmEntry();
                                break;
                            case 1:
                                game.redraw = true;
                                ((GameStateBase) game).state = 0;
                                break;
                        }
                        break;
                    case -2:
                        game.buttonIndex = 1;
                        break;
                    case -1:
                        game.buttonIndex = 0;
                        break;
                }
                break;
            case 31:
                switch (k) {
                    case -7:
                        game.menuState = 50;
                        break;
                    case -6:
                    case -5:
                        game.menuState = 32;
                        game.listIndex = 0;
                        break;
                    case -2:
                    case -1:
                        break;
                }
                break;
            case 32:
                switch (k) {
                    case -7:
                        game.menuState = 50;
                        break;
                    case -6:
                    case -5:
                        // An index past the end of the list leads to state 36, a price above the
                        // player's money leads to 33, and otherwise the price is deducted and the
                        // state goes to 34.
                        if (players[0].money < game.listPrices[game.listIndex] || game.listIndex >= game.listCount) {
                            if (game.listIndex >= game.listCount) {
                                game.menuState = 36;
                            } else {
                                game.menuState = 33;
                            }
                        } else {
                            players[0].money -= game.listPrices[game.listIndex];
                            game.menuState = 34;
                            game.labelIndex = 0;
                        }
                        break;
                    case -2:
                        if (game.listIndex < game.listCount - 1) {
                            game.listIndex++;
                            // Moving the selection restarts the marquee delay and offset so that
                            // the new row's text scrolls from its start.
                            game.marqueeDelay = 15;
                            game.marqueeOffset = 0;
                            // listTop follows the selection so that listIndex always stays within
                            // the six visible rows listTop..listTop+5.
                            if (game.listTop < game.listIndex - 5) {
                                game.listTop = game.listIndex - 5;
                            }
                        }
                        break;
                    case -1:
                        if (game.listIndex > 0) {
                            game.listIndex--;
                            game.marqueeDelay = 15;
                            game.marqueeOffset = 0;
                            if (game.listTop > game.listIndex) {
                                game.listTop = game.listIndex;
                            }
                        }
                        break;
                }
                break;
            // These are message states, and any key returns the game to state 0.
            case 11:
            case 14:
            case 33:
            case 35:
            case 36:
            case 37:
            case 50:
            case 81:
                ((GameStateBase) game).state = 0;
                break;
            case 80:
                // State 80 moves to 81 on the first key, and the next key then returns to state 0.
                game.menuState = 81;
                break;
        }
    }
}
