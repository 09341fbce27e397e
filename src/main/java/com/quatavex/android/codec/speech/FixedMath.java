/*
 * Saturating 16- and 32-bit helpers: a result outside the short or int range is clamped to the
 * nearer bound instead of wrapping, so add((short)30000, (short)10000) gives 32767. The product
 * helpers read shorts as Q15 fractions.
 */
package com.quatavex.android.codec.speech;

/**
 * 16/32-bit saturating fixed-point arithmetic of GSM 06.10 (Q15 fractions).
 */
public final class FixedMath
{
    private FixedMath()
    {
    }

    public static short saturate(int value)
    {
        if (value > Short.MAX_VALUE)
        {
            return Short.MAX_VALUE;
        }
        if (value < Short.MIN_VALUE)
        {
            return Short.MIN_VALUE;
        }
        return (short) value;
    }

    private static int saturateWide(long value)
    {
        if (value > Integer.MAX_VALUE)
        {
            return Integer.MAX_VALUE;
        }
        if (value < Integer.MIN_VALUE)
        {
            return Integer.MIN_VALUE;
        }
        return (int) value;
    }

    public static short add(short a, short b)
    {
        return saturate(a + b);
    }

    public static int add(int a, int b)
    {
        return saturateWide((long) a + b);
    }

    public static short sub(short a, short b)
    {
        return saturate(a - b);
    }

    public static int sub(int a, int b)
    {
        return saturateWide((long) a - b);
    }

    /** Rounded Q15 product (mult_r). */
    public static short mulQ15(short a, short b)
    {
        // Adding 16384, half of 2^15, before the shift rounds to nearest: 16384*16384 = 2^28, and
        // (2^28 + 16384) >> 15 = 8192, which is 0.25. For -32768*-32768 the result is 32768, which
        // clamps to 32767.
        return saturate((a * b + 16384) >> 15);
    }

    /** Truncated Q15 product (mult). */
    public static short mulSat(short a, short b)
    {
        return saturate((a * b) >> 15);
    }

    /** Full product, doubled (L_mult). */
    public static int mulWide(short a, short b)
    {
        // The long product cannot overflow before doubling; only -32768*-32768, doubled to 2^31,
        // saturates to Integer.MAX_VALUE.
        return saturateWide(((long) a * b) << 1);
    }

    /** Number of left shifts that normalize a 32-bit value; 31 for 0. */
    public static short norm(int a)
    {
        if (a < 0)
        {
            if (a <= -1073741824)
            {
                return 0;
            }
            // ~a turns a negative value into a non-negative one with the same number of redundant
            // sign bits, so the leading-zero count below applies to it.
            a = ~a;
        }
        // One less than the leading zeros because bit 31 is kept for the sign; for 0 this gives 32
        // - 1 = 31.
        return (short) (Integer.numberOfLeadingZeros(a) - 1);
    }

    /** num / denum as a Q15 fraction, for 0 <= num <= denum. */
    public static short div(short num, short denum)
    {
        if (num == 0)
        {
            return 0;
        }
        int remainder = num;
        int quotient = 0;
        // Restoring division, one quotient bit per pass. For div(1,2), the first pass leaves
        // remainder 0 and quotient 1, and the other 14 passes only shift, giving 16384 (0.5). When
        // num equals denum every pass adds a 1, giving 32767.
        for (int k = 0; k < 15; k++)
        {
            quotient <<= 1;
            remainder <<= 1;
            if (remainder >= denum)
            {
                remainder -= denum;
                quotient++;
            }
        }
        return (short) quotient;
    }

    public static short abs(short a)
    {
        // -(-32768) does not fit in a short, so it saturates to 32767.
        return a < 0 ? saturate(-a) : a;
    }
}
