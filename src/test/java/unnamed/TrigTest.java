/*
 * Checks the fixed-point sine and cosine of whole degrees, scaled so 1024 is 1.0, and
 * applyPalette, which rewrites colours in a PNG's PLTE chunk and then its CRC.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.zip.CRC32;

import org.junit.Test;

/**
 * Degrees, 1024 = 1.0, and the palette swap with its CRC.
 */
public class TrigTest {

    @Test
    public void sinAndCosOfAnyDegrees() {
        assertEquals(0, Trig.sin(0));
        assertEquals(1024, Trig.sin(90));
        assertEquals(512, Trig.sin(30));
        assertEquals(-1024, Trig.sin(270));
        // Angles wrap, so -90 matches 270 and 450 matches 90.
        assertEquals(-1024, Trig.sin(-90));
        assertEquals(Trig.sin(225), Trig.sin(-135));
        assertEquals(1024, Trig.sin(450));
        assertEquals(1024, Trig.cos(0));
        assertEquals(-1024, Trig.cos(180));
        assertEquals(Trig.cos(225), Trig.cos(-135));
        // cos 26° is about 0.8988, and 0.8988 × 1024 ≈ 920.
        assertEquals(920, Trig.cos(26));
    }

    @Test
    public void applyPaletteRewritesColourAndCrc() {
        // The signature is followed by a six-byte PLTE chunk with two RGB entries at bytes 16 to
        // 21 and its CRC at 22 to 25, then an IEND chunk.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10,
                0, 0, 0, 6, 'P', 'L', 'T', 'E', 1, 2, 3, 4, 5, 6, 0, 0, 0, 0,
                0, 0, 0, 0, 'I', 'E', 'N', 'D', 0, 0, 0, 0};
        // The top byte picks the entry, so 0x112233 lands in entry 1 at bytes 19 to 21, while
        // index 7 lies beyond both entries and entry 0 keeps 1, 2, 3.
        Trig.applyPalette(png, new int[] {1 << 24 | 0x112233, 7 << 24 | 0x445566});
        assertEquals(0x11, png[19]);
        assertEquals(0x33, png[21]);
        assertEquals(1, png[16]);
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and data, bytes 12 to 21, and is stored big-endian.
        crc.update(png, 12, 10);
        assertEquals(crc.getValue(), (png[22] & 0xffL) << 24 | (png[23] & 0xff) << 16 | (png[24] & 0xff) << 8 | png[25] & 0xff);
    }
}
