/*
 * Starts events with Emulator.startEvent and checks the in-game menu, reached with the left soft
 * key. It covers the menu's effect on the event clock, canvas interruptions through hideNotify and
 * showNotify, a toggle saved from the menu, and the quit path with its confirmation. Assertions
 * read the engine state from MathUtil and event fields such as countdown and elapsed from the
 * current screen.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class InGameMenuTest {

    @Test
    public void pausingStopsTheEventClockAndResumingGoesOnFromTheSameValue() throws Exception {
        Emulator.startEvent(0);
        Track track = (Track) GameScreen.currentScreen;
        Emulator.press('5');
        Emulator.frames(8);
        // The left soft key opens the menu, and 500 frames later the state is still 43, so the
        // menu holds without input.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.frames(500);
        assertEquals(43, MathUtil.getState());
        // Resuming starts a countdown: it reads 3 after four frames and 2 after three more.
        Emulator.press(Emulator.SELECT);
        Emulator.frames(4);
        assertEquals(3, track.countdown);
        Emulator.frames(3);
        assertEquals(2, track.countdown);
        Emulator.frames(60);
        int elapsed = track.elapsed;
        // An interruption while the event is running brings back the same menu state, and the
        // clock stays at the value taken before it.
        Emulator.canvas.hideNotify();
        Emulator.canvas.showNotify();
        Emulator.frames(500);
        assertEquals(43, MathUtil.getState());
        assertEquals(elapsed, track.elapsed);
        // One key press advances the emulator by one frame. Elapsed grows by exactly one FRAME, so
        // none of the 500 paused frames is counted.
        Emulator.press(Emulator.SELECT);
        assertEquals(elapsed + Emulator.FRAME, track.elapsed);
    }

    @Test
    public void aLongInterruptionLeavesTheBobsleighRunAsItWouldHaveGone() throws Exception {
        // One 208 by 208 ARGB buffer per run: run 0 is uninterrupted and run 1 is interrupted.
        // Both get the same 60 UP presses, 100 frames, SELECT and 100 more frames.
        int[][] screens = new int[2][208 * 208];
        for (int pause = 0; pause < 2; pause++) {
            Emulator.startEvent(3);
            for (int i = 0; i < 60; i++) {
                Emulator.press(Emulator.UP);
            }
            Emulator.frames(100);
            if (pause == 1) {
                Emulator.canvas.hideNotify();
                Emulator.canvas.hideNotify(); // a phone may report it twice: pauseApp and the canvas
                // The 1000 frames inside the interruption must not advance the run. Otherwise the
                // final pictures would differ.
                Emulator.frames(1000);
            }
            Emulator.press(Emulator.SELECT);
            Emulator.frames(100);
            Image image = Image.createImage(208, 208);
            GameScreen.currentScreen.renderScreen(image.getGraphics());
            image.getRGB(screens[pause], 0, 208, 0, 0, 208, 208);
        }
        // Identical pixels in both renders mean the interruption left no trace in the run.
        assertArrayEquals(screens[0], screens[1]);
    }

    @Test
    public void aToggleChangedInTheMenuIsSavedWhileTheEventWaitsAndStaysAfterARestart() throws Exception {
        Emulator.startEvent(2);
        boolean sound = GameScreen.soundOn;
        // Opening the menu and going down three rows reaches the toggle that RIGHT flips. The
        // final check shows it is the sound setting.
        Emulator.press(Emulator.LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.RIGHT);
        // The right soft key leaves the menu back to state 42, where the event waits before its
        // screen, a RunnerScreen, appears.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(42, MathUtil.getState());
        Emulator.runUntil(20, 5);
        assertTrue(GameScreen.currentScreen instanceof RunnerScreen);
        Emulator.restartToMainMenu();
        assertEquals(!sound, GameScreen.soundOn);
    }

    @Test
    public void quitAsksFirstThenEndsInThePlayMenuWithTheEventReleased() throws Exception {
        Emulator.startEvent(1);
        // Event 1 holds image set 9 while running, so the checks at the end can show it is freed.
        assertNotNull(MathUtil.loadImages(9));
        Emulator.press(Emulator.LEFT_SOFT);
        // UP wraps to the quit row, and SELECT asks for confirmation (state 45). DOWN then SELECT
        // answers no and returns to the menu (43).
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SELECT);
        assertEquals(45, MathUtil.getState());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        assertEquals(43, MathUtil.getState());
        // This key sequence ends in state 42 and then in state 8 with the state controller as the
        // screen. Section 26 must be unloaded and set 9 released by then.
        for (int key : new int[] { Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT, Emulator.UP,
            Emulator.UP, Emulator.UP, Emulator.UP, Emulator.SELECT, Emulator.SELECT }) {
            Emulator.press(key);
        }
        assertEquals(42, MathUtil.getState());
        Emulator.runUntil(8, 5);
        assertSame(StateController.getInstance(), GameScreen.currentScreen);
        assertFalse(MathUtil.isLoaded(0, 26));
        assertNull(MathUtil.loadImages(9));
    }
}
