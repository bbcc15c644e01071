/*
 * Stand-in for the device's Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * only the members the game calls, drawing through plain MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Here this is a class wrapping one Graphics, while Nokia's DirectGraphics is an interface
 * obtained from DirectUtils.getDirectGraphics.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    /** MIDP transform for (quarter turns counter-clockwise) | 4 (horizontal flip) | 8 (vertical flip). */
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90,
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270,
        Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
        Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_NONE, Sprite.TRANS_ROT270
    };

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int index = (manipulation & 0x1FF) / 90 % 4;
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            index |= 4;
        }
        if ((manipulation & FLIP_VERTICAL) != 0) {
            index |= 8;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[index], x, y, anchor);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        // The alpha byte is dropped here, so triangles draw opaque and the Graphics colour stays
        // changed; Nokia's method takes the colour as ARGB.
        g.setColor(argbColor & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        g.setColor(argbColor & 0xFFFFFF);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
    }
}
