import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

final class GameView extends GameCanvas implements GameCallback {
    static int screenWidth;
    static int screenHeight;
    static short baseScore;
    static short cameraY;
    static short[] levelData;
    static byte focusIndex;
    static int defaultValue = 70;
    static boolean drawEnabled = false;
    static boolean isRunning = true;
    static boolean isVisible = true;
    static boolean isPaused = false;
    static boolean isLoggedIn = false;
    static boolean dirty = false;
    static boolean screenFlag = false;
    static String version = "1.509";
    static String pendingText;
    static byte frameDelay = 10;
    byte mode = 1;
    // PNG file signature, prepended to image data stored without it
    static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10};
    static final int[][] colorTable;
    GameAppBase app;
    public Graphics graphics = null;
    short imageCount = 0;
    Image[] images;
    Image[] iconImages;
    AnimationPlayer[] players = null;
    public Screen activeMenu = null;
    int charWidth;
    public static TileLayer map;
    SplashScreen chatPanel = null;
    GameScreen bagPanel = null;
    LoadingScreen loader = null;
    static GameState game;
    BattleController engine = null;
    Md5 effects = null;
    EventScriptPlayer resources = null;
    boolean isMoving = false;
    private static boolean drawing;
    private static Timer refreshTimer;
    public static final String[] labels;
    public static final byte[][] directionOffsets;
    public static final byte[][] moveOffsets;
    public short originX;
    public short originY;
    public short spacing;
    public byte actionType;
    public byte actionIndex;
    public byte animStep = 0;
    public byte pendingAction = -1;
    public boolean animating = false;
    public short[][] positions;
    public byte[][] skillLevels;
    public short[][] animPositions;
    int overlayColor = -2_011_680_186;
    static byte[] buffer2;

    /**
     * Draws the right half of images[2] at the bottom-right corner of the logical screen with a
     * 2-pixel margin.
     */
    public final void drawCursor() {
        drawImageRegionOnCanvas(screenWidth - 2 - this.images[2].getWidth() / 2, screenHeight
                - 2
                - this.images[2].getHeight(), this.images[2].getWidth() / 2, this.images[2].getHeight(), this.images[2].getWidth() / 2, 0, this.images[2], 0);
    }

    /**
     * Draws three nested outlines, then the corner image at each corner with transforms 0, 2, 1
     * and 3 (none, mirror, vertical flip, rotate 180). The frame should be at least twice the
     * corner image in each direction, or the corners overlap.
     */
    public final void drawFrame(byte imageIndex, int x, int y, int w, int h, boolean fill) {
        byte index = imageIndex;

        if (fill) {
            this.graphics.setColor(3_686_480);
            this.graphics.fillRect(x, y, w, h);
        }
        this.graphics.setColor(3_355_443);
        this.graphics.drawRect(x, y, w - 1, h - 1);
        this.graphics.setColor(15_054_419);
        this.graphics.drawRect(x + 1, y + 1, w - 2 - 1, h - 2 - 1);
        this.graphics.setColor(5_972_261);
        this.graphics.drawRect(x + 2, y + 2, w - 4 - 1, h - 4 - 1);
        this.
                drawImageRegionOnCanvas(x, y, this.images[index].getWidth(), this.images[index].getHeight(), 0, 0, this.images[index], 0);
        this.drawImageRegionOnCanvas(x + w - this.images[index].getWidth(), y, this.images[index].getWidth(), this.images[index].getHeight(), 0, 0, this.images[index], 2);
        this.drawImageRegionOnCanvas(x, y
                + h - this.images[index].getHeight(), this.images[index].getWidth(), this.images[index].getHeight(), 0, 0, this.images[index], 1);
        this.drawImageRegionOnCanvas(x + w - this.images[index].getWidth(), y
                + h
                - this.images[index].getHeight(), this.images[index].getWidth(), this.images[index].getHeight(), 0, 0, this.images[index], 3);
    }

    public final boolean showText(String text, int page, byte imageIndex) {
        return drawTextBox((short) (screenHeight / 10), text, page, imageIndex);
    }

    // Draws one page (three lines) of the text; returns true once the page is past the end
    private boolean drawTextBox(int y, String text, int page, byte imageIndex) {
        if (page < 0) {
            page = 0;
        }
        int lineColor = 10_203_872;
        int fillColor = 7_702_443;
        // This is the small plain system font. One CJK glyph's width is used for every character,
        // so lines wrap by character count, not by measured width.
        short lineHeight = (short) Font.getFont(0, 0, 8).getHeight();
        short glyphWidth = (short) Font.getFont(0, 0, 8).stringWidth("测");

        short boxX = (short) (screenWidth / 8);
        short boxY = (short) y;
        short boxWidth = (short) (screenWidth * 6 / 8);
        short boxHeight = (short) (lineHeight * 3 + 9 + 10);
        short textX = (short) (boxX + 5);
        short textY = (short) (boxY + 5);
        short innerWidth;
        // Example: screenWidth 176 gives boxWidth 132 and innerWidth 122, so a 12-pixel glyph
        // gives 10 characters per line and 30 per page. A glyph wider than innerWidth makes this
        // 0, and the division below throws.
        short charsPerLine = (short) ((innerWidth = (short) (boxWidth - 10)) / glyphWidth);

        short lineCount;
        // This is ceiling division. Empty text gives 0 lines and 0 pages, so any page returns true
        // without drawing.
        if ((lineCount = (short) (text.length() / charsPerLine)) * charsPerLine < text.length()) {
            lineCount++;
        }

        short pageCount;
        if ((pageCount = (short) (lineCount / 3)) * 3 < lineCount) {
            pageCount++;
        }
        if (page >= pageCount) {
            return true;
        }
        this.graphics.setColor(fillColor);
        this.graphics.fillRect(boxX + 3, boxY + 3, boxWidth + 5, boxHeight);
        this.graphics.setColor(lineColor);
        this.graphics.
                drawLine(boxX + 3, boxY + 3, boxX + 3 + boxWidth + 5, boxY + 3);
        this.graphics.drawLine(boxX + 3, boxY + 3, boxX + 3, boxY + 3 + boxHeight);
        this.graphics.setColor(3_355_443);
        this.graphics.drawLine(boxX + 3 + boxWidth + 5, boxY + 3, boxX + 3 + boxWidth + 5, boxY + 3 + boxHeight);

        this.graphics.drawLine(boxX + 3, boxY + 3 + boxHeight, boxX + 3 + boxWidth + 5, boxY + 3 + boxHeight);
        try {
            // Each line starts at page*3*charsPerLine + line*charsPerLine, and the last line takes
            // whatever remains.
            for (int line = 0; (line < 3) && (page * 3 + line < lineCount); line++) {

                String lineText = text.length() - page * 3 * charsPerLine - line * charsPerLine < charsPerLine ? text.substring(page * 3 * charsPerLine + line * charsPerLine)
                        : text.substring(page * 3 * charsPerLine + line * charsPerLine, page * 3 * charsPerLine + line * charsPerLine + charsPerLine);
                this.graphics.setColor(16_777_164);
                this.graphics.drawString(lineText, textX, textY + line * (lineHeight + 3), 0);
            }
        } catch (Exception localException) {
        }

        if ((imageIndex >= 0) && (this.images[imageIndex] != null)) {
            if (page > 0) {
                // The arrow image is drawn with transform 0 at the top and 3 (rotated 180) at the
                // bottom.
                this.drawImageRegionOnCanvas(boxX + boxWidth - 12, boxY + 4, 14, 8, 0, 0, this.images[imageIndex], 0);
            }
            if (page < pageCount) {
                this.drawImageRegionOnCanvas(boxX + boxWidth - 12, boxY + boxHeight - 6, 14, 8, 0, 0, this.images[imageIndex], 3);
            }
        }
        return false;
    }

    public final void drawNumber(int x, int y, int value, Image image, int flags) {
        // flags are Graphics anchor bits, and 0x3C is LEFT|RIGHT|TOP|BOTTOM, so flags without any
        // of these draw nothing. Digits come from a strip of 7-pixel cells, with the minus sign at
        // x 105.
        if ((flags & 0x3C) != 0) {
            int digits = 1;

            int absValue = Math.abs(value);
            while (absValue > 9) {
                absValue /= 10;
                digits++;
            }
            if ((flags & 0x8) != 0) {
                // A RIGHT anchor shifts left by the full width. Example: value -305 at x 100 has 3
                // digits, so the digits start at 79 and the minus sits at 72.
                x -= 7 * digits;
            }
            if ((flags & 0x20) != 0) {
                y -= 7;
            }
            if (value < 0) {
                this.
                        drawImageRegionOnCanvas(x - 7, y, 7, image.getHeight(), 105, 0, image, 0);
            }
            // Digits are taken least significant first and placed from the right. Math.abs keeps
            // the digits of negative values positive, and 0 still draws one digit.
            for (int index = 0; index < digits; index++) {
                int digit = Math.abs(value % 10);
                value /= 10;
                this.drawImageRegionOnCanvas(x + (digits - 1 - index) * 7, y, 7, 7, digit * 7, 0, image, 0);
            }
        }
    }

    protected GameView(GameAppBase app) {
        super(false);

        int color;
        // frameDelay starts at 10, so unless it was changed first, this branch gives 24-pixel
        // tiles and a 216×264 area (baseScore×cameraY). The other branch gives 16-pixel tiles and
        // 192×240.
        if (frameDelay > 9) {
            screenWidth = 176;
            screenHeight = 220;
            baseScore = 216;
            cameraY = 264;
            TileLayer.tileW = 24;
            TileLayer.tileH = 24;
            color = 99;
        } else {
            screenWidth = 176;
            screenHeight = 220;
            baseScore = 192;
            cameraY = 240;
            TileLayer.tileW = 16;
            TileLayer.tileH = 16;
            color = 180;
        }
        // Here color is only the length of levelData.
        levelData = new short[color];
        focusIndex = 2;

        setFullScreenMode(true);

        this.app = app;

        this.graphics = getGraphics();

        this.graphics.setFont(Font.getFont(0, 0, 8));

        this.charWidth = Font.getFont(0, 0, 8).stringWidth("啊");
        this.
                images = new Image[60];
        this.iconImages = new Image[6];
        this.players = new AnimationPlayer[10];

        this.resources = new EventScriptPlayer(this);

        this.chatPanel = new SplashScreen();
        this.bagPanel = new GameScreen();
        this.loader = new LoadingScreen();

        // game is static, so each new view replaces the shared GameState.
        this.game = new GameState();
        this.effects = new Md5();
        // The battle engine is created only while not logged in; otherwise engine stays null.
        if (!isLoggedIn) {
            this.engine = new BattleController(this.game);
        }

        if (screenFlag) {
            map.init(this);
        }

        this.loader.enter(this);

        this.loader.enter(null, this.chatPanel, false, false);
    }

    protected final void releaseImages() {
        for (int index = this.images.length - 1; index >= 0; index--) {
            if (this.images[index] != null) {
                this.images[index] = null;
            }
        }
        // A fresh 60-slot array and a count of 0 mean the next loadImage fills slot 0 again.
        this.images = new Image[60];
        this.imageCount = 0;

        if (this.iconImages != null) {
            for (int index = this.iconImages.length - 1; index >= 0; index--) {
                if (this.iconImages[index] != null) {
                    this.iconImages[index] = null;
                }
            }
            // iconImages is left null, while players keeps its array with empty slots.
            this.iconImages = null;
        }
        if (this.players != null) {
            for (int index = this.players.length - 1; index >= 0; index--) {
                if (this.players[index] != null) {
                    this.players[index] = null;
                }
            }
        }
        // This also removes the "event" record store, and a missing store or any other failure is
        // ignored.
        try {
            RecordStore.deleteRecordStore("event");
        } catch (Exception localException) {
        }

        System.gc();
    }

    protected final Image loadImage(String name) {
        try {
            this.
                    images[this.imageCount] = Image.createImage(name);
        } catch (IOException localIOException) {
        }

        // The count advances even when loading fails, so slot numbers stay tied to load order and
        // a failed image returns null. More than 60 loads overflow the array.
        this.imageCount = ((short) (this.imageCount + 1));

        return this.images[(this.imageCount - 1)];
    }

    // Reads a resource holding a 16-bit length followed by PNG data without its signature
    final Image loadImage2(String path) {
        InputStream input = getClass().getResourceAsStream(path);

        byte[] imageData = null;
        try {
            short length;
            // The length is a big-endian 16-bit value cast to short, so values of 32768 and up
            // turn negative. The data must stay below that size.
            byte[] data = new byte[length = (short) ((0 | input.read() & 0xFF) << 8 | input.read() & 0xFF)];

            input.read(data, 0, data.length);

            // The result is the 8-byte signature followed by the data; for example, 1000 data
            // bytes give a 1008-byte image.
            imageData = new byte[pngHeader.length + data.length];

            System.arraycopy(pngHeader, 0, imageData, 0, pngHeader.length);

            System.arraycopy(data, 0, imageData, pngHeader.length, data.length);
        } catch (Exception localException) {
            localException.printStackTrace();
        }

        return Image.createImage(imageData, 0, imageData.length);
    }

    /**
     * This uses the same length-prefixed format as loadImage2, but reads from a byte array.
     * readFully throws if fewer bytes remain than the length says.
     */
    static Image decodeImage(byte[] data) {
        ByteArrayInput byteInput = new ByteArrayInput(data);
        DataInputStream dataInput = new DataInputStream(byteInput);

        byte[] imageData = null;
        try {
            short length;
            byte[] buffer = new byte[length = (short) ((0 | dataInput.read() & 0xFF) << 8 | dataInput.read() & 0xFF)];

            dataInput.readFully(buffer, 0, buffer.length);

            imageData = new byte[pngHeader.length + buffer.length];

            System.arraycopy(pngHeader, 0, imageData, 0, pngHeader.length);

            System.arraycopy(buffer, 0, imageData, pngHeader.length, buffer.length);

            byteInput.close();
            dataInput.close();
        } catch (Exception localException) {
            localException.printStackTrace();
        }

        return Image.createImage(imageData, 0, imageData.length);
    }

    protected final void showNotify() {
        if (isMoving) {
            isMoving = false;
        }
    }

    protected final void hideNotify() {
        isMoving = true;
    }

    public final void paint(Graphics graphics) {
        // graphics points at the paint target only while activeMenu draws, and it is cleared
        // below.
        this.graphics = graphics;
        this.activeMenu.update();

        // Blackens the canvas outside the fixed 176×220 logical screen.
        this.graphics.setColor(0);
        this.graphics.
                fillRect(screenWidth, 0, getWidth() - screenWidth, getHeight());
        this.graphics.fillRect(0, screenHeight, screenWidth, getHeight() - screenHeight);
        if ((getWidth() - screenWidth > 40) && (getHeight() - screenHeight > 20)) {
            this.graphics.setColor(15_724_527);
            // Anchor 40 is BOTTOM|RIGHT.
            this.graphics.drawString("[BETA]", getWidth() - 2, getHeight() - 2, 40);
        }
        this.graphics = null;
        drawing = false;

        // Every 12th frame while the canvas is shown, this restarts the first music player if it
        // is not in state 400 (Player.STARTED).
        if ((this.activeMenu == game) && (!isMoving) && (drawEnabled) && (game.frameCounter % 12 == 0)) {
            try {
                if ((game.musicPlayers != null) && (game.musicPlayers[0] != null) && (game.musicPlayers[0].getState() != 400) && ((game.musicMode == 0) || (game.musicMode == 1) || (game.musicMode == 2))) {
                    game.musicPlayers[0].start();
                }
            } catch (Exception localException) {
            }
        }
    }

    public final void startTimer() {
        // Repaints every defaultValue milliseconds (70 at start), beginning at once. refreshTimer
        // is static, so a second call replaces the reference and stopTimer cancels only the newest
        // timer.
        this.refreshTimer = new Timer();
        RepaintTask task = new RepaintTask(this, null);
        this.
                refreshTimer.schedule(task, 0L, defaultValue);
    }

    public static void stopTimer() {
        // Throws NullPointerException if startTimer never ran.
        refreshTimer.cancel();
    }

    public final void fillBackground(int color) {
        this.graphics.setColor(color);
        // The clip is left at the play area after this call.
        this.graphics.setClip(0, 0, baseScore, cameraY);
        this.graphics.fillRect(0, 0, baseScore, cameraY);
    }

    /**
     * Draws a w×h region of image at (x, y), with transform given as a MIDP Sprite code from 0 to
     * 7. When isPaused is set, the region is produced by a clip on the Nokia DirectGraphics path.
     */
    public static void drawImageRegion(Graphics graphics, int x, int y, int w, int h, int srcX, int srcY, Image image, int transform) {
        if (isPaused) {
            int clipX = x;
            int clipY = y;
            int clipW = w;
            int clipH = h;
            int velocity1;
            int velocity2;
            // Converts Sprite codes to DirectGraphics ones (1 to vertical flip, 2 to horizontal
            // flip, 5 to 270, 6 to 90). It also shifts the whole image so the chosen region lands
            // at (x, y) after the transform.
            switch (transform) {
                case 0:
                    transform = 0;
                    x -= srcX;
                    y -= srcY;
                    break;
                case 1:
                    transform = 16_384;
                    x -= srcX;
                    y -= image.getHeight() - srcY - h;
                    break;
                case 2:
                    transform = 8_192;
                    x -= image.getWidth() - srcX - w;
                    y -= srcY;
                    break;
                case 3:
                    transform = 180;
                    x -= image.getWidth() - srcX - w;
                    y -= image.getHeight() - srcY - h;
                    break;
                case 4:
                    transform = 8_462;
                    x -= srcY;
                    velocity1 = y;
                    velocity2 = srcX;
                    y = velocity1 - velocity2;
                    // The rotated cases swap clip width and height, because the region is turned
                    // by 90 degrees.
                    clipW = h;
                    clipH = w;
                    break;
                case 5:
                    transform = 270;
                    x -= image.getHeight() - srcY - h;
                    velocity1 = y;
                    velocity2 = srcX;
                    y = velocity1 - velocity2;
                    clipW = h;
                    clipH = w;
                    break;
                case 6:
                    transform = 90;
                    x -= srcY;
                    velocity1 = y;
                    velocity2 = image.getWidth() - srcX - w;
                    y = velocity1 - velocity2;
                    clipW = h;
                    clipH = w;
                    break;
                case 7:
                    transform = 8_282;
                    x -= image.getHeight() - srcY - h;
                    velocity1 = y;
                    velocity2 = srcX;
                    y = velocity1 - velocity2;
                    clipW = h;
                    clipH = w;
            }
            graphics.setClip(clipX, clipY, clipW, clipH);

            DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, 20, transform);

            // The clip is reset to the full logical screen, so any clip the caller set is lost.
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            // Anchor 20 is TOP|LEFT.
            graphics.drawRegion(image, srcX, srcY, w, h, transform, x, y, 20);
        }
    }

    public final void drawImageRegionOnCanvas(int x, int y, int w, int h, int srcX, int srcY, Image image, int transform) {
        drawImageRegion(this.graphics, x, y, w, h, srcX, srcY, image, transform);
    }

    protected final void keyPressed(int keyCode) {
        this.activeMenu.keyPressed(mapKeyCode(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        this.activeMenu.keyReleased(mapKeyCode(keyCode));
    }

    // Maps the number keys 2/4/5/6/8 to the direction and fire codes
    private static int mapKeyCode(int keyCode) {
        // Folds 50 ('2') onto -1, and maps 52, 54, 56 and 53 onto -3, -4, -2 and -5. Codes -6 and
        // -7 pass through unchanged.
        switch (keyCode) {
            case -7:
                return -7;
            case -6:
                return -6;
            case -1:
            case 50:
                return -1;
            case 52:
                return -3;
            case 54:
                return -4;
            case 56:
                return -2;
            case 53:
                return -5;
            default:
                return keyCode;
        }
    }

    /**
     * actionType is the slot count, and skillLevels must hold at least that many entries. Per
     * slot, the stored row holds the level, the current slot index and the unwrapped index from
     * the last rotation.
     */
    public final void setupLayout(byte actionType, short spacing, short originX, short originY, byte[] skillLevels) {
        this.actionType = actionType;
        this.spacing = spacing;
        this.originX = originX;
        this.originY = originY;

        this.skillLevels = new byte[actionType][3];

        this.positions = new short[actionType][2];

        this.animPositions = new short[actionType][6];
        computePositions();

        // The layout starts at rest, with current positions equal to the computed ones.
        for (int index = 0; index < actionType; index++) {
            this.animPositions[index][0] = this.positions[index][0];
            this.animPositions[index][1] = this.positions[index][1];

            this.skillLevels[index][0] = skillLevels[index];
            this.skillLevels[index][1] = ((byte) index);
        }
        this.actionIndex = 0;
    }

    /**
     * The help icon is a strip of six equal frames picked by slot index. The slot at actionIndex
     * gets the highlighted disc.
     */
    private void drawSlots() {
        for (int index = 0; index < this.skillLevels.length; index++) {
            this.
                    drawImageRegionOnCanvas(this.animPositions[index][0] + 2, this.animPositions[index][1] + 2
                            + 25, this.images[this.bagPanel.itemIconIndex].getWidth(), this.images[this.bagPanel.itemIconIndex].getHeight(), 0, 0, this.images[this.bagPanel.itemIconIndex], 0);

            int color = index == this.actionIndex ? 14_341_336 : 2_895_696;

            this.graphics.setColor(color);
            this.graphics.fillArc(this.animPositions[index][0] + 5, this.animPositions[index][1] + 5 + 25, 14, 14, 0, 360);

            this.drawImageRegionOnCanvas(this.animPositions[index][0] + 5, this.animPositions[index][1]
                    + 5
                    + 25, this.images[this.bagPanel.helpIconIndex].getWidth() / 6, this.images[this.bagPanel.helpIconIndex].getHeight(), index * this.images[this.bagPanel.helpIconIndex].getWidth() / 6, 0, this.images[this.bagPanel.helpIconIndex], 0);
        }
    }

    public final void update() {
        if (!this.animating) {
            drawMenu();
        } else {
            stepAnimation();
        }
    }

    public final void drawRgbRegion(int[] rgb, int x, int y, int w, int h) {
        if (frameDelay > 9) {
            this.graphics.setColor(colorTable[2][1]);
            this.graphics.fillRect(x, y, w, h);
            return;
        }
        if (isPaused) {
            DirectUtils.getDirectGraphics(this.graphics).setARGBColor(rgb[0]);

            this.graphics.fillRect(x, y, w, h);
        } else {
            // A scan length of 0 makes every row reuse the first w entries, so rgb needs at least
            // w values. Alpha is processed.
            this.graphics.drawRGB(rgb, 0, 0, x, y, w, h, true);
        }
    }

    private void drawMenu() {
        // The 147 entries cover the 35-pixel row width.
        int[] rgb = new int[147];
        for (int index = 0; index < 147; index++) {
            rgb[index] = this.overlayColor;
        }
        // Screens up to 128 pixels high lift the box by 6%, 129 to 160 by 50 pixels, and 161 to
        // 220 by 8%; taller ones are not lifted. At 176×220 the box sits at (66, 132).
        int offsetY = 0;
        if ((screenHeight > 128) && (screenHeight <= 160)) {
            offsetY = -50;
        } else if (screenHeight <= 128) {
            offsetY = -screenHeight * 6 / 100;
        } else if (screenHeight > 160 && screenHeight <= 220) {
            offsetY = -screenHeight * 8 / 100;
        }
        drawRgbRegion(rgb, screenWidth * 3 / 8, screenHeight * 68 / 100 + offsetY, 35, 21);

        // setColor ignores the alpha byte, so the border uses only the overlay's RGB.
        this.graphics.setColor(this.overlayColor);

        this.graphics.drawRoundRect(screenWidth * 3 / 8 - 1, screenHeight * 68 / 100 - 1 + offsetY, 35, 21, 10, 10);

        this.graphics.setColor(11_184_810);
        this.graphics.drawRoundRect(screenWidth * 3 / 8, screenHeight * 68 / 100
                + offsetY, 35, 21, 10, 10);
        this.graphics.setColor(15_724_527);
        this.graphics.drawString(labels[this.actionIndex], screenWidth * 3 / 8
                + 3, screenHeight * 68 / 100 + offsetY, 0);
        drawSlots();
    }

    /**
     * Slot columns hold the current position in 0 and 1, the start in 2 and 3, and the target in 4
     * and 5.
     */
    private void stepAnimation() {
        for (int index = 0; index < this.skillLevels.length; index++) {
            // Progress is (animStep+5)/9, so steps 0 to 4 cover 5/9 to 9/9 of the move. Example:
            // moving from 10 to 28, step 0 draws 20 and step 4 draws 28.
            this.
                    animPositions[index][0] = (short) (this.animPositions[index][2] + (this.animStep + 5) * (this.animPositions[index][4] - this.animPositions[index][2]) / 9);
            this.
                    animPositions[index][1] = (short) (this.animPositions[index][3] + (this.animStep + 5) * (this.animPositions[index][5] - this.animPositions[index][3]) / 9);
        }

        drawMenu();

        this.animStep = ((byte) (this.animStep + 1));
        // After the fifth step, pendingAction -1 ends the animation, while 0 or 1 starts the next
        // rotation at once.
        if (this.animStep == 5) {
            switch (this.pendingAction) {
                case -1:
                    this.animating = false;
                    break;
                case 0:
                    applyModeChange((byte) 0);
                    this.animStep = 0;
                    break;
                case 1:
                    applyModeChange((byte) 1);
                    this.animStep = 0;
            }
        }
    }

    /**
     * Slot 0 sits 40 pixels above the origin. The others are offset by spacing times
     * directionOffsets for 4 slots, or by half the spacing times moveOffsets for 6. Any other
     * count leaves them at (0, 0).
     */
    private void computePositions() {
        this.positions[0][0] = this.originX;
        this.positions[0][1] = ((short) (this.originY - 40));
        for (int index = 1; index < this.actionType; index++) {
            switch (this.actionType) {
                case 4:
                    this.positions[index][0] = ((short) (this.positions[0][0] + this.spacing * directionOffsets[(index - 1)][0]));

                    this.positions[index][1] = ((short) (this.positions[0][1] + this.spacing * directionOffsets[(index - 1)][1]));

                    break;
                case 6:
                    this.positions[index][0] = ((short) (this.positions[0][0] + this.spacing / 2 * moveOffsets[(index - 1)][0]));

                    this.positions[index][1] = ((short) (this.positions[0][1] + this.spacing / 2 * moveOffsets[(index - 1)][1]));
            }
        }
    }

    /**
     * Rotates every slot by one place. Targets are read from columns 0 and 1, which this loop
     * never changes, so each slot moves to where its neighbour stood before the rotation.
     */
    private void applyModeChange(byte mode) {
        this.animating = true;
        switch (mode) {
            // Mode 0 moves each slot to the previous slot's place and advances actionIndex with
            // wraparound; mode 1 does the reverse.
            case 0:
                for (int i = 0; i < this.skillLevels.length; i++) {
                    // Column 2 keeps the unwrapped value, which can be -1 here or actionType in
                    // mode 1.
                    this.skillLevels[i][2] = ((byte) (--this.skillLevels[i][1]));
                    if (this.skillLevels[i][1] < 0) {
                        this.skillLevels[i][1] = ((byte) (this.actionType - 1));
                    }
                    this.animPositions[i][2] = this.animPositions[i][0];

                    this.animPositions[i][3] = this.animPositions[i][1];
                    if (i == 0) {
                        this.animPositions[i][4] = this.animPositions[(this.actionType - 1)][0];

                        this.animPositions[i][5] = this.animPositions[(this.actionType - 1)][1];
                    } else {
                        this.animPositions[i][4] = this.animPositions[(i - 1)][0];

                        this.animPositions[i][5] = this.animPositions[(i - 1)][1];
                    }
                }
                this.actionIndex = ((byte) (this.actionIndex + 1));
                if (this.actionIndex == this.actionType) {
                    this.actionIndex = 0;
                }
                break;
            case 1:
                for (int i = 0; i < this.skillLevels.length; i++) {
                    this.skillLevels[i][2] = ((byte) (++this.skillLevels[i][1]));
                    if (this.skillLevels[i][1] == this.actionType) {
                        this.skillLevels[i][1] = 0;
                    }
                    this.animPositions[i][2] = this.animPositions[i][0];

                    this.animPositions[i][3] = this.animPositions[i][1];

                    if (i == this.actionType - 1) {
                        this.animPositions[i][4] = this.animPositions[0][0];

                        this.animPositions[i][5] = this.animPositions[0][1];
                    } else {
                        this.animPositions[i][4] = this.animPositions[(i + 1)][0];

                        this.animPositions[i][5] = this.animPositions[(i + 1)][1];
                    }
                }
                this.actionIndex = ((byte) (this.actionIndex - 1));
                if (this.actionIndex < 0) {
                    this.actionIndex = ((byte) (this.actionType - 1));
                }
        }
    }
}
