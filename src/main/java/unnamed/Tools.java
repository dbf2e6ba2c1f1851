package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Text helpers and the saved data, kept as one record in one record store per name.
 */
public class Tools {

    /**
     * Replaces every occurrence of find; a null replacement counts as "".
     */
    public static String replace(String s, String find, String replacement) {
        if (replacement == null) {
            replacement = "";
        }
        StringBuffer result = new StringBuffer();
        int from = 0;
        for (int i = s.indexOf(find); i >= 0; i = s.indexOf(find, from)) {
            result.append(s.substring(from, i)).append(replacement);
            from = i + find.length();
        }
        return result.append(s.substring(from)).toString();
    }

    /**
     * Reads count texts from UTF-8 text, one per line; backslash-n in a line is a line break.
     * Missing texts, or all of them when the stream is null, are empty. Every text is a String
     * object of its own, because menus tell their items apart with ==.
     */
    public static String[] loadStrings(InputStream in, int count) {
        String[] texts = new String[count];
        int n = 0;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int i = in.read(buffer); i != -1; i = in.read(buffer)) {
                bytes.write(buffer, 0, i);
            }
            in.close();
            char[] chars = new String(bytes.toByteArray(), "UTF-8").toCharArray();
            char[] line = new char[chars.length];
            int length = 0;
            for (int i = 0; i <= chars.length && n < count; i++) {
                if (i == chars.length || chars[i] == '\n') {
                    texts[n++] = new String(line, 0, length);
                    length = 0;
                } else if (chars[i] == '\\' && i + 1 < chars.length && chars[i + 1] == 'n') {
                    line[length++] = '\n';
                    i++;
                } else {
                    line[length++] = chars[i];
                }
            }
        } catch (Exception e) {
        }
        while (n < count) {
            texts[n++] = new String();
        }
        return texts;
    }

    /**
     * Stores the bytes as the only record of the record store name, creating it if needed.
     */
    public static void saveRecord(String name, ByteArrayOutputStream bytes) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Returns the record of the record store name, or null when there is none.
     */
    public static DataInputStream loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (RecordStoreException e) {
            return null;
        }
    }
}
