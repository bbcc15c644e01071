/*
 * Checks the main-menu flows that outlast a restart: the first-run choice of language, name and
 * flag, an option switched off, and a toggle read from storage. It also checks the exit
 * confirmation, and a resume screen after an interruption that returns to the same menu. Restart
 * tests set values, call Emulator.restartToMainMenu and read them back from GameScreen, so they
 * pass only if each value was written to its store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MenuTest {

    @Test
    public void theFirstRunAsksLanguageNameAndFlagOnceAndARestartKeepsThem() throws Exception {
        Emulator.firstRunToLanguage();
        // Two DOWNs select language index 2. After the restart, the "Play" text reads "Spielen".
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.runUntil(15, 10);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SELECT);
        Emulator.runUntil(14, 10);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.runUntil(5, 10);
        // The flag frame is recorded before the restart, because the test does not choose it.
        int flag = GameScreen.playerFlags[0].currentFrame;

        Emulator.restartToMainMenu();
        assertEquals(2, GameScreen.languageIndex);
        assertEquals("Spielen", MathUtil.getText(MathUtil.textOffset(112, 16)));
        // trim removes any padding stored with the name before comparing it with "A".
        assertEquals("A", GameScreen.playerNames[0].trim());
        assertEquals(flag, GameScreen.playerFlags[0].currentFrame);
    }

    @Test
    public void anOptionSwitchedOffIsStillOffAfterARestart() throws Exception {
        Emulator.firstRunToMainMenu();
        // Three DOWNs and SELECT open the options screen (state 7). LEFT on the third row switches
        // hints off at once, before leaving.
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SELECT);
        Emulator.runUntil(7, 5);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        assertFalse(GameScreen.hintsEnabled);
        // The right soft key goes through state 21 back to the main menu (5), and that is where
        // the option must be saved.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.runUntil(21, 2);
        Emulator.runUntil(5, 10);

        Emulator.restartToMainMenu();
        assertFalse(GameScreen.hintsEnabled);
    }

    @Test
    public void aSaveSlotThatFailedToReadReadsWhatIsWrittenToItLater() throws Exception {
        Emulator.wipeStores();
        RmsStore language = new RmsStore(3);
        assertEquals(0, language.readInt(3)); // no store yet: the read fails
        // Writing after a failed read must still create the value, so the next read returns 2 and
        // not 0.
        language.writeInt(3, 2);
        assertEquals(2, language.readInt(3));
    }

    @Test
    public void theExitConfirmationsNoKeepsTheGameRunningAndYesStartsTheExit() throws Exception {
        Emulator.firstRunToMainMenu();
        // The right soft key asks for confirmation (state 6). DOWN then SELECT picks No, and state
        // 5 must hold for ten more frames.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.runUntil(6, 5);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.runUntil(5, 5);
        Emulator.frames(10);
        assertEquals(5, MathUtil.getState());
        // UP then SELECT reaches the confirmation again. SELECT on its first row (Yes) moves to
        // state 4.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SELECT);
        Emulator.runUntil(6, 5);
        Emulator.press(Emulator.SELECT);
        assertEquals(4, MathUtil.getState());
    }

    @Test
    public void anInterruptionInAMenuShowsTheResumeScreenAndReturnsToThatMenu() throws Exception {
        Emulator.firstRunToMainMenu();
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SELECT);
        Emulator.runUntil(25, 5);
        // An interruption in menu 25 leads to state 39. After showNotify it stays there until a
        // key is pressed, and SELECT returns to 25.
        Emulator.canvas.hideNotify();
        Emulator.runUntil(39, 2);
        Emulator.canvas.showNotify();
        Emulator.frames(5);
        assertEquals(39, MathUtil.getState());
        Emulator.press(Emulator.SELECT);
        Emulator.runUntil(25, 2);
    }
}
