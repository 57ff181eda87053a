/*
 * Signed fixed-point arithmetic with 12 fraction bits, so FIXED_1 (4096) is 1.0: shifts convert to
 * and from whole numbers, mul and div shift operands down to avoid 32-bit overflow at a cost in
 * precision, sin uses a polynomial and sqrt runs Newton steps built on div. mul and sqrt report
 * problems by setting the shared static errorCode, which nothing here resets.
 */
package monkey;

public class cFixedPoint {

    static final int MBOOSTER_MAX_INSTANCES = 1;

    public static final int FIXED_POINT_PRECISION = 12;
    public static final int SHIFT_SCALE = FIXED_POINT_PRECISION;
    public static final int DIGITS = 4;
    /**
     * PI times 4096; RADIAN is degrees per radian times 4096, which sin uses to turn its radian
     * argument into degrees.
     */
    public static final int PI = 12868;
    public static final int FIXED_1 = 4096;
    private static final int FIXED_MASK = 4095;
    public static final int DIGIT_MULTIPLIER = 10000;
    public static final int MAX_VALUE = Integer.MAX_VALUE;
    /**
     * 724 * 4096; squaring anything larger would pass Integer.MAX_VALUE, so sqr returns MAX_VALUE
     * instead.
     */
    public static final int MAX_SQUARE = 2965504;
    public static final int RADIAN = 234682;
    //------------------------------------------
    // ERROR CODES
    //------------------------------------------
    public static final int ERROR_NONE = 0;
    public static final int ERROR_BAD_INPUT = 1;
    public static final int ERROR_OVERFLOW = 2;
    //------------------------------------------
    // ERROR STATE   
    //------------------------------------------
    public static int errorCode = ERROR_NONE;
    public static int objCount;

    public static final int toInt(int fp) {
        return fp >> FIXED_POINT_PRECISION;
    }

    public static final int toFP(int x) {
        return x << FIXED_POINT_PRECISION;
    }

    public static final int sin(int deg) {
        // The argument is in radians despite its name: PI / 2 (6434) becomes about 90 * 4096.
        int x = mul(deg, RADIAN) % (4 * FIXED_1 * 90);  // wrap the angle into one full turn (0 to 360 degrees)

        if (x < 0) {
            x = (4 * FIXED_1 * 90) + x;
        }

        if (x >= FIXED_1 * 90 && x < FIXED_1 * 90 * 3) {
            // 90 to 270 maps back to 90 to -90
            x = FIXED_1 * 180 - x;
        } else if (x >= FIXED_1 * 90 * 3 && x < FIXED_1 * 90 * 4) {
            // 270 to 360 maps back to -90 to 0
            x = -((4 * FIXED_1 * 90) - x);
        }

        // x now lies in -90 to 90 degrees; dividing by 90 gives the fraction of a quarter turn,
        // -4096 to 4096.
        int rad = x / 90;
        int sqr = mul(rad, rad);

        // polynomial approximation of sine
        int raised = mul(-18, sqr) + 326;
        raised = mul(raised, sqr) - 2646;
        raised = mul(raised, sqr) + 6434;
        // At a quarter turn rad and sqr are 4096, the terms give -18, 308, -2338, 4096, and the
        // result is 4096, i.e. 1.0.
        return mul(raised, rad);
    }

    public static final int cos(int deg) {
        // sin(PI / 2 - x), as 6434 is PI / 2.
        return sin(6434 - deg);
    }

    public static final int mul(int a, int b) {
        // A whole-number operand needs no fraction handling: its integer part times the other
        // operand.
        if ((a & FIXED_MASK) == 0) {
            return (a >> cFixedPoint.SHIFT_SCALE) * b;
        }

        if ((b & FIXED_MASK) == 0) {
            return a * (b >> cFixedPoint.SHIFT_SCALE);
        }

        boolean signed = (a < 0) ^ (b < 0);

        a = a < 0 ? -a : a;
        b = b < 0 ? -b : b;

        int i = SHIFT_SCALE;
        int n = FIXED_MASK;

        // Both operands shift right until the larger fits in 31 - i bits, keeping partial products
        // in range; the dropped bits are shifted back at the end. Example 1.5 * 1.5 (6144 each):
        // 4096 + 3072 + 2048 = 9216, i.e. 2.25.
        while ((a >= b ? a : b) >= (1 << (31 - i))) {
            a >>= 1;
            b >>= 1;
            n >>= 1;
            i--;
        }

        int half = (a >> i) * (b >> i) << (i);
        int topHalf = ((a & n) * (b & n) >> i) + (((a & ~n) * (b & n) >> i));
        int doubleTop = ((a & n) * (b & ~n)) >> i;
        doubleTop += topHalf;



        int fullSet = half + doubleTop;

        i = SHIFT_SCALE - i;
        fullSet <<= i;


        // A sign flip marks overflow; the wrapped value is still returned.
        if ((fullSet) < 0) {
            errorCode = ERROR_OVERFLOW;
        }

        return signed ? -fullSet : fullSet;
    }

    public static final int sqr(int x) {
        if (Math.abs(x) > MAX_SQUARE) {
            return MAX_VALUE;
        }

        return mul(x, x);
    }

    public static final int div(int a, int b) {
        int result;

        if (b == FIXED_1) {
            return a;
        }

        if ((b & FIXED_MASK) == 0) {
            // A zero divisor also lands here and throws ArithmeticException.
            result = a / (b >> SHIFT_SCALE);
        } else {
            boolean signed = (a < 0) ^ (b < 0);

            if (a < 0) {
                a = -a;
            }

            if (b < 0) {
                b = -b;
            }

            int i = SHIFT_SCALE;

            while ((a > b ? a : b) >= (1 << (31 - i))) {
                a >>= 1;
                b >>= 1;
                i--;
            }

            // Example 3.0 / 1.5: (12288 << 12) / 6144 = 8192, i.e. 2.0.
            result = ((a << i) / b);
            result <<= (SHIFT_SCALE - i);


            if (signed) {
                result = -result;
            }
        }

        return result;
    }

    public static final int sqrt(int in) {
        // Negative input is only flagged; the iteration still runs.
        if (in < 0) {
            errorCode = ERROR_BAD_INPUT;
        }

        if (in == 0) {
            return 0;
        }

        int next = 0;
        int last = 0;
        int iteration = 12;

        // initial guess depends on the size of the input
        if (in > 9850 << 12) {
            // The starting guess is a straight-line fit picked by input size, so fewer Newton
            // steps are needed.
            next = mul(in, 15) + FIXED_1 * 64;
        } else if (in > 2000 << 12) {
            next = mul(in, 32) + FIXED_1 * 29;
        } else {
            next = mul(in, 55) + FIXED_1 * 18;
        }

        while (true) {
            // Newton step averaging next and in / next; stops when stable or after 13 steps.
            next = (next + div(in, next)) >> 1;

            if (next == last || iteration == 0) {
                break;
            }

            last = next;
            iteration--;
        }

        if (next < 0) {
            errorCode = ERROR_OVERFLOW;
        }

        return next;
    }
}
