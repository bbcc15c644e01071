package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays GameScreen's Nokia Smart Messaging ringtones as Standard MIDI Files through MMAPI
 * audio/midi players (MicroEmulator has no tone device; the Nokia 6230i plays MIDI too).
 * Slots are numbered 0..n-1 in load order; a ringtone that cannot be decoded or prepared gets
 * no slot and load returns -1 (GameScreen.noSlot), which playSound already ignores.
 */
public class SoundPlayer {
	/** Smart Messaging tempo table, beats per minute. */
	private static final int[] BPM = { 25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140,
			160, 180, 200, 225, 250, 285, 320, 360, 400, 450, 500, 565, 635, 715, 800, 900 };
	/** Duration specifiers in twelfths: none, dotted, double dotted, triplet (2/3). */
	private static final int[] SPECIFIER = { 12, 18, 21, 8 };

	private static Player[] players = new Player[0];
	private static byte[][] midis = new byte[0][];
	private static int loaded;

	public static void start(int n) {
		// Close the players of the previous set before the arrays are replaced, so no player is
		// left open when the slot count changes.
		release();
		players = new Player[n];
		midis = new byte[n][];
	}

	public static void release() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				players[i].close();
				players[i] = null;
			}
		}
		// The arrays keep their length, so the next load refills from slot 0.
		loaded = 0;
	}

	/** a, b and c are always (1, 1, true) and unused. Returns the slot, or -1 if refused. */
	public static int load(byte[] data, int a, int b, boolean c) {
		// Only as many ringtones as start(n) made room for are taken; the arrays never grow.
		if (loaded >= players.length) {
			return -1;
		}
		try {
			// The MIDI bytes are kept so play can build a new player when the old one has been
			// closed.
			midis[loaded] = toMidi(data);
			players[loaded] = prepare(midis[loaded]);
		} catch (Exception e) {
			// loaded is not advanced, so the slot stays free and the next load overwrites it.
			return -1;
		}
		return loaded++;
	}

	private static Player prepare(byte[] midi) throws Exception {
		Player player = Manager.createPlayer(new ByteArrayInputStream(midi), "audio/midi");
		try {
			player.realize();
			player.prefetch();
		} catch (MediaException e) {
			// Close the half-prepared player before rethrowing so it is not left holding audio
			// resources.
			player.close();
			throw e;
		}
		return player;
	}

	/** loop 1 repeats until stopped (music), 0 plays once. */
	public static void play(int id, int loop) throws Exception {
		Player player = players[id];
		if (player != null) {
			if (player.getState() == Player.CLOSED) { // MicroEmulator closes a MIDI player at its end
				player = players[id] = prepare(midis[id]);
			}
			// In MMAPI a loop count of -1 repeats until stopped; 1 plays once.
			player.setLoopCount(loop == 1 ? -1 : 1);
			// Rewind so a replay starts from the beginning, not from where stop left it.
			player.setMediaTime(0);
			player.start();
		}
	}

	public static void stop() throws MediaException {
		for (int i = 0; i < players.length; i++) {
			stop(i);
		}
	}

	/** Stops sound id; a player closed at its end is left for play to prepare again (stop would throw). */
	public static void stop(int id) throws MediaException {
		if (players[id] != null && players[id].getState() != Player.CLOSED) {
			players[id].stop();
		}
	}

	/**
	 * Converts a ringtone to a format 0 Standard MIDI File: one track, 16 ticks per quarter note (a tick is
	 * a 1/64 note), a tempo event, then note on/off pairs on channel 0 (a rest only delays the next event)
	 * and end-of-track. Pattern loop counts are ignored; the last tempo instruction sets the tempo.
	 * @throws IllegalArgumentException if the bytes are not a basic-song ringtone with notes.
	 */
	static byte[] toMidi(byte[] d) {
		// 02, ringing-tone programming 0100101 + filler, sound 0011101, basic song 001
		if (bits(d, 0, 16) != 0x024A || bits(d, 16, 7) != 0x1D || bits(d, 23, 3) != 1) {
			throw new IllegalArgumentException("not a ringtone");
		}
		// The title is a 4-bit character count followed by 6-bit characters; 5 characters put the
		// pattern count at bit 30 + 30 = 60.
		int pos = 30 + 6 * bits(d, 26, 4); // skip the title
		int patterns = bits(d, pos, 8);
		pos += 8;
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		int notes = 0; // rests included
		int rest = 0; // ticks since the last event
		int scale = 1;
		int bpm = 63;
		for (int p = 0; p < patterns; p++) {
			if (bits(d, pos, 3) != 0) {
				throw new IllegalArgumentException("bad pattern header");
			}
			// Pattern header: 3-bit id, 2-bit pattern id and 4-bit loop count (9 bits), then an
			// 8-bit instruction count, 17 bits in all.
			int count = bits(d, pos + 9, 8);
			pos += 17;
			for (int i = 0; i < count; i++) {
				int id = bits(d, pos, 3);
				if (id == 1) { // note: value 4 bits, duration 3 bits, specifier 2 bits
					int value = bits(d, pos + 3, 4);
					int duration = bits(d, pos + 7, 3);
					if (value > 12 || duration > 5) {
						throw new IllegalArgumentException("bad note");
					}
					// Duration 0 is a whole note of 64 ticks. A dotted quarter is 16 * 18 / 12 =
					// 24 ticks; a triplet eighth is 8 * 8 / 12 = 5, truncated from 5.33.
					int ticks = ( 64 >> duration ) * SPECIFIER[bits(d, pos + 10, 2)] / 12;
					if (value == 0) {
						rest += ticks;
					} else {
						// Values 1..12 are semitones above the scale's base. Scale 1, value 1
						// gives 72; scale 0 covers 60..71.
						int pitch = 60 + 12 * scale + value - 1;
						event(track, rest, 0x90, pitch, 100);
						event(track, ticks, 0x80, pitch, 0);
						rest = 0;
					}
					notes++;
					pos += 12;
				} else if (id == 2) {
					// The scale holds for all following notes, including those in later patterns.
					scale = bits(d, pos + 3, 2);
					pos += 5;
				} else if (id == 3) { // style
					pos += 5;
				} else if (id == 4) {
					// A 5-bit index always falls within the 32 entries of BPM. The default of 63
					// is BPM[8].
					bpm = BPM[bits(d, pos + 3, 5)];
					pos += 8;
				} else if (id == 5) { // volume
					pos += 7;
				} else {
					throw new IllegalArgumentException("bad instruction");
				}
			}
		}
		if (notes == 0) {
			throw new IllegalArgumentException("no notes");
		}
		// The three-byte form gives FF 2F 00; the trailing 0 is the meta event's length byte.
		event(track, rest, 0xFF, 0x2F, 0); // end of track after a trailing rest
		byte[] events = track.toByteArray();
		ByteArrayOutputStream midi = new ByteArrayOutputStream();
		write(midi, 0x4D546864, 4); // "MThd"
		write(midi, 6, 4);
		write(midi, 0, 2); // format 0
		write(midi, 1, 2); // one track
		write(midi, 16, 2); // ticks per quarter note
		write(midi, 0x4D54726B, 4); // "MTrk"
		// The 7 bytes are the tempo event written next: delta 00, FF 51 03 and 3 data bytes.
		write(midi, 7 + events.length, 4);
		event(midi, 0, 0xFF, 0x51, 3); // tempo: microseconds per quarter note
		// At 63 bpm this is 60000000 / 63 = 952380 microseconds per quarter note.
		write(midi, 60000000 / bpm, 3);
		midi.write(events, 0, events.length);
		return midi.toByteArray();
	}

	/** Writes a variable-length delta time and a three-byte event. */
	private static void event(ByteArrayOutputStream out, int delta, int status, int a, int b) {
		// Groups of 7 bits are written high first with the continuation bit set. Only leading zero
		// groups are skipped. 200 gives 0x81 0x48, and deltas up to 2^28 - 1 fit.
		for (int shift = 21; shift > 0; shift -= 7) {
			if (delta >> shift != 0) {
				out.write(delta >> shift & 0x7F | 0x80);
			}
		}
		out.write(delta & 0x7F);
		out.write(status);
		out.write(a);
		out.write(b);
	}

	/** Writes the low n bytes of v, most significant first. */
	private static void write(ByteArrayOutputStream out, int v, int n) {
		for (int i = n - 1; i >= 0; i--) {
			// ByteArrayOutputStream.write keeps only the low 8 bits of its argument.
			out.write(v >> 8 * i);
		}
	}

	/** Reads n bits, most significant first, starting at bit pos. */
	private static int bits(byte[] d, int pos, int n) {
		// Reading past the end throws IllegalArgumentException like any other bad input, and load
		// catches it.
		if (pos + n > d.length * 8) {
			throw new IllegalArgumentException("truncated");
		}
		int v = 0;
		for (int i = pos; i < pos + n; i++) {
			// Bit i lies in byte i >> 3, counting from that byte's top bit. The & 1 discards the
			// byte's sign extension.
			v = v << 1 | d[i >> 3] >> ( 7 - ( i & 7 ) ) & 1;
		}
		return v;
	}
}
