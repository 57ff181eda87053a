/*
 * Checks cFixedPoint's multiply, divide, conversion, square root and trigonometry against values
 * worked out by hand, using near wherever the result is approximate.
 */
package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 12-bit fixed point the physics rests on: 4096 is 1.0. */
public class cFixedPointTest {
    /**
     * Passes when actual is within tolerance of expected in either direction; the failure message
     * shows both values.
     */
    static void near(int expected, int actual, int tolerance) {
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) <= tolerance);
    }

    @Test
    public void mulAndDivKeepSignAndScale() {
        // 6144 is 1.5, so 1.5 × 1.5 = 2.25, which is 9216.
        assertEquals(9216, cFixedPoint.mul(6144, 6144));
        assertEquals(-9216, cFixedPoint.mul(-6144, 6144));
        assertEquals(3 * 6144, cFixedPoint.mul(3 << 12, 6144));
        // large operands lose low bits rather than overflow
        near(1000 * 1000 << 2, cFixedPoint.mul(1000 << 12, 1000 << 2), 4096);
        assertEquals(6144, cFixedPoint.div(9216, 6144));
        // 1.0 / -2.0 = -0.5, which is -2048.
        assertEquals(-2048, cFixedPoint.div(4096, -8192));
        assertEquals(5 << 12, cFixedPoint.div(10 << 12, 2 << 12));
        // 7 plus 4095 is just under 8.0, and the expected 7 shows that toInt drops the fraction
        // rather than rounding.
        assertEquals(7, cFixedPoint.toInt(cFixedPoint.toFP(7) + 4095));
    }

    @Test(expected = ArithmeticException.class)
    public void divByZeroThrows() {
        cFixedPoint.div(4096, 0);
    }

    @Test
    public void sqrtSinAndCos() {
        near(2 << 12, cFixedPoint.sqrt(4 << 12), 8);
        near(100 << 12, cFixedPoint.sqrt(10000 << 12), 64);
        assertEquals(0, cFixedPoint.sqrt(0));
        // angles are fp radians: degrees times 71
        near(0, cFixedPoint.sin(0), 8);
        near(4096, cFixedPoint.sin(90 * 71), 16);
        near(-4096, cFixedPoint.sin(-90 * 71), 16);
        // 45 × 71 = 3195; sin of 45 degrees is about 0.7071, which is 2896 in this format.
        near(2896, cFixedPoint.sin(45 * 71), 24);
        near(4096, cFixedPoint.cos(0), 16);
    }
}
