package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

/**
 * Multi-tap typing.
 */
public class TextInputTest {

    private static String type(TextInput input, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            input.handleKey(keys.charAt(i));
        }
        return input.getText();
    }

    @Test
    public void typesWithMultiTapAndNeverAHash() throws IOException {
        TextInput name = new TextInput(FontSheetTest.font(), 6);
        name.setText(null);
        assertEquals("B", type(name, "22"));
        assertEquals("BD", type(name, "3"));
        assertEquals("BDD", type(name, "#3"));
        assertEquals("BDD", type(name, "####"));
        assertEquals("BD", type(name, "*"));
        assertEquals("BD.", type(name, "1111"));
        assertEquals("BD.AAA", type(name, "\u00042#2#2#2"));
        TextInput code = new TextInput(FontSheetTest.font(), 9);
        code.setText("12");
        code.setCharacters("0+", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        assertEquals("12+0", type(code, "00#0#"));
    }
}
