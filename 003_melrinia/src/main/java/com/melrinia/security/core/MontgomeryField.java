/*
 * Modular arithmetic over a modulus p held as a big-endian int array, where index 0 is the most
 * significant word and the last index is the least. It covers addition, subtraction,
 * multiplication, squaring, exponentiation, inversion and square roots. The constructor picks one
 * of four internal reduction strategies, and multiplyMod and square build a double-width product
 * in a shared buffer and hand it to montgomeryReduce. In the Montgomery mode values are kept as
 * x·R mod p, so callers convert with toMontgomery and fromMontgomery and use getOne and
 * getCofactor for 1 and 2. All temporaries are per-instance buffers reused across calls, so calls
 * on one instance must not overlap.
 */
package com.melrinia.security.core;

import java.util.Random;

public final class MontgomeryField
{
    /**
     * Length of the modulus array; operands and results are expected to have exactly this many
     * words, and raw products twice as many.
     */
    private final int wordCount;
    /**
     * Created only in the delegating mode: a MODE_AUTO field over the same modulus, to which
     * modPowDual forwards its work.
     */
    private MontgomeryField fallbackField = null;
    private final MultiPrecisionMath natOps;
    private final int[] modulus;
    /**
     * Taken from natOps.getZeroVec() and used wherever a zero vector is needed, such as clearing
     * paddedMod or returning zero when a reduction lands exactly on the modulus.
     */
    private final int[] montOne;
    /**
     * The field's 1, made by toMontgomery in initMode: R mod p in the Montgomery mode and a plain
     * 1 otherwise; modPowDual starts its accumulator from it.
     */
    private final int[] one;
    /**
     * The same conversion applied to 2; ladderMul starts its first V-term from it.
     */
    private final int[] cofactor;

    /**
     * Constant set by initMode: R² mod p in the Montgomery mode, and the inverse of R mod p in the
     * other modes; modInverse multiplies by it to remove the R factors.
     */
    private final int[] workBuf;

    /**
     * Receives the double-width product before reduction; because the product is built here first,
     * multiplyMod may be given the same array as input and output.
     */
    private final int[] productBuf;
    private final int[] squareBuf;
    private final int[] scratchA;
    private final int[] scratchB;
    private final int[] accumulator;
    private final int[] baseCopy;
    private final int[] squaredBase;
    /**
     * Double-width staging area for values handed to divideWords: a·R in toMontgomery, and R or
     * R²−1 in initMode.
     */
    private final int[] paddedMod;
    /**
     * One word longer than a double-width product so the carry above it has room during Montgomery
     * reduction.
     */
    private final int[] wideBuf;

    private final int[] uBuf;
    private final int[] vBuf;
    private final int[] x1Buf;
    private final int[] x2Buf;
    private final int[] aBuf;
    private final int[] bBuf;
    private final int[] cBuf;
    private final int[] dBuf;
    private final int[] eBuf;
    private final int[] tmp1;
    private final int[] tmp2;
    private final int[] tmp3;
    private final int[] tmp4;
    private final int[] tmp5;
    private final int[] tmp6;
    private final int[] tmp7;
    private final int[] tmp8;
    private final int[] tmp9;
    private final int[] ladderTemp;
    private final int[] tBuf;
    private final int[] qmProduct;
    private final int[] qBuf;
    private final int[] mBuf;
    /**
     * Sliding-window state for the first base of modPowDual; precompLow[0] holds that base itself,
     * so it also serves as a cache key that lets a repeated base skip rebuilding the table.
     * windowLow has 32 digit slots per word, one per exponent bit.
     */
    private final int[][] precompLow;
    private final int[] windowLow;
    /**
     * Sliding-window state for the second base; unlike the first, this table is rebuilt on every
     * call.
     */
    private final int[][] precompHigh;
    private final int[] windowHigh;

    /**
     * Requested kinds passed to the constructor and initMode; the mode field holds a different
     * internal numbering, 1 to 4.
     */
    public static final int MODE_DELEGATE    = 0;
    public static final int MODE_MONTGOMERY  = 1;
    public static final int MODE_AUTO        = 2;
    /**
     * Number of zero words at the top of the modulus array; R is 2 to the power of 32 times the
     * number of remaining, significant words.
     */
    private final int leadingZeroWords;
    /**
     * Index of the least significant word in every operand.
     */
    private final int topIndex;
    // 1: delegates to a Montgomery field, 2: Montgomery reduction,
    // 3: modulus of the form 2^256 - c, 4: modulus of the form 2^255 + c, otherwise plain division
    private int mode;
    /**
     * The c of mode 3 (p = 2^256 − c) or 2c in mode 4, because there 2^256 = 2·2^255 ≡ −2c.
     */
    private int reduceConst;
    /**
     * −p⁻¹ mod 2^32, set only when the internal mode is the Montgomery one.
     */
    private int modInverse;

    /**
     * Defaults to the delegating kind, which builds a nested MODE_AUTO field over the same
     * modulus.
     */
    public MontgomeryField(final int[] modulus)
    {
        this(modulus, MODE_DELEGATE);
    }

    /**
     * Allocates every scratch buffer once for this modulus length; initMode runs last because it
     * already uses those buffers for the conversions and constants.
     */
    public MontgomeryField(final int[] modulus, final int kind)
    {
        this.modulus = modulus;
        wordCount = modulus.length;
        natOps = new MultiPrecisionMath(wordCount);
        topIndex = wordCount - 1;
        leadingZeroWords = wordCount - Utils.wordLength(modulus);

        one = new int[wordCount];
        cofactor = new int[wordCount];
        montOne = natOps.getZeroVec();
        productBuf = new int[wordCount << 1];
        squareBuf = new int[wordCount << 1];
        paddedMod = new int[wordCount << 1];
        wideBuf = new int[(wordCount << 1) + 1];
        uBuf = new int[wordCount];
        vBuf = new int[wordCount];
        x1Buf = new int[wordCount];
        x2Buf = new int[wordCount];
        aBuf = new int[wordCount];
        bBuf = new int[wordCount];
        cBuf = new int[wordCount];
        dBuf = new int[wordCount];
        eBuf = new int[wordCount];
        scratchA = new int[wordCount];
        scratchB = new int[wordCount];
        accumulator = new int[wordCount];
        baseCopy = new int[wordCount];
        squaredBase = new int[wordCount];
        tmp1 = new int[wordCount];
        tmp2 = new int[wordCount];
        tmp3 = new int[wordCount];
        tmp4 = new int[wordCount];
        tmp5 = new int[wordCount];
        tmp6 = new int[wordCount];
        tmp7 = new int[wordCount];
        tmp8 = new int[wordCount];
        tmp9 = new int[wordCount];
        ladderTemp = new int[wordCount];
        tBuf = new int[wordCount << 1];
        qmProduct = new int[wordCount << 1];
        qBuf = new int[wordCount];
        mBuf = new int[wordCount];
        workBuf = new int[wordCount];

        windowLow = new int[wordCount << 5];
        precompLow = new int[16][wordCount];

        windowHigh = new int[wordCount << 5];
        precompHigh = new int[16][wordCount];

        initMode(kind);
    }

    /**
     * Sets the internal mode, then derives one, cofactor and workBuf for it; the MODE_AUTO
     * detection below only takes effect while mode is still zero.
     */
    public final void initMode(final int requestedMode)
    {
        switch (requestedMode)
        {
            case MODE_DELEGATE:
                mode = 1;
                // The nested field decides between the special 256-bit reductions and Montgomery
                // reduction for the same modulus.
                fallbackField = new MontgomeryField(modulus, MODE_AUTO);
                break;

            case MODE_MONTGOMERY:
                mode = 2;
                modInverse = negInverseWord(modulus);
                break;

            case MODE_AUTO:
                // The special reductions exist only for 8-word (256-bit) moduli.
                if (wordCount == 8)
                {
                    // When every word but the lowest is 0xFFFFFFFF, p = 2^256 − c with c =
                    // −(lowest word) as a 32-bit value; a lowest word of 0xFFFFFF00 gives c = 256.
                    if (modulus[0] == -1)
                    {
                        int i = 0;
                        //noinspection StatementWithEmptyBody
                        while (i < topIndex && modulus[i] == -1)
                            i++;
                        if (i == topIndex)
                        {
                            mode = 3;
                            reduceConst = -modulus[topIndex];
                        }
                    }
                    else if (modulus[0] == Integer.MIN_VALUE)
                    {
                        // When the top word is 0x80000000, the middle words are zero and the
                        // lowest word m is positive, p = 2^255 + m, and reduceConst = 2m (m = 19
                        // gives 38).
                        int i = 1;
                        //noinspection StatementWithEmptyBody
                        while (i < topIndex && modulus[i] == 0)
                            i++;
                        if (i == topIndex && modulus[topIndex] > 0)
                        {
                            mode = 4;
                            reduceConst = modulus[topIndex] << 1;
                        }
                    }
                }

                // No special form matched, or the modulus is not 8 words, so Montgomery reduction
                // is used.
                if (mode == 0)
                {
                    mode = 2;
                    modInverse = negInverseWord(modulus);
                }
                break;

            default:
                mode = 1;
                fallbackField = new MontgomeryField(modulus, MODE_AUTO);
                break;
        }

        // These conversions depend on the mode just chosen, so they must come after the switch.
        toMontgomery(natOps.getOneVec(), one);
        toMontgomery(natOps.getTwoVec(), cofactor);

        if (mode == 2)
        {
            // With all significant words set, paddedMod holds R² − 1; its remainder plus one is R²
            // mod p. With a single significant word, paddedMod holds 2^64 − 1.
            for (int i = 0; i < leadingZeroWords << 1; i++)
                paddedMod[i] = 0;
            for (int i = leadingZeroWords << 1; i < wordCount << 1; i++)
                paddedMod[i] = -1;
            natOps.divideWords(paddedMod, modulus, null, workBuf);
            natOps.addInto(workBuf, natOps.getOneVec(), workBuf);
            return;
        }
        // In the other modes a single 1 bit is placed to form R, R mod p is taken, and it is
        // inverted so that workBuf = R⁻¹ mod p.
        Utils.copy(montOne, paddedMod);
        paddedMod[wordCount - 1 + leadingZeroWords] = 1;
        natOps.divideWords(paddedMod, modulus, null, scratchA);
        binaryInverse(scratchA, workBuf);
    }

// ----------------------------------------------------------------------------------------------------

    public final MultiPrecisionMath getNatOps()
    {
        return natOps;
    }

    public final int[] getMontOne()
    {
        // Getters return the internal arrays themselves, so writing into them changes this field's
        // constants.
        return montOne;
    }

    public final int[] getOne()
    {
        return one;
    }

    public final int[] getCofactor()
    {
        return cofactor;
    }

    public final int[] getModulus()
    {
        return modulus;
    }

// -----------------------------------------------------------------------------------------------

    public final void toMontgomery(final int[] a, final int[] y)
    {
        // mode holds the internal numbering, so comparing it with MODE_AUTO (2) selects the
        // Montgomery mode; a is placed shifted up by the significant words (R) and reduced by
        // division, giving a·R mod p.
        if (mode == MODE_AUTO)
        {
            Utils.copy(montOne, paddedMod);
            System.arraycopy(a, 0, paddedMod, leadingZeroWords, wordCount);
            natOps.divideWords(paddedMod, modulus, null, y);
        }
        else
            Utils.copy(a, y);
    }

    public final void fromMontgomery(final int[] a, final int[] y)
    {
        // A Montgomery reduction of a value multiplies it by R⁻¹, which undoes the R factor added
        // by toMontgomery.
        if (mode == MODE_AUTO)
            montgomeryReduceWide(a, y);
        else
            Utils.copy(a, y);
    }

// ---------------------------------------------------------------------------------------------------------------

    public final void addMod(final int[] a, final int[] b, final int[] y)
    {
        // Assumes a and b are below p, so at most one subtraction is needed; a carry out means the
        // sum passed 2^(32n), which is above p.
        if (natOps.addInto(a, b, y) > 0 || MultiPrecisionMath.compareMagnitude(y, modulus) >= 0)
            natOps.subtractInto(y, modulus, y);
    }

    public final void subMod(final int[] a, final int[] b, final int[] y)
    {
        // A negative borrow means a < b, and adding p wraps the difference back into range.
        if (natOps.subtractInto(a, b, y) < 0)
            natOps.addInto(y, modulus, y);
    }

// ---------------------------------------------------------------------------------------------------------------

    public final void multiplyMod(final int[] a, final int[] b, final int[] y)
    {
        // Splits each operand into nine 29-bit limbs (9 × 29 = 261 bits cover 256), so limb sums
        // stay below 2^31 and their products below 2^62, which fits a signed long.
        if (wordCount == 8) // 256bit
        {
            final int[] A2 = productBuf;
            final int[] B2 = b;
            int a0 = a[0];
            int a1 = a[1];
            int a2 = a[2];
            int a3 = a[3];
            int a4 = a[4];
            int a5 = a[5];
            int a6 = a[6];
            int a7 = a[7];
            // split into nine 29-bit limbs, least significant first
            long am0 = a7 & ((1 << 29) - 1);
            // Each limb joins the bits left over from one word with the low bits of the next; am1
            // takes the top 3 bits of a7 and the low 26 bits of a6.
            long am1 = (a7 >>> 29) | ((a6 & ((1 << 26) - 1)) << 3);
            long am2 = (a6 >>> 26) | ((a5 & ((1 << 23) - 1)) << 6);
            long am3 = (a5 >>> 23) | ((a4 & ((1 << 20) - 1)) << 9);
            long am4 = (a4 >>> 20) | ((a3 & ((1 << 17) - 1)) << 12);
            long am5 = (a3 >>> 17) | ((a2 & ((1 << 14) - 1)) << 15);
            long am6 = (a2 >>> 14) | ((a1 & ((1 << 11) - 1)) << 18);
            long am7 = (a1 >>> 11) | ((a0 & ((1 << 8) - 1)) << 21);
            long am8 = a0 >>> 8;

            int b0 = B2[0];
            int b1 = B2[1];
            int b2 = B2[2];
            int b3 = B2[3];
            int b4 = B2[4];
            int b5 = B2[5];
            int b6 = B2[6];
            int b7 = B2[7];
            long bm0 = b7 & ((1 << 29) - 1);
            long bm1 = (b7 >>> 29) | ((b6 & ((1 << 26) - 1)) << 3);
            long bm2 = (b6 >>> 26) | ((b5 & ((1 << 23) - 1)) << 6);
            long bm3 = (b5 >>> 23) | ((b4 & ((1 << 20) - 1)) << 9);
            long bm4 = (b4 >>> 20) | ((b3 & ((1 << 17) - 1)) << 12);
            long bm5 = (b3 >>> 17) | ((b2 & ((1 << 14) - 1)) << 15);
            long bm6 = (b2 >>> 14) | ((b1 & ((1 << 11) - 1)) << 18);
            long bm7 = (b1 >>> 11) | ((b0 & ((1 << 8) - 1)) << 21);
            long bm8 = b0 >>> 8;

            // Products of same-position limbs, reused by every Karatsuba term below.
            long amb0 = am0 * bm0;
            long amb1 = am1 * bm1;
            long amb2 = am2 * bm2;
            long amb3 = am3 * bm3;
            long amb4 = am4 * bm4;
            long amb5 = am5 * bm5;
            long amb6 = am6 * bm6;
            long amb7 = am7 * bm7;
            long amb8 = am8 * bm8;

            // Karatsuba inside each group of three limbs (0–2, 3–5, 6–8); the middle term amc1
            // adds amb1 back because the centre column of a three-limb product also contains
            // a1·b1.
            long amc0 = (am1 + am0) * (bm1 + bm0) - amb1 - amb0;
            long amc1 = (am2 + am0) * (bm2 + bm0) - amb2 - amb0 + amb1;
            long amc2 = (am2 + am1) * (bm2 + bm1) - amb2 - amb1;
            long amc3 = (am4 + am3) * (bm4 + bm3) - amb4 - amb3;
            long amc4 = (am5 + am3) * (bm5 + bm3) - amb5 - amb3 + amb4;
            long amc5 = (am5 + am4) * (bm5 + bm4) - amb5 - amb4;
            long amc6 = (am7 + am6) * (bm7 + bm6) - amb7 - amb6;
            long amc7 = (am8 + am6) * (bm8 + bm6) - amb8 - amb6 + amb7;
            long amc8 = (am8 + am7) * (bm8 + bm7) - amb8 - amb7;

            // Second Karatsuba level: the three groups are treated as digits, using sums of limbs
            // at matching positions across groups and subtracting the cross terms already found.
            long a25 = am5 + am2;
            long a14 = am4 + am1;
            long a03 = am3 + am0;
            long b25 = bm5 + bm2;
            long b14 = bm4 + bm1;
            long b03 = bm3 + bm0;
            long p03 = a03 * b03;
            long p14 = a14 * b14;
            long p25 = a25 * b25;
            long a28 = am8 + am2;
            long a17 = am7 + am1;
            long a06 = am6 + am0;
            long b28 = bm8 + bm2;
            long b17 = bm7 + bm1;
            long b06 = bm6 + bm0;
            long p06 = a06 * b06;
            long p17 = a17 * b17;
            long p28 = a28 * b28;
            long a58 = am8 + am5;
            long a47 = am7 + am4;
            long a36 = am6 + am3;
            long b58 = bm8 + bm5;
            long b47 = bm7 + bm4;
            long b36 = bm6 + bm3;
            long p36 = a36 * b36;
            long p47 = a47 * b47;
            long p58 = a58 * b58;

            // carry propagation over the 29-bit product limbs
            long acc = amb0;
            // Each column keeps its low 29 bits and passes the rest up, producing digits c00 to
            // c16 and the final carry c17.
            final long c00 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + amc0;
            final long c01 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + amc1;
            final long c02 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + (amc2 + (p03 - amb0 - amb3));
            final long c03 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + (amb2 + ((a14 + a03) * (b14 + b03) - p14 - p03 - amc0 - amc3));
            final long c04 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + ((a25 + a03) * (b25 + b03) - p25 - p03 + p14 - amc1 - amc4);
            final long c05 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + ((a25 + a14) * (b25 + b14) - p25 - p14 - amc2 - amc5 + (p06 - amb6 - amb0 + amb3));
            final long c06 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + (p25 - amb2 - amb5 + ((a17 + a06) * (b17 + b06) - p17 - p06 - amc6 - amc0 + amc3));
            final long c07 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + ((a28 + a06) * (b28 + b06) - p28 - p06 + p17 - amc7 - amc1 + amc4);
            final long c08 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + ((a28 + a17) * (b28 + b17) - p28 - p17 - amc8 - amc2 + amc5 + (p36 - amb6 - amb3));
            final long c09 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + (p28 - amb8 - amb2 + amb5 + ((a47 + a36) * (b47 + b36) - p47 - p36 - amc6 - amc3));
            final long c10 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + ((a58 + a36) * (b58 + b36) - p58 - p36 + p47 - amc7 - amc4);
            final long c11 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + ((a58 + a47) * (b58 + b47) - p58 - p47 - amc8 - amc5 + amb6);
            final long c12 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + (p58 - amb8 - amb5 + amc6);
            final long c13 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + amc7;
            final long c14 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + amc8;
            final long c15 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + amb8;
            final long c16 = acc & 0x1fffffffL;
            final long c17 = acc >>> 29;

            // Repacks the 29-bit digits into big-endian 32-bit words; A2[15] gets c00 plus the low
            // 3 bits of c01 at bit 29, and A2[6] spans the top 2 bits of c09, all of c10 and the
            // lowest bit of c11.
            A2[15] = (int) (c01 << 29 | c00);
            A2[14] = (int) (c02 << 26 | c01 >>> 3);
            A2[13] = (int) (c03 << 23 | c02 >>> 6);
            A2[12] = (int) (c04 << 20 | c03 >>> 9);
            A2[11] = (int) (c05 << 17 | c04 >>> 12);
            A2[10] = (int) (c06 << 14 | c05 >>> 15);
            A2[9] = (int) (c07 << 11 | c06 >>> 18);
            A2[8] = (int) (c08 << 8 | c07 >>> 21);
            A2[7] = (int) (c09 << 5 | c08 >>> 24);
            A2[6] = (int) (c11 << 31 | c10 << 2 | c09 >>> 27);
            A2[5] = (int) (c12 << 28 | c11 >>> 1);
            A2[4] = (int) (c13 << 25 | c12 >>> 4);
            A2[3] = (int) (c14 << 22 | c13 >>> 7);
            A2[2] = (int) (c15 << 19 | c14 >>> 10);
            A2[1] = (int) (c16 << 16 | c15 >>> 13);
            A2[0] = (int) (c17 << 13 | c16 >>> 16);

        } else if (wordCount == 32) // 1024 bits
        {
            // 1024-bit path: schoolbook multiplication into the 64-word big-endian productBuf,
            // which is cleared first because each row adds into it.
            final int[] t0 = productBuf;
            for (int i = 63; i >= 0; --i) { t0[i] = 0; }
            for (int i = 31; i >= 0; --i)
            {
                long aHi = 0;
                // Each inner step handles two words of b: lo places a[i]·b[j] at column i+j+1, and
                // aHi places a[i]·b[j−1] at column i+j, each carrying its upper half into the
                // next.
                for (int j = 31; j >= 0; j -= 2)
                {
                    final long lo = (t0[i + j + 1] & 0xffffffffL) + (a[i] & 0xffffffffL) * (b[j] & 0xffffffffL)
                            + (aHi >>> 32);
                    t0[i + j + 1] = (int) lo;
                    aHi = (t0[i + j] & 0xffffffffL) + (a[i] & 0xffffffffL) * (b[j - 1] & 0xffffffffL)
                            + (lo >>> 32);
                    t0[i + j] = (int) aHi;
                }
                // Column i has not been written by any earlier row, which only reached column i+1,
                // so a plain store of the row's final carry is enough.
                t0[i] = (int) (aHi >>> 32);
            }
        }
        else
            natOps.multiplyWords(a, b, productBuf);
        // Every path leaves the 2n-word product in productBuf for the mode's reduction.
        montgomeryReduce(productBuf, y);
    }

    /**
     * Plain remainder by division whatever the mode, so no R factor is removed; productBuf is
     * passed to Utils.clean afterwards.
     */
    public final void multiplyAndReduce(final int[] a, final int[] b, final int[] y)
    {
        natOps.multiplyWords(a, b, productBuf);
        natOps.divideWords(productBuf, modulus, null, y);
        Utils.clean(productBuf);
    }

    public final void square(final int[] a, final int[] y)
    {
        // 256-bit squaring computes each cross product once and doubles it, filling columns from
        // the least significant (product[15]) upward.
        if (wordCount == 8) // 256
        {
            final int[] product = squareBuf;
            final long A0 = a[0] & 0xffffffffL;
            final long A1 = a[1] & 0xffffffffL;
            final long A2 = a[2] & 0xffffffffL;
            final long A3 = a[3] & 0xffffffffL;
            final long A4 = a[4] & 0xffffffffL;
            final long A5 = a[5] & 0xffffffffL;
            final long A6 = a[6] & 0xffffffffL;
            final long A7 = a[7] & 0xffffffffL;

            long t = A7 * A7;
            product[15] = (int) t;
            long carry = t >>> 32;

            t = A7 * A6;
            // A single cross product can reach nearly 2^64, so doubling it directly would
            // overflow; bit 31 and above move into hi while the low 31 bits are shifted.
            long hi = t >>> 31;
            t = ((t & 0x7fffffffL) << 1) + carry;
            product[14] = (int) t;
            carry = hi + (t >>> 32);

            t = A7 * A5;
            hi = t >>> 31;
            t = ((t & 0x7fffffffL) << 1) + carry;
            carry = hi + (t >>> 32);
            t = (t & 0xffffffffL) + A6 * A6;
            product[13] = (int) t;
            carry += t >>> 32;

            // With several cross products, the low halves are summed in t and the high halves in
            // hi, and both are doubled; the new carry is 2·hi plus the overflow of t.
            t = A7 * A4;
            hi = t >>> 32;
            t = (t & 0xffffffffL) + A6 * A5;
            hi += t >>> 32;
            t = ((t & 0xffffffffL) << 1) + carry;
            product[12] = (int) t;
            carry = (hi << 1) + (t >>> 32);

            t = A7 * A3;
            hi = t >>> 32;
            t = (t & 0xffffffffL) + A6 * A4;
            hi += t >>> 32;
            t = ((t & 0xffffffffL) << 1) + carry;
            carry = (hi << 1) + (t >>> 32);
            t = (t & 0xffffffffL) + A5 * A5;
            product[11] = (int) t;
            carry += t >>> 32;

            t = A7 * A2;
            hi = t >>> 32;
            t = (t & 0xffffffffL) + A6 * A3;
            hi += t >>> 32;
            t = (t & 0xffffffffL) + A5 * A4;
            hi += t >>> 32;
            t = ((t & 0xffffffffL) << 1) + carry;
            product[10] = (int) t;
            carry = (hi << 1) + (t >>> 32);

            t = A7 * A1;
            hi = t >>> 32;
            t = (t & 0xffffffffL) + A6 * A2;
            hi += t >>> 32;
            t = (t & 0xffffffffL) + A5 * A3;
            hi += t >>> 32;
            t = ((t & 0xffffffffL) << 1) + carry;
            carry = (hi << 1) + (t >>> 32);
            t = (t & 0xffffffffL) + A4 * A4;
            product[9] = (int) t;
            carry += t >>> 32;

            t = A7 * A0;
            hi = t >>> 32;
            t = (t & 0xffffffffL) + A6 * A1;
            hi += t >>> 32;
            t = (t & 0xffffffffL) + A5 * A2;
            hi += t >>> 32;
            t = (t & 0xffffffffL) + A4 * A3;
            hi += t >>> 32;
            t = ((t & 0xffffffffL) << 1) + carry;
            product[8] = (int) t;
            carry = (hi << 1) + (t >>> 32);

            t = A6 * A0;
            hi = t >>> 32;
            t = (t & 0xffffffffL) + A5 * A1;
            hi += t >>> 32;
            t = (t & 0xffffffffL) + A4 * A2;
            hi += t >>> 32;
            t = ((t & 0xffffffffL) << 1) + carry;
            carry = (hi << 1) + (t >>> 32);
            t = (t & 0xffffffffL) + A3 * A3;
            product[7] = (int) t;
            carry += t >>> 32;

            t = A5 * A0;
            hi = t >>> 32;
            t = (t & 0xffffffffL) + A4 * A1;
            hi += t >>> 32;
            t = (t & 0xffffffffL) + A3 * A2;
            hi += t >>> 32;
            t = ((t & 0xffffffffL) << 1) + carry;
            product[6] = (int) t;
            carry = (hi << 1) + (t >>> 32);

            t = A4 * A0;
            hi = t >>> 32;
            t = (t & 0xffffffffL) + A3 * A1;
            hi += t >>> 32;
            t = ((t & 0xffffffffL) << 1) + carry;
            carry = (hi << 1) + (t >>> 32);
            t = (t & 0xffffffffL) + A2 * A2;
            product[5] = (int) t;
            carry += t >>> 32;

            t = A3 * A0;
            hi = t >>> 32;
            t = (t & 0xffffffffL) + A2 * A1;
            hi += t >>> 32;
            t = ((t & 0xffffffffL) << 1) + carry;
            product[4] = (int) t;
            carry = (hi << 1) + (t >>> 32);

            t = A2 * A0;
            hi = t >>> 31;
            t = ((t & 0x7fffffffL) << 1) + carry;
            carry = hi + (t >>> 32);
            t = (t & 0xffffffffL) + A1 * A1;
            product[3] = (int) t;
            carry += t >>> 32;

            t = A1 * A0;
            hi = t >>> 31;
            t = ((t & 0x7fffffffL) << 1) + carry;
            product[2] = (int) t;
            carry = hi + (t >>> 32);

            // The last column, A0² plus the carry, fills the two most significant words.
            t = A0 * A0 + carry;
            product[1] = (int) t;
            product[0] = (int) (t >>> 32);
        }
        else
            natOps.squareWords(a, squareBuf);

        // Both paths leave the square in squareBuf, so y may be the same array as a.
        montgomeryReduce(squareBuf, y);
    }

    /**
     * Single-base exponentiation: the second base and both fixed-base tables are passed as null.
     */
    public final void modPow(final int[] a, final int[] e, final int[] y)
    {
        modPowDual(a, e, null, null, null, null, y);
    }

    /**
     * Computes a^d · y^e over one shared chain of squarings; either base may be null, but not
     * both. A non-null ax or ay switches that base from sliding windows to the comb tables made by
     * precomputeWindows or unpackTable.
     */
    public final void modPowDual(final int[] a, final int[] d, final int[][] ax, final int[] y, final int[] e,
                                 final int[][] ay, final int[] output)
    {
        // Internal mode 1, the delegating one, equals MODE_MONTGOMERY here: non-null bases are
        // converted into the fallback field's representation, the work runs there, and output is
        // converted back in place.
        if (mode == MODE_MONTGOMERY)
        {
            int[] montA = scratchA;
            int[] montY = scratchB;
            if (a != null)
                fallbackField.toMontgomery(a, montA);
            else
                montA = null;
            if (y != null)
                fallbackField.toMontgomery(y, montY);
            else
                montY = null;
            fallbackField.modPowDual(montA, d, ax, montY, e, ay, output);
            fallbackField.fromMontgomery(output, output);
            return;
        }
        if (a == null && y == null)
            throw new RuntimeException("a && y are null");
        int bit1l = 0;
        int bit1h = 0;
        // precomputeTable stores the base in precompLow[0], so the table is rebuilt only when the
        // base differs from the last one.
        if (a != null && ax == null)
        {
            toNaf(d, 5, windowLow);
            bit1l = MultiPrecisionMath.bitLength(d) - 1;

            if (!MultiPrecisionMath.equals(a, precompLow[0]))
                precomputeTable(a, 5, precompLow);
        }
        if (y != null && ay == null)
        {
            toNaf(e, 5, windowHigh);
            bit1h = MultiPrecisionMath.bitLength(e) - 1;
            precomputeTable(y, 5, precompHigh);
        }
        int l0 = 0;
        int l1 = 0;
        int windw = 0;
        int windh = 0;
        // For a comb table of 2^w entries, w is the width and the exponent is cut into ceil(256 /
        // w) steps; w = 4 gives 64 steps, so bits 63 down to 0 are visited.
        if (a != null && ax != null)
        {
            windw = MultiPrecisionMath.bitLengthOfInt(ax.length) - 1;
            l0 = (windw + 256 - 1) / windw;
            bit1l = l0 - 1;
        }
        if (y != null && ay != null)
        {
            windh = MultiPrecisionMath.bitLengthOfInt(ay.length) - 1;
            l1 = (windh + 256 - 1) / windh;
            bit1h = l1 - 1;
        }
        // The loop starts from the higher top position of the two exponents; positions beyond the
        // shorter one contribute no multiplication in windowStep.
        final int bit1 = bit1l > bit1h ? bit1l : bit1h;
        // Starting from this field's 1 keeps the result in the same representation as the table
        // entries.
        Utils.copy(one, accumulator);

        for (int i = bit1; i >= 0; i--)
        {
            // Squaring before each digit means a digit applied at position i is squared i more
            // times, giving its weight 2^i.
            square(accumulator, accumulator);
            if (a != null)
                windowStep(accumulator, d, ax, l0, windw, windowLow, precompLow, i);
            if (y != null)
                windowStep(accumulator, e, ay, l1, windh, windowHigh, precompHigh, i);
        }
        Utils.copy(accumulator, output);
        Utils.clean(windowLow);
    }

// --------------------------------------------------------------------------------------------------------------

    private void windowStep(final int[] z, final int[] e, final int[][] ax, final int steps, final int width,
                            final int[] windows, final int[][] table, final int bit)
    {
        // Comb path: the bits of e at positions bit, bit+steps, bit+2·steps, … form the table
        // index, with the highest position becoming the index's top bit.
        if (ax != null)
        {
            if (bit < steps)
            {
                int index = 0;
                int i = e.length - 1;
                int scan = bit + (width - 1) * steps;
                // Positions beyond the exponent's words are skipped, which leaves the
                // corresponding leading index bits at zero.
                while (scan >>> 5 > i)
                    scan -= steps;
                while (scan >= 0)
                {
                    index <<= 1;
                    // Words are big-endian, so bit position scan lives in e[i − scan/32]; Java
                    // masks an int shift count to 5 bits, so >>> scan selects bit scan mod 32.
                    index |= (e[i - (scan >>> 5)] >>> scan) & 1;
                    scan -= steps;
                }
                if (index != 0)
                    multiplyMod(z, ax[index], z);
            }
        }
        else
        {
            // Sliding-window path: windows[bit] is zero or an odd digit, and table[j] = x^(2j+1),
            // so digit 5 uses table[2] = x^5.
            if (bit < windows.length)
            {
                final int digit = windows[bit];
                if (digit != 0)
                    multiplyMod(z, table[digit >>> 1], z);
            }
        }
    }

    /**
     * Builds 2^win entries where entry k is the product of x^(2^(loop·i)) over the set bits i of
     * k; loop matches the step count in modPowDual. With win 4, loop is 64 and entry 5 = x ·
     * x^(2^128).
     */
    public final int[][] precomputeWindows(final int[] x, final int win)
    {
        final int loop = (win + 256 - 1) / win;
        final int n = 1 << win;
        final int[][] windLow = new int[n][wordCount];
        Utils.copy(x, baseCopy);
        Utils.copy(one, windLow[0]);
        Utils.copy(x, windLow[1]);

        int j = 1;
        // Each round squares baseCopy loop more times and fills the entries whose new top bit is j
        // from the entries below it.
        for (int i = 1; i < win; i++)
        {
            j <<= 1;
            for (int k = 0; k < loop; k++)
                square(baseCopy, baseCopy);
            for (int k = 0; k < j; k++)
                multiplyMod(windLow[k], baseCopy, windLow[k | j]);
        }
        return windLow;
    }

    /**
     * Writes every table entry except index 0 as l bytes each, l being the byte length of m;
     * unpackTable restores entry 0 from one. A 256-bit m and 16 entries give 15 × 32 = 480 bytes.
     */
    public static byte[] packTable(final int[] m, final int[][] ax)
    {
        final int l = ((MultiPrecisionMath.bitLength(m) + 7) >>> 3);
        final int n = ax.length;
        final byte[] bs = new byte[l * (n - 1)];
        int off = 0;
        for (int i = 1; i < n; i++)
        {
            final byte[] element = Utils.toByteArray(ax[i], l);
            System.arraycopy(element, 0, bs, off, l);
            off += l;
        }
        return bs;
    }

    /**
     * Reverses packTable: the count of l-byte elements plus the omitted entry 0 gives 2^k entries;
     * sizes outside the checks below throw IllegalArgumentException.
     */
    public final int[][] unpackTable(final byte[] ax)
    {
        final int m = MultiPrecisionMath.bitLength(modulus);
        final int l = (m + 7) >>> 3;
        int k = MultiPrecisionMath.bitLengthOfInt(ax.length / l + 1) - 1;
        if (ax.length % modulus.length != 0 || k < 2 || k > 21)
            throw new IllegalArgumentException("illegal size of precomputations");
        int off = 0;
        final int[][] xs = new int[(1 << k)][];
        byte[] bs = new byte[l];
        xs[0] = new int[wordCount];
        // Entry 0 is the field's 1, matching what precomputeWindows puts there.
        System.arraycopy(one, 0, xs[0], 0, wordCount);

        for (int i = 1; i < (1 << k); i++)
        {
            System.arraycopy(ax, off, bs, 0, l);
            off += l;
            xs[i] = Utils.fromByteArray(bs, wordCount);
        }
        return xs;
    }

    // sliding-window digits of x; the window width is fixed at five bits
    private static void toNaf(final int[] x, final int win, final int[] win2)
    {
        // u collects bits from the most significant downward; t is the bit position counted from
        // the low end, read from word length−1−t/32.
        int u = 0;
        final int length = x.length;
        for (int t = (length << 5) - 1; t >= 0; t--)
        {
            // Clearing win2[t] at each step cannot erase an emitted digit, because digits go to
            // t+s ≥ t, which were cleared earlier and are never revisited.
            win2[t] = 0;
            u = (u << 1) | ((x[length - 1 - (t >>> 5)] >>> t) & 1);
            // Once u has five bits, its trailing zeros are stripped so the digit is odd and placed
            // that many positions higher: bits 10110 ending at t give u = 11 stored at t+1, since
            // 11·2^(t+1) = 22·2^t.
            if ((u & 0x10) != 0)
            {
                int s = 0;
                while ((u & 1) == 0)
                {
                    u >>= 1;
                    s++;
                }
                win2[t + s] = u;
                u = 0;
            }
        }
        // Fewer than five bits may remain after the last position; they are emitted the same way
        // at the lowest positions.
        if (u != 0)
        {
            int s = 0;
            while ((u & 1) == 0)
            {
                u >>= 1;
                s++;
            }
            win2[s] = u;
        }
    }

    // odd powers x, x^3, ..., x^31
    private void precomputeTable(final int[] x, final int w, final int[][] point)
    {
        // Each entry is the previous one times x², so point[j] = x^(2j+1) for j from 0 to 15, the
        // index windowStep reaches with digit >>> 1.
        square(x, squaredBase);
        Utils.copy(x, point[0]);
        for (int j = 1; j < 16; j++)
            multiplyMod(point[j - 1], squaredBase, point[j]);
    }

// --------------------------------------------------------------------------------------------------------------

    public final void montgomeryReduce(final int[] z, final int[] w)
    {
        // Reduces the 2n-word z into the n-word w by the strategy of the internal mode.
        switch (mode)
        {
            case 2:
                // A full 32-word modulus (no leading zero words) gets an unrolled reduction; any
                // other Montgomery modulus goes through montgomeryReduceWide.
                if (wordCount == 32 && modulus[0] != 0)
                {
                    int c2 = 0;
                    System.arraycopy(z, 0, wideBuf, 0, 64);

                    // wideBuf[j+31] is the lowest live word; Y = word·(−p⁻¹) mod 2^32 makes adding
                    // Y·p clear it, and the window moves up one word each round while c2 keeps the
                    // carry above the top.
                    for (int j = 32; j > 0; --j)
                    {
                        final long Y = (wideBuf[j + 31] & 0xffffffffL) * modInverse & 0xffffffffL;
                        long carry = (wideBuf[j + 31] & 0xffffffffL) + (modulus[31] & 0xffffffffL) * Y;
                        for (int i = 30; i >= 0; --i)
                        {
                            carry = (wideBuf[j + i] & 0xffffffffL) + (modulus[i] & 0xffffffffL) * Y + (carry >>> 32);
                            wideBuf[j + i] = (int) carry;
                        }
                        carry = (wideBuf[j - 1] & 0xffffffffL) + (carry >>> 32 & 0xffffffffL) + c2;
                        wideBuf[j - 1] = (int) carry;
                        c2 = (int) (carry >>> 32);
                    }
                    // carry doubles as the comparison result: a nonzero c2 means the value passed
                    // 2^1024 and so p; otherwise the first differing word decides, and all words
                    // equal gives zero, which still subtracts to zero.
                    long carry = c2;
                    int i1 = 0;
                    while (carry == 0 && i1 < 32)
                    {
                        carry = (wideBuf[i1] & 0xffffffffL) - (modulus[i1] & 0xffffffffL);
                        i1++;
                    }
                    if (carry >= 0)
                    {
                        for (int i2 = 31; i2 >= 0; --i2)
                        {
                            // At the first word the comparison result is never negative, so no
                            // borrow enters; afterwards the sign of the previous difference is the
                            // borrow.
                            carry = (wideBuf[i2] & 0xffffffffL) - (modulus[i2] & 0xffffffffL) - (carry < 0 ? 1 : 0);
                            w[i2] = (int) carry;
                        }
                        break;
                    }

                    // The value is already below p and is copied out unchanged.
                    System.arraycopy(wideBuf, 0, w, 0, 32);
                    break;
                }

                montgomeryReduceWide(z, w);
                break;

            case 3: // modulus of the form 2^256 - c
            {
                // Since 2^256 ≡ c, high·2^256 + low ≡ high·c + low; this pass computes that from
                // the least significant word, and the overflow word is kept as carry1.
                long carry = 0;
                for (int j = topIndex; j >= 0; --j)
                {
                    carry = (carry >>> 32) + (z[j] & 0xffffffffL) * reduceConst + (z[j + wordCount] & 0xffffffffL);
                    w[j] = (int) carry;
                }

                // Estimates from the top words how many multiples of p to subtract, then subtracts
                // base·p using modulus[topIndex] for the low word and 0xFFFFFFFF for all others.
                final long carry1 = carry >>> 32;
                final long accuracy = carry1 + (w[0] & 0xffffffffL);
                long base = carry1 + accuracy / 4294967295L;
                final long pr = accuracy % 4294967295L;
                if (base != 0)
                {
                    // XOR with the sign bit turns signed long comparison into unsigned order; the
                    // estimate is lowered by one when it is too large.
                    if (base >= 4294967296L || (base * 4294967295L ^ 0x8000000000000000L)
                            > ((pr << 32) + (w[1] & 0xffffffffL) ^ 0x8000000000000000L))
                        base -= 1;
                    long prod = base * (modulus[topIndex] & 0xffffffffL);
                    long diff = (w[topIndex] & 0xffffffffL) - (prod & 0xffffffffL);
                    w[topIndex] = (int) diff;
                    final long w0 = base * 4294967295L;

                    for (int i = wordCount - 2; i >= 0; --i)
                    {
                        prod = w0 + (prod >>> 32) + (diff >>> 63);
                        diff = (w[i] & 0xffffffffL) - (prod & 0xffffffffL);
                        w[i] = (int) diff;
                    }

                    // If the subtraction went below zero, one addition of p (low word
                    // modulus[topIndex], other words 0xFFFFFFFF) brings the value back.
                    if (carry1 - (prod >>> 32) - (diff >>> 63) < 0)
                    {
                        long sum = (w[topIndex] & 0xffffffffL) + (modulus[topIndex] & 0xffffffffL);
                        w[topIndex] = (int) sum;
                        for (int i = wordCount - 2; i >= 0; --i)
                        {
                            sum = (w[i] & 0xffffffffL) + 4294967295L + (sum >>> 32);
                            w[i] = (int) sum;
                        }
                    }
                }
                break;
            }

            case 4: // modulus of the form 2^255 + c
            {
                // Computes high·2c − low, the negation of the value mod p because 2^256 ≡ −2c; the
                // sign bit of k carries the borrow from word to word.
                long m = 0;
                long k = 0;
                for (int j = topIndex; j >= 0; --j)
                {
                    m = (m >>> 32) + (z[j] & 0xffffffffL) * reduceConst;
                    k = (m & 0xffffffffL) - (z[j + wordCount] & 0xffffffffL) - (k >>> 63);
                    w[j] = (int) k;
                }

                // A negative total means low − high·2c is non-negative; negating w gives it, and
                // at most one subtraction of p follows.
                final long carry = (m >>> 32) - (k >>> 63);
                final long high = carry & 0xffffffffL;
                if (carry < 0)
                {
                    k = 0;
                    for (int j = topIndex; j >= 0; --j)
                    {
                        k = -(w[j] & 0xffffffffL) - (k >>> 63);
                        w[j] = (int) k;
                    }

                    int cmpres = 0;
                    for (int j = 0; j < wordCount; ++j)
                    {
                        if (w[j] != modulus[j])
                        {
                            // XOR with 0x80000000 makes the signed int comparison follow unsigned
                            // word order.
                            cmpres = (w[j] ^ 0x80000000) > (modulus[j] ^ 0x80000000) ? 1 : -1;
                            break;
                        }
                    }
                    if (cmpres >= 0)
                    {
                        // Subtracting p = 2^255 + m takes m from the low word and 2^31 from the
                        // top word, while the middle words only pass the borrow along.
                        k = (w[topIndex] & 0xffffffffL) - (reduceConst >>> 1);
                        w[topIndex] = (int) k;
                        for (int j = wordCount - 2; j > 0; --j)
                        {
                            k = (w[j] & 0xffffffffL) - (k >>> 63);
                            w[j] = (int) k;
                        }
                        w[0] = (int) ((w[0] & 0xffffffffL) - 2147483648L - (k >>> 63));
                    }
                    break;
                }

                // q estimates the value divided by 2^255 from the carry word and the top bit of
                // w[0], capped below 2^32.
                long q = (high << 1) + (w[0] >>> 31);
                if (q >= 4294967296L)
                    q -= 1;
                // Subtracts q·p in two parts: q·m from the low end and q·2^31 at the top word.
                long prod = q * (reduceConst >>> 1);
                long diff = (w[topIndex] & 0xffffffffL) - (prod & 0xffffffffL);
                w[topIndex] = (int) diff;

                for (int i = wordCount - 2; i > 0; --i)
                {
                    prod = (prod >>> 32) + (diff >>> 63);
                    diff = (w[i] & 0xffffffffL) - (prod & 0xffffffffL);
                    w[i] = (int) diff;
                }

                final long top = q * 2147483648L + (prod >>> 32) + (diff >>> 63);
                final long d0 = (w[0] & 0xffffffffL) - (top & 0xffffffffL);
                w[0] = (int) d0;

                // A negative remainder, once negated, is already the wanted residue; otherwise p −
                // w gives it, because w held the negation.
                if (high - (top >>> 32) - (d0 >>> 63) < 0)
                {
                    k = 0;
                    for (int j = topIndex; j >= 0; --j)
                    {
                        k = -(w[j] & 0xffffffffL) - (k >>> 63);
                        w[j] = (int) k;
                    }
                }
                else
                {
                    // nz ORs all words of w; if w was zero, p − 0 would be p itself, so the zero
                    // vector is copied instead.
                    int nz = w[topIndex];
                    k = (reduceConst >>> 1) - (w[topIndex] & 0xffffffffL);
                    w[topIndex] = (int) k;
                    for (int i = topIndex - 1; i > 0; --i)
                    {
                        nz |= w[i];
                        k = -(w[i] & 0xffffffffL) - (k >>> 63);
                        w[i] = (int) k;
                    }
                    nz |= w[0];
                    w[0] = (int) (2147483648L - (w[0] & 0xffffffffL) - (k >>> 63));
                    if (nz == 0)
                        System.arraycopy(montOne, 0, w, 0, w.length);
                }
                break;
            }

            default:
                // The delegating mode and any other value use plain division.
                natOps.divideWords(z, modulus, null, w);
                break;
        }
    }

// --------------------------------------------------------------------------------------------------------------

    private static int negModInverse(final int[] a, final int bits)
    {
        // Inverse of the lowest word mod 2^bits; bits of 32 return early because Java evaluates 1
        // << 32 as 1, which would make the mask zero. With bits = 3 the mask is 7.
        final int d = -negInverseWord(a);
        if (bits == 32)
            return d;
        return d & (1 << bits) - 1;
    }

    /**
     * Counts from the least significant end (the last index) and returns −1 for an empty or
     * all-zero array.
     */
    public static int lowestSetBit(final int[] x)
    {
        final int l = x.length;
        if (l == 0) return -1;
        int i = l - 1;
        while (i > 0 && x[i] == 0) i--;
        int w = x[i];
        if (w == 0)
            return -1;
        // Shift binds weaker than minus, so this is (l−1−i)·32 plus the trailing zeros of that
        // word; one zero low word above 0x00000008 gives 35.
        return (l - 1 - i << 5) + Integer.numberOfTrailingZeros(w);
    }

    @SuppressWarnings({"SuspiciousNameCombination"})
    private void binaryInverse(final int[] x, final int[] z)
    {
        // The plain 1 is its own inverse and skips the loop.
        if (MultiPrecisionMath.equals(x, natOps.getOneVec()))
        {
            Utils.copy(x, z);
            return;
        }
        // Binary inversion for an odd modulus and invertible x, keeping x1·x ≡ u and x2·x ≡ v mod
        // p while u and v shrink.
        Utils.copy(x, uBuf);
        Utils.copy(modulus, vBuf);
        Utils.copy(natOps.getOneVec(), x1Buf);
        Utils.copy(natOps.getZeroVec(), x2Buf);
        while (!MultiPrecisionMath.equals(uBuf, natOps.getOneVec()) && !MultiPrecisionMath.equals(vBuf, natOps.getOneVec()))
        {
            int cU = 0;
            // u is shifted down one bit while it is even; to keep the invariant, x1 is halved mod
            // p, adding p first when x1 is odd (p odd makes it even), with the carry of that
            // addition shifted back in at the top.
            while ((uBuf[topIndex] & 1) == 0)
            {
                MultiPrecisionMath.shiftLeft(uBuf, 0, 1, uBuf);
                cU = 0;
                if ((x1Buf[topIndex] & 1) != 0)
                    cU = natOps.addInto(x1Buf, modulus, x1Buf);
                MultiPrecisionMath.shiftLeft(x1Buf, cU, 1, x1Buf);
            }
            int cV = 0;
            while ((vBuf[topIndex] & 1) == 0)
            {
                MultiPrecisionMath.shiftLeft(vBuf, 0, 1, vBuf);
                cV = 0;
                if ((x2Buf[topIndex] & 1) != 0)
                    cV = natOps.addInto(x2Buf, modulus, x2Buf);
                MultiPrecisionMath.shiftLeft(x2Buf, cV, 1, x2Buf);
            }
            // Both values are odd here, so the difference is even and is halved in the next round.
            if (MultiPrecisionMath.compareMagnitude(uBuf, vBuf) >= 0)
            {
                natOps.subtractInto(uBuf, vBuf, uBuf);
                subMod(x1Buf, x2Buf, x1Buf);
            }
            else
            {
                natOps.subtractInto(vBuf, uBuf, vBuf);
                subMod(x2Buf, x1Buf, x2Buf);
            }
        }
        // Whichever of u and v reached one has its partner holding the inverse.
        if (MultiPrecisionMath.equals(uBuf, natOps.getOneVec()))
            Utils.copy(x1Buf, z);
        else
            Utils.copy(x2Buf, z);
    }

    /**
     * Even moduli go through the odd part and the power of two separately; odd moduli use an
     * almost-inverse loop followed by a mode-dependent correction.
     */
    public final void modInverse(final int[] x, final int[] z)
    {
        if ((modulus[topIndex] & 1) == 0)
        {
            // p = 2^winBits · b with b odd; bBuf receives the modulus shifted down by winBits
            // bits.
            final int winBits = lowestSetBit(modulus);

            // odd part of the modulus
            Utils.copy(modulus, bBuf);
            MultiPrecisionMath.shiftLeft(bBuf, 0, winBits, bBuf);
            // A field over the odd part supplies the inverse of x modulo b.
            final MontgomeryField me = new MontgomeryField(bBuf);
            me.binaryInverse(x, aBuf);

            // m0 is the inverse of x's lowest word mod 2^winBits.
            final int m0 = negModInverse(x, winBits);

            Utils.copy(bBuf, mBuf);
            final int m0inv = negInverseWord(bBuf);
            // tBuf starts with one in its high half; the loop and the partial step below add
            // multiples of b chosen from m0inv and tBuf's lowest word, then shift the result down,
            // and what remains is reduced below b into cBuf.
            System.arraycopy(one, 0, tBuf, wordCount, wordCount);

            final MultiPrecisionMath natOps1 = new MultiPrecisionMath(2 * wordCount);
            final int wmod = winBits >> 5;
            for (int i = 0; i < wmod; ++i)
            {
                qBuf[topIndex] = m0inv * tBuf[(wordCount << 1) - 1];
                natOps.multiplyWords(mBuf, qBuf, qmProduct);
                natOps1.addInto(tBuf, qmProduct, tBuf);
                System.arraycopy(tBuf, 0, tBuf, wordCount, wordCount);
                System.arraycopy(montOne, 0, tBuf, 0, wordCount);
            }
            final int rem0 = winBits & 0x1f;
            if (rem0 != 0)
            {
                qBuf[topIndex] = m0inv * tBuf[(wordCount << 1) - 1];
                qBuf[topIndex] &= (1 << rem0) - 1;
                natOps.multiplyWords(mBuf, qBuf, qmProduct);
                natOps1.addInto(tBuf, qmProduct, tBuf);
                MultiPrecisionMath.shiftLeft(tBuf, 0, rem0, tBuf);
            }
            System.arraycopy(tBuf, wordCount, scratchA, 0, wordCount);
            while (MultiPrecisionMath.compareMagnitude(scratchA, bBuf) >= 0)
                natOps.subtractInto(scratchA, bBuf, scratchA);
            Utils.copy(scratchA, cBuf);

            // m1 is the inverse of the odd part mod 2^winBits.
            final int m1 = negModInverse(bBuf, winBits);
            MultiPrecisionMath.shiftRight(aBuf, winBits, aBuf);

            // The result is assembled from the odd-part inverse and the power-of-two inverses m0
            // and m1 with this field's multiplyMod and addMod, then reduced into z.
            multiplyMod(aBuf, cBuf, aBuf);
            eBuf[topIndex] = m0;
            multiplyMod(eBuf, bBuf, eBuf);
            dBuf[topIndex] = m1;
            multiplyMod(eBuf, dBuf, dBuf);
            addMod(aBuf, dBuf, aBuf);

            montgomeryReduce(aBuf, z);
        }
        else
        {
            // Zero throws a RuntimeException; the field's 1 is returned unchanged.
            if (MultiPrecisionMath.equals(x, natOps.getZeroVec()))
                throw new RuntimeException("inverting ZERO.");
            else if (MultiPrecisionMath.equals(x, one))
            {
                Utils.copy(x, z);
                return;
            }
            // Starts with a = x, b = p, c = 1, d = 0; every round halves a or b (subtracting first
            // when both are odd) and doubles c or d, and len counts the rounds, the power of two
            // gathered in c.
            Utils.copy(x, aBuf);
            Utils.copy(modulus, bBuf);
            Utils.copy(natOps.getOneVec(), cBuf);
            Utils.copy(natOps.getZeroVec(), dBuf);
            int len = 0;
            int s = 0;
            while (!MultiPrecisionMath.equals(bBuf, natOps.getZeroVec()))
            {
                if ((bBuf[topIndex] & 1) == 0)
                {
                    MultiPrecisionMath.shiftLeft(bBuf, 0, 1, bBuf);
                    // s keeps the bit carried out of the last doubling of c, which is checked
                    // after the loop.
                    s = MultiPrecisionMath.shiftRight(cBuf, 1, cBuf);
                }
                else if ((aBuf[topIndex] & 1) == 0)
                {
                    MultiPrecisionMath.shiftLeft(aBuf, 0, 1, aBuf);
                    MultiPrecisionMath.shiftRight(dBuf, 1, dBuf);
                }
                else if (MultiPrecisionMath.compareMagnitude(bBuf, aBuf) >= 0)
                {
                    natOps.subtractInto(bBuf, aBuf, bBuf);
                    MultiPrecisionMath.shiftLeft(bBuf, 0, 1, bBuf);
                    natOps.addInto(dBuf, cBuf, dBuf);
                    s = MultiPrecisionMath.shiftRight(cBuf, 1, cBuf);
                }
                else
                {
                    natOps.subtractInto(aBuf, bBuf, aBuf);
                    MultiPrecisionMath.shiftLeft(aBuf, 0, 1, aBuf);
                    natOps.addInto(dBuf, cBuf, cBuf);
                    MultiPrecisionMath.shiftRight(dBuf, 1, dBuf);
                }
                len++;
            }
            // A nonzero s means c overflowed the word count and so is above p, which one
            // subtraction of p corrects.
            if (s > 0 || MultiPrecisionMath.compareMagnitude(cBuf, modulus) >= 0)
                natOps.subtractInto(cBuf, modulus, cBuf);
            // bits is the exponent of R: 32 times the number of significant words.
            final int bits = Utils.wordLength(modulus) << 5;
            // Montgomery mode: workBuf is R², and when len exceeds bits one more multiplication
            // applies 2^(2·bits − len).
            if (mode == MODE_AUTO)
            {
                multiplyMod(cBuf, workBuf, cBuf);
                // With bits = 256 and len = 300, ntz = 212, and z[topIndex − 6] = 1 << 20 (Java
                // masks the shift to 212 mod 32) encodes 2^(6·32 + 20) = 2^212.
                if (len > bits)
                {
                    final int ntz = (bits << 1) - len;
                    Utils.copy(natOps.getZeroVec(), z);
                    z[topIndex - (ntz >>> 5)] = 1 << ntz;
                    multiplyMod(cBuf, z, z);
                }
                else
                    Utils.copy(cBuf, z);
            }
            else
            {
                // The other modes halve c mod p (len − bits) times, adding p when c is odd and
                // shifting the carry back in, then multiply by workBuf = R⁻¹.
                while (len > bits)
                {
                    s = 0;
                    if ((cBuf[topIndex] & 1) != 0)
                        s = natOps.addInto(cBuf, modulus, cBuf);
                    MultiPrecisionMath.shiftLeft(cBuf, s, 1, cBuf);
                    len--;
                }
                multiplyMod(cBuf, workBuf, z);
            }
        }
    }

    /**
     * Returns true and writes a square root of value into result, or returns false; the internal
     * Montgomery mode (2, equal to MODE_AUTO) throws.
     */
    public final boolean modSqrt(final int[] value, final int[] result)
    {
        if (mode == MODE_AUTO)
            throw new RuntimeException("unsupported operation");
        // Zero (the getZeroVec vector) and one are their own square roots.
        if (MultiPrecisionMath.equals(value, montOne) || MultiPrecisionMath.equals(value, one))
        {
            Utils.copy(value, result);
            return true;
        }
        final int[] x = tmp2;
        final int[] z = tmp3;
        final int[] w = tmp4;
        // For p ≡ 3 mod 4, (p >> 2) + 1 = (p+1)/4, so p = 7 gives exponent 2; squaring the
        // candidate checks that value was a square.
        if ((modulus[topIndex] & 3) == 3)
        {
            final int[] exp = tmp1;
            MultiPrecisionMath.shiftLeft(modulus, 0, 2, exp);
            natOps.addInto(exp, one, exp);
            modPow(value, exp, x);
            square(x, z);
            if (MultiPrecisionMath.equals(z, value))
            {
                Utils.copy(x, result);
                return true;
            }
            return false;
        }
        // For p ≡ 5 mod 8, p >> 3 = (p−5)/8 (p = 13 gives 1): with t = 2·value and x =
        // t^((p−5)/8), w = (t·x² − 1)·x and the candidate root is value·w, checked by squaring.
        if ((modulus[topIndex] & 7) == 5)
        {
            final int[] t = tmp1;
            addMod(value, value, t);
            MultiPrecisionMath.shiftLeft(modulus, 0, 3, z);
            modPow(t, z, x);
            square(x, w);
            multiplyMod(w, t, w);
            subMod(w, one, w);
            multiplyMod(w, x, w);
            multiplyMod(value, w, t);
            square(t, z);
            if (MultiPrecisionMath.equals(z, value))
            {
                Utils.copy(t, result);
                return true;
            }
            return false;
        }
        final int[] b = tmp1;
        final int[] exp2 = tmp5;
        // General case: z = (p+1)/2, adding one to p and feeding the carry into the one-bit
        // downward shift; p = 17 gives 9.
        MultiPrecisionMath.shiftLeft(z, natOps.addInto(modulus, one, z), 1, z);
        Utils.copy(value, x);
        final Random rnd = new Random();
        int[] limit;
        do
        {
            // A random b below p drives the ladder with value as the second parameter; its first
            // output, halved mod p (adding p when odd), is tried as a root.
            natOps.randomBelow(rnd, modulus, b);
            ladderMul(b, x, z, w, exp2);
            int cc = 0;
            if (MultiPrecisionMath.testBit(w, 0) == 1)
                cc = natOps.addInto(w, modulus, w);
            MultiPrecisionMath.shiftLeft(w, cc, 1, w);
            square(w, b);
            if (MultiPrecisionMath.equals(b, value))
            {
                Utils.copy(w, result);
                return true;
            }
            // limit is p − 1; the loop repeats only while the second ladder output is at most one
            // or at least p − 1, and any other value ends the search with false.
            limit = tmp4;
            natOps.subtractInto(modulus, one, limit);
        }
        while (MultiPrecisionMath.compareMagnitude(exp2, one) <= 0 ||
                MultiPrecisionMath.compareMagnitude(exp2, limit) >= 0);
        return false;
    }

    // Lucas-sequence ladder over the bits of d
    private void ladderMul(final int[] b, final int[] x, final int[] d, final int[] t, final int[] s)
    {
        // tmp8 and tmp9 start at two (cofactor) and b, tmp6 and tmp7 at one; t receives the final
        // tmp8 and s the final tmp6. Bits of d are read from the most significant.
        Utils.copy(one, tmp6);
        Utils.copy(tmp6, tmp7);
        Utils.copy(cofactor, tmp8);
        Utils.copy(b, tmp9);
        for (int i = MultiPrecisionMath.bitLength(d) - 1; i >= 0; --i)
        {
            // The product of the two Q-terms is formed first; a set bit then sets tmp8 ← tmp8·tmp9
            // − b·tmp6 and tmp9 ← tmp9² − 2·tmp7, and a clear bit swaps the roles.
            multiplyMod(tmp6, tmp7, tmp6);
            if (MultiPrecisionMath.testBit(d, i) == 1)
            {
                multiplyMod(tmp6, x, tmp7);
                multiplyMod(tmp8, tmp9, tmp8);
                multiplyMod(tmp6, b, ladderTemp);
                subMod(tmp8, ladderTemp, tmp8);
                square(tmp9, tmp9);
                addMod(tmp7, tmp7, ladderTemp);
                subMod(tmp9, ladderTemp, tmp9);
            }
            else
            {
                Utils.copy(tmp6, tmp7);
                multiplyMod(tmp8, tmp9, tmp9);
                multiplyMod(tmp6, b, ladderTemp);
                subMod(tmp9, ladderTemp, tmp9);
                square(tmp8, tmp8);
                addMod(tmp6, tmp6, ladderTemp);
                subMod(tmp8, ladderTemp, tmp8);
            }
        }
        Utils.copy(tmp8, t);
        Utils.copy(tmp6, s);
    }

// ----------------------------------------------------------------------------------------------------

    private void montgomeryReduceWide(final int[] x, final int[] z)
    {
        // General Montgomery reduction for any modulus length, including leading zero words; one
        // round per significant word.
        final int modulusLen = (wordCount << 1) + 1;
        Utils.copy(x, wideBuf);
        final int z2Len = wordCount - leadingZeroWords;

        // Each round picks Y so that adding Y·p clears the lowest live word of wideBuf; the carry
        // above the modulus span is added into the next word up.
        for (int i = 0; i < z2Len; i++)
        {
            int pos = modulusLen - 1 - i;
            final long Y = wideBuf[pos] * modInverse & 0xffffffffL;
            long carry = 0;
            int j = topIndex;
            while (j >= leadingZeroWords)
            {
                carry = (wideBuf[pos] & 0xffffffffL) + (modulus[j] & 0xffffffffL) * Y + (carry >>> 32);
                wideBuf[pos] = (int) carry;
                j--;
                pos--;
            }
            final long top = (wideBuf[pos] & 0xffffffffL) + (carry >>> 32);
            wideBuf[pos] = (int) top;

            if (top >>> 32 > 0)
            {
                // If that word overflowed, the increment ripples upward until a word does not wrap
                // to zero, stopping at the extra top word.
                for (int k = pos - 1; k >= 2 * leadingZeroWords; k--)
                {
                    ++wideBuf[k];
                    if (wideBuf[k] != 0)
                        break;
                }
            }
        }

        // Subtracts p while the live window is at least p: a nonzero extra top word means it is,
        // otherwise the first differing word decides by unsigned order.
        while (true)
        {
            boolean gte = wideBuf[2 * leadingZeroWords] != 0;
            if (!gte)
            {
                gte = true;
                for (int j = 1 + leadingZeroWords; j < wordCount + 1; j++)
                {
                    int di = wideBuf[j + leadingZeroWords];
                    int ei = modulus[j - 1];
                    if (di != ei)
                    {
                        gte = (di ^ Integer.MIN_VALUE) >= (ei ^ Integer.MIN_VALUE);
                        break;
                    }
                }
            }
            if (gte)
            {
                long carry = 0;
                for (int j = wordCount; j > leadingZeroWords; j--)
                {
                    // The arithmetic shift turns a negative difference into a borrow of −1 for the
                    // next word.
                    carry = (wideBuf[j + leadingZeroWords] & 0xffffffffL) - (modulus[j - 1] & 0xffffffffL) + (carry >> 32);
                    wideBuf[j + leadingZeroWords] = (int) carry;
                }
                wideBuf[2 * leadingZeroWords] += (int) (carry >> 32);
            }
            else
            {
                // The reduced value is the wordCount words starting just after the extra top word.
                System.arraycopy(wideBuf, 1 + leadingZeroWords, z, 0, wordCount);
                break;
            }
        }
    }

    // negated inverse of the lowest word modulo 2^32 (Newton iteration)
    private static int negInverseWord(final int[] x)
    {
        // Newton iteration for an odd lowest word: w·w ≡ 1 mod 8, so each step doubles the correct
        // bits (6, 12, 24, then 48 ≥ 32). For w = 3 the first step gives −21, and −21·3 = −63 ≡ 1
        // mod 64.
        final int w = x[x.length - 1];
        int y = w * (2 - w * w);
        y = y * (2 - w * y);
        y = y * (2 - w * y);
        y = y * (2 - w * y);
        return -y;
    }

    /**
     * kd receives x1's single low bit moved up pow·d0 places, and lf0, in the delegating mode,
     * reduces it modulo x by plain division.
     */
    static int[] inverseModPow2(final int[] x, final int pow)
    {
        final MontgomeryField lf0 = new MontgomeryField(x, MODE_DELEGATE);
        final int length = x.length;
        final int[] kd = new int[length << 1];
        final int[] x1 = new int[length << 1];
        x1[(length << 1) - 1] = 1;
        final int bitsQ = MultiPrecisionMath.bitLength(x);
        // d0 is the bit length divided by pow, rounded up: 256 bits and pow 5 give 52, a shift of
        // 260 bits, which fits in kd's 2·length words.
        final int d0 = bitsQ % pow == 0 ? bitsQ / pow : (bitsQ / pow) + 1;
        MultiPrecisionMath.shiftRight(x1, pow * d0, kd);
        final int[] q = new int[length];
        lf0.montgomeryReduce(kd, q);
        return q;
    }
}
