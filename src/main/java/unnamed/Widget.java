package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A box of the menu screens' layout tree: columns, rows, overlay cells and the leaves
 * label, sprite and image. After layout x, y, width() and height() are absolute screen pixels.
 */
public class Widget {

    private static final int COLUMN = 0;
    private static final int ROW = 1;
    private static final int CELL = 2;
    static final int LEAF = 3;

    /** Set when the tree changed; the next paint lays it out again. */
    private static boolean dirty;

    public boolean visible = true;
    public int x;
    public int y;
    public ArrowSprite sprite;

    int off;
    int slot;
    int cw;
    int ch;
    private int kind;
    private boolean flexible;
    private Image image;
    private int w;
    private int h;
    private int nw;
    private int nh;
    private int pl;
    private int pr;
    private int pt;
    private int pb;
    private Widget parent;
    private final Vector children = new Vector();

    /** A new tree: the box (x, y, w, h) lays its children out as a column. */
    public static Widget createRoot(int x, int y, int w, int h) {
        // The root has no parent, so it sits in no children list.
        Widget root = add(null, new Widget(), COLUMN);
        root.x = x;
        root.y = y;
        root.w = w;
        root.h = h;
        return root;
    }

    public static Widget startGroup(Widget p) {
        return add(p, new Widget(), COLUMN);
    }

    public static Widget addRow(Widget p) {
        return add(p, new Widget(), ROW);
    }

    /** Overlay: the children are stacked at the origin of the cell's content at their natural size. */
    public static Widget addCell(Widget p) {
        return add(p, new Widget(), CELL);
    }

    /** A label showing text textId of table 112 in font slot 0. */
    public static Widget addLabel(Widget p, int textId) {
        Widget w = add(p, new Widget(), LEAF);
        w.setTextId(112, textId);
        return w;
    }

    public static Widget addSprite(Widget p, ArrowSprite s) {
        Widget w = add(p, new Widget(), LEAF);
        w.sprite = s;
        return w;
    }

    public static Widget addImage(Widget p, int spriteId) {
        Widget w = add(p, new Widget(), LEAF);
        w.image = MathUtil.getImage(spriteId);
        return w;
    }

    /** Appends a spacer: a flexible column that shares the parent's leftover space and may hold children. */
    public static Widget endGroup(Widget p) {
        Widget w = add(p, new Widget(), COLUMN);
        w.flexible = true;
        return w;
    }

    /** Forgets the current tree. A tree keeps no static state, so the callers just drop their references. */
    public static void clear() {
    }

    static Widget add(Widget p, Widget w, int kind) {
        w.kind = kind;
        w.parent = p;
        if (p != null) {
            p.children.addElement(w);
        }
        // Any addition means the next paint lays the tree out again.
        dirty = true;
        return w;
    }

    /** 1 = flexible: takes a share of the parent's leftover space, and no space at all while hidden. 0 = natural size. */
    public void layout(int mode) {
        // The mode is read by the next layout.
        flexible = mode == 1;
    }

    /** Lays the tree out now; called on the root. */
    public void layout() {
        dirty = false;
        // measure must run before place, because place uses the nw, nh, cw and ch values that
        // measure computes.
        measure();
        place(x, y, w, h);
    }

    public void refresh() {
        dirty = true;
    }

    public int width() {
        return w;
    }

    public int height() {
        return h;
    }

    /** Font slot of a label. */
    public void setFontSlot(int slot) {
        this.slot = slot;
    }

    public void setPadding(int l, int r, int t, int b) {
        pl = l;
        pr = r;
        pt = t;
        pb = b;
    }

    /** The label shows the text at raw offset off. */
    public void setTextOffset(int off) {
        this.off = off;
    }

    public void setTextId(int table, int id) {
        off = MathUtil.textOffset(table, id);
    }

    /** px of extra space below the widget. */
    public void setSpacing(int px) {
        // Spacing adds to the bottom padding: two calls add twice, and a later setPadding replaces
        // it.
        pb += px;
    }

    /** Detaches this widget and its children from the parent. */
    public void close() {
        // The widget must have a parent.
        parent.children.removeElement(this);
        dirty = true;
    }

    private Widget child(int i) {
        return (Widget) children.elementAt(i);
    }

    /** Content size cw x ch of a leaf. */
    void size() {
        if (sprite != null) {
            cw = sprite.width;
            ch = sprite.height;
        } else if (image != null) {
            cw = image.getWidth();
            ch = image.getHeight();
        } else {
            MathUtil.setFont(slot);
            cw = MathUtil.textWidth(off);
            ch = MathUtil.fontHeight(slot);
        }
    }

    /** Natural size nw x nh (content + padding) of this subtree. */
    private void measure() {
        // Reset cw and ch, because containers add their children's sizes into them.
        cw = 0;
        ch = 0;
        if (kind == LEAF) {
            size();
        }
        for (int i = 0; i < children.size(); i++) {
            Widget c = child(i);
            c.measure();
            if (kind == ROW) {
                cw += c.nw;
                ch = Math.max(ch, c.nh);
            } else if (kind == COLUMN) {
                cw = Math.max(cw, c.nw);
                ch += c.nh;
            } else {
                cw = Math.max(cw, c.nw);
                ch = Math.max(ch, c.nh);
            }
        }
        // A hidden widget that is not flexible keeps its natural size and is only not painted.
        // Only a hidden flexible one collapses to 0.
        boolean none = !visible && flexible;
        nw = none ? 0 : cw + pl + pr;
        nh = none ? 0 : ch + pt + pb;
    }

    private void place(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        int ix = x + pl;
        int iy = y + pt;
        int iw = w - pl - pr;
        int ih = h - pt - pb;
        if (kind == LEAF || kind == CELL) {
            // content centred in the box after padding
            ix += (iw - cw) / 2;
            iy += (ih - ch) / 2;
            if (sprite != null) {
                sprite.x = ix;
                sprite.y = iy;
            }
            for (int i = 0; i < children.size(); i++) {
                Widget c = child(i);
                // Overlay children get their natural size, not the size of the cell.
                c.place(ix, iy, c.nw, c.nh);
            }
            return;
        }
        boolean row = kind == ROW;
        // Space left on the main axis after the children's natural sizes. It is zero or negative
        // when they overflow, and then they run on from the start.
        int free = row ? iw - cw : ih - ch;
        int flex = 0;
        for (int i = 0; i < children.size(); i++) {
            if (child(i).visible && child(i).flexible) {
                flex++;
            }
        }
        int share = 0;
        int rest = 0;
        int pos = row ? ix : iy;
        if (free > 0 && flex == 0) {
            // With no flexible child, the children are centred as a group. Free 21 starts them 10
            // in.
            pos += free / 2;
        } else if (free > 0) {
            // Free 10 and 3 flexible children give each a share of 3, and the remainder of 1 goes
            // to the last of them.
            share = free / flex;
            rest = free % flex;
        }
        for (int i = 0; i < children.size(); i++) {
            Widget c = child(i);
            int s = row ? c.nw : c.nh;
            // Hidden flexible children get no share; their natural size was measured as 0.
            if (c.visible && c.flexible) {
                s += share;
                if (--flex == 0) {
                    s += rest;
                }
            }
            if (row) {
                c.place(pos, iy, s, ih);
            } else {
                c.place(ix, pos, iw, s);
            }
            pos += s;
        }
    }

    /** Lays the tree out first if it changed, then paints the visible widgets, parents first. */
    public void paint(Graphics g) {
        if (dirty) {
            layout();
        }
        if (!visible) {
            return;
        }
        if (kind == LEAF) {
            // Same centring as in place, worked out from the final box.
            draw(g, x + pl + (w - pl - pr - cw) / 2, y + pt + (h - pt - pb - ch) / 2);
        }
        for (int i = 0; i < children.size(); i++) {
            child(i).paint(g);
        }
    }

    /** Draws a leaf's content at (cx, cy). */
    void draw(Graphics g, int cx, int cy) {
        if (sprite != null) {
            // A sprite paints at the x and y that place gave it; cx and cy are not used.
            sprite.paint(g);
        } else if (image != null) {
            g.drawImage(image, cx, cy, Graphics.TOP | Graphics.LEFT);
        } else {
            MathUtil.setFont(slot);
            MathUtil.drawText(g, off, cx, cy, Graphics.TOP | Graphics.LEFT);
        }
    }
}
