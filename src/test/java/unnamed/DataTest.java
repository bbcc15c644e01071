/*
 * Reads the packed data file once into a shared byte array and checks its tables against what the
 * game reads. Texts come from the table at offset 112, with 261 entries per language block, and
 * sprite records from table 2728, whose frames are entries of table 2804 and whose images are
 * length-prefixed PNGs. The tests check that used texts are non-empty in each language, that text
 * 0 matches across blocks, and that sprite sizes, frame counts and frame image indices hold.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** Checks the packed /data.bin against what the code reads from it. */
public class DataTest {
    /** Text ids the code shows or writes into; 12 (dead), 13 (must stay empty) and 137 (unreachable) left out. */
    static final String USED_TEXTS = "0,3-11,16-20,23,26-30,32,35-38,41-44,47-58,61-90,93-97,100-105,108-112,127-132,135,138,"
            + "141-143,145,148-150,152,154,156,158,160,162,164,170,171,173-186,189,190,192-198,204,205,207,208,210,211,213,214,"
            + "216,217,219-224,226-228,230,232,234,236,238,239,241,243-248,250,251,253-255,260";
    /** Frames each sprite 0..37 must have. */
    static final int[] MIN_FRAMES = {21, 1, 2, 2, 12, 5, 2, 1, 1, 10, 1, 1, 1, 1, 16, 2, 2, 13, 1, 2, 14, 15, 7, 1, 3, 4, 1, 1, 1, 1, 1,
            4, 1, 2, 2, 1, 1, 12};
    /**
     * The position here is the block number b passed to text(b, id).
     */
    static final String[] LANGS = {"EN", "FR", "DE", "IT", "ES"}; // block order in the table
    static byte[] d;

    @BeforeClass
    public static void load() throws Exception {
        InputStream in = DataTest.class.getResourceAsStream("/data.bin");
        assertNotNull("/data.bin is not on the test classpath (run the pack-data step)", in);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Copies the stream one byte at a time until read returns -1.
        for (int n; (n = in.read()) >= 0; ) o.write(n);
        d = o.toByteArray();
    }

    static int u8(int at) { return d[at] & 0xFF; }
    /**
     * Big-endian 16-bit value.
     */
    static int u16(int at) { return u8(at) << 8 | u8(at + 1); }
    /**
     * A table is a byte offset to an array of u16 offsets, so entry i is at table + 2 * i.
     */
    static int entry(int table, int i) { return u16(table + 2 * i); }
    /**
     * Takes the bytes up to the zero terminator, so an empty text has its zero at the offset
     * itself.
     */
    static byte[] text(int at) { int e = at; while (d[e] != 0) e++; return Arrays.copyOfRange(d, at, e); }
    /**
     * For example, block 1 with id 5 reads entry 1 * 261 + 5 = 266.
     */
    static byte[] text(int block, int id) { return text(entry(112, block * 261 + id)); }

    @Test
    public void usedTextsAreNonEmptyInEveryLanguage() {
        StringBuilder missing = new StringBuilder();
        for (int b = 0; b < LANGS.length; b++)
            for (String r : USED_TEXTS.split(",")) {
                // "3-11" gives both bounds, while a single id gives a one-element array whose
                // first and last are the same.
                String[] ab = r.split("-");
                for (int id = Integer.parseInt(ab[0]); id <= Integer.parseInt(ab[ab.length - 1]); id++)
                    if (text(b, id).length == 0) missing.append(' ').append(LANGS[b]).append(id);
            }
        assertEquals("empty texts:", "", missing.toString());
    }

    @Test
    public void textZeroIsTheSameEverywhereAndThirteenIsEmpty() {
        byte[] zero = text(0, 0);
        for (int b = 0; b < LANGS.length; b++) {
            assertArrayEquals("text 0 of " + LANGS[b], zero, text(b, 0));
            assertEquals("text 13 of " + LANGS[b], 0, text(b, 13).length);
        }
        // 5 blocks of 261 end at entry 1305, one past the last text.
        assertArrayEquals("copy of text 0 at the end offset (text 261 of ES)", zero, text(entry(112, 1305)));
    }

    @Test
    public void everySpriteHasASizeAndTheFramesTheCodeSelects() {
        for (int id = 0; id < MIN_FRAMES.length; id++) {
            // Record layout: frame count, first frame index, a 24-bit offset to the image block,
            // then width and height bytes at 6 and 7.
            int rec = entry(2728, id), n = u8(rec), first = u16(rec + 1), block = u8(rec + 3) << 16 | u16(rec + 4);
            assertTrue("sprite " + id + " size", u8(rec + 6) > 0 && u8(rec + 7) > 0);
            assertTrue("sprite " + id + " has " + n + " frames, needs " + MIN_FRAMES[id], n >= MIN_FRAMES[id]);
            int images = u8(block), at = block + 1;
            for (int i = 0; i < images; i++) { // [m][m x (u16 length, PNG)]
                assertEquals("sprite " + id + " image " + i + " is a PNG", 0x89504E47, u16(at + 2) << 16 | u16(at + 4));
                // After the 2-byte length, the 8-byte signature and the 8-byte IHDR header, each
                // u16 is the low half of a 32-bit field.
                int w = u16(at + 2 + 18), h = u16(at + 2 + 22); // IHDR width/height (low halves)
                assertTrue("sprite " + id + " image " + i + " is 26x26", w != 26 || h != 26);
                // Skips the 2-byte length and the PNG it counts.
                at += 2 + u16(at);
            }
            for (int k = 0; k < n; k++)
                assertTrue("sprite " + id + " frame " + k + " image", u8(entry(2804, first + k) + 3) < images);
        }
        assertTrue("bubbles 33 and 34 differ in height", u8(entry(2728, 33) + 7) != u8(entry(2728, 34) + 7));
    }
}
