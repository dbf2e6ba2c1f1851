package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Box for typing a short text with the keypad, multi-tap style: a digit key gives the first of
 * its characters, and pressing it again within 800 ms turns the last character into the next one.
 * '*' or left deletes the last character; '#' or any other key ends the pending character.
 */
public class TextInput {

    /** Width of the box in pixels. */
    public int width;
    private FontSheet font;
    private int maxLength;
    private StringBuffer text = new StringBuffer();
    // Characters of the keys '0'..'9'. None may be '#', which separates the fields of the save.
    private String[] keys = {" 0", ".-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    private char lastKey;
    private long lastKeyTime;
    private int background;
    private int foreground;

    public TextInput(FontSheet font, int maxLength) {
        this.font = font;
        this.maxLength = maxLength;
        width = maxLength * font.charWidth('W') + 4;
    }

    /**
     * Sets the colour of the box and that of its frame and cursor.
     */
    public void setColors(int background, int foreground) {
        this.background = background;
        this.foreground = foreground;
    }

    public void setText(String s) {
        text = new StringBuffer(s == null ? "" : s);
    }

    /**
     * Sets the characters of the keys '0', '1', ... in that order.
     */
    public void setCharacters(String... perKey) {
        keys = perKey;
    }

    public void handleKey(char key) {
        long time = System.currentTimeMillis();
        int length = text.length();
        if (key >= '0' && key <= '9') {
            String chars = keys[key - '0'];
            if (key == lastKey && time - lastKeyTime < 800) {
                text.setCharAt(length - 1, chars.charAt((chars.indexOf(text.charAt(length - 1)) + 1) % chars.length()));
            } else if (length < maxLength) {
                text.append(chars.charAt(0));
            } else {
                return;
            }
            lastKey = key;
            lastKeyTime = time;
            return;
        }
        if ((key == '*' || key == '\u0003') && length > 0) {
            text.setLength(length - 1);
        }
        lastKey = 0;
    }

    public String getText() {
        return text.toString();
    }

    /**
     * Draws the box with (x, y) as its top left corner.
     */
    public void draw(Graphics g, int x, int y) {
        g.setColor(background);
        g.fillRect(x, y, width, font.height + 4);
        g.setColor(foreground);
        g.drawRect(x, y, width - 1, font.height + 3);
        char[] chars = getText().toCharArray();
        if (System.currentTimeMillis() / 500 % 2 == 0) {
            g.fillRect(x + 2 + font.stringWidth(chars, 0, chars.length), y + 2, 1, font.height);
        }
        font.drawText(g, chars, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
    }
}
