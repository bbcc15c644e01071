/*
 * Stand-in for the device's Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * only the member the game calls, drawing through plain MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
