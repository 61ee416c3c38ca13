/*
 * Implements arithmetic in the binary field GF(2^m), where exponents[0] is m and each element is a
 * long array of ceil(m/64) words with the least significant word last. multiply builds the
 * double-length carry-less product from Karatsuba steps over a bitwise 64x64 product. square
 * spreads bits through a byte table. Both hand that double-length result to reduce, which folds
 * every bit at degree m or above back down through the trinomial or pentanomial terms. invert runs
 * a shift-and-add extended Euclid against the field polynomial; trace, sqrt and frobenius are
 * loops of square and add. Each call overwrites scratch arrays owned by the instance, so calls on
 * one instance must not overlap.
 */
package com.melrinia.security.file.iit;

import com.melrinia.security.core.FieldArithmetic;
import com.melrinia.security.token.melrinia.integra.BigIntArrays;

public final class GF2mField {

    /**
     * Sized for a double-length value and only handed out through getScratch; nothing in this
     * class calls it.
     */
    private final IntModMath scratch;
    /**
     * zero and one are shared constants, and the getters return these arrays themselves, so
     * callers must not write into them; one sets only the last word, the least significant.
     */
    private final long[] zero;
    private final long[] one;
    /**
     * ceil(m/64) words per element: m = 163 gives (163+63)>>6 = 3, m = 257 gives 5.
     */
    private final int wordCount;
    /**
     * Kept as passed, not copied; reduce reads entries 0 to 2, plus entry 3 when there are five,
     * and polyWords sets a bit for every entry.
     */
    private int[] exponents;
    /**
     * The field polynomial in element word layout, built on the first invert call and reused
     * afterwards.
     */
    private long[] polyWords = null;

    /**
     * Double-length buffer for multiply's product, which reduce then alters in place.
     */
    private final long[] wideResult;
    /**
     * Double-length buffer for square's spread bits, also consumed in place by reduce.
     */
    private final long[] expanded;
    /**
     * Working values for invertExtendedEuclid; the loop swaps these references, so which array
     * holds which role changes from call to call.
     */
    private long[] invU;
    private long[] invV;
    private long[] invX1;
    private long[] invX2;
    private long[] invTmp;

    /**
     * kLeft and kRight hold the four-word half sums, kProduct an eight-word middle product or the
     * high-half product, and kTmp karatsuba's padded inputs and raw product.
     */
    private final long[] kProduct = new long[8];
    private final long[] kLeft    = new long[4];
    private final long[] kRight   = new long[4];
    private final long[] kTmp     = new long[8];

    // Maps a byte to its bits spread apart by zero bits (used for squaring)
    private static final short[] spreadTable = new short[256];
    /**
     * Running sum for trace.
     */
    private final long[] reduced;

    static {
        // Bit j of i moves to bit 2j, so 0x05 becomes 0x0011 and 0xFF becomes 0x5555; no entry
        // reaches the short's sign bit, so widening to long in square adds no stray ones.
        for (int i = 0; i < spreadTable.length; i++) {
            int j = 1, k = 1;
            spreadTable[i] = 0;
            while (j <= 0x80) {
                spreadTable[i] |= (short) ((i & j) != 0 ? k : 0);
                j <<= 1; k <<= 2;
            }
        }
    }


    /**
     * Every buffer size comes from exponents[0] alone.
     */
    public GF2mField(int[] exponents) {
        this.exponents = exponents;
        this.wordCount = (exponents[0] + 63) >> 6;
        this.scratch   = new IntModMath(2 * wordCount);

        this.zero = new long[wordCount];
        this.one  = new long[wordCount];
        this.one[wordCount - 1] = 1;

        this.wideResult = new long[2 * wordCount];
        this.expanded   = new long[2 * wordCount];
        this.reduced    = new long[wordCount];

        this.invU  = new long[wordCount];
        this.invV  = new long[wordCount];
        this.invX1 = new long[wordCount];
        this.invX2 = new long[wordCount];
        this.invTmp = new long[2 * wordCount];
    }

    public GF2mField(BinaryCurve params) {
        this(params.getExponents());
    }

    public final int getWordCount() {
        return wordCount;
    }

    public final int[] getExponents() {
        return exponents;
    }

    public final IntModMath getScratch() {
        return scratch;
    }

    public final long[] getZero() {
        return zero;
    }

    public final long[] getOne() {
        return one;
    }

    /**
     * Cuts v to the bit length of the field polynomial minus one.
     */
    public static void reduceToDegree(long[] v, int[] exponents) {
        int len = exponents[0] + 1;
        BigIntArrays.truncate(v, len - 1);
    }

    /**
     * XORs word by word over a.length, so b and out need at least that many words; out may be a or
     * b because each word is read before it is written.
     */
    public static void add(long[] a, long[] b, long[] out) {
        for (int i = a.length - 1; i >= 0; --i) {
            out[i] = a[i] ^ b[i];
        }
    }

    /**
     * Forms the 2*wordCount-word product in wideResult and reduces it into out; a and b are fully
     * read first, so out may alias them. Up to four words go straight to karatsuba; m = 257 has a
     * top word holding only bit 256; five to eight words split each operand into low four words A0
     * and high words A1.
     */
    public final void multiply(long[] a, long[] b, long[] out) {

        long[] result = wideResult;

        if (wordCount <= 4) {
            karatsuba(a, b, result, true);
        } else if (exponents[0] == 257) {

            // For reduced inputs a[0] is 0 or 1, so result[1] holds the x^512 term; result[0] must
            // be cleared because karatsuba fills only result[2..9].
            result[0] = 0;
            result[1] = (a[0] == 1 && b[0] == 1) ? 1 : 0;

            karatsuba(a, b, result, true);

            // A set bit 256 adds the other operand's low words shifted up 256 bits, four words, so
            // word i lands at result[i+1].
            if (a[0] == 1)
                for (int i = 1; i < 5; i++) result[i+1] ^= b[i];
            if (b[0] == 1)
                for (int i = 1; i < 5; i++) result[i+1] ^= a[i];
        } else {
            // Product = H x^512 + (M + L + H) x^256 + L, with L = A0*B0, H = A1*B1, M =
            // (A0+A1)(B0+B1). offset is 2 for seven words, 4 for eight and 0 otherwise: the top
            // words only H reaches.
            int offset = (2 * wordCount > 12) ? (2 * wordCount - 12) : 0;

            // L fills the last eight words of result.
            karatsuba(a, b, result, true);

            // Adds L x^256: L's top half is copied four words up and its bottom half XORed four
            // words up, dropping words that would fall before index 0; with 5 words result[0..1] =
            // result[4..5], then result[2..5] ^= result[6..9].
            System.arraycopy(result, offset + 4, result, offset, 2 * wordCount - 8 - offset);
            int k = 2 * wordCount - 8;
            for (int i = 2 * wordCount - 4; i < 2 * wordCount; i++) {
                result[k++] ^= result[i];
            }

            // A1 is XORed into the low end of A0; the start index 8 - wordCount is negative beyond
            // eight words, so this path holds at most eight.
            System.arraycopy(a, wordCount - 4, kLeft, 0, 4);
            for (int i = 8 - wordCount, j = 0; i < 4; i++, j++) {
                kLeft[i] ^= a[j];
            }

            System.arraycopy(b, wordCount - 4, kRight, 0, 4);
            for (int i = 8 - wordCount, j = 0; i < 4; i++, j++) {
                kRight[i] ^= b[j];
            }

            karatsuba(kLeft, kRight, kProduct, true);

            // Adds M x^256, skipping its first 12 - 2*wordCount + offset words; with 5 words
            // result[0..5] ^= kProduct[2..7].
            k = offset;
            for (int i = 12 - 2 * wordCount + offset; i < 8; i++) {
                result[k++] ^= kProduct[i];
            }

            // With five words H is one 64x64 product of a[0] and b[0], unrolled like
            // carrylessMultiply64: high word to kProduct[0], low to kProduct[1].
            if (wordCount <= 5) {
                long aVal = a[0], bVal = b[0];
                long hiReg = 0, loReg = 0;
                if (((int)bVal & 0x1) != 0) loReg ^= aVal;
                if (((int)bVal & 0x2) != 0) { loReg ^= aVal << 1; hiReg ^= aVal >>> 63; }
                if (((int)bVal & 0x4) != 0) { loReg ^= aVal << 2; hiReg ^= aVal >>> 62; }
                if (((int)bVal & 0x8) != 0) { loReg ^= aVal << 3; hiReg ^= aVal >>> 61; }
                if (((int)bVal & 0x10) != 0) { loReg ^= aVal << 4; hiReg ^= aVal >>> 60; }
                if (((int)bVal & 0x20) != 0) { loReg ^= aVal << 5; hiReg ^= aVal >>> 59; }
                if (((int)bVal & 0x40) != 0) { loReg ^= aVal << 6; hiReg ^= aVal >>> 58; }
                if (((int)bVal & 0x80) != 0) { loReg ^= aVal << 7; hiReg ^= aVal >>> 57; }
                if (((int)bVal & 0x100) != 0) { loReg ^= aVal << 8; hiReg ^= aVal >>> 56; }
                if (((int)bVal & 0x200) != 0) { loReg ^= aVal << 9; hiReg ^= aVal >>> 55; }
                if (((int)bVal & 0x400) != 0) { loReg ^= aVal << 10; hiReg ^= aVal >>> 54; }
                if (((int)bVal & 0x800) != 0) { loReg ^= aVal << 11; hiReg ^= aVal >>> 53; }
                if (((int)bVal & 0x1000) != 0) { loReg ^= aVal << 12; hiReg ^= aVal >>> 52; }
                if (((int)bVal & 0x2000) != 0) { loReg ^= aVal << 13; hiReg ^= aVal >>> 51; }
                if (((int)bVal & 0x4000) != 0) { loReg ^= aVal << 14; hiReg ^= aVal >>> 50; }
                if (((int)bVal & 0x8000) != 0) { loReg ^= aVal << 15; hiReg ^= aVal >>> 49; }
                if (((int)bVal & 0x10000) != 0) { loReg ^= aVal << 16; hiReg ^= aVal >>> 48; }
                if (((int)bVal & 0x20000) != 0) { loReg ^= aVal << 17; hiReg ^= aVal >>> 47; }
                if (((int)bVal & 0x40000) != 0) { loReg ^= aVal << 18; hiReg ^= aVal >>> 46; }
                if (((int)bVal & 0x80000) != 0) { loReg ^= aVal << 19; hiReg ^= aVal >>> 45; }
                if (((int)bVal & 0x100000) != 0) { loReg ^= aVal << 20; hiReg ^= aVal >>> 44; }
                if (((int)bVal & 0x200000) != 0) { loReg ^= aVal << 21; hiReg ^= aVal >>> 43; }
                if (((int)bVal & 0x400000) != 0) { loReg ^= aVal << 22; hiReg ^= aVal >>> 42; }
                if (((int)bVal & 0x800000) != 0) { loReg ^= aVal << 23; hiReg ^= aVal >>> 41; }
                if (((int)bVal & 0x1000000) != 0) { loReg ^= aVal << 24; hiReg ^= aVal >>> 40; }
                if (((int)bVal & 0x2000000) != 0) { loReg ^= aVal << 25; hiReg ^= aVal >>> 39; }
                if (((int)bVal & 0x4000000) != 0) { loReg ^= aVal << 26; hiReg ^= aVal >>> 38; }
                if (((int)bVal & 0x8000000) != 0) { loReg ^= aVal << 27; hiReg ^= aVal >>> 37; }
                if (((int)bVal & 0x10000000) != 0) { loReg ^= aVal << 28; hiReg ^= aVal >>> 36; }
                if (((int)bVal & 0x20000000) != 0) { loReg ^= aVal << 29; hiReg ^= aVal >>> 35; }
                if (((int)bVal & 0x40000000) != 0) { loReg ^= aVal << 30; hiReg ^= aVal >>> 34; }
                if (((int)bVal & 0x80000000) != 0) { loReg ^= aVal << 31; hiReg ^= aVal >>> 33; }
                if ((bVal & 0x100000000L) != 0) { loReg ^= aVal << 32; hiReg ^= aVal >>> 32; }
                if ((bVal & 0x200000000L) != 0) { loReg ^= aVal << 33; hiReg ^= aVal >>> 31; }
                if ((bVal & 0x400000000L) != 0) { loReg ^= aVal << 34; hiReg ^= aVal >>> 30; }
                if ((bVal & 0x800000000L) != 0) { loReg ^= aVal << 35; hiReg ^= aVal >>> 29; }
                if ((bVal & 0x1000000000L) != 0) { loReg ^= aVal << 36; hiReg ^= aVal >>> 28; }
                if ((bVal & 0x2000000000L) != 0) { loReg ^= aVal << 37; hiReg ^= aVal >>> 27; }
                if ((bVal & 0x4000000000L) != 0) { loReg ^= aVal << 38; hiReg ^= aVal >>> 26; }
                if ((bVal & 0x8000000000L) != 0) { loReg ^= aVal << 39; hiReg ^= aVal >>> 25; }
                if ((bVal & 0x10000000000L) != 0) { loReg ^= aVal << 40; hiReg ^= aVal >>> 24; }
                if ((bVal & 0x20000000000L) != 0) { loReg ^= aVal << 41; hiReg ^= aVal >>> 23; }
                if ((bVal & 0x40000000000L) != 0) { loReg ^= aVal << 42; hiReg ^= aVal >>> 22; }
                if ((bVal & 0x80000000000L) != 0) { loReg ^= aVal << 43; hiReg ^= aVal >>> 21; }
                if ((bVal & 0x100000000000L) != 0) { loReg ^= aVal << 44; hiReg ^= aVal >>> 20; }
                if ((bVal & 0x200000000000L) != 0) { loReg ^= aVal << 45; hiReg ^= aVal >>> 19; }
                if ((bVal & 0x400000000000L) != 0) { loReg ^= aVal << 46; hiReg ^= aVal >>> 18; }
                if ((bVal & 0x800000000000L) != 0) { loReg ^= aVal << 47; hiReg ^= aVal >>> 17; }
                if ((bVal & 0x1000000000000L) != 0) { loReg ^= aVal << 48; hiReg ^= aVal >>> 16; }
                if ((bVal & 0x2000000000000L) != 0) { loReg ^= aVal << 49; hiReg ^= aVal >>> 15; }
                if ((bVal & 0x4000000000000L) != 0) { loReg ^= aVal << 50; hiReg ^= aVal >>> 14; }
                if ((bVal & 0x8000000000000L) != 0) { loReg ^= aVal << 51; hiReg ^= aVal >>> 13; }
                if ((bVal & 0x10000000000000L) != 0) { loReg ^= aVal << 52; hiReg ^= aVal >>> 12; }
                if ((bVal & 0x20000000000000L) != 0) { loReg ^= aVal << 53; hiReg ^= aVal >>> 11; }
                if ((bVal & 0x40000000000000L) != 0) { loReg ^= aVal << 54; hiReg ^= aVal >>> 10; }
                if ((bVal & 0x80000000000000L) != 0) { loReg ^= aVal << 55; hiReg ^= aVal >>> 9; }
                if ((bVal & 0x100000000000000L) != 0) { loReg ^= aVal << 56; hiReg ^= aVal >>> 8; }
                if ((bVal & 0x200000000000000L) != 0) { loReg ^= aVal << 57; hiReg ^= aVal >>> 7; }
                if ((bVal & 0x400000000000000L) != 0) { loReg ^= aVal << 58; hiReg ^= aVal >>> 6; }
                if ((bVal & 0x800000000000000L) != 0) { loReg ^= aVal << 59; hiReg ^= aVal >>> 5; }
                if ((bVal & 0x1000000000000000L) != 0) { loReg ^= aVal << 60; hiReg ^= aVal >>> 4; }
                if ((bVal & 0x2000000000000000L) != 0) { loReg ^= aVal << 61; hiReg ^= aVal >>> 3; }
                if ((bVal & 0x4000000000000000L) != 0) { loReg ^= aVal << 62; hiReg ^= aVal >>> 2; }
                if ((bVal & 0x8000000000000000L) != 0) { loReg ^= aVal << 63; hiReg ^= aVal >>> 1; }
                kProduct[0] = hiReg;
                kProduct[1] = loReg;
                // H enters at x^512 (result[0..1]) and again at x^256 (result[4..5]).
                for (int i = 0; i < 2; i++) {
                    result[i] ^= kProduct[i];
                    result[i+4] ^= kProduct[i];
                }
            } else if (wordCount <= 6) {
                // With six words H is a two-word product from three 64x64 multiplications, where
                // buf[0] is each call's high word; kProduct[0..3] is filled most significant
                // first.
                long a0 = a[0], a1 = a[1], b0 = b[0], b1 = b[1];
                long[] buf = new long[2];
                carrylessMultiply64(a0, b0, buf);
                long lo0 = buf[0];
                long hi0 = buf[1];
                carrylessMultiply64(a1, b1, buf);
                long hi1 = buf[1];
                long mid1 = hi0 ^ buf[0];
                carrylessMultiply64(a0 ^ a1, b0 ^ b1, buf);
                long lo1 = buf[0];
                long mid2 = buf[1];
                kProduct[3] = hi1;
                kProduct[2] = mid2 ^ hi1 ^ mid1;
                kProduct[1] = lo1 ^ lo0 ^ mid1;
                kProduct[0] = lo0;
                // k is 0 because only wordCount 6 reaches here, so H is XORed at result[0..3] and
                // result[4..7].
                k = (6 - wordCount) << 1;
                for (int i = 3 - k; i >= 0; i--) {
                    result[i] ^= kProduct[i + k];
                    result[i+4] ^= kProduct[i + k];
                }
            } else {
                // For seven or eight words, karatsuba's non-full mode forms H and adds both its
                // terms, overwriting the top offset words that the steps above never set.
                karatsuba(a, b, result, false);
            }
        }

        reduce(wideResult, out);
    }

    /**
     * Over GF(2), squaring moves coefficient i to 2i. Each word's high 32 bits become expanded[2i]
     * and its low 32 bits expanded[2i+1], one lookup per byte; v is fully read before reduce
     * writes out, so square(x, x) works.
     */
    public final void square(long[] v, long[] out) {
        for (int i = 0; i < wordCount; ++i) {
            long currentWord = v[i];
            expanded[2 * i] = ((long)spreadTable[(int)(currentWord >>> 56)] << 48) | 
                              ((long)spreadTable[(int)(currentWord >>> 48) & 0xFF] << 32)
                              | ((long)spreadTable[(int)(currentWord >>> 40) & 0xFF] << 16) | 
                                spreadTable[(int)(currentWord >> 32) & 0xFF];
            expanded[2 * i + 1] = ((long)spreadTable[(int)(currentWord >>> 24) & 0xFF] << 48) | 
                                  ((long)spreadTable[(int)(currentWord >>> 16) & 0xFF] << 32)
                                  | ((long)spreadTable[(int)(currentWord >>> 8) & 0xFF] << 16) | 
                                    spreadTable[(int)currentWord & 0xFF];
        }
        reduce(expanded, out);
    }

    /**
     * Zero throws and one is returned as is; otherwise the Euclid loop's multiplier for v, its
     * inverse modulo the field polynomial, goes to out.
     */
    public final void invert(long[] v, long[] out) {
        if (BigIntArrays.equalValues(v, zero)) {
            throw new RuntimeException("inverting ZERO");
        }
        if (BigIntArrays.equalValues(v, one)) {
            BigIntArrays.copyAligned(v, out);
            return;
        }
        if (polyWords == null) {
            // Sets bit e for each exponent e in element word layout; m = 163 puts its leading bit
            // in word 0, bit 35.
            int len = (exponents[0] + 63) >>> 6;
            polyWords = new long[len];
            int i = exponents.length;
            while (--i >= 0) {
                polyWords[len - 1 - (exponents[i] >>> 6)] |= 1L << (exponents[i] & 63);
            }
        }
        invertExtendedEuclid(v, polyWords, null, out, null);
    }

    /**
     * Returns false, leaving out untouched, when trace is nonzero. Otherwise out = v + v^4 + v^16
     * + ... with (m-1)/2 fourth powers, 81 rounds for m = 163; for odd m this half-trace z
     * satisfies z^2 + z = v. out must differ from v, or add(w2, w1, w1) would XOR the value with
     * itself.
     */
    public final boolean sqrt(long[] v, long[] out) {
        if (trace(v) != 0) {
            return false;
        }

        if (BigIntArrays.equalValues(v, zero)) {
            BigIntArrays.copyAligned(v, out);
            return true;
        }

        long[] w1 = out, w2 = v;
        BigIntArrays.copyAligned(w2, w1);

        int n = (exponents[0] - 1) / 2;
        for (int i = 0; i < n; ++i) {
            square(w1, w1);
            square(w1, w1);
            add(w2, w1, w1);
        }

        return true;
    }

    /**
     * Squares m - 1 times for v^(2^(m-1)); since v^(2^m) = v in GF(2^m), this is v's square root.
     * Zero and one are their own and skip the loop.
     */
    public final void frobenius(long[] v, long[] out) {
        BigIntArrays.copyAligned(v, out);
        if (BigIntArrays.equalValues(v, zero) || BigIntArrays.equalValues(v, one)) {
            return;
        }
        int m = exponents[0] - 1;
        for (int i = 0; i < m; ++i) {
            square(out, out);
        }
    }

    /**
     * m - 1 rounds of reduced = reduced^2 + v give v + v^2 + ... + v^(2^(m-1)), which is 0 or 1,
     * so only the last word is returned; v is read every round and must not be reduced itself.
     */
    public final int trace(long[] v) {
        BigIntArrays.copyAligned(v, reduced);
        for (int i = exponents[0] - 2; i >= 0; --i) {
            square(reduced, reduced);
            add(v, reduced, reduced);
        }
        return (int) reduced[wordCount - 1];
    }

    /**
     * The greatest common divisor of the polynomials a and b into out, as core's FieldArithmetic
     * computes it (u and v, when given, receive the cofactors).
     */
    public final void gcd(long[] a, long[] b, long[] out, long[] u, long[] v) {
        // A new FieldArithmetic is built from exponents on every call, and no buffer of this
        // object is used.
        new FieldArithmetic(exponents).gcd(a, b, out, u, v);
    }

    /**
     * Keeps invU = invX1*A and invV = invX2*A modulo B, starting from 1 and 0. Each round shifts v
     * so its top bit sits under u's and adds, lowering u's degree: u = 1001, v = 110 gives shift
     * 1, 1100, and u = 0101. Stops at bit length 1 or less; u receives that remainder and v the
     * multiplier, A's inverse when the remainder is 1.
     */
    public final void invertExtendedEuclid(long[] A, long[] B, long[] u, long[] v, long[] scratchBuf) {
        BigIntArrays.copyAligned(A, invU);
        BigIntArrays.copyAligned(B, invV);
        BigIntArrays.copyAligned(one, invX1);
        BigIntArrays.copyAligned(zero, invX2);

        int degU, shift;

        while ((degU = BigIntArrays.bitLength(invU)) > 1) {
            // When v is longer, u and v swap along with their multipliers, so the longer value is
            // always the one reduced.
            if ((shift = degU - BigIntArrays.bitLength(invV)) < 0) {
                long[] tmp = invU;
                invU = invV;
                invV = tmp;

                tmp = invX1;
                invX1 = invX2;
                invX2 = tmp;

                shift = -shift;
            }

            BigIntArrays.shiftLeftInto(invV, shift, invTmp);
            add(invU, invTmp, invU);
            BigIntArrays.shiftLeftInto(invX2, shift, invTmp);
            add(invX1, invTmp, invX1);
        }

        if (u != null) {
            BigIntArrays.copyAligned(invU, u);
        }
        if (v != null) {
            BigIntArrays.copyAligned(invX1, v);
        }
    }

    // Reduces a double-length polynomial modulo the field polynomial (trinomial or pentanomial)
    private void reduce(long[] v, long[] out) {
        // Degree is bit length minus one, -1 for zero; below m nothing folds and the low wordCount
        // words are the result.
        int degree = BigIntArrays.bitLength(v) - 1;

        if (degree < exponents[0]) {
            System.arraycopy(v, wordCount, out, 0, wordCount);
            return;
        }

        // Anything above 2m - 2, more than a product of two reduced elements reaches, throws.
        if (degree > (exponents[0] << 1) - 2) {
            throw new RuntimeException("deg(x) > 2*deg(f) - 2");
        }

        // '-' binds tighter than '>>>', so w = (degree - 64*floor(m/64)) / 64 counts words from
        // x^m's word up to the top bit; m = 163, degree 324 gives (324 - 128) >>> 6 = 3.
        int w = degree - (exponents[0] - (exponents[0] & 63)) >>> 6;

        // Word index and bit offset of each term in the double-length array; for m = 163 and three
        // words, x^163 sits in word 5 - 2 = 3 at bit 35.
        int v0 = (2 * wordCount - 1) - (exponents[0] >>> 6);
        int v1 = (2 * wordCount - 1) - (exponents[1] >>> 6);
        int v2 = (2 * wordCount - 1) - (exponents[2] >>> 6);

        int s0 = exponents[0] & 63;
        int s1 = exponents[1] & 63;
        int s2 = exponents[2] & 63;

        // With five exponents the fourth term gets its own position, and the constant term is
        // applied at each row's lowest word.
        int v3 = 0, s3 = 0;
        if (exponents.length == 5) {
            v3 = (2 * wordCount - 1) - (exponents[3] >>> 6);
            s3 = exponents[3] & 63;
        }

        // When the top bit is in word 0 no word lies above, so z is only v[0] from bit s0 up, and
        // the guards keep carries off index -1.
        if (v0 == w) {
            long z = v[0] >>> s0;
            v[0] ^= z << s0;
            v[v1 - w] ^= z << s1;
            if (((v1 - w) != 0) && s1 != 0) {
                v[v1 - w - 1] ^= z >>> -s1;
            }
            v[v2 - w] ^= z << s2;
            if (((v2 - w) != 0) && s2 != 0) {
                v[v2 - w - 1] ^= z >>> -s2;
            }
            if (exponents.length == 5) {
                v[v3 - w] ^= z << s3;
                if (((v3 - w) != 0) && s3 != 0) {
                    v[v3 - w - 1] ^= z >>> -s3;
                }
                v[(2 * wordCount - 1) - w] ^= z;
            }
            --w;
        }

        // Each row takes the 64 coefficients from x^(m + 64w) from two adjacent words, clears
        // them, and XORs the same z in at every lower term, since x^m equals their sum, carrying
        // into the word above when a bit offset is nonzero. With three exponents the third term
        // gets no carry word, as for a constant term at bit 0.
        while (degree >= exponents[0]) {
            while (w >= 0) {
                long z = v[v0 - w] >>> s0 | v[v0 - w - 1] << -s0;
                v[v0 - w] ^= z << s0;
                v[v0 - w - 1] ^= z >>> -s0;
                v[v1 - w] ^= z << s1;
                if (s1 != 0) {
                    v[v1 - w - 1] ^= z >>> -s1;
                }
                v[v2 - w] ^= z << s2;
                if (exponents.length == 5) {
                    if (s2 != 0) {
                        v[v2 - w - 1] ^= z >>> -s2;
                    }
                    v[v3 - w] ^= z << s3;
                    if (s3 != 0) {
                        v[v3 - w - 1] ^= z >>> -s3;
                    }
                    v[(2 * wordCount - 1) - w] ^= z;
                }
                --w;
            }

            // Folding can leave new bits at m or above when a lower term is close to m, so the
            // degree is measured again and passes repeat until it drops below m.
            degree = BigIntArrays.bitLength(v) - 1;
            w = degree - (exponents[0] - s0) >>> 6;
        }

        // The low wordCount words hold the result; v itself stays altered.
        System.arraycopy(v, wordCount, out, 0, wordCount);
    }

    // 64x64-bit carry-less product: out[0] = high word, out[1] = low word
    private static void carrylessMultiply64(long a, long b, long[] out) {
        int bLo = (int) b;
        long hi = 0, lo = 0;
        if ((bLo & 0x1) != 0) lo ^= a;
        if ((bLo & 0x2) != 0) { lo ^= a << 1; hi ^= a >>> 63; }
        if ((bLo & 0x4) != 0) { lo ^= a << 2; hi ^= a >>> 62; }
        if ((bLo & 0x8) != 0) { lo ^= a << 3; hi ^= a >>> 61; }
        if ((bLo & 0x10) != 0) { lo ^= a << 4; hi ^= a >>> 60; }
        if ((bLo & 0x20) != 0) { lo ^= a << 5; hi ^= a >>> 59; }
        if ((bLo & 0x40) != 0) { lo ^= a << 6; hi ^= a >>> 58; }
        if ((bLo & 0x80) != 0) { lo ^= a << 7; hi ^= a >>> 57; }
        if ((bLo & 0x100) != 0) { lo ^= a << 8; hi ^= a >>> 56; }
        if ((bLo & 0x200) != 0) { lo ^= a << 9; hi ^= a >>> 55; }
        if ((bLo & 0x400) != 0) { lo ^= a << 10; hi ^= a >>> 54; }
        if ((bLo & 0x800) != 0) { lo ^= a << 11; hi ^= a >>> 53; }
        if ((bLo & 0x1000) != 0) { lo ^= a << 12; hi ^= a >>> 52; }
        if ((bLo & 0x2000) != 0) { lo ^= a << 13; hi ^= a >>> 51; }
        if ((bLo & 0x4000) != 0) { lo ^= a << 14; hi ^= a >>> 50; }
        if ((bLo & 0x8000) != 0) { lo ^= a << 15; hi ^= a >>> 49; }
        if ((bLo & 0x10000) != 0) { lo ^= a << 16; hi ^= a >>> 48; }
        if ((bLo & 0x20000) != 0) { lo ^= a << 17; hi ^= a >>> 47; }
        if ((bLo & 0x40000) != 0) { lo ^= a << 18; hi ^= a >>> 46; }
        if ((bLo & 0x80000) != 0) { lo ^= a << 19; hi ^= a >>> 45; }
        if ((bLo & 0x100000) != 0) { lo ^= a << 20; hi ^= a >>> 44; }
        if ((bLo & 0x200000) != 0) { lo ^= a << 21; hi ^= a >>> 43; }
        if ((bLo & 0x400000) != 0) { lo ^= a << 22; hi ^= a >>> 42; }
        if ((bLo & 0x800000) != 0) { lo ^= a << 23; hi ^= a >>> 41; }
        if ((bLo & 0x1000000) != 0) { lo ^= a << 24; hi ^= a >>> 40; }
        if ((bLo & 0x2000000) != 0) { lo ^= a << 25; hi ^= a >>> 39; }
        if ((bLo & 0x4000000) != 0) { lo ^= a << 26; hi ^= a >>> 38; }
        if ((bLo & 0x8000000) != 0) { lo ^= a << 27; hi ^= a >>> 37; }
        if ((bLo & 0x10000000) != 0) { lo ^= a << 28; hi ^= a >>> 36; }
        if ((bLo & 0x20000000) != 0) { lo ^= a << 29; hi ^= a >>> 35; }
        if ((bLo & 0x40000000) != 0) { lo ^= a << 30; hi ^= a >>> 34; }
        if ((bLo & 0x80000000) != 0) { lo ^= a << 31; hi ^= a >>> 33; }
        if ((b & 0x100000000L) != 0) { lo ^= a << 32; hi ^= a >>> 32; }
        if ((b & 0x200000000L) != 0) { lo ^= a << 33; hi ^= a >>> 31; }
        if ((b & 0x400000000L) != 0) { lo ^= a << 34; hi ^= a >>> 30; }
        if ((b & 0x800000000L) != 0) { lo ^= a << 35; hi ^= a >>> 29; }
        if ((b & 0x1000000000L) != 0) { lo ^= a << 36; hi ^= a >>> 28; }
        if ((b & 0x2000000000L) != 0) { lo ^= a << 37; hi ^= a >>> 27; }
        if ((b & 0x4000000000L) != 0) { lo ^= a << 38; hi ^= a >>> 26; }
        if ((b & 0x8000000000L) != 0) { lo ^= a << 39; hi ^= a >>> 25; }
        if ((b & 0x10000000000L) != 0) { lo ^= a << 40; hi ^= a >>> 24; }
        if ((b & 0x20000000000L) != 0) { lo ^= a << 41; hi ^= a >>> 23; }
        if ((b & 0x40000000000L) != 0) { lo ^= a << 42; hi ^= a >>> 22; }
        if ((b & 0x80000000000L) != 0) { lo ^= a << 43; hi ^= a >>> 21; }
        if ((b & 0x100000000000L) != 0) { lo ^= a << 44; hi ^= a >>> 20; }
        if ((b & 0x200000000000L) != 0) { lo ^= a << 45; hi ^= a >>> 19; }
        if ((b & 0x400000000000L) != 0) { lo ^= a << 46; hi ^= a >>> 18; }
        if ((b & 0x800000000000L) != 0) { lo ^= a << 47; hi ^= a >>> 17; }
        if ((b & 0x1000000000000L) != 0) { lo ^= a << 48; hi ^= a >>> 16; }
        if ((b & 0x2000000000000L) != 0) { lo ^= a << 49; hi ^= a >>> 15; }
        if ((b & 0x4000000000000L) != 0) { lo ^= a << 50; hi ^= a >>> 14; }
        if ((b & 0x8000000000000L) != 0) { lo ^= a << 51; hi ^= a >>> 13; }
        if ((b & 0x10000000000000L) != 0) { lo ^= a << 52; hi ^= a >>> 12; }
        if ((b & 0x20000000000000L) != 0) { lo ^= a << 53; hi ^= a >>> 11; }
        if ((b & 0x40000000000000L) != 0) { lo ^= a << 54; hi ^= a >>> 10; }
        if ((b & 0x80000000000000L) != 0) { lo ^= a << 55; hi ^= a >>> 9; }
        if ((b & 0x100000000000000L) != 0) { lo ^= a << 56; hi ^= a >>> 8; }
        if ((b & 0x200000000000000L) != 0) { lo ^= a << 57; hi ^= a >>> 7; }
        if ((b & 0x400000000000000L) != 0) { lo ^= a << 58; hi ^= a >>> 6; }
        if ((b & 0x800000000000000L) != 0) { lo ^= a << 59; hi ^= a >>> 5; }
        if ((b & 0x1000000000000000L) != 0) { lo ^= a << 60; hi ^= a >>> 4; }
        if ((b & 0x2000000000000000L) != 0) { lo ^= a << 61; hi ^= a >>> 3; }
        if ((b & 0x4000000000000000L) != 0) { lo ^= a << 62; hi ^= a >>> 2; }
        if ((b & 0x8000000000000000L) != 0) { lo ^= a << 63; hi ^= a >>> 1; }
        out[0] = hi;
        out[1] = lo;
    }

    // Karatsuba product of up to four words (most significant word first)
    private void karatsuba(long[] a, long[] b, long[] out, boolean full) {
        long a0, a1, a2, a3, b0, b1, b2, b3;
        long[] tmp = new long[2];

        int n = full ? a.length : a.length - 4;

        // Short operands are right-aligned into kTmp after zero words, so the four-word formula
        // still holds and an n-word product fills only kTmp's last 2n words.
        if (!full || n < 4) {
            kTmp[0] = 0; kTmp[1] = 0; kTmp[2] = 0; kTmp[3] = 0;
            System.arraycopy(a, 0, kTmp, 4 - n, n);
            a0 = kTmp[0]; a1 = kTmp[1]; a2 = kTmp[2]; a3 = kTmp[3];

            kTmp[0] = 0; kTmp[1] = 0; kTmp[2] = 0; kTmp[3] = 0;
            System.arraycopy(b, 0, kTmp, 4 - n, n);
            b0 = kTmp[0]; b1 = kTmp[1]; b2 = kTmp[2]; b3 = kTmp[3];
        } else {
            a0 = a[n-4]; a1 = a[n-3]; a2 = a[n-2]; a3 = a[n-1];
            b0 = b[n-4]; b1 = b[n-3]; b2 = b[n-2]; b3 = b[n-1];
        }

        carrylessMultiply64(a0, b0, tmp);
        long hi0 = tmp[0], lo0 = tmp[1];

        carrylessMultiply64(a1, b1, tmp);
        long hi1 = tmp[0], lo1 = tmp[1];

        carrylessMultiply64(a2, b2, tmp);
        long hi2 = tmp[0], lo2 = tmp[1];

        carrylessMultiply64(a3, b3, tmp);
        long hi3 = tmp[0], lo3 = tmp[1];

        carrylessMultiply64(a0 ^ a1, b0 ^ b1, tmp);
        long hi01 = tmp[0], lo01 = tmp[1];

        carrylessMultiply64(a2 ^ a3, b2 ^ b3, tmp);
        long hi23 = tmp[0], lo23 = tmp[1];

        carrylessMultiply64(a0 ^ a2, b0 ^ b2, tmp);
        long hi02 = tmp[0], lo02 = tmp[1];

        carrylessMultiply64(a1 ^ a3, b1 ^ b3, tmp);
        long hi13 = tmp[0], lo13 = tmp[1];

        carrylessMultiply64(a0 ^ a1 ^ a2 ^ a3, b0 ^ b1 ^ b2 ^ b3, tmp);
        long hiAll = tmp[0], loAll = tmp[1];

        // t0 to t5 are running XORs of diagonal halves shared by several output words; cross is
        // shared by the two middle words.
        long t0 = lo3 ^ lo2 ^ hi3;
        long t1 = t0 ^ lo1 ^ hi2;
        long t2 = t1 ^ lo0 ^ hi1;
        long t3 = t2 ^ lo3 ^ hi0;
        long t4 = t3 ^ lo2 ^ hi3;
        long t5 = t4 ^ lo1 ^ hi2;
        long cross = lo02 ^ hi13;

        kTmp[7] = lo3;
        kTmp[6] = lo23 ^ t0;
        kTmp[5] = lo13 ^ t1 ^ hi23;
        kTmp[4] = loAll ^ lo13 ^ lo01 ^ lo23 ^ t2 ^ cross;
        kTmp[3] = hiAll ^ hi02 ^ hi01 ^ hi23 ^ t3 ^ cross;
        kTmp[2] = lo01 ^ t4 ^ hi02;
        kTmp[1] = hi01 ^ t5;
        kTmp[0] = hi0;

        // Non-full mode copies, not XORs, the top 2n - 4 product words, so those out words need no
        // earlier value, then XORs the low four next to them and the whole product again from
        // out[4]. n = 3: out[0..1] = kTmp[2..3], out[2..5] ^= kTmp[4..7], out[4..9] ^= kTmp[2..7].
        if (!full) {
            System.arraycopy(kTmp, 2 * (4 - n), out, 0, 2 * n - 4);
            int k = 2 * n - 4;
            for (int i = 4; i < 8; i++) {
                out[k++] ^= kTmp[i];
            }
            k = 4;
            for (int i = 2 * (4 - n); i < 8; i++) {
                out[k++] ^= kTmp[i];
            }
        } else if (n >= 4) {
            System.arraycopy(kTmp, 0, out, 2 * (n - 4), 8);
        } else {
            // Fewer than four words: the last 2n product words fill out[0..2n-1].
            System.arraycopy(kTmp, 2 * (4 - n), out, 0, 2 * n);
        }
    }

}
