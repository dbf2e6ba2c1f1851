/*
 * Checks MathUtil.sqrt on values with 10 fractional bits: sqrt(n * 1024) gives sqrt(n) * 1024.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The root keeps 10 fractional bits, as Racer's hypot needs.
 */
public class MathUtilTest {

    @Test
    public void sqrtWithTenFractionalBits() {
        assertEquals(1024, MathUtil.sqrt(1024));
        assertEquals(5120, MathUtil.sqrt(25 * 1024));
        // sqrt(2) * 1024 is about 1448.15, truncated to 1448.
        assertEquals(1448, MathUtil.sqrt(2 * 1024));
        assertEquals(102400000L, MathUtil.sqrt(10240000000000L));
        assertEquals(0, MathUtil.sqrt(0));
        assertEquals(0, MathUtil.sqrt(-5));
    }
}
