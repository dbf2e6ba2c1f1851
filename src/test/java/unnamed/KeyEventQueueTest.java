package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The key codes of MicroEmulator's default device turn into the chars Game's handlers switch on.
 */
public class KeyEventQueueTest {

    private final KeyEventQueue queue = new KeyEventQueue();

    @Test
    public void mapsKeysAndMarksReleases() {
        int[] codes = {-6, -7, -5, -3, -4, -1, -2, 48, 50, 55, 57, 42, 35};
        String chars = "\0\u0001\u0002\u0003\u0004\u0005\u0006";
        for (int i = 0; i < codes.length; i++) {
            queue.pressKey(codes[i]);
            queue.releaseKey(codes[i]);
            char expected = i < chars.length() ? chars.charAt(i) : (char) codes[i];
            assertEquals(expected, queue.readKey());
            assertEquals(0, queue.releasedKeyCode);
            assertEquals(expected, queue.readKey());
            assertEquals(codes[i], queue.releasedKeyCode);
            assertFalse(queue.hasKeys);
        }
    }

    @Test
    public void dropsUnusedKeysAndEmptiesOnReset() {
        queue.pressKey(-8);
        queue.pressKey(65);
        assertFalse(queue.hasKeys);
        queue.pressKey(53);
        queue.releaseKey(53);
        assertTrue(queue.hasKeys);
        queue.readKey();
        queue.reset();
        assertFalse(queue.hasKeys);
        assertEquals(0, queue.releasedKeyCode);
    }
}
