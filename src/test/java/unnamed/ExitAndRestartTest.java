package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issues 3 and 6: Exit asks first, yes ends the MIDlet, and what was saved is there after a new start. */
public class ExitAndRestartTest {

    @Test
    public void exitAsksThenEndsAndSavedDataSurvivesARestart() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        assertFalse(Game.soundEnabled);
        // The cheat code typed in a menu unlocks achievement 0; time trial on hard sets the difficulty.
        String code = "020783";
        for (int i = 0; i < code.length(); i++) {
            GameHarness.press(code.charAt(i));
        }
        assertTrue(Game.achievements[0]);
        GameHarness.press(GameHarness.UP); // its 8 moved the cursor down to the second item
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(13, 5000);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(26, 5000);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(16, 5000));
        assertEquals(1, Game.difficulty);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(26, 5000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(13, 5000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitState(5, 5000));

        for (int i = 0; i < 5; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue("exit asks", GameHarness.waitState(9, 5000));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("no stays in the menu", GameHarness.waitState(5, 5000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(9, 5000));
        Object first = GameHarness.midlet;
        GameHarness.press(GameHarness.FIRE);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == first; i++) {
            Thread.sleep(50);
        }
        assertNotSame("yes ends the MIDlet", first, MIDletBridge.getCurrentMIDlet());

        // A new start reads the record store again.
        Game.achievements[0] = false;
        Game.difficulty = 0;
        GameHarness.restart();
        GameHarness.toMainMenu(false);
        assertTrue(Game.achievements[0]);
        assertEquals(1, Game.difficulty);
    }
}
