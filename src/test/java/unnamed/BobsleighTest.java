package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/** Bobsleigh (RaceView, level 44) played from the main menu with the keys, both heats, to its result and rank. */
public class BobsleighTest {

    static int seen(String name) throws Exception { // what the player sees: the sled's lean, its swing, the target
        Field f = RaceView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(GameScreen.currentScreen);
    }

    /** Plays the event from a first start; steering holds LEFT/RIGHT towards the target, damping the swing. */
    static int play(boolean steer) throws Exception {
        Emulator.startEvent(3);
        int held = 0;
        for (int i = 0; GameScreen.currentScreen instanceof RaceView; i++) {
            assertTrue("the event ends", i < 5000);
            // Error is the target minus the lean minus the swing. The dead zone of ±5 keeps the
            // key from flipping every frame.
            int err = steer ? seen("targetLean") - seen("lean") - seen("turnRate") : 0, key = err > 5 ? Emulator.RIGHT : err < -5 ? Emulator.LEFT : 0;
            // On a change, release the old key first so only one direction is ever held.
            if (key != held && held != 0) Emulator.canvas.keyReleased(held);
            if (key != held && key != 0) Emulator.canvas.keyPressed(key);
            held = key;
            Emulator.press(Emulator.UP); // pushes at the start; the key that ends each heat
        }
        assertEquals("rank screen", 13, MathUtil.getState());
        return GameScreen.playerScores[0];
    }

    @Test
    public void steeredRunBeatsACrashAndItsRankIsSaved() throws Exception {
        int crashed = play(false), crashPoints = GameScreen.lastDelta;
        int steered = play(true), rank = GameScreen.newRank;
        // A lower time is the better result: the steered run must stay above 60000 and finish
        // below the crashed one.
        assertTrue("steered time " + steered + " < crash " + crashed, 60000 < steered && steered < crashed);
        assertTrue("points " + GameScreen.lastDelta + " > " + crashPoints, GameScreen.lastDelta > crashPoints);
        assertTrue("ranked", rank > 0);
        Emulator.press(Emulator.SELECT); // OK: the table is saved
        Emulator.runUntil(18, 100);
        Emulator.restartToMainMenu();
        // loadScoreTable reads the table of currentLevel, so the level is set again after the
        // restart.
        GameScreen.currentLevel = 44;
        GameScreen.loadScoreTable();
        // Rank is 1-based, and column 2 holds the time as text.
        assertEquals("saved in the 44 table", String.valueOf(steered), GameScreen.highScoreTable[rank - 1][2]);
    }
}
