package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The name entry of state 15: a label bound to text 208 that shows a caret and edits the text in
 * place like an arcade picker, because digit keys share their bits with the directions.
 */
public class ListWidget extends Widget {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";

    private int caret;

    public static Widget create(Widget p) {
        Widget w = add(p, new ListWidget(), LEAF);
        w.setTextId(112, 208);
        return w;
    }

    public void setIndex(int caret) {
        this.caret = caret;
    }

    /**
     * Up/down (64/4096) cycle the char at the caret, right or fire (1024/512) accept it and move
     * right, left (256) moves left, clear (33554432) deletes. The text stays NUL-terminated and
     * within min(8, capacity of slot 208) chars.
     */
    public void setKey(int bit) {
        byte[] b = GameScreen.textBuffer;
        int len = MathUtil.getText(off).length();
        int max = Math.min(8, MathUtil.textOffset(112, 209) - off - 1);
        if (bit == 64 || bit == 4096) {
            int n = LETTERS.length();
            // the empty place after the text counts as a space
            int i = LETTERS.indexOf(caret < len ? b[off + caret] : ' ');
            b[off + caret] = (byte) LETTERS.charAt((i + (bit == 64 ? 1 : n - 1)) % n);
            if (caret == len) {
                b[off + caret + 1] = 0;
            }
        } else if ((bit == 1024 || bit == 512) && caret < len && caret < max - 1) {
            caret++;
        } else if (bit == 256 && caret > 0) {
            caret--;
        } else if (bit == 33554432 && len > 0) {
            if (caret == len) {
                caret--;
            }
            System.arraycopy(b, off + caret + 1, b, off + caret, len - caret);
        }
        refresh();
    }

    /** Room for the text and a caret after it. */
    void size() {
        super.size();
        cw += ch / 2;
    }

    /** The text, underlined at the caret in the colour drawText left in g. */
    void draw(Graphics g, int cx, int cy) {
        super.draw(g, cx, cy);
        int tail = MathUtil.textWidth(off + caret);
        int width = caret < MathUtil.getText(off).length() ? tail - MathUtil.textWidth(off + caret + 1) : ch / 2;
        g.fillRect(cx + MathUtil.textWidth(off) - tail, cy + ch - 2, width, 2);
    }
}
