/*
 * Builds the binary resource pack from the text sources into one shared static buffer, then writes
 * the used part of that buffer to disk. main runs the stages in a fixed order: section lists,
 * sprite and frame records, the anchor table, the texts, the track, and last the placeholder
 * images. The images start where the texts end, and their offsets are patched back into the sprite
 * records. The fixed tables sit at set offsets and meet end to end; the variable records and texts
 * follow them, and the texts jump over the fixed track region when they would reach it. Every
 * write goes through range-checked helpers that throw Fail, which main turns into a message and
 * exit status 1.
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes /data.bin from the readable sources in src/data:
 * sections.txt, texts/*.txt, anchors.txt, sprites.txt (placeholder art drawn here) and track.txt.
 * Usage: java -Djava.awt.headless=true src/data/Packer.java [srcdir=src/data] [out=target/classes/data.bin]
 * Exits with status 1 and a message when anything does not fit.
 */
public class Packer {
    static final String[] LANGS = {"en", "fr", "de", "it", "es"}; // file order of the text blocks
    /**
     * The fixed tables meet end to end: the text table has 5 × 261 + 1 = 1306 two-byte entries, so
     * 112 + 2612 = 2724 starts the anchor table, its two entries end at 2728, and 38 sprite
     * entries end at 2728 + 76 = 2804, where the frame table begins.
     */
    static final int TEXTS = 261, TEXT_TABLE = 112, ANCHORS = 2724, SPRITES = 2728, FRAMES = 2804, SPRITE_COUNT = 38;
    /**
     * The track fills 32425..39660 at fixed offsets whatever the texts do; table entries are two
     * bytes, so anything they point at must lie below 65536.
     */
    static final int TRACK_START = 32425, TRACK_END = 39661, TABLED_END = 65536, MARKER = 1234;
    /**
     * Piece starts in track order; a piece takes 2 × (21 × segments + 3) bytes, so the 1056-byte
     * gaps mean 25 segments and the 300-byte gaps 7.
     */
    static final int[] PIECES = {32425, 33481, 34537, 35593, 36649, 37705, 38761, 39061, 39361};

    /**
     * Holds the whole output; put refuses offsets past its 4 MiB, and main writes only the prefix
     * up to the image end.
     */
    static byte[] buf = new byte[1 << 22];
    static int lowEnd; // end of the texts below the track

    /**
     * Thrown by check with a reason meant for the user; main prints it and exits with status 1.
     */
    static class Fail extends RuntimeException { Fail(String m) { super(m); } }

    public static void main(String[] args) throws Exception {
        Path src = Path.of(args.length > 0 ? args[0] : "src/data");
        Path out = Path.of(args.length > 1 ? args[1] : "target/classes/data.bin");
        try {
            sections(lines(src.resolve("sections.txt")));
            // Sprites are parsed before any record is written because their total frame count
            // fixes where the records start.
            List<Sprite> sprites = sprites(lines(src.resolve("sprites.txt")));
            int frames = sprites.stream().mapToInt(s -> s.n).sum();
            // Records start right after the frame table, which has one two-byte entry per frame
            // over all sprites; 76 frames give 2804 + 152 = 2956.
            int pos = FRAMES + 2 * frames;
            pos = spriteRecords(sprites, pos);
            pos = anchors(lines(src.resolve("anchors.txt")), pos);
            int low = pos;
            pos = texts(src.resolve("texts"), pos);
            // Runs after the texts but writes only inside 32425..39660, which texts() jumps over.
            track(lines(src.resolve("track.txt")));
            // Images follow whichever ends later, texts or track; their block offsets are 24-bit
            // and need not stay below 65536.
            int images = Math.max(pos, TRACK_END);
            int total = images(sprites, images);
            // toAbsolutePath gives a bare file name a parent folder to create.
            Files.createDirectories(out.toAbsolutePath().getParent());
            Files.write(out, Arrays.copyOf(buf, total));
            System.out.printf("Packer: %s, %d bytes: tables and records 0..%d (%d frames); texts %d..%d, free %d below the "
                    + "track; %sfree %d below 65536; images %d..%d%n", out, total, low - 1, frames, low, lowEnd - 1,
                    TRACK_START - lowEnd, pos > TRACK_END ? "texts " + TRACK_END + ".." + (pos - 1) + ", " : "", TABLED_END - images,
                    images, total - 1);
        } catch (Fail e) {
            System.err.println("Packer: ERROR: " + e.getMessage());
            System.exit(1);
        }
    }

    // ---- helpers -------------------------------------------------------------------------------------------------

    static void check(boolean ok, String msg) { if (!ok) throw new Fail(msg); }

    /**
     * Takes both signed and unsigned values, since the cast in put keeps only the low eight bits;
     * -1 and 255 store the same byte.
     */
    static void u8(int at, int v) { check(v >= -128 && v <= 255, "byte out of range " + v + " at " + at); put(at, v); }
    static void s8(int at, int v) { check(v >= -128 && v <= 127, "signed byte out of range " + v + " at " + at); put(at, v); }
    /**
     * High byte first, the big-endian order MathUtil's readers expect.
     */
    static void s16(int at, int v) { check(v >= -32768 && v <= 32767, "short out of range " + v + " at " + at); put(at, v >> 8); put(at + 1, v); }
    /**
     * Used for table entries that hold offsets, so the bound is the unsigned 16-bit range.
     */
    static void u16(int at, int v) { check(v >= 0 && v < TABLED_END, "offset " + v + " at " + at + " is not below 65536"); put(at, v >> 8); put(at + 1, v); }
    /**
     * Three big-endian bytes for image block offsets, which may lie above 65536.
     */
    static void u24(int at, int v) { check(v >= 0 && v < 1 << 24, "offset " + v + " does not fit 24 bits"); put(at, v >> 16); put(at + 1, v >> 8); put(at + 2, v); }
    static void put(int at, int v) {
        // Every writer ends here, so this single check keeps all writes inside the buffer.
        check(at < buf.length, "data.bin larger than " + buf.length);
        buf[at] = (byte) v;
    }

    /** Non-comment lines with the trailing "# comment" removed and blanks trimmed. */
    static List<String> lines(Path p) throws Exception {
        List<String> r = new ArrayList<>();
        for (String l : Files.readAllLines(p)) {
            // Everything from the first # on is dropped, so these files cannot hold a literal #;
            // readTexts reads the text files by its own rules.
            int h = l.indexOf('#');
            l = (h >= 0 ? l.substring(0, h) : l).trim();
            if (!l.isEmpty()) r.add(l);
        }
        return r;
    }

    static int[] ints(String s) {
        // Splits on any run of spaces or commas: " 3, 4  5" gives [3, 4, 5]; the filter drops the
        // single empty token an empty string yields.
        return Arrays.stream(s.trim().split("[\\s,]+")).filter(t -> !t.isEmpty()).mapToInt(Integer::parseInt).toArray();
    }

    // ---- 4.1 section lists -----------------------------------------------------------------------------------------

    static void sections(List<String> lines) {
        // Each line reads "offset: sprite ids". A list is a count byte, the ids and an 0xFF end
        // byte, and the lists run contiguously from byte 0: "0: 1 2 3" fills bytes 0..4 with 3, 1,
        // 2, 3, 0xFF, and the next list must start at 5.
        int next = 0;
        for (String l : lines) {
            String[] kv = l.split(":");
            int at = Integer.parseInt(kv[0].trim());
            int[] ids = ints(kv[1]);
            check(at == next, "section " + at + " must start at " + next + ", where the previous list ends");
            u8(at, ids.length);
            for (int i = 0; i < ids.length; i++) {
                check(ids[i] >= 0 && ids[i] < SPRITE_COUNT, "section " + at + ": no sprite " + ids[i]);
                u8(at + 1 + i, ids[i]);
            }
            u8(at + 1 + ids.length, 0xFF);
            next = at + 2 + ids.length;
        }
        // The lists share the space before the text table, so the last one must end at or before
        // 112.
        check(next <= TEXT_TABLE, "section lists overrun the text table at " + TEXT_TABLE);
    }

    // ---- 4.4 sprites and frames ------------------------------------------------------------------------------------

    static class Sprite {
        /**
         * first is the global index of the sprite's first frame; block is the offset of the
         * record's three-byte image field that images() fills in.
         */
        int id, w, h, n, first, block;
        int[] colours;
        int[][] frames; // per frame: offX, offY, width, height
    }

    /**
     * Each line reads "id WxH colours frameCount [specs]", with ids in order from 0 and the
     * colours given as hex RGB joined by /.
     */
    static List<Sprite> sprites(List<String> lines) {
        List<Sprite> list = new ArrayList<>();
        for (String l : lines) {
            String[] t = l.split("\\s+");
            Sprite s = new Sprite();
            s.id = Integer.parseInt(t[0]);
            check(s.id == list.size(), "sprites.txt: sprite " + list.size() + " expected, found " + s.id);
            String[] wh = t[1].split("x");
            s.w = Integer.parseInt(wh[0]);
            s.h = Integer.parseInt(wh[1]);
            s.colours = Arrays.stream(t[2].split("/")).mapToInt(c -> Integer.parseInt(c, 16)).toArray();
            s.n = Integer.parseInt(t[3]);
            // Width, height and frame count must each fit one non-zero unsigned byte, because the
            // record stores each in one byte.
            check(s.w > 0 && s.w < 256 && s.h > 0 && s.h < 256 && s.n > 0 && s.n < 256, "sprite " + s.id + ": bad size or frame count");
            List<int[]> specs = new ArrayList<>(); // percent, horizontal 0/1/2, vertical 0/1/2
            int ax = 0, ay = 0;
            // An anchor token such as "mc" (vertical t/m/b, then horizontal l/c/r) applies to
            // every percent token after it until the next anchor. Its indexes 0, 1 and 2 become
            // offsets of none, half and all of the spare room.
            for (int i = 4; i < t.length; i++) {
                if (t[i].matches("[tmb][lcr]")) {
                    ay = "tmb".indexOf(t[i].charAt(0));
                    ax = "lcr".indexOf(t[i].charAt(1));
                } else specs.add(new int[] {Integer.parseInt(t[i]), ax, ay});
            }
            // With no specs, every frame fills the whole box from the top left.
            if (specs.isEmpty()) specs.add(new int[] {100, 0, 0});
            s.frames = new int[s.n][];
            for (int k = 0; k < s.n; k++) {
                // Specs repeat in a cycle: with specs 100 and 50, frames 0, 2 and 4 are full size
                // and frames 1, 3 and 5 are half size.
                int[] sp = specs.get(k % specs.size());
                // For a 40x20 box at 50 % with anchor mc, fw = 20 and fh = 10, and the offsets
                // below are (40 - 20) × 1 / 2 = 10 and (20 - 10) × 1 / 2 = 5; a frame never
                // shrinks below 1 px.
                int fw = Math.max(1, Math.round(s.w * sp[0] / 100f)), fh = Math.max(1, Math.round(s.h * sp[0] / 100f));
                check(fw <= s.w && fh <= s.h, "sprite " + s.id + " frame " + k + " is larger than the box");
                // A frame of exactly 26 by 26 is refused, for the reason the message gives; any
                // other size passes.
                check(fw != 26 || fh != 26, "sprite " + s.id + " frame " + k + ": ArrowSprite treats 26x26 images as sheets");
                s.frames[k] = new int[] {(s.w - fw) * sp[1] / 2, (s.h - fh) * sp[2] / 2, fw, fh};
            }
            list.add(s);
        }
        check(list.size() == SPRITE_COUNT, "sprites.txt must list sprites 0.." + (SPRITE_COUNT - 1));
        return list;
    }

    /** Sprite table 2728, frame table 2804 and their records from pos on; returns the next free offset. */
    static int spriteRecords(List<Sprite> sprites, int pos) {
        // Frame indexes run on across sprites, so the frame table is one list shared by all
        // sprites.
        int f = 0;
        for (Sprite s : sprites) {
            s.first = f;
            u16(SPRITES + 2 * s.id, pos);
            // The record is eight bytes: frame count, signed first frame index, three bytes left
            // for the image block, then width and height.
            u8(pos, s.n);
            s16(pos + 1, f);
            u8(pos + 6, s.w);
            u8(pos + 7, s.h); // +3..+5: image block offset, written by images()
            s.block = pos + 3;
            pos += 8;
            for (int[] fr : s.frames) {
                // Frame table entry f points at this four-byte frame record: x offset, y offset,
                // flags, image index.
                u16(FRAMES + 2 * f, pos);
                s8(pos, fr[0]);
                s8(pos + 1, fr[1]);
                u8(pos + 2, 0); // flags: no turn, no flip
                // The index counts within the sprite's own images, so frame k uses image k.
                u8(pos + 3, f - s.first); // image index: one image per frame
                pos += 4;
                f++;
            }
        }
        return pos;
    }

    // ---- 4.3 table 2724 ----------------------------------------------------------------------------------------------

    static int anchors(List<String> lines, int pos) {
        // Entry 0 holds 5 and entry 1 holds 8 signed (x, y) byte pairs, each line starting with
        // its entry number, so entry 0 needs 1 + 10 = 11 integers.
        int[] sizes = {5, 8};
        check(lines.size() == 2, "anchors.txt needs entries 0 and 1");
        List<Integer> done = new ArrayList<>();
        for (String l : lines) {
            int[] v = ints(l);
            int e = v[0];
            check((e == 0 || e == 1) && !done.contains(e), "anchors.txt: unknown or repeated entry " + e);
            done.add(e);
            check(v.length == 1 + 2 * sizes[e], "anchors.txt: entry " + e + " needs " + sizes[e] + " (x,y) pairs");
            u16(ANCHORS + 2 * e, pos);
            for (int i = 1; i < v.length; i++) s8(pos++, v[i]);
        }
        return pos;
    }

    // ---- 4.2 texts ---------------------------------------------------------------------------------------------------

    static byte[][] readTexts(Path file) throws Exception {
        // Ids that no line gives stay null here, and texts() stores them as empty texts.
        byte[][] t = new byte[TEXTS][];
        // The REPORT setting makes malformed UTF-8 throw instead of being replaced.
        String all = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(Files.readAllBytes(file))).toString();
        // A leading byte order mark is dropped so that it does not spoil the first id.
        if (all.startsWith("\uFEFF")) all = all.substring(1);
        int no = 0;
        // Every physical line is counted, skipped ones included, so the messages name the line an
        // editor shows; the CR strip below accepts CRLF files.
        for (String l : all.split("\n", -1)) {
            no++;
            if (l.endsWith("\r")) l = l.substring(0, l.length() - 1);
            // Unlike lines(), only whole lines starting with # are skipped, so a # inside a text
            // is kept.
            if (l.isBlank() || l.startsWith("#")) continue;
            String where = file.getFileName() + ":" + no;
            int tab = l.indexOf('\t');
            // The id is the digits before the first tab; the text is everything after that tab,
            // spaces included.
            check(tab > 0 && l.substring(0, tab).matches("\\d+"), where + ": expected <id><TAB><text>");
            int id = Integer.parseInt(l.substring(0, tab));
            check(id < TEXTS, where + ": id " + id + " is not in 0.." + (TEXTS - 1));
            check(t[id] == null, where + ": id " + id + " given twice");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int i = tab + 1; i < l.length(); i++) {
                char c = l.charAt(i);
                if (c == '\\') {
                    // There are only two escapes: \n becomes a newline byte and \\ becomes one
                    // backslash. A trailing backslash fails.
                    check(i + 1 < l.length() && "n\\".indexOf(l.charAt(i + 1)) >= 0, where + ": only \\n and \\\\ are escapes");
                    c = l.charAt(++i) == 'n' ? '\n' : '\\';
                }
                // Each char becomes one byte, so only U+0000..U+00FF fits; NUL is refused because
                // it ends texts in the pack.
                check(c <= 0xFF, where + ": '" + c + "' (U+" + Integer.toHexString(c) + ") is not ISO-8859-1");
                check(c != 0, where + ": NUL in text");
                b.write(c);
            }
            t[id] = b.toByteArray();
        }
        return t;
    }

    /**
     * Stores the texts in table order (blocks EN FR DE IT ES, then the end copy of text 0 for entry 1305) from pos on,
     * jumping over the track at the last text boundary that fits below it and after which no capacity matters: the code
     * measures scratch texts (61-90, 192-196, 208, 213) up to the next text's offset and patches 222 through 223's.
     * Returns the next free offset.
     */
    static int texts(Path dir, int pos) throws Exception {
        // seq follows text table order: 261 texts per language block in LANGS order, then the one
        // extra entry 1305.
        List<byte[]> seq = new ArrayList<>();
        byte[] zero = null;
        String zeroLang = null;
        for (String lang : LANGS) {
            byte[][] t = readTexts(dir.resolve(lang + ".txt"));
            for (int i = 0; i < TEXTS; i++) seq.add(t[i] == null ? new byte[0] : t[i]);
            if (Files.exists(dir.resolve(lang + ".txt"))) {
                // The first language file found sets the text 0 that every later file must match
                // byte for byte.
                if (zero == null) { zero = seq.get(seq.size() - TEXTS); zeroLang = lang; }
                check(Arrays.equals(zero, seq.get(seq.size() - TEXTS)), "text 0 of " + lang + " differs from " + zeroLang + "'s (the saves are keyed on it)");
            }
        }
        seq.add(seq.get(0));
        int split = 0;
        // Finds the first text whose bytes and NUL would reach the track start; split ends up as
        // seq.size() when everything fits below the track.
        for (int at = pos; split < seq.size() && at + seq.get(split).length + 1 <= TRACK_START; split++) at += seq.get(split).length + 1;
        while (split > 0 && split < seq.size() && measured((split - 1) % TEXTS)) split--;
        for (int k = 0; k < seq.size(); k++) {
            // Storage resumes right after the track.
            if (k == split) { lowEnd = pos; pos = TRACK_END; }
            // A text and its NUL must lie below 65536 because they are found through 16-bit
            // entries; the final entry 1305 is reported under es.
            check(pos + seq.get(k).length < TABLED_END, "texts do not fit below 65536 (block " + LANGS[Math.min(k / TEXTS, 4)] + ", text " + k % TEXTS + ")");
            u16(TEXT_TABLE + 2 * k, pos);
            System.arraycopy(seq.get(k), 0, buf, pos, seq.get(k).length);
            pos += seq.get(k).length;
            // The NUL is where MathUtil.textLength stops.
            put(pos++, 0);
        }
        // No jump happened, so the low run ends where the texts end.
        if (split == seq.size()) lowEnd = pos;
        return pos;
    }

    /** Whether the code relies on the offset of the text after id (capacity or last byte). */
    static boolean measured(int id) { return id >= 61 && id <= 90 || id >= 192 && id <= 196 || id == 208 || id == 213 || id == 222; }

    // ---- 4.5 track ---------------------------------------------------------------------------------------------------

    static void track(List<String> lines) {
        // The parameters carry over from line to line, so each must come before the piece lines
        // that use it; any left unset stays 0.
        double step = 0, drop = 0, radius = 0, bank = 0, maxBank = 0;
        List<Integer> done = new ArrayList<>();
        for (String l : lines) {
            String[] t = l.split("\\s+", 2);
            switch (t[0]) {
                case "step": step = Double.parseDouble(t[1]); break;
                case "drop": drop = Double.parseDouble(t[1]); break;
                case "radius": radius = Double.parseDouble(t[1]); break;
                case "bank": bank = Double.parseDouble(t[1]); break;
                case "maxbank": maxBank = Double.parseDouble(t[1]); break;
                case "piece": {
                    String[] p = t[1].trim().split("\\s+", 3);
                    int at = Integer.parseInt(p[0]), segs = Integer.parseInt(p[1]);
                    // The offset must be one of the nine fixed piece starts, and each may appear
                    // only once.
                    check(Arrays.stream(PIECES).anyMatch(x -> x == at) && !done.contains(at), "track.txt: unknown or repeated piece " + at);
                    done.add(at);
                    piece(at, segs, p.length > 2 ? p[2] : "", step, drop, radius, bank, maxBank);
                    break;
                }
                default: throw new Fail("track.txt: unknown line " + l);
            }
        }
        check(done.size() == PIECES.length, "track.txt must describe all nine pieces");
    }

    static void piece(int at, int segs, String middle, double step, double drop, double radius, double bank, double maxBank) {
        // segs cross-sections have segs - 1 steps between them; turn and drops each hold one value
        // per step.
        int steps = segs - 1;
        double[] turn = new double[steps], drops = new double[steps]; // heading change at the start of each step
        Arrays.fill(drops, drop);
        int i = 5; // 5 straight steps first (segments 0..4 equal every piece's last five)
        double net = 0;
        // Elements are "S n [drop]", "L deg n [drop]" or "R deg n [drop]": L turns negative, R
        // positive, and an optional drop overrides the default for that element's steps.
        for (String el : middle.split(",")) {
            String[] e = el.trim().split("\\s+");
            if (e[0].isEmpty()) continue;
            // The step count is the second token for S and the third for L and R; any other letter
            // makes deg NaN, which the check below catches.
            int n = Integer.parseInt(e[e[0].equals("S") ? 1 : 2]);
            double deg = e[0].equals("S") ? 0 : Double.parseDouble(e[1]) * (e[0].equals("L") ? -1 : e[0].equals("R") ? 1 : Double.NaN);
            check(!Double.isNaN(deg), "track.txt: piece " + at + ": unknown element " + el);
            int dropAt = e[0].equals("S") ? 2 : 3;
            for (int k = 0; k < n; k++, i++) { // curves ease in and out: sine-squared turn rate
                // Middle steps may only fill steps 5 to steps - 6, which keeps five straight steps
                // at each end.
                check(i < steps - 5, "track.txt: piece " + at + " has more than " + (steps - 10) + " middle steps");
                turn[i] = deg * ease(k, n);
                if (e.length > dropAt) drops[i] = Double.parseDouble(e[dropAt]);
            }
            net += deg;
        }
        // The middle elements must fill that range exactly: 25 segments give 24 steps and 14
        // middle steps, for example "L 30 7, R 30 7", while pieces of 11 segments or fewer take no
        // middle steps.
        check(steps < 10 ? i == 5 : i == steps - 5, "track.txt: piece " + at + " needs " + Math.max(0, steps - 10) + " middle steps");
        // Turns must cancel out, so that the piece ends on the heading it started with.
        check(Math.abs(net) < 1e-9, "track.txt: piece " + at + " turns " + net + " degrees in all, must be 0");
        // A segment takes 21 shorts and the terminator 3, so the piece must end exactly where the
        // next piece or the track ends; the first piece needs 2 × (25 × 21 + 3) = 1056 bytes.
        check(at + 2 * (segs * 21 + 3) == Arrays.stream(PIECES).filter(x -> x > at).min().orElse(TRACK_END), "piece " + at + ": wrong segment count " + segs);
        double x = 0, y = 0, z = 0, heading = 0;
        for (int s = 0; s < segs; s++) {
            // The last segment has no step after it, so its change is 0.
            double in = heading, change = s < steps ? turn[s] : 0;
            // The cross-section faces the mean of the headings before and after; the first and
            // last segments face the one heading they touch.
            double out = in + change, tangent = Math.toRadians(s == 0 ? out : s == steps ? in : (in + out) / 2);
            // Banking leans against the turn: a change of 2 degrees with bank 5 gives beta = -10,
            // then clamped to ±maxBank.
            double beta = Math.max(-maxBank, Math.min(maxBank, -bank * change));
            // Each segment is 42 bytes: six points of three shorts, then the centre.
            int base = at + 2 * 21 * s;
            for (int k = 0; k < 6; k++) { // half circle: 0 left lip, 1..4 floor, 5 right lip; banked by beta
                // With beta 0, k = 0..5 gives -90, -54, -18, 18, 54 and 90 degrees, so the lips
                // sit level with the centre and the floor points lie radius × cos(th) off it in y.
                double th = Math.toRadians(-90 + 36 * k + beta);
                // The sideways part runs along (cos, -sin) of the tangent, which is perpendicular
                // to the direction (sin, cos) used when advancing below.
                int px = (int) Math.round(x + radius * Math.sin(th) * Math.cos(tangent));
                // A first x equal to MARKER would read as the piece's terminator.
                check(k != 0 || px != MARKER, "piece " + at + " segment " + s + ": point 0 x = " + MARKER + " would read as the terminator");
                s16(base + 6 * k, px);
                s16(base + 6 * k + 2, (int) Math.round(y + radius * Math.cos(th)));
                s16(base + 6 * k + 4, (int) Math.round(z - radius * Math.sin(th) * Math.sin(tangent)));
            }
            s16(base + 36, (int) Math.round(x));
            s16(base + 38, (int) Math.round(y));
            s16(base + 40, (int) Math.round(z));
            // The last segment does not advance; every other segment moves heading, position and
            // height one step on.
            if (s < steps) {
                heading = out;
                double h = Math.toRadians(heading);
                x += step * Math.sin(h);
                z += step * Math.cos(h);
                y += drops[s];
            }
        }
        // The terminator, MARKER followed by two zeros, goes right after the last segment,
        // matching the size check above.
        int term = at + 2 * 21 * segs;
        s16(term, MARKER);
        s16(term + 2, 0);
        s16(term + 4, 0);
    }

    /** Share of a curve's turn taken at step k of n: sine-squared, summing to 1. */
    static double ease(int k, int n) {
        // The weights are sin² taken at bin centres, divided by their sum: for n = 2 each is 0.5,
        // and for n = 1 the one weight is 1.
        double sum = 0;
        for (int j = 0; j < n; j++) sum += Math.pow(Math.sin(Math.PI * (j + 0.5) / n), 2);
        return Math.pow(Math.sin(Math.PI * (k + 0.5) / n), 2) / sum;
    }

    // ---- 4.6 placeholder images --------------------------------------------------------------------------------------

    static int images(List<Sprite> sprites, int pos) throws Exception {
        // Must run after spriteRecords, whose block fields it fills with each sprite's image block
        // offset.
        for (Sprite s : sprites) {
            u24(s.block, pos);
            u8(pos++, s.n);
            for (int k = 0; k < s.n; k++) {
                // Frames are shared evenly among the colours: with 4 frames and 2 colours, frames
                // 0 and 1 use colour 0 and frames 2 and 3 use colour 1.
                int groups = s.colours.length, g = k * groups / s.n;
                // from and to are the ceilings of g × n / groups and (g + 1) × n / groups, which
                // is exactly the range the division above assigns to group g.
                int from = (g * s.n + groups - 1) / groups, to = ((g + 1) * s.n + groups - 1) / groups; // frames of group g
                // Shade falls from 1 to 0.6 over a group's frames; a group with one frame keeps 1,
                // and the max avoids dividing by zero.
                double shade = 1 - 0.4 * (k - from) / Math.max(1, to - from - 1);
                byte[] png = png(s.frames[k][2], s.frames[k][3], s.colours[g], shade);
                check(png.length < 65536, "sprite " + s.id + " frame " + k + ": PNG too long");
                // The block is a count byte, then for each image a big-endian two-byte length and
                // the PNG bytes, the layout MathUtil.decodeNext reads.
                put(pos, png.length >> 8);
                put(pos + 1, png.length);
                System.arraycopy(png, 0, buf, pos + 2, png.length);
                pos += 2 + png.length;
            }
        }
        return pos;
    }

    /** A 1-bit indexed PNG: the colour (times shade) with a 1-px edge at 60 % of it. */
    static byte[] png(int w, int h, int rgb, double shade) throws Exception {
        // Palette entry 0 is the colour times shade and entry 1 the same at 60 %; the byte cast
        // keeps 0..255 as unsigned palette values.
        byte[] r = new byte[2], g = new byte[2], b = new byte[2];
        for (int i = 0; i < 2; i++) {
            double f = shade * (i == 0 ? 1 : 0.6);
            r[i] = (byte) ((rgb >> 16 & 255) * f);
            g[i] = (byte) ((rgb >> 8 & 255) * f);
            b[i] = (byte) ((rgb & 255) * f);
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, r, g, b));
        // Border pixels take index 1 and inner pixels index 0, so a frame 1 or 2 px wide is all
        // border.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.getRaster().setSample(x, y, 0, x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : 0);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer handles the format.
        check(ImageIO.write(img, "png", o), "no PNG writer");
        return o.toByteArray();
    }
}
