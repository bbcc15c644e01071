package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Curling (ShotGameCanvas, level 42) played from the menu with keys; the event's own fields are only read. */
public class CurlingTest {

    private static Object field(String name) throws Exception {
        Field f = ShotGameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameScreen.currentScreen);
    }

    private static int get(String name) throws Exception {
        // Reflection returns the int field boxed.
        return ((Integer) field(name)).intValue();
    }

    /** First run: Play, Single event, Curling, its instructions (23), the loading screen (10), then the event. */
    /** Waits for the aim step (10), aims with steps presses of key, then confirms aim, curl, weight and the throw. */
    private static void throwStone(int key, int steps) throws Exception {
        // '1' moves through the prompts until the aim step.
        while (get("state") != 10) {
            Emulator.press('1');
        }
        for (int i = 0; i < steps; i++) {
            Emulator.press(key);
        }
        // Four confirmations, in order: aim, curl, weight and the throw.
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.SELECT);
        }
    }

    @Test
    public void aMatchReportsTheScoresItsEndsProduced() throws Exception {
        Emulator.startEvent(1);
        int[] points = new int[2];
        int ends = 0;
        while (GameScreen.currentScreen instanceof ShotGameCanvas) {
            int state = get("state");
            if (state == 10) {
                // Shots 0 and 1 of each four go left, 2 and 3 go right, with 0 to 2 steps, so the
                // stones spread out.
                throwStone(get("shotIndex") % 4 < 2 ? Emulator.LEFT : Emulator.RIGHT, get("shotIndex") % 3);
            } else if (state == 41) {  // an end is over: the side of the stone nearest the button scores
                int[][] stones = (int[][]) field("bodies");
                long[] d = new long[8];
                int nearest = 0;
                for (int i = 0; i < 8; i++) {
                    // Positions have 10 fraction bits; the button is at y 502 in whole units.
                    int x = stones[i][0] >> 10, y = (stones[i][1] >> 10) - 502;
                    // Only stones with flag 4 equal to 1 are measured; the rest count as
                    // infinitely far.
                    d[i] = stones[i][4] == 1 ? x * x + y * y : Long.MAX_VALUE;
                    nearest = d[i] < d[nearest] ? i : nearest;
                }
                // The sides alternate by index: even stones belong to one side, odd ones to the
                // other.
                for (int i = nearest % 2; i < 8; i += 2) {  // each of its stones in the house nearer than all others
                    // In the house means within radius 38, a squared distance of at most 1444.
                    boolean counts = d[i] <= 38 * 38;
                    for (int j = 1 - nearest % 2; j < 8; j += 2) {
                        // Ties with an opposing stone do not score.
                        counts &= d[i] < d[j];
                    }
                    points[nearest % 2 == get("round") % 2 ? 0 : 1] += counts ? 1 : 0;  // the player's: i % 2 == round % 2
                }
                ends++;
                Emulator.press('1');
            } else if (state == 9 || state == 22 || state == 32) {
                Emulator.press('1');
            } else {
                Emulator.frames(1);
            }
        }
        Emulator.runUntil(27, 20);
        assertEquals(2, ends);
        assertEquals(points[0], GameScreen.playerScores[0]);
        assertEquals(points[1], GameScreen.secondScores[0]);
        // Text 194 shows the score as five characters, "0a-0b", e.g. "02-01". This holds only for
        // single-digit scores.
        assertEquals("0" + points[0] + "-0" + points[1], new String(GameScreen.textBuffer, MathUtil.textOffset(112, 194), 5));
    }

    @Test
    public void sweepingSlowsTheStoneInTheHouseViewAndTheComputerKnocksItOut() throws Exception {
        Emulator.startEvent(1);
        throwStone(Emulator.RIGHT, 5);
        while (!((Boolean) field("finished")).booleanValue()) {  // the stone passed into the house view
            Emulator.frames(1);
        }
        int[] stone = ((int[][]) field("bodies"))[0];
        int speed = stone[3];
        Emulator.press(Emulator.UP);
        // Sweeping must take more than 4% off the speed within the press's two frames.
        assertTrue(stone[3] < speed * 96 / 100);
        while (get("state") != 22) {
            Emulator.frames(1);
        }
        int y = stone[1];  // it rests in the house beside the button
        Emulator.press('1');
        while (get("state") != 32) {
            Emulator.frames(1);
        }
        // The computer's stone moved it from where it came to rest.
        assertNotEquals(y, stone[1]);
    }
}
