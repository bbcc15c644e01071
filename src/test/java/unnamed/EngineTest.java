/*
 * Drives the emulated game frame by frame through Emulator and checks three engine services: the
 * deferred state switch in MathUtil, language-dependent text lookup, and step-wise section loading
 * with its image sets. Each test calls Emulator.start first and then advances frames before
 * asserting. In the first test, Probe is installed as the current screen, so the engine's tick and
 * render calls show what MathUtil reports at each point of a frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class EngineTest {

    /** A screen that records what the engine tells it in each frame. */
    static class Probe extends GameScreen {
        String seen = "";

        public boolean tick() {
            // Appends the state, plus "u+" when that state is still flagged new during tick and
            // "u" when it is not.
            seen += MathUtil.getState() + (MathUtil.isStateNew() ? "u+ " : "u ");
            return false;
        }

        public void renderScreen(Graphics g) {
            // Render records only newness, so the expected string can show that both halves of one
            // frame agree.
            seen += MathUtil.isStateNew() ? "p+ " : "p ";
        }

        public void onPause(boolean paused) {
        }

        public void onKeyEvent(int key, boolean pressed) {
        }

        public void onPointerEvent(int dx, int dy) {
        }
    }

    @Test
    public void aStateChangeTakesEffectOnTheNextFrameAndIsNewForThatWholeFrame() throws Exception {
        Emulator.start();
        Emulator.frames(3);
        Probe probe = new Probe();
        GameScreen.currentScreen = probe;
        int before = MathUtil.getState();
        // The switch is only queued. The checks below show the old state is still reported and
        // isReady is false until a frame runs.
        MathUtil.setState(30);
        assertEquals(before, MathUtil.getState());
        assertFalse(MathUtil.isReady());
        Emulator.frames(2);
        // Trace: frame one sees state 30 as new in both tick and render ("30u+ p+ "), and frame
        // two sees it as no longer new ("30u p ").
        assertEquals("30u+ p+ 30u p ", probe.seen);
        assertTrue(MathUtil.isReady());
    }

    @Test
    public void textsFollowTheLanguage() throws Exception {
        Emulator.start();
        Emulator.frames(1);
        String english = MathUtil.getText(MathUtil.textOffset(112, 16));
        // Selecting language index 2 has no effect on texts until loadLanguage reloads them.
        GameScreen.languageIndex = 2;
        GameScreen.loadLanguage();
        String german = MathUtil.getText(MathUtil.textOffset(112, 16));
        assertEquals("Play", english);
        // The same offset must then give a non-empty text that differs from the English "Play".
        assertFalse(german.length() == 0 || german.equals(english));
    }

    @Test
    public void aSectionIsLoadedOnlyAfterItsImagesAndReleasingItFreesThem() throws Exception {
        Emulator.start();
        Emulator.frames(60);
        MathUtil.requestLoad(0, 20);
        // The step count is known before loading starts, and the image set 17 it brings is still
        // absent.
        assertEquals(4, MathUtil.loadSteps(0, 20));
        assertNull(MathUtil.loadImages(17));
        // Three frames leave the section unloaded, and the fourth completes it: one step per
        // frame, matching the 4 steps reported.
        Emulator.frames(3);
        assertFalse(MathUtil.isLoaded(0, 20));
        Emulator.frames(1);
        assertTrue(MathUtil.isLoaded(0, 20));
        assertNotNull(MathUtil.loadImages(17)[12]);
        // Releasing the section frees its images, but its step count stays 4.
        GameScreen.releaseSection(20);
        assertNull(MathUtil.loadImages(17));
        assertEquals(4, MathUtil.loadSteps(0, 20));
    }
}
