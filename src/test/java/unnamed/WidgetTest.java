/*
 * Drives the emulated game with key presses and then checks the screen through static state read
 * afterwards. Each test starts from a first-run helper, presses keys and runs frames, then reads
 * positions from StateController's single instance, GameScreen rows and MathUtil text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WidgetTest {

    @Test
    public void theOptionsScreenHasItsSoftKeysInTheBottomCornersAndItsRowsOneUnderAnother() throws Exception {
        Emulator.firstRunToMainMenu();
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SELECT);
        Emulator.runUntil(7, 5);
        Emulator.frames(1);
        StateController menu = StateController.getInstance();
        assertEquals(4, menu.bottomButton.x);
        // The soft key's right edge must land at 204, and the bottom button's bottom edge at 208.
        assertEquals(204, menu.softKey.x + menu.softKey.width());
        assertEquals(208, menu.bottomButton.y + menu.bottomButton.height());
        assertEquals(menu.bottomButton.y, menu.softKey.y);
        for (int i = 1; i < GameScreen.itemsA.length; i++) {
            // Rows may not overlap. For example, a row at y 40 with height 20 needs the next row
            // at y 60 or lower.
            assertTrue(GameScreen.itemsA[i].y >= GameScreen.itemsA[i - 1].y + GameScreen.itemsA[i - 1].height());
        }
    }

    @Test
    public void aNameIsTypedIntoText208AndAnEmptyNameHidesOk() throws Exception {
        Emulator.firstRunToLanguage();
        Emulator.press(Emulator.SELECT);
        Emulator.runUntil(15, 100);
        Emulator.frames(1);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        assertEquals("B9", MathUtil.getText(MathUtil.textOffset(112, 208)));
        StateController menu = StateController.getInstance();
        assertTrue(menu.bottomButton.visible);
        // Two presses of key code -8 must empty the two-character text, and the empty text must
        // hide the bottom button.
        Emulator.press(-8);
        Emulator.press(-8);
        assertEquals("", MathUtil.getText(MathUtil.textOffset(112, 208)));
        assertFalse(menu.bottomButton.visible);
    }
}
