// Stand-in for the Nokia UI API's DirectGraphics: image flips and rotations and ARGB colour, done
// with MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** manipulation: FLIP_* bits plus a counter-clockwise rotation of 0, 90, 180 or 270 degrees. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int degrees = manipulation & 0x1FFF;
        boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
        if ((manipulation & FLIP_VERTICAL) != 0) {
            // a vertical flip is a horizontal one turned half round
            mirror = !mirror;
            degrees += 180;
        }
        // Sprite turns clockwise and mirrors before turning; a mirror after a turn reverses the turn
        int clockwise = (360 - degrees % 360) % 360;
        if (mirror) {
            clockwise = (360 - clockwise) % 360;
        }
        int[] plain = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
        int[] mirrored = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
                Sprite.TRANS_MIRROR_ROT270 };
        int transform = (mirror ? mirrored : plain)[clockwise / 90];
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public void setARGBColor(int argb) {
        graphics.setColor(argb & 0xFFFFFF);
    }
}
