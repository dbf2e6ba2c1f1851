package unnamed;

/**
 * Queue of key events, filled by the canvas on the UI thread and read by the game thread.
 * Each key is turned into the char the game's handlers switch on: '\0' left soft key,
 * '\u0001' right soft key, '\u0002' fire, '\u0003'..'\u0006' left, right, up, down, and the
 * digits, '*' and '#' as themselves. Keys with no char are dropped.
 */
public class KeyEventQueue {

    public volatile boolean hasKeys;
    /**
     * 0 when the event just read was a press, else the key code of the released key; -1 when
     * there was nothing to read.
     */
    public int releasedKeyCode;
    private final char[] keys = new char[32];
    private final int[] releaseCodes = new int[32];
    private int head;
    private int count;

    public void pressKey(int keyCode) {
        add(keyCode, 0);
    }

    public void releaseKey(int keyCode) {
        add(keyCode, keyCode);
    }

    private synchronized void add(int keyCode, int releaseCode) {
        char key = toChar(keyCode);
        if (key == '\uffff' || count == keys.length) {
            return;
        }
        int tail = (head + count) % keys.length;
        keys[tail] = key;
        releaseCodes[tail] = releaseCode;
        count++;
        hasKeys = true;
    }

    public synchronized char readKey() {
        if (count == 0) {
            // The queue was emptied by another thread: read as a release, which every caller skips.
            releasedKeyCode = -1;
            return '\0';
        }
        char key = keys[head];
        releasedKeyCode = releaseCodes[head];
        head = (head + 1) % keys.length;
        count--;
        hasKeys = count > 0;
        return key;
    }

    public synchronized void reset() {
        head = 0;
        count = 0;
        hasKeys = false;
        releasedKeyCode = 0;
    }

    /**
     * MIDP key code to the game's char, or '\uffff' for a key the game does not use. The codes of
     * the soft keys, fire and the directions are those of MicroEmulator's default device.
     */
    static char toChar(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
            return (char) keyCode;
        }
        switch (keyCode) {
            case -6:
                return '\0';
            case -7:
                return '\u0001';
            case -5:
                return '\u0002';
            case -3:
                return '\u0003';
            case -4:
                return '\u0004';
            case -1:
                return '\u0005';
            case -2:
                return '\u0006';
            default:
                return '\uffff';
        }
    }
}
