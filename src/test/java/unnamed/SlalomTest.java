package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Slalom (Track, level 41) played from the menu to its result, rank and saved records. */
public class SlalomTest {

    static void to(int keyCode, int state) {
        Emulator.press(keyCode);
        // Waits up to 100 frames for the state, so a wrong key fails here.
        Emulator.runUntil(state, 100);
    }

    /** Fire, then plays to the stop and any key; steering (when asked) tilts towards the next gate's centre. */
    static Track run(boolean steer) {
        Track t = (Track) GameScreen.currentScreen;
        Emulator.press(Emulator.SELECT);
        int held = 0;
        // The run ends when the event leaves the screen; 6000 frames is the limit.
        for (int i = 0; GameScreen.currentScreen == t; i++) {
            assertTrue("the run ends", i < 6000);
            int key = 0;
            for (int s = t.segmentIndex; steer && s < Track.SEGMENTS.length; s++) {
                int[] g = Track.SEGMENTS[s];
                // A segment with g[2] set has a gate, and only the first one ahead is steered for.
                if (g[2] != 0) {
                    // The wanted tilt is 4 minus the distance to the gate's centre in steps of 30,
                    // clamped to 0..8; a centre 90 away gives 1.
                    int want = 4 - Math.max(-4, Math.min(4, ((g[0] + g[1]) / 2 - t.offsetX3) / 30));
                    // The key stays held until tilt equals want, then is released.
                    key = t.tilt > want ? Emulator.RIGHT : t.tilt < want ? Emulator.LEFT : 0;
                    break;
                }
            }
            if (key != held) {
                if (held != 0) Emulator.canvas.keyReleased(held);
                if (key != 0) Emulator.canvas.keyPressed(key);
                held = key;
            }
            // At speed 0 the skier has stopped, and SELECT is the "any key" that ends the run.
            if (t.speed == 0) Emulator.press(Emulator.SELECT); else Emulator.frames(1);
        }
        Emulator.runUntil(13, 10);
        return t;
    }

    @Test
    public void steeredRunBeatsStraightRunThatMissesGatesAndIsRankedAndSaved() throws Exception {
        Emulator.startEvent(0); // slalom, with its instructions the first time
        Track steered = run(true); // 1 of 58 gates missed (the chicane at segments 50-52): 163.70 s, 3000 points
        int time = GameScreen.playerScores[0], points = GameScreen.lastDelta, rank = GameScreen.newRank;
        assertTrue("steered run ranked: " + time, rank > 0 && time > 120000);
        assertEquals("split records (slots 39/40) lowered", steered.stopTimeA, GameScreen.readSplitRecord1());
        assertEquals(steered.stopTimeB, GameScreen.readSplitRecord2());
        to(Emulator.LEFT_SOFT, 18); // saves the table, then "Retry?"
        to(Emulator.SELECT, 20); // Yes
        run(false); // straight down: misses the gates off the centre line, 303.72 s, 600 points
        // A lower time is better here, so the straight run must take longer.
        assertTrue("time " + time + " < " + GameScreen.playerScores[0], time < GameScreen.playerScores[0]);
        assertTrue("points " + points + " > " + GameScreen.lastDelta, points > GameScreen.lastDelta);
        // Only the first split record is checked after the slower run.
        assertEquals("slower splits leave the records", steered.stopTimeA, GameScreen.readSplitRecord1());

        Emulator.restartToMainMenu(); // the steered time stands in the saved table of 41
        Emulator.press(Emulator.DOWN);
        to(Emulator.SELECT, 11);
        to(Emulator.SELECT, 12);
        assertEquals(String.valueOf(time), GameScreen.highScoreTable[rank - 1][2]);
    }
}
