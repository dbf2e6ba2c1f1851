/*
 * Checks how FontSheet.wrapText, on a font read from bytes with no image, splits text by pixel
 * width at spaces, at newlines and inside words too long for a line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Word wrapping, with a font of ASCII 32..126 each 5 px wide and no image.
 */
public class FontSheetTest {

    /**
     * Each of the 95 chars from 32 gets a width of 5.
     */
    static FontSheet font() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(10);
        out.writeByte(2);
        out.writeByte(0);
        out.writeShort(32);
        out.writeShort(95);
        for (int i = 0; i < 95; i++) {
            out.writeByte(5);
        }
        return new FontSheet(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
    }

    /**
     * Appends a '|' after each wrapped line, so an empty result gives an empty string.
     */
    private static String wrap(String text, int width) throws IOException {
        char[][] lines = font().wrapText(text.toCharArray(), width);
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            result.append(lines[i]).append('|');
        }
        return result.toString();
    }

    @Test
    public void wrapsAtSpacesBreaksAndLongWords() throws IOException {
        // At 5 px per char, 35 px fits "aaa bbb" exactly, so "ccc" goes to the next line.
        assertEquals("aaa bbb|ccc|", wrap("aaa bbb ccc", 35));
        assertEquals("aaa|bbb ccc|", wrap("aaa\nbbb ccc", 100));
        // 20 px holds 4 chars, so a 10-char word splits into 4, 4 and 2.
        assertEquals("aaaa|aaaa|aa|", wrap("aaaaaaaaaa", 20));
        assertEquals("", wrap("", 20));
        assertEquals("a\u00e9a|", wrap("a\u00e9a", 15));
        assertEquals(12, font().height + font().padding);
        assertEquals(1, new FontSheet(null, null).height);
    }
}
