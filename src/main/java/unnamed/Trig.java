package unnamed;

/**
 * Sine and cosine of whole degrees, scaled so that 1024 = 1.0, and the palette swap of PNG images.
 */
public class Trig {

    private static final short[] SINES = new short[360];

    static {
        for (int i = 0; i < 360; i++) {
            SINES[i] = (short) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }
    }

    /**
     * Sine of any angle in degrees, negative ones included, times 1024.
     */
    public static int sin(int degrees) {
        return SINES[(degrees % 360 + 360) % 360];
    }

    public static int cos(int degrees) {
        return sin(degrees % 360 + 90);
    }

    /**
     * Writes the colours into the PLTE chunk of the PNG bytes, in place, and mends the chunk's CRC.
     * Each entry is the palette index in the top byte and 0xRRGGBB below it.
     */
    public static void applyPalette(byte[] png, int[] palette) {
        int pos = 8;
        while (pos + 8 <= png.length) {
            int length = (png[pos] & 0xff) << 24 | (png[pos + 1] & 0xff) << 16 | (png[pos + 2] & 0xff) << 8 | png[pos + 3] & 0xff;
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                for (int i = 0; i < palette.length; i++) {
                    int at = 3 * (palette[i] >>> 24);
                    if (at + 2 < length) {
                        png[pos + 8 + at] = (byte) (palette[i] >> 16);
                        png[pos + 9 + at] = (byte) (palette[i] >> 8);
                        png[pos + 10 + at] = (byte) palette[i];
                    }
                }
                // CRC-32 of the chunk type and data
                int crc = -1;
                for (int i = pos + 4; i < pos + 8 + length; i++) {
                    crc ^= png[i] & 0xff;
                    for (int k = 0; k < 8; k++) {
                        crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xEDB88320 : crc >>> 1;
                    }
                }
                crc = ~crc;
                for (int k = 0; k < 4; k++) {
                    png[pos + 8 + length + k] = (byte) (crc >> 24 - 8 * k);
                }
                return;
            }
            pos += 12 + length;
        }
    }
}
