/*
 * Treats long values as unsigned 64-bit numbers. compare flips the sign bit so that signed
 * ordering matches unsigned ordering, and divide builds on compare. toStringWithRadix calls divide
 * for an odd radix when the top bit is set.
 */
package unsigned;

import checks.Preconditions;

public abstract class UnsignedLongs {
    public static int compare(long left, long right) {
        return Longs.compare(flipSignBit(left), flipSignBit(right));
    }

    public static long divide(long dividend, long divisor) {
        // A negative divisor is at least 2^63 unsigned, so the quotient is 0 or 1; for example -1
        // divided by -2, read unsigned as 2^64-1 over 2^64-2, gives 1. A zero divisor throws
        // ArithmeticException from the integer division below.
        if (divisor < 0L) {
            return compare(dividend, divisor) < 0 ? 0L : 1L;
        }

        if (dividend >= 0L) {
            return dividend / divisor;
        }

        // Halving first makes the dividend non-negative; doubling the halved quotient falls short
        // of the true quotient by at most one, and the remainder check adds that one back.
        long quotient = ((dividend >>> 1) / divisor) << 1;
        long remainder = dividend - quotient * divisor;
        return quotient + (compare(remainder, divisor) >= 0 ? 1 : 0);
    }

    private static long flipSignBit(long value) {
        return value ^ Long.MIN_VALUE;
    }

    public static String toString(long value) {
        return toStringWithRadix(value, 10);
    }

    public static String toStringWithRadix(long value, int radix) {
        Preconditions.checkArgument(radix >= 2 && radix <= 36, "radix (%s) must be between Character.MIN_RADIX and Character.MAX_RADIX", radix);
        if (value == 0L) {
            return "0";
        }

        if (value > 0L) {
            return Long.toString(value, radix);
        }

        char[] buf = new char[64];
        int i = 64;
        int shift = radix - 1;
        // For a power-of-two radix, each digit is the value's low bits masked by radix-1, shifted
        // off unsigned; 64 chars are enough for radix 2.
        if ((radix & shift) == 0) {
            int bitsPerDigit = Integer.numberOfTrailingZeros(radix);
            do {
                int digitPos = --i;
                buf[digitPos] = Character.forDigit((int) value & shift, radix);
                value >>>= bitsPerDigit;
            } while (value != 0L);
        } else {
            long quotient;
            // For an even radix, halving both value and radix gives the first quotient without
            // unsigned division.
            if ((radix & 1) == 0) {
                quotient = (value >>> 1) / (radix >>> 1);
            } else {
                quotient = divide(value, radix);
            }

            long remainder = value - quotient * radix;
            buf[--i] = Character.forDigit((int) remainder, radix);
            value = quotient;
            // After the first digit the quotient fits in a positive long, so signed % and /
            // produce the remaining digits.
            while (value > 0L) {
                quotient = value;
                buf[--i] = Character.forDigit((int) (value % radix), radix);
                value = quotient / radix;
            }
        }

        return new String(buf, i, buf.length - i);
    }
}
