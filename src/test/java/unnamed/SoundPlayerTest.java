package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class SoundPlayerTest {
	/*
	 * Hand-decoded from GameScreen's arrays: 02 | 0100101 0 | 0011101 | 001 | 0000 | 00000001 | 000 00 0000 | count,
	 * then 100 01110 = tempo 14 = 125 bpm = 480000 us per quarter (a 1/64 note, one tick, is 30 ms), then 010 ss
	 * (scale) and 001 vvvv ddd pp notes: 1/2 = 32 ticks, 1/4 = 16, 1/8 = 8, 1/16 = 4, dotted x 3/2.
	 *   beep (7 instructions) scale0 F/16 rest/8 F/16 scale1 C/4 -> 3 note-ons, 32 ticks, 960 ms
	 *   move (5) F/8 C#/8 scale0 A/4 -> 3, 32, 960 ms;  select (4) F/8 scale0 A/8 -> 2, 16, 480 ms
	 *   back (3) scale0 B/4 -> 1, 16, 480 ms;  start (9) scale0 C G# D A# E (1/16 dotted = 6) scale1 C/8 -> 6, 38
	 *   win (12) scale0 G/16 scale1 G/8. rest/4 G/4 rest/4 G/4 rest/4 scale2 G/2 -> 5, 128, 3840 ms
	 *   music (122, split by a throwaway script): 34 scales, 87 notes: 82 1/16, three 1/4, 1/8, 1/2 -> 87, 416
	 */
	private static final int[][] EXPECTED = { // note-ons, milliseconds at 125 bpm
			{ 3, 960 }, { 3, 960 }, { 2, 480 }, { 1, 480 }, { 6, 1140 }, { 5, 3840 }, { 87, 12480 } };

	/**
	 * An empty GameScreen is made only to read its ringtone arrays.
	 */
	private static byte[][] ringtones() {
		GameScreen screen = new GameScreen() {
			public void onPause(boolean b) {} public boolean tick() { return false; }
			public void renderScreen(Graphics g) {} public void onKeyEvent(int key, boolean b) {}
			public void onPointerEvent(int x, int y) {}
		};
		return new byte[][] { screen.soundBeepData, screen.soundMoveData, screen.soundSelectData,
				screen.soundBackData, screen.soundStartData, screen.soundWinData, screen.soundMusicData };
	}

	/** Checks a toMidi file's header, tempo event and end of track; returns (pitch or -1 = rest, ticks) pairs. */
	private static int[] notes(byte[] midi) {
		// The 14-byte MThd chunk, "MTrk" and the 4-byte length take 22 bytes; the rest is the
		// track.
		int len = midi.length - 22; // MThd, 6, format 0, one track, 16 ticks per quarter, MTrk, length, tempo
		// The high two length bytes must be 0, so a track over 65535 bytes fails; tempo 07 53 00
		// is 480000 us per quarter.
		assertArrayEquals(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 16, 'M', 'T', 'r', 'k', 0, 0,
				(byte) ( len >> 8 ), (byte) len, 0, -1, 0x51, 3, 7, 0x53, 0 }, Arrays.copyOf(midi, 29));
		int[] pairs = new int[midi.length];
		for (int pos = 29, n = 0;; pos += 3) {
			// A byte with bit 7 set (negative as a Java byte) continues the delta: 0x81 0x00 gives
			// 128.
			int delta = midi[pos] & 0x7F; // variable length
			while (midi[pos++] < 0) {
				delta = delta << 7 | midi[pos] & 0x7F;
			}
			// A delay before a note off is that note's length; any other delay is a rest.
			if (delta > 0 && midi[pos] != (byte) 0x80) { // a rest: a delay before a note on or the end
				pairs[n++] = -1;
				pairs[n++] = delta;
			}
			// A note on with velocity 0 is not counted, and n % 2 == 0 means no note is still
			// open.
			if (midi[pos] == (byte) 0x90 && midi[pos + 2] > 0 && n % 2 == 0) { // note on, channel 0
				pairs[n++] = midi[pos + 1];
			} else if (midi[pos] == (byte) 0x80 && n % 2 == 1 && midi[pos + 1] == pairs[n - 1]) { // its note off
				pairs[n++] = delta;
			} else {
				// Anything else must be the end-of-track event and the last 3 bytes.
				assertArrayEquals("end of track", new byte[] { -1, 0x2F, 0 }, Arrays.copyOfRange(midi, pos, pos + 3));
				assertEquals(midi.length, pos + 3);
				return Arrays.copyOf(pairs, n);
			}
		}
	}

	@Test
	public void decodesEachGameRingtone() {
		byte[][] tones = ringtones();
		for (int t = 0; t < tones.length; t++) {
			int[] notes = notes(SoundPlayer.toMidi(tones[t]));
			int count = 0, ticks = 0;
			for (int i = 0; i < notes.length; i += 2) {
				count += notes[i] < 0 ? 0 : 1;
				ticks += notes[i + 1];
			}
			assertEquals("notes of tone " + t, EXPECTED[t][0], count);
			// At 16 ticks per quarter and 125 bpm, 32 ticks give 32 * 60000 / 2000 = 960 ms.
			assertEquals("ms of tone " + t, EXPECTED[t][1], ticks * 60000 / (16 * 125));
		}
		int[][] notes = { { 65, 4, -1, 8, 65, 4, 72, 16 }, { 77, 8, 73, 8, 69, 16 }, // pitch 60 + 12 * scale + value - 1
				{ 60, 6, 68, 6, 62, 6, 70, 6, 64, 6, 72, 8 }, // (scale 1 before any scale change, as in move), ticks
				{ 67, 4, 79, 12, -1, 16, 79, 16, -1, 16, 79, 16, -1, 16, 91, 32 } }; // of beep, move, start, win
		assertArrayEquals(notes, new int[][] { notes(SoundPlayer.toMidi(tones[0])), notes(SoundPlayer.toMidi(tones[1])),
				notes(SoundPlayer.toMidi(tones[4])), notes(SoundPlayer.toMidi(tones[5])) });
	}

	@Test
	public void refusesMalformedRingtones() throws Exception {
		byte[] win = ringtones()[5];
		byte[] wrongHeader = win.clone(), badInstruction = win.clone();
		wrongHeader[1] = 0x4B;
		badInstruction[7] = (byte) 0xE0; // first instruction id 111
		// These are cut short, a bare header, empty data, a changed header byte, an unknown
		// instruction and no notes.
		byte[][] bad = { Arrays.copyOf(win, win.length - 4), Arrays.copyOf(win, 5), new byte[0], wrongHeader,
				badInstruction, { 2, 74, 58, 64, 4, 0, 0, 0 } }; // last: a pattern without notes
		SoundPlayer.start(2);
		for (byte[] ringtone : bad) {
			assertThrows(Arrays.toString(ringtone), IllegalArgumentException.class, () -> SoundPlayer.toMidi(ringtone));
			// load gives -1 for each refused tone instead of throwing.
			assertEquals(-1, SoundPlayer.load(ringtone, 1, 1, true));
		}
		SoundPlayer.stop(); // the refused loads left no broken slot behind
		SoundPlayer.release();
	}
}
