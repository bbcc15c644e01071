package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Ski jump (RunnerScreen, level 43) played from the menu to its result, rank and saved table, with the keys. */
public class SkiJumpTest {

    static RunnerScreen jumper() {
        return (RunnerScreen) GameScreen.currentScreen;
    }

    /**
     * The cap of 2000 frames makes a jump stuck in one state fail and name that state.
     */
    static void frameUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("stuck in RunnerScreen state " + jumper().state, i < 2000);
            Emulator.frames(1);
        }
    }

    /** One jump: 5 to start, 5 held on the table and let go before its edge, left/right against the lean
     *  (or right held all the way), 5 to land; returns the jump's points from the judges' board, then a key. */
    static int jump(boolean takeOff, boolean balance, boolean telemark) {
        Emulator.frames(60);
        Emulator.press('5');
        // Take-off is timed only from state 3 on.
        frameUntil(() -> jumper().state == 3);
        if (takeOff) {
            Emulator.canvas.keyPressed('5');
            // '5' stays held until segment 214; a jump without take-off never presses it.
            frameUntil(() -> jumper().segment >= 214);
            Emulator.canvas.keyReleased('5');
        }
        int held = 0;
        while (jumper().state < 6) {
            int lean = jumper().lateralOffset;
            // Balancing presses against a lean beyond 6 either way and releases inside it; without
            // balance RIGHT is held throughout.
            int key = !balance ? Emulator.RIGHT : lean > 6 ? Emulator.LEFT : lean < -6 ? Emulator.RIGHT : 0;
            // Keys change only on a new choice, so a held key stays down across frames.
            if (key != held) {
                if (held != 0) Emulator.canvas.keyReleased(held);
                if (key != 0) Emulator.canvas.keyPressed(key);
                held = key;
            }
            // In state 5, '5' is pressed each frame until the landing counts as a telemark.
            if (telemark && jumper().state == 5 && !jumper().telemarked) Emulator.press('5'); else Emulator.frames(1);
        }
        if (held != 0) Emulator.canvas.keyReleased(held);
        frameUntil(() -> jumper().finished);
        assertEquals("a fall unless balanced with a telemark", !(balance && telemark), jumper().fell);
        int points = jumper().scoreTotal;
        Emulator.press('5'); // next jump, or the result after the second
        return points;
    }

    @Test
    public void aTimedTakeOffAndTelemarkOutscoreFallsAndTheResultIsRankedAndSaved() throws Exception {
        Emulator.startEvent(2); // ski jump, with its instructions the first time

        int good1 = jump(true, true, true);
        int good2 = jump(true, true, true);
        Emulator.runUntil(13, 50);
        int goodTotal = GameScreen.playerScores[0], goodPoints = GameScreen.lastDelta, rank = GameScreen.newRank;
        assertEquals(good1 + good2, goodTotal);
        assertTrue("ranked in the 43 table: " + goodTotal, rank > 0);
        // The total is shown in tenths, e.g. 1234 as "123.4", in one of three rows chosen by the
        // rank.
        assertEquals(goodTotal / 10 + "." + goodTotal % 10, MathUtil.getText(MathUtil.textOffset(112, 81 + (rank - 1) % 3)));

        Emulator.press(Emulator.SELECT); // saves the table, then Retry? Yes
        Emulator.runUntil(18, 50);
        Emulator.press(Emulator.SELECT);
        Emulator.runUntil(20, 20);
        int fall1 = jump(true, false, true);
        // No take-off and no telemark make a fall, and it must score less than the good jumps.
        int fall2 = jump(false, true, false);
        Emulator.runUntil(13, 50);
        assertTrue(good1 > fall1 && good2 > fall2);
        assertEquals(fall1 + fall2, GameScreen.playerScores[0]);
        assertTrue(goodPoints > GameScreen.lastDelta);

        Emulator.restartToMainMenu(); // after a restart, High scores -> Ski jump shows the saved table
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.runUntil(12, 20);
        assertEquals(43, GameScreen.currentLevel);
        // Column 2 of the table holds the score as a plain number.
        assertEquals(String.valueOf(goodTotal), GameScreen.highScoreTable[rank - 1][2]);
    }
}
