package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Issues 4, 6 and 8: every screen a player reaches from the main menu without racing opens with
 * its own content, draws without throwing and finds its resources; options switch sound on and off.
 */
public class ScreensTest {

    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;
    private int[] last = new int[240 * 320];

    @Test
    public void walksTheMenusWithoutRacing() throws Exception {
        final PrintStream out = System.out, err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        OutputStream tee = new OutputStream() {
            public void write(int b) throws IOException {
                log.write(b);
                out.write(b);
            }
        };
        System.setOut(new PrintStream(tee, true));
        System.setErr(new PrintStream(tee, true));
        try {
            walk();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // A machine without a sound line makes the emulator print its MIDI failure; nothing else may.
        String[] lines = log.toString().split("\n");
        for (int i = 0; i < lines.length; i++) {
            assertFalse(lines[i], lines[i].indexOf("Missing") >= 0 || (lines[i].indexOf("Exception") >= 0
                    || lines[i].indexOf("Error") >= 0) && lines[i].indexOf("Midi") < 0 && lines[i].indexOf("SourceDataLine") < 0);
        }
    }

    private void walk() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(true);
        shows("main menu", 5, 200);
        assertEquals(Game.texts[5], GameRenderer.menuItems[0]);

        // Help and About: text panels that scroll down, fire goes back.
        focus(3);
        go(FIRE, 12, "help");
        assertEquals(Game.texts[150], GameRenderer.messageText);
        assertTrue(GameRenderer.textLineCount > 9);
        GameHarness.press(DOWN);
        assertTrue("help scrolls down", GameRenderer.textFirstLine > 0);
        shows("help scrolled", 12, 200);
        go(FIRE, 5, "main menu");
        focus(4);
        go(FIRE, 12, "about");
        assertEquals(Game.texts[182], GameRenderer.messageText);
        go(FIRE, 5, "main menu");

        // Options: fire on the first item switches sound, on the second vibration; each label follows.
        focus(2);
        go(FIRE, 14, "options");
        assertTrue(GameRenderer.menuItems[0].endsWith(Game.texts[249]));
        GameHarness.press(FIRE);
        shows("sound off", 14, 20);
        assertFalse(Game.soundEnabled);
        assertTrue(GameRenderer.menuItems[0].endsWith(Game.texts[250]));
        GameHarness.press(FIRE);
        shows("sound on", 14, 20);
        assertTrue(Game.soundEnabled);
        assertTrue(GameRenderer.menuItems[0].endsWith(Game.texts[249]));
        focus(1);
        boolean vibrate = Game.vibrateEnabled;
        GameHarness.press(FIRE);
        shows("vibration", 14, 20);
        assertEquals(!vibrate, Game.vibrateEnabled);
        assertTrue(GameRenderer.menuItems[1].endsWith(Game.texts[vibrate ? 250 : 249]));
        go(BACK, 5, "main menu");

        // Achievements: the list and one achievement's detail.
        focus(1);
        go(FIRE, 50, "achievements");
        go(FIRE, 51, "achievement detail");
        go(BACK, 50, "achievements");
        go(BACK, 5, "main menu");

        // Championship: new one, difficulty, car, map, circuit, setup, then back out and quit it.
        focus(0);
        go(FIRE, 13, "mode menu");
        go(FIRE, 40, "championship menu");
        assertEquals(Game.texts[16], GameRenderer.menuItems[0]);
        go(FIRE, 26, "difficulty");
        go(FIRE, 17, "car");
        go(FIRE, 45, "championship map");
        go(FIRE, 43, "championship circuit");
        go(FIRE, 15, "setup");
        go(BACK, 43, "championship circuit");
        go(BACK, 45, "championship map");
        go(BACK, 25, "quit championship");
        go(FIRE, 5, "main menu");

        // Time trial: difficulty, circuit select, local ranking and its download prompt, car, setup.
        focus(0);
        go(FIRE, 13, "mode menu");
        focus(1);
        go(FIRE, 26, "difficulty");
        go(FIRE, 16, "circuit select");
        go(RIGHT, 16, "next circuit");
        assertEquals(1, GameRenderer.optionIndex);
        go(LEFT, 16, "previous circuit");
        assertEquals(0, GameRenderer.optionIndex);
        go(FIRE, 21, "ranking");
        go(RIGHT, 60, "download prompt");
        go(BACK, 21, "ranking");
        go(GameHarness.SOFT_LEFT, 17, "car");
        go(FIRE, 15, "setup");
        go(BACK, 17, "car");
        go(BACK, 21, "ranking");
        go(BACK, 16, "circuit select");
        go(BACK, 13, "mode menu");
        go(BACK, 5, "main menu");

        // Exit asks first; no stays.
        focus(GameRenderer.menuItems.length - 1);
        go(FIRE, 9, "exit confirm");
        go(BACK, 5, "main menu");
    }

    /** Moves the menu cursor to the item. */
    private static void focus(int item) throws InterruptedException {
        for (int i = 0; i < 10 && GameRenderer.focusIndex != item; i++) {
            GameHarness.press(GameRenderer.focusIndex < item ? DOWN : UP);
        }
        assertEquals(item, GameRenderer.focusIndex);
    }

    private void go(int key, int state, String screen) throws InterruptedException {
        GameHarness.press(key);
        shows(screen, state, 200);
    }

    /** The game reached the state, still runs, and its frame differs from the last one in more pixels than given. */
    private void shows(String screen, int state, int pixels) throws InterruptedException {
        assertTrue(screen + " (state " + Game.gameState + ")", GameHarness.waitState(state, 5000));
        Thread.sleep(100);
        assertTrue(screen + " drew without throwing", GameHarness.running());
        int[] now = GameHarness.frame.getRGB(0, 0, 240, 320, null, 0, 240);
        int changed = 0;
        for (int i = 0; i < now.length; i++) {
            if (now[i] != last[i]) {
                changed++;
            }
        }
        assertTrue(screen + " shows something new: " + changed + " pixels", changed > pixels);
        last = now;
    }
}
