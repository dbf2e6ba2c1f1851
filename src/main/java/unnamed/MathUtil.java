package unnamed;

/**
 * Integer maths for the fixed-point values with 10 fractional bits (1024 = 1.0).
 */
public class MathUtil {

    /**
     * Square root of a value with 10 fractional bits, with 10 fractional bits: floor(sqrt(x * 1024)).
     * Returns 0 for x <= 0.
     */
    public static long sqrt(long x) {
        if (x <= 0) {
            return 0;
        }
        x <<= 10;
        long root = 0;
        long bit = 1L << 62;
        while (bit > x) {
            bit >>= 2;
        }
        // One result bit per step, from the highest down.
        while (bit != 0) {
            if (x >= root + bit) {
                x -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }
}
