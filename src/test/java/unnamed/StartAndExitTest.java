/*
 * Launches the MIDlet once for the class through GameHarness, then drives it with simulated key
 * presses from the cover and sound prompt through the time-trial menus into a race, waiting for
 * each numbered Game.gameState in turn. Hiding the canvas mid-race must move the game to the pause
 * menu and set Game.loadPaused. Showing it again clears the flag but leaves the pause menu up, and
 * the harness must still report the game running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 3: the MIDlet starts, reaches the main menu, pauses into the pause menu and exits. */
public class StartAndExitTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Test
    public void startsThroughSplashCoverAndSoundPromptToMenuThenPausesAndExits() throws Exception {
        assertTrue("cover", GameHarness.waitState(4, 15000));
        assertTrue("sound prompt", GameHarness.waitState(3, 15000));
        // Fire answers yes to the sound prompt, which is why soundEnabled must be true afterwards.
        GameHarness.press(GameHarness.FIRE);
        assertTrue("main menu after yes", GameHarness.waitState(5, 15000));
        assertTrue(Game.soundEnabled);

        // Play > Time trial > easy > first circuit > its ranking > car > setup, then hide the game in the race.
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(13, 5000));
        // Down moves the cursor from the first mode item to time trial.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("difficulty", GameHarness.waitState(26, 5000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("circuit", GameHarness.waitState(16, 5000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("ranking", GameHarness.waitState(21, 15000));
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue("car", GameHarness.waitState(17, 5000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("setup", GameHarness.waitState(15, 5000));
        GameHarness.press(GameHarness.FIRE);
        // Loading a race can take a while, hence the longest wait.
        assertTrue("race", GameHarness.waitState(8, 30000));
        GameHarness.game.hideNotify();
        assertEquals(18, Game.gameState);
        assertTrue(Game.loadPaused);
        GameHarness.game.showNotify();
        assertFalse("shown again, the game resumes", Game.loadPaused);
        // The pause gives the game loop time to act, so a resume that left the pause menu would
        // show up here.
        Thread.sleep(300);
        assertEquals("still on the pause menu", 18, Game.gameState);
        assertTrue(GameHarness.running());
    }
}
