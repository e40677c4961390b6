// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: the members the game
// calls, drawing through MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
