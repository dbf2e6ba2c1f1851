/*
 * Checks two Tools helpers that need no emulator: replacing every occurrence of a pattern, and
 * loadStrings, which splits UTF-8 text into a fixed count of strings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Text replacement and the reading of texts.dat. The record store needs the emulator.
 */
public class ToolsTest {

    @Test
    public void replacesEveryOccurrence() {
        assertEquals("1st and 1st", Tools.replace("%%P%% and %%P%%", "%%P%%", "1st"));
        // A null replacement removes the pattern, so "v$VERSION$" gives "v".
        assertEquals("v", Tools.replace("v$VERSION$", "$VERSION$", null));
        assertEquals("none", Tools.replace("none", "$X$", "y"));
    }

    @Test
    public void loadsCountDistinctTexts() throws Exception {
        // An escaped \n becomes a real newline, blank lines give empty strings, and the seventh
        // entry is padded with an empty string; every entry is a distinct object.
        String[] texts = Tools.loadStrings(new ByteArrayInputStream("a\nb\\nc\u00e9\n\n\nd\ne".getBytes("UTF-8")), 7);
        String[] expected = {"a", "b\nc\u00e9", "", "", "d", "e", ""};
        for (int i = 0; i < 7; i++) {
            assertEquals(expected[i], texts[i]);
            for (int k = 0; k < i; k++) {
                assertNotSame(texts[k], texts[i]);
            }
        }
        // Lines beyond the count are dropped.
        assertEquals(2, Tools.loadStrings(new ByteArrayInputStream("a\nb\nc".getBytes("UTF-8")), 2).length);
        // With a null stream the entries are still separate objects, the last one empty.
        texts = Tools.loadStrings(null, 3);
        assertEquals("", texts[2]);
        assertNotSame(texts[1], texts[2]);
    }
}
