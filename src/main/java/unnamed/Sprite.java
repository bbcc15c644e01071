/*
 * Abstract base for drawable objects, holding a public position, a size and a visible flag that
 * starts true; subclasses supply paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible = true;

    public void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public abstract void paint(Graphics graphics);
}
