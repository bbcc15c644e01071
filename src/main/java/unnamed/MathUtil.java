/*
 * Runs the game canvas: run repeats frame about every 60 ms until stop. Each frame holds the
 * shared lock while it applies a state posted by setState, records the elapsed time, decodes at
 * most one queued sprite and updates the active screen, then repaints outside the lock. Key and
 * pointer callbacks turn input into bit codes or unit moves and pass them to the same screen under
 * that lock. Pack 0 holds the packed data: section lists feed the decode queue, the sprite and
 * frame tables map frames to decoded images, and the texts are NUL-terminated Latin-1 runs drawn
 * in one of four font slots.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: the full-screen game canvas and its frame loop, the state machine shared by all
 * screens, the resource pack /data.bin (texts, sprite tables, images) and the text fonts.
 */
public final class MathUtil extends Canvas implements Runnable {

    public static final int arcWorkaroundPlatform = 1;
    private static final int NONE = -1;
    private static final int FRAME_MILLIS = 60;

    public static final Random random = new Random();
    public static long millis;
    public static int frameTime;

    private static MathUtil instance;
    private static MIDlet midlet;
    /**
     * Shared by the frame loop, paint and the input callbacks around every call into activeScreen.
     */
    private static final Object lock = new Object();

    private static int state;
    /**
     * Holds a state from setState until the next frame start; it is NONE when nothing waits.
     */
    private static int pending = NONE;
    /**
     * Counts the frames completed since the current state took effect.
     */
    private static int framesDone;

    private static byte[][] packs;
    /**
     * Decoded images per unsigned sprite id, null until decodeNext fills them.
     */
    private static final Image[][] sprites = new Image[256][];
    /**
     * FIFO of sprite ids waiting to decode; head and tail only advance until openPack resets both
     * to 0.
     */
    private static final int[] loadQueue = new int[256];
    private static int queueHead;
    private static int queueTail;
    private static int iterSection;
    private static int iterIndex;

    private static final Font[] fonts = new Font[4];
    private static final int[] colors = new int[4];
    private static int fontSlot;

    public GameScreen activeScreen;
    private boolean running = true;
    private int pointerX;
    private int pointerY;

    public MathUtil(MIDlet m) {
        setFullScreenMode(true);
        instance = this;
        midlet = m;
        millis = System.currentTimeMillis();
        // All four slots start as the small plain system font in white.
        for (int i = 0; i < 4; i++) {
            setFontStyle(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF, i);
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frame(start);
            try {
                // Sleeps for the rest of the 60 ms period; a frame that overran still yields 1 ms.
                Thread.sleep(Math.max(1, FRAME_MILLIS - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame at time {@code now}: applies a posted state, measures the frame time, loads, updates and paints. */
    void frame(long now) {
        synchronized (lock) {
            // A posted state takes effect only here, between frames, so no update sees the state
            // change partway through.
            if (pending != NONE) {
                state = pending;
                pending = NONE;
                framesDone = 0;
            }
            // Clamped to 0..1000 ms: after a 5 s pause the next frame reports 1000, and a clock
            // that went backwards reports 0.
            frameTime = (int) Math.max(0, Math.min(1000, now - millis));
            millis = now;
            // Decodes at most one sprite per frame, so image loading is spread over several
            // frames.
            decodeNext();
            activeScreen.update();
        }
        // Painting runs outside the lock because paint() takes the lock itself; serviceRepaints
        // waits until the paint is done.
        repaint();
        serviceRepaints();
        synchronized (lock) {
            // Counted after painting, so isStateNew stays true through the first update and paint
            // of a new state.
            framesDone++;
        }
    }

    public void stop() {
        running = false;
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            if (activeScreen != null) {
                activeScreen.paint(g);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        key(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        key(keyCode, false);
    }

    private void key(int keyCode, boolean pressed) {
        int bit = 0;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Digits map to 16 << digit, so 2, 4, 5, 6 and 8 give the same bits as up, left, fire,
            // right and down (64, 256, 512, 1024, 4096).
            bit = 16 << (keyCode - KEY_NUM0);
        } else if (keyCode == KEY_STAR) {
            bit = 16384;
        } else if (keyCode == KEY_POUND) {
            bit = 32768;
        } else if (keyCode == -5) {
            bit = 65536;
        } else if (keyCode == -6) {
            bit = 2097152;
        } else if (keyCode == -7) {
            bit = 4194304;
        } else if (keyCode == -8) {
            bit = 33554432;
        } else {
            // Other keys go by their game action; any other action leaves bit at 0, and the key is
            // dropped.
            switch (getGameAction(keyCode)) {
            case UP:
                bit = 64;
                break;
            case DOWN:
                bit = 4096;
                break;
            case LEFT:
                bit = 256;
                break;
            case RIGHT:
                bit = 1024;
                break;
            case FIRE:
                bit = 512;
                break;
            }
        }
        if (bit != 0 && activeScreen != null) {
            synchronized (lock) {
                activeScreen.onKey(bit, pressed);
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected void pointerDragged(int x, int y) {
        int dx = x - pointerX;
        int dy = y - pointerY;
        // A drag of under 8 px on both axes since the last anchor point is ignored.
        if (Math.abs(dx) < 8 && Math.abs(dy) < 8) {
            return;
        }
        // Moves the anchor to this point, so the next move is measured from here.
        pointerPressed(x, y);
        synchronized (lock) {
            // Only the larger axis is reported, as a unit step; equal dx and dy count as
            // horizontal.
            if (Math.abs(dx) >= Math.abs(dy)) {
                activeScreen.onPointerMove(dx > 0 ? 1 : -1, 0);
            } else {
                activeScreen.onPointerMove(0, dy > 0 ? 1 : -1);
            }
        }
    }

    protected void pointerReleased(int x, int y) {
        synchronized (lock) {
            // The (0, 0) move marks the end of the drag.
            activeScreen.onPointerMove(0, 0);
        }
    }

    public void hideNotify() {
        // Hiding pauses the screen, and showNotify lifts the pause again.
        visibility(true);
    }

    protected void showNotify() {
        visibility(false);
    }

    private void visibility(boolean hidden) {
        if (activeScreen != null) {
            synchronized (lock) {
                activeScreen.setPausedSafely(hidden);
            }
        }
    }

    /** Posts a state change; it takes effect at the next frame boundary. */
    public static void setState(int s) {
        pending = s;
    }

    public static int getState() {
        return state;
    }

    /** True during the whole first frame of the current state. */
    public static boolean isStateNew() {
        return framesDone == 0;
    }

    public static boolean isReady() {
        // True once the current state has finished a frame and no newer state is waiting.
        return pending == NONE && framesDone >= 1;
    }

    public static void requestExit() {
        instance.stop();
        midlet.notifyDestroyed();
    }

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static String getProperty(String key, String def) {
        String value = midlet.getAppProperty(key);
        return value == null ? def : value;
    }

    public static String getStoreName() {
        return "WinterGames";
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    public static int getScreenHeight() {
        return instance.getHeight();
    }

    public static int platform() {
        return 0;
    }

    public static void initPacks(int n) {
        // Only grows; an array that is already large enough is kept along with its loaded packs.
        if (packs == null || packs.length < n) {
            packs = new byte[n][];
        }
    }

    public static boolean isPackLoaded(int p) {
        return packs[p] != null;
    }

    public static void loadPack(int p, String path) {
        try {
            InputStream in = MathUtil.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads the whole resource in 4 KB chunks; any exception leaves packs[p] as it was.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            packs[p] = out.toByteArray();
        } catch (Exception e) {
        }
    }

    public static byte[] getPackData(int p) {
        return packs[p];
    }

    /** Empties the image load queue; images already decoded stay. */
    public static void openPack(int p) {
        // p is not read, because one queue serves every pack.
        queueHead = queueTail = 0;
    }

    /** Queues the not yet decoded sprites of the section list at byte {@code section}. */
    public static void requestLoad(int p, int section) {
        // A section list is a count byte followed by ids. Ids already decoded or still queued are
        // skipped, so repeating a request adds nothing.
        for (int i = 1; i <= readUnsignedByte(section); i++) {
            int id = readUnsignedByte(section + i);
            boolean queued = sprites[id] != null;
            for (int q = queueHead; q < queueTail; q++) {
                queued |= loadQueue[q] == id;
            }
            if (!queued) {
                loadQueue[queueTail++] = id;
            }
        }
    }

    public static boolean isLoaded(int p, int section) {
        return loadSteps(p, section) == 0;
    }

    public static int loadSteps(int p, int section) {
        int steps = 0;
        // Counts listed sprites not yet decoded, which is the frames still needed at one sprite
        // per frame.
        for (int i = 1; i <= readUnsignedByte(section); i++) {
            if (sprites[readUnsignedByte(section + i)] == null) {
                steps++;
            }
        }
        return steps;
    }

    /** Decodes the images of the next queued sprite: one sprite per frame. */
    private static void decodeNext() {
        if (queueHead == queueTail) {
            return;
        }
        int id = loadQueue[queueHead++];
        // The sprite table gives the record, whose bytes 3..5 hold the 24-bit offset of the image
        // block.
        int record = getOffset(2728, id);
        int block = (readUnsignedByte(record + 3) << 16) | getOffset(record + 4, 0);
        // The block is a count byte, then for each image a two-byte length and that many PNG
        // bytes.
        Image[] images = new Image[readUnsignedByte(block)];
        for (int i = 0, off = block + 1; i < images.length; i++) {
            int length = getOffset(off, 0);
            images[i] = Image.createImage(packs[0], off + 2, length);
            off += 2 + length;
        }
        sprites[id] = images;
    }

    public static void beginSection(int p, int section) {
        iterSection = section;
        iterIndex = 0;
    }

    /** Byte offset of the next sprite id in the section list, or -1 at its end. */
    public static int nextSectionEntry(int p, int section) {
        // Pre-increments iterIndex, so a list at 100 with two ids yields 101, then 102, then -1;
        // beginSection picks the list, and the section argument is not read.
        return iterIndex < readUnsignedByte(iterSection) ? iterSection + ++iterIndex : -1;
    }

    /** Releases the decoded images of a sprite. */
    public static void releaseSprite(byte spriteId) {
        // & 0xFF turns a negative byte back into an id from 128 to 255.
        sprites[spriteId & 0xFF] = null;
    }

    /** One image per frame of the sprite, or null while its section is not loaded. */
    public static Image[] loadImages(int spriteId) {
        Image[] images = sprites[spriteId];
        if (images == null) {
            return null;
        }
        // Record byte 0 is the frame count, and bytes 1..2 hold the signed index of the first
        // global frame.
        int base = getOffset(2728, spriteId);
        Image[] frames = new Image[readUnsignedByte(base)];
        for (int k = 0; k < frames.length; k++) {
            // Frame k's table entry leads to a four-byte frame record whose byte 3 indexes this
            // sprite's images.
            frames[k] = images[readUnsignedByte(getOffset(2804, readShort(base + 1) + k) + 3)];
        }
        return frames;
    }

    public static Image getImage(int spriteId) {
        return sprites[spriteId][0];
    }

    public static int getOffset(int table, int i) {
        // Entry i is read big-endian and unsigned: bytes 0x0B 0x04 give 2820.
        return ((packs[0][table + 2 * i] & 0xFF) << 8) | (packs[0][table + 2 * i + 1] & 0xFF);
    }

    /** Offset of a text in the current language's block of the text table. */
    public static int textOffset(int table, int id) {
        // GameScreen.textIdBase is added to id before the lookup.
        return getOffset(table, GameScreen.textIdBase + id);
    }

    public static byte readByte(int off) {
        return packs[0][off];
    }

    public static int readUnsignedByte(int off) {
        return packs[0][off] & 0xFF;
    }

    public static int readShort(int off) {
        return readShort(packs[0], off, 0);
    }

    public static int readShort(byte[] d, int base, int i) {
        // The short cast sign-extends the big-endian value: bytes 0xFF 0xFE give -2.
        return (short) (((d[base + 2 * i] & 0xFF) << 8) | (d[base + 2 * i + 1] & 0xFF));
    }

    public static int textLength(int off) {
        int end = off;
        // Scans forward to the NUL that ends every packed text.
        while (packs[0][end] != 0) {
            end++;
        }
        return end - off;
    }

    public static String getText(int off) {
        char[] chars = new char[textLength(off)];
        for (int i = 0; i < chars.length; i++) {
            // Bytes map straight to chars 0..255, the ISO-8859-1 range the texts are packed in.
            chars[i] = (char) (packs[0][off + i] & 0xFF);
        }
        return new String(chars);
    }

    public static void setFontStyle(int face, int style, int size, int rgb, int slot) {
        fonts[slot] = Font.getFont(face, style, size);
        colors[slot] = rgb;
    }

    public static void setFont(int slot) {
        fontSlot = slot;
    }

    public static int fontHeight(int slot) {
        return fonts[slot].getHeight();
    }

    public static int textWidth(int off) {
        // Measures with the current slot's font, so it matches drawText only under the same
        // setFont.
        return fonts[fontSlot].stringWidth(getText(off));
    }

    public static void drawText(Graphics g, int off, int x, int y, int anchor) {
        g.setFont(fonts[fontSlot]);
        g.setColor(colors[fontSlot]);
        g.drawString(getText(off), x, y, anchor);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static int getViewX(Graphics g) {
        // The translation is negated, so the result is the view's left edge in drawing
        // coordinates.
        return -g.getTranslateX();
    }

    public static int getViewY(Graphics g) {
        return -g.getTranslateY();
    }

    public static int getViewWidth() {
        return instance.getWidth();
    }

    public static int getViewHeight() {
        return instance.getHeight();
    }

    /** floor(sqrt(n)) on the whole int range; 0 for n <= 0. */
    public static int sqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        // The float estimate can be one off either way for large n, and the loops correct it in
        // long arithmetic: n = 2147483647 gives 46340, because 46341² = 2147488281 is larger.
        int r = (int) Math.sqrt(n);
        while ((long) r * r > n) {
            r--;
        }
        while ((long) (r + 1) * (r + 1) <= n) {
            r++;
        }
        return r;
    }

    public static int distance(int dx, int dy) {
        return sqrt(dx * dx + dy * dy);
    }
}
