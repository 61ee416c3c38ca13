package com.melrinia.security.core;

import java.math.BigInteger;

/**
 * Arithmetic in GF(2^m) in the polynomial basis given by the exponents of the field polynomial,
 * highest first (for example {257, 12, 0}). Elements are word arrays of {@link #getWordCount()}
 * 64-bit words, most significant word first, bit i being the coefficient of x^i; the result
 * array may be one of the arguments.
 */
public class FieldArithmetic {

    private final int[] degrees;
    private final int m;
    private final int wordCount;
    private final long[] zero;
    private final long[] one;
    private final MultiPrecisionMath math;

    public FieldArithmetic(int[] degrees) {
        this.degrees = degrees;
        this.m = degrees[0];
        this.wordCount = m + 63 >>> 6;
        this.zero = new long[wordCount];
        this.one = new long[wordCount];
        this.one[wordCount - 1] = 1;
        // integers of the curve (orders, scalars) take twice as many 32-bit words
        this.math = new MultiPrecisionMath(wordCount << 1);
    }

    public FieldArithmetic(DSTU4145ECParams params) {
        this(params.getFieldPoly());
    }

    public final int getWordCount() {
        return wordCount;
    }

    public final int wordCount() {
        return wordCount;
    }

    /**
     * The exponents of the field polynomial; element 0 is the degree m.
     */
    public final int[] getDegrees() {
        return degrees;
    }

    public final int[] getBitLength() {
        return degrees;
    }

    public final int[] getWords() {
        return degrees;
    }

    public final long[] getZero() {
        return zero;
    }

    public final long[] zero() {
        return zero;
    }

    public final long[] getOne() {
        return one;
    }

    public final long[] one() {
        return one;
    }

    public final long[] newElement() {
        return new long[wordCount];
    }

    public final long[] newZeroWords() {
        return new long[wordCount];
    }

    /**
     * Integer arithmetic on words of the curve's size.
     */
    public final MultiPrecisionMath getMath() {
        return math;
    }

    public final MultiPrecisionMath getDigitEncoder() {
        return math;
    }

    private static int bit(long[] a, int i) {
        return (int) (a[a.length - 1 - (i >>> 6)] >>> (i & 63)) & 1;
    }

    /**
     * Addition in GF(2^m) is XOR.
     */
    public static void add(long[] a, long[] b, long[] out) {
        for (int i = a.length - 1; i >= 0; i--) {
            out[i] = a[i] ^ b[i];
        }
    }

    /**
     * The y coordinate of the negated point: on y^2 + xy = x^3 + ax^2 + b, -(x, y) = (x, x + y).
     */
    public static void divide(long[] x, long[] y, long[] out) {
        add(x, y, out);
    }

    public final void multiply(long[] a, long[] b, long[] out) {
        long[] r = new long[wordCount];
        for (int i = m - 1; i >= 0; i--) {
            // r = r * x mod f
            int carry = bit(r, m - 1);
            for (int w = 0; w < wordCount; w++) {
                r[w] = r[w] << 1 | (w + 1 < wordCount ? r[w + 1] >>> 63 : 0);
            }
            r[wordCount - 1 - (m >>> 6)] &= ~(1L << (m & 63));
            if (carry != 0) {
                for (int k = 1; k < degrees.length; k++) {
                    r[wordCount - 1 - (degrees[k] >>> 6)] ^= 1L << (degrees[k] & 63);
                }
            }
            if (bit(b, i) != 0) {
                add(r, a, r);
            }
        }
        System.arraycopy(r, 0, out, 0, wordCount);
    }

    public final void multiplyMod(long[] a, long[] b, long[] out) {
        multiply(a, b, out);
    }

    public final void square(long[] a, long[] out) {
        multiply(a, a, out);
    }

    /**
     * a^(2^m - 2), the inverse of a non-zero a; zero stays zero.
     */
    public final void invert(long[] a, long[] out) {
        long[] base = a.clone();
        long[] r = one.clone();
        // 2^m - 2 has bits 1 .. m-1 set
        for (int i = 1; i < m; i++) {
            square(base, base);
            multiply(r, base, r);
        }
        System.arraycopy(r, 0, out, 0, wordCount);
    }

    /**
     * The square root a^(2^(m-1)).
     */
    public final void reduce(long[] a, long[] out) {
        long[] r = a.clone();
        for (int i = 1; i < m; i++) {
            square(r, r);
        }
        System.arraycopy(r, 0, out, 0, wordCount);
    }

    /**
     * The trace a + a^2 + ... + a^(2^(m-1)), which is 0 or 1.
     */
    public final int lowBit(long[] a) {
        long[] t = a.clone();
        long[] s = a.clone();
        for (int i = 1; i < m; i++) {
            square(s, s);
            add(t, s, t);
        }
        return bit(t, 0);
    }

    /**
     * Finds z with z^2 + z = w by the half-trace (m odd); false when there is no solution.
     */
    public final boolean solveQuadratic(long[] w, long[] z) {
        long[] h = w.clone();
        long[] s = w.clone();
        for (int i = 1; i <= (m - 1) / 2; i++) {
            square(s, s);
            square(s, s);
            add(h, s, h);
        }
        long[] check = new long[wordCount];
        square(h, check);
        add(check, h, check);
        if (!LongArrayUtil.equals(check, w)) {
            return false;
        }
        System.arraycopy(h, 0, z, 0, wordCount);
        return true;
    }

    private static BigInteger toBig(long[] a) {
        BigInteger r = BigInteger.ZERO;
        for (long w : a) {
            r = r.shiftLeft(64).or(BigInteger.valueOf(w >>> 32).shiftLeft(32)).or(BigInteger.valueOf(w & 0xFFFFFFFFL));
        }
        return r;
    }

    private static BigInteger toBig(int[] a) {
        BigInteger r = BigInteger.ZERO;
        for (int w : a) {
            r = r.shiftLeft(32).or(BigInteger.valueOf(w & 0xFFFFFFFFL));
        }
        return r;
    }

    private static void fromBig(BigInteger v, long[] out) {
        for (int i = out.length - 1; i >= 0; i--) {
            out[i] = v.longValue();
            v = v.shiftRight(64);
        }
    }

    /**
     * Reduces the words of a, read as an integer, modulo n (32-bit words, most significant first).
     */
    public static void reduce(long[] a, int[] n) {
        fromBig(toBig(a).mod(toBig(n)), a);
    }

    private static BigInteger polyMultiply(BigInteger a, BigInteger b) {
        BigInteger r = BigInteger.ZERO;
        for (int i = b.bitLength() - 1; i >= 0; i--) {
            r = r.shiftLeft(1);
            if (b.testBit(i)) {
                r = r.xor(a);
            }
        }
        return r;
    }

    /**
     * The greatest common divisor of the GF(2) polynomials a and b (bit i is the coefficient of
     * x^i) into out; when u and v are given, they receive cofactors with u*a + v*b = gcd.
     */
    public final void gcd(long[] a, long[] b, long[] out, long[] u, long[] v) {
        BigInteger r0 = toBig(a), r1 = toBig(b);
        BigInteger s0 = BigInteger.ONE, s1 = BigInteger.ZERO;
        BigInteger t0 = BigInteger.ZERO, t1 = BigInteger.ONE;
        while (r1.signum() != 0) {
            // one step of polynomial division: q = r0 / r1
            BigInteger q = BigInteger.ZERO;
            BigInteger r = r0;
            int d = r1.bitLength();
            while (r.bitLength() >= d) {
                int shift = r.bitLength() - d;
                q = q.setBit(shift);
                r = r.xor(r1.shiftLeft(shift));
            }
            BigInteger s = s0.xor(polyMultiply(q, s1));
            BigInteger t = t0.xor(polyMultiply(q, t1));
            r0 = r1;
            r1 = r;
            s0 = s1;
            s1 = s;
            t0 = t1;
            t1 = t;
        }
        fromBig(r0, out);
        if (u != null) {
            fromBig(s0, u);
        }
        if (v != null) {
            fromBig(t0, v);
        }
    }
}
