/*
 * Arithmetic modulo a multi-word integer stored as int words, most significant first: modular
 * subtraction, multiplication and squaring (unrolled for 8 and 32 words), reduction in one of four
 * modes, exponentiation of one or two bases, and inversion. The public constructor yields a mode-1
 * field that reduces by plain division and hands exponentiation to an inner version-2 field. That
 * inner field picks Montgomery reduction or a folding shortcut for two 8-word modulus shapes, and
 * multiPower moves bases into its form and back. The constructor runs initialize last, which fixes
 * the mode and precomputes montOne and resultBuf before any other call. All operations write into
 * arrays owned by the instance, so calls on one instance must not overlap.
 */
package com.melrinia.security.token.melrinia.integra;

public final class MontgomeryField
{
    private MontgomeryField delegate = null; // Field that does the work when mode is 1.
    
    private final NatModular arithmetic; // Modular arithmetic functions.
    
    private final int[] modulus; // The modulus, most significant word first.
    private final int[] zero; // The zero value of the arithmetic.

    private final int wordCount; // The number of 32-bit words of the modulus.
    private final int wordShift; // wordCount minus the number of significant words of the modulus.
    private final int topIndex; // The index of the least significant word of the modulus.

    /**
     * Stays 0 until initialize picks a mode; the version-2 branch relies on that 0 to detect that
     * no special shape matched.
     */
    private int mode; // 1: delegating, 2: Montgomery reduction, 3 and 4: 8-word moduli of a special form.
    private final int[] montOne; // One, converted by toMontgomery.
    private final int[] montConstant; // The value of getTwo(), converted by toMontgomery.
    private int scalar;   // Used in the reduction for the special moduli of modes 3 and 4.
    /**
     * Set only in mode 2; for an odd least significant word w it satisfies w * modInverse == -1
     * modulo 2^32, so adding (word * modInverse) times the modulus clears that word.
     */
    private int modInverse; // -modulus^(-1) mod 2^32, used by the Montgomery reduction.
    
    // Correction factor applied to the result of an inversion.
    private final int[] resultBuf;

    // Unreduced products.
    private final int[] wideProduct;
    private final int[] squareProduct;

    // Converted bases, running result and squared base used by the exponentiation.
    private final int[] scratchA;
    private final int[] scratchB;
    private final int[] scratchC;
    private final int[] tableBuf;

    // Used in the initialization and in the conversion to Montgomery form.
    private final int[] workBuf;
    // Used by the Montgomery reduction.
    private final int[] reduceBuf;

    // Temporary space used by the binary inversion algorithm.
    private final int[] invU, invV, invX, invY;

    // These are used by the inversion.
    private final int[] invD, invE, invF, invG, invH;   // Length: modulus.length
    private final int[] mulBuf;                         // Length: modulus.length * 2
    private final int[] quotient;                       // Length: modulus.length
    private final int[] expBase;                        // Length: modulus.length
    private final int[] productTemp;                    // Length: modulus.length * 2

    // Recoded exponent digits and tables of odd powers.
    private final int[][] windowTableA;
    /**
     * Holds one recoded digit per exponent bit, so it has 32 entries per modulus word and a
     * sliding-window exponent may be at most wordCount words long.
     */
    private final int[] tableScratchA;
    /**
     * Entry i holds the base raised to 2i + 1, as filled by buildTable; windowTableA also acts as
     * a cache, since multiPower skips rebuilding it when entry 0 already equals the new base.
     */
    private final int[][] windowTableB;
    private final int[] tableScratchB;

    
    /**
     * Creates a field for the given modulus.
     *
     * @param primeModulus the modulus, most significant word first.
     */
    public MontgomeryField(final int[] primeModulus)
    {
        // Version 0 makes this object delegate exponentiation to an inner version-2 field, while
        // its own reductions use plain division.
        this(primeModulus, 0);
    }

    /**
     * Sets members defined by the parameters, creates auxiliary
     * members according to these values, and calls the private initializer.
     * <p>
     * <li><i>modulus</i>: the modulus, most significant word first.
     * <li><i>version</i>: 0 - the work is delegated to a field created with version 2;
     *                     1 - Montgomery reduction is used;
     *                     2 - a special form of the modulus is detected, else Montgomery reduction is used.
     */
    private MontgomeryField(final int[] modulus, final int version)
    {
        // The array is kept by reference, so later writes to the caller's array change the modulus
        // every method sees.
        this.modulus = modulus;
        this.wordCount = modulus.length;
        arithmetic = new NatModular(wordCount);
        this.topIndex = wordCount -1;

        // For example, if significantWords reports 8 of 10 words, wordShift is 2 and the
        // Montgomery steps work on only the 8 significant words.
        wordShift = wordCount - IntArrays.INSTANCE.significantWords(modulus);

        montOne = new int[wordCount];
        montConstant = new int[wordCount];

        zero = arithmetic.getZero();
        wideProduct = new int[wordCount << 1];
        squareProduct = new int[wordCount << 1];
        workBuf = new int[wordCount << 1];
        reduceBuf = new int[(wordCount << 1) + 1 ];

        invU = new int[wordCount];
        invV = new int[wordCount];
        invX = new int[wordCount];
        invY = new int[wordCount];

        invD = new int[wordCount];
        invE = new int[wordCount];
        invF = new int[wordCount];
        invG = new int[wordCount];
        invH = new int[wordCount];

        scratchA = new int[wordCount];
        scratchB = new int[wordCount];
        scratchC = new int[wordCount];

        tableBuf = new int[wordCount];

        mulBuf = new int[ wordCount << 1 ];
        productTemp = new int[ wordCount << 1 ];
        quotient = new int[ wordCount ];
        expBase = new int[ wordCount ];

        resultBuf = new int[wordCount];

        tableScratchA = new int[wordCount << 5];
        windowTableA = new int[16][wordCount];
        tableScratchB = new int[wordCount << 5];
        windowTableB = new int[16][wordCount];

        initialize(version);
    }

    /**
     * Chooses the mode from version and the modulus shape, then derives montOne, montConstant and
     * resultBuf, which the later arithmetic depends on; it must run after every buffer is
     * allocated, as the constructor ensures.
     */
    private void initialize(int version)
    {
        switch (version) {
            case 0:
                mode = 1;
                // The inner field shares this modulus array but has its own buffers and
                // precomputed constants.
                delegate = new MontgomeryField(modulus, 2);
                break;

            case 1:
                mode = 2;
                // Montgomery reduction needs an odd least significant word, which negInverseWord
                // assumes.
                modInverse = negInverseWord(modulus);            
                break;

            case 2: {
                // Mode 3 shape: eight words whose first seven are all 0xFFFFFFFF, so the modulus
                // is 2^256 - 2^32 + w for last word w, i.e. 2^256 - scalar. A last word of
                // 0xFFFFFF43 gives scalar 189 and modulus 2^256 - 189, so reduce folds 2^256 into
                // 189.
                if (wordCount == 8 && modulus[0] == -1) {
                    int i = 0;
                    for (; i < topIndex; ++i)
                        if (modulus[i] != -1)
                            break;
                    if (i == topIndex) {
                        mode = 3; // scalar == -modulus[topIndex]
                        scalar = -modulus[topIndex];
                    }
                } else if (wordCount == 8 && modulus[0] == Integer.MIN_VALUE) {
                    int i = 1;
                    for (; i < topIndex; ++i)
                        if (modulus[i] != 0)
                            break;
                    if (i == topIndex && modulus[topIndex] > 0) {
                        mode = 4; // scalar == modulus[topIndex] * 2
                        scalar = modulus[topIndex] << 1;
                    }
                }
                // Still 0 when neither shape matched, so the field falls back to Montgomery
                // reduction.
                if (mode == 0) {
                    mode = 2;
                    modInverse = negInverseWord(modulus);
                }
                break;
              }

            default:
                mode = 1;
                delegate = new MontgomeryField(modulus, 2);
                break;
        }

        // In mode 2 montOne becomes R mod modulus, the Montgomery form of one; in the other modes
        // toMontgomery copies the values unchanged.
        toMontgomery(arithmetic.getOne(), montOne);

        toMontgomery(arithmetic.getTwo(), montConstant);

        if (mode == 2) {
            // Zeros in the top 2·wordShift words and all-ones below form R^2 - 1 with R =
            // 2^(32·(wordCount - wordShift)); for an odd modulus its remainder plus one is R^2 mod
            // modulus, which invert multiplies in through Montgomery multiplication to gain a
            // factor R.
            for (int i = 0; i < (wordShift << 1); ++i) {
                workBuf[i] = 0;
            }

            for (int i = ( wordShift << 1), r = (wordCount << 1); i < r; ++i) {
                workBuf[i] = 0xFFFFFFFF;
            }

            arithmetic.divideRemainder(workBuf, modulus, null, resultBuf);

            arithmetic.add(resultBuf, arithmetic.getOne(), resultBuf);
            return;
        }

        IntArrays.INSTANCE.copy(zero, workBuf);

        // The word at index wordCount - 1 + wordShift of the double-length buffer has weight
        // 2^(32·(wordCount - wordShift)), so workBuf holds R; resultBuf becomes R^-1 mod modulus,
        // which invert uses to cancel the power of two its binary loop leaves.
        workBuf[(wordCount - 1) + wordShift] = 1;

        arithmetic.divideRemainder(workBuf, modulus, null, scratchA);

        invertBinary(scratchA, resultBuf);
    }
    
    /**
     * @return an arithmetics object for this field's modular arithmetic operations.
     */
    public final NatModular getArithmetic()
    {
        return arithmetic;
    }
    
    /**
     * @return the modulus used by this module.
     */
    public final int[] getModulus()
    {
        // Returns the stored array itself, so writes through it change this field's modulus.
        return modulus;
    }
    
    /**
     * Converts <code>modInt</code> into Montgomery form (the value multiplied by the Montgomery radix,
     * modulo the modulus) when Montgomery reduction is used; otherwise it is copied unchanged.
     * 
     * @param modInt a number to convert.
     * @param montInt receives the converted number.
     */
    private void toMontgomery(int[] modInt, int[] montInt)
    {        
        // Placing modInt at offset wordShift in the double-length buffer leaves wordCount -
        // wordShift zero words below it, multiplying it by R before the remainder; with 8
        // significant words that is modInt·2^256 mod modulus.
        if (mode == 2)
        {
            IntArrays.INSTANCE.copy(zero, workBuf);

            System.arraycopy(modInt, 0, workBuf, wordShift, wordCount);
            arithmetic.divideRemainder(workBuf, modulus, null, montInt);
            return;
        }

        IntArrays.INSTANCE.copy(modInt, montInt);
    }

    /**
     * Computes <code>a - b</code> modulo the modulus.
     */
    public final void subtract(int[] a, int[] b, int[] difference)
    {
        // arithmetic.subtract signals a borrow with a negative return, and adding the modulus
        // wraps the difference back into range, which assumes both inputs are below the modulus.
        // With modulus 7, 2 - 5 borrows to 2^k - 3, and adding 7 wraps it to 4.
        if (arithmetic.subtract(a, b, difference) < 0)
            arithmetic.add(difference, modulus, difference);
    }

    /**
     * Multiplies two field elements and reduces the product.
     */
    public final void multiply(int[] a, int[] b, int[] product)
    {
        if (wordCount == 8)
        {
            // Splits both inputs into nine 29-bit limbs and combines Karatsuba-style partial products.
            int[] out = wideProduct;

            int a0 = a[0];
            int a1 = a[1];
            int a2 = a[2];
            int a3 = a[3];
            int a4 = a[4];
            int a5 = a[5];
            int a6 = a[6];
            int a7 = a[7];

            // Limb e0 is the low 29 bits of the least significant word a7; each later limb takes
            // the rest of one word and low bits of the next, so nine limbs cover 261 bits and e8
            // is the top 24 bits of a0.
            long e0 = a7 & 0x1fffffff;
            long e1 = a7 >>> 29 | (a6 & 0x3ffffff) << 3;
            long e2 = a6 >>> 26 | (a5 & 0x7fffff) << 6;
            long e3 = a5 >>> 23 | (a4 & 0xfffff) << 9;
            long e4 = a4 >>> 20 | (a3 & 0x1ffff) << 12;
            long e5 = a3 >>> 17 | (a2 & 0x3fff) << 15;
            long e6 = a2 >>> 14 | (a1 & 0x7ff) << 18;
            long e7 = a1 >>> 11 | (a0 & 0xff) << 21;
            long e8 = a0 >>> 8;

            int b0 = b[0];
            int b1 = b[1];
            int b2 = b[2];
            int b3 = b[3];
            int b4 = b[4];
            int b5 = b[5];
            int b6 = b[6];
            int b7 = b[7];

            long i0 = b7 & 0x1fffffff;
            long i1 = b7 >>> 29 | (b6 & 0x3ffffff) << 3;
            long i2 = b6 >>> 26 | (b5 & 0x7fffff) << 6;
            long i3 = b5 >>> 23 | (b4 & 0xfffff) << 9;
            long i4 = b4 >>> 20 | (b3 & 0x1ffff) << 12;
            long i5 = b3 >>> 17 | (b2 & 0x3fff) << 15;
            long i6 = b2 >>> 14 | (b1 & 0x7ff) << 18;
            long i7 = b1 >>> 11 | (b0 & 0xff) << 21;
            long i8 = b0 >>> 8;

            // The nine limbs form three groups of three (0–2, 3–5, 6–8): f holds the same-index
            // products, g combines pairs within a group Karatsuba-style, and the m sums pair the
            // groups up. Each limb is below 2^29, so a sum of four limbs is below 2^31 and every
            // product stays below 2^62, inside a long.
            long f0 = e0 * i0;
            long f1 = e1 * i1;
            long f2 = e2 * i2;
            long f3 = e3 * i3;
            long f4 = e4 * i4;
            long f5 = e5 * i5;
            long f6 = e6 * i6;
            long f7 = e7 * i7;
            long f8 = e8 * i8;

            long g01 = (e1 + e0) * (i1 + i0) - f1 - f0;
            long g02 = (e2 + e0) * (i2 + i0) - f2 - f0 + f1;
            long g12 = (e2 + e1) * (i2 + i1) - f2 - f1;
            long g34 = (e4 + e3) * (i4 + i3) - f4 - f3;
            long g35 = (e5 + e3) * (i5 + i3) - f5 - f3 + f4;
            long g45 = (e5 + e4) * (i5 + i4) - f5 - f4;
            long g67 = (e7 + e6) * (i7 + i6) - f7 - f6;
            long g68 = (e8 + e6) * (i8 + i6) - f8 - f6 + f7;
            long g78 = (e8 + e7) * (i8 + i7) - f8 - f7;

            long e25 = e5 + e2;
            long e14 = e4 + e1;
            long e03 = e3 + e0;
            long i25 = i5 + i2;
            long i14 = i4 + i1;
            long i03 = i3 + i0;
            long m03 = e03 * i03;
            long m14 = e14 * i14;
            long m25 = e25 * i25;

            long e28 = e8 + e2;
            long e17 = e7 + e1;
            long e06 = e6 + e0;
            long i28 = i8 + i2;
            long i17 = i7 + i1;
            long i06 = i6 + i0;
            long m06 = e06 * i06;
            long m17 = e17 * i17;
            long m28 = e28 * i28;

            long e58 = e8 + e5;
            long e47 = e7 + e4;
            long e36 = e6 + e3;
            long i58 = i8 + i5;
            long i47 = i7 + i4;
            long i36 = i6 + i3;
            long m36 = e36 * i36;
            long m47 = e47 * i47;
            long m58 = e58 * i58;

            // Carry propagation through the 29-bit result limbs.
            long r0 = f0 & 0x1fffffffL;
            // Result limb k gathers every product e_x·i_y with x + y = k; acc keeps its value
            // modulo 2^29 in r_k and carries the excess into the next limb, with r17 holding the
            // last carry.
            long acc = (f0 >>> 29) + g01;
            long r1 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + g02;
            long r2 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + (g12 + (m03 - f0 - f3));
            long r3 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + (f2 + ((e14 + e03) * (i14 + i03) - m14 - m03 - g01 - g34));
            long r4 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + ((e25 + e03) * (i25 + i03) - m25 - m03 + m14 - g02 - g35);
            long r5 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + ((e25 + e14) * (i25 + i14) - m25 - m14 - g12 - g45 + (m06 - f6 - f0 + f3));
            long r6 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + (m25 - f2 - f5 + ((e17 + e06) * (i17 + i06) - m17 - m06 - g67 - g01 + g34));
            long r7 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + ((e28 + e06) * (i28 + i06) - m28 - m06 + m17 - g68 - g02 + g35);
            long r8 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + ((e28 + e17) * (i28 + i17) - m28 - m17 - g78 - g12 + g45 + (m36 - f6 - f3));
            long r9 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + (m28 - f8 - f2 + f5 + ((e47 + e36) * (i47 + i36) - m47 - m36 - g67 - g34));
            long r10 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + ((e58 + e36) * (i58 + i36) - m58 - m36 + m47 - g68 - g35);
            long r11 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + ((e58 + e47) * (i58 + i47) - m58 - m47 - g78 - g45 + f6);
            long r12 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + (m58 - f8 - f5 + g67);
            long r13 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + g68;
            long r14 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + g78;
            long r15 = acc & 0x1fffffffL;
            acc = (acc >>> 29) + f8;
            long r16 = acc & 0x1fffffffL;
            long r17 = acc >>> 29;

            // Output word 15 - k starts at bit 32k and limb r_j at bit 29j, so each word joins the
            // tail of one limb with the head of the next. Word 6 (bit 288) needs three: r9,
            // starting at 261, gives its top 2 bits, r10 starts at 290 and r11 at 319.
            out[15] = (int) (r1 << 29 | r0);
            out[14] = (int) (r2 << 26 | r1 >>> 3);
            out[13] = (int) (r3 << 23 | r2 >>> 6);
            out[12] = (int) (r4 << 20 | r3 >>> 9);
            out[11] = (int) (r5 << 17 | r4 >>> 12);
            out[10] = (int) (r6 << 14 | r5 >>> 15);
            out[ 9] = (int) (r7 << 11 | r6 >>> 18);
            out[ 8] = (int) (r8 << 8 | r7 >>> 21);
            out[ 7] = (int) (r9 << 5 | r8 >>> 24);
            out[ 6] = (int) (r11 << 31 | r10 << 2 | r9 >>> 27);
            out[ 5] = (int) (r12 << 28 | r11 >>> 1);
            out[ 4] = (int) (r13 << 25 | r12 >>> 4);
            out[ 3] = (int) (r14 << 22 | r13 >>> 7);
            out[ 2] = (int) (r15 << 19 | r14 >>> 10);
            out[ 1] = (int) (r16 << 16 | r15 >>> 13);
            out[ 0] = (int) (r17 << 13 | r16 >>> 16);
        }
        else if (wordCount == 32)
        {
            // Schoolbook multiplication of 32-word numbers, two words per inner step.
            int[] out = wideProduct;

            for (int i = 63; i >= 0; i--)
                out[i] = 0;

            // Rows run from the least significant word of a; a[i]·b[j] lands in out[i + j + 1]
            // because index 0 is the most significant of the 64 words.
            for (int i = 31; i >= 0; i--)
            {
                long carry = 0L;
                
                // Two columns per step, j and j - 1. A word plus a full 32x32 product plus a
                // 32-bit carry is at most (2^32 - 1) + (2^32 - 1)^2 + (2^32 - 1) = 2^64 - 1, so
                // each step fits in an unsigned long.
                for (int j = 31; j >= 0; j -= 2)
                {
                    long low = (out[i + j + 1] & 0xffffffffL) + (a[i] & 0xffffffffL) * (b[j] & 0xffffffffL) + (carry >>> 32);
                    out[i + j + 1] = (int) low;
                    carry = (out[i + j] & 0xffffffffL) + (a[i] & 0xffffffffL) * (b[j - 1] & 0xffffffffL) + (low >>> 32);
                    out[i + j] = (int) carry;
                }
                // Earlier rows only reach indices above i, so out[i] is still zero and the final
                // carry can be stored directly.
                out[i] = (int) (carry >>> 32);
            }
        }
        else arithmetic.multiply(a, b, wideProduct); // Multiply inputs, placing the result in the "wide" multiplication buffer.

        // Every path leaves the double-length product in wideProduct, so product may be the same
        // array as a or b, as multiPower relies on.
        reduce(wideProduct, product);
    }

    /**
     * Squares a field element and reduces the result.
     */
    public final void square(int[] a, int[] product)
    {
        if (wordCount == 8)
        {
            // Column-wise squaring of an 8-word number, doubling the cross products.
            int[] out = squareProduct;

            long x0 = a[0] & 0xffffffffL;
            long x1 = a[1] & 0xffffffffL;
            long x2 = a[2] & 0xffffffffL;
            long x3 = a[3] & 0xffffffffL;
            long x4 = a[4] & 0xffffffffL;
            long x5 = a[5] & 0xffffffffL;
            long x6 = a[6] & 0xffffffffL;
            long x7 = a[7] & 0xffffffffL;

            long t, hi, s, u;

            // Column c holds every x_i·x_j with i + j + 1 = c, col15 being least significant. A
            // doubled cross product can pass 2^64, so each is split: the low 31 bits are doubled
            // in place and t >>> 31 carries the rest; with several cross products the low halves
            // add up in s, the high halves in hi, and both are doubled together.
            long col15 = x7 * x7;

            t = x7 * x6;
            long col14 = ((t & 0x7fffffffL) << 1) + (col15 >>> 32);
            long carry = (t >>> 31) + (col14 >>> 32);

            t = x7 * x5;
            s = ((t & 0x7fffffffL) << 1) + carry;
            carry = (t >>> 31) + (s >>> 32);
            // When c is odd the column also holds the square of x_((c-1)/2), here x6·x6 for column
            // 13, added once without doubling.
            long col13 = (s & 0xffffffffL) + x6 * x6;
            carry += col13 >>> 32;

            t = x7 * x4;
            hi = t >>> 32;
            s = (t & 0xffffffffL) + x6 * x5;
            hi += s >>> 32;
            long col12 = ((s & 0xffffffffL) << 1) + carry;
            carry = (hi << 1) + (col12 >>> 32);

            t = x7 * x3;
            hi = t >>> 32;
            s = (t & 0xffffffffL) + x6 * x4;
            hi += s >>> 32;
            u = ((s & 0xffffffffL) << 1) + carry;
            carry = (hi << 1) + (u >>> 32);
            long col11 = (u & 0xffffffffL) + x5 * x5;
            carry += col11 >>> 32;

            t = x7 * x2;
            hi = t >>> 32;
            s = (t & 0xffffffffL) + x6 * x3;
            hi += s >>> 32;
            s = (s & 0xffffffffL) + x5 * x4;
            hi += s >>> 32;
            long col10 = ((s & 0xffffffffL) << 1) + carry;
            carry = (hi << 1) + (col10 >>> 32);

            t = x7 * x1;
            hi = t >>> 32;
            s = (t & 0xffffffffL) + x6 * x2;
            hi += s >>> 32;
            s = (s & 0xffffffffL) + x5 * x3;
            hi += s >>> 32;
            u = ((s & 0xffffffffL) << 1) + carry;
            carry = (hi << 1) + (u >>> 32);
            long col9 = (u & 0xffffffffL) + x4 * x4;
            carry += col9 >>> 32;

            t = x7 * x0;
            hi = t >>> 32;
            s = (t & 0xffffffffL) + x6 * x1;
            hi += s >>> 32;
            s = (s & 0xffffffffL) + x5 * x2;
            hi += s >>> 32;
            s = (s & 0xffffffffL) + x4 * x3;
            hi += s >>> 32;
            long col8 = ((s & 0xffffffffL) << 1) + carry;
            carry = (hi << 1) + (col8 >>> 32);

            t = x6 * x0;
            hi = t >>> 32;
            s = (t & 0xffffffffL) + x5 * x1;
            hi += s >>> 32;
            s = (s & 0xffffffffL) + x4 * x2;
            hi += s >>> 32;
            u = ((s & 0xffffffffL) << 1) + carry;
            carry = (hi << 1) + (u >>> 32);
            long col7 = (u & 0xffffffffL) + x3 * x3;
            carry += col7 >>> 32;

            t = x5 * x0;
            hi = t >>> 32;
            s = (t & 0xffffffffL) + x4 * x1;
            hi += s >>> 32;
            s = (s & 0xffffffffL) + x3 * x2;
            hi += s >>> 32;
            long col6 = ((s & 0xffffffffL) << 1) + carry;
            carry = (hi << 1) + (col6 >>> 32);

            t = x4 * x0;
            hi = t >>> 32;
            s = (t & 0xffffffffL) + x3 * x1;
            hi += s >>> 32;
            u = ((s & 0xffffffffL) << 1) + carry;
            carry = (hi << 1) + (u >>> 32);
            long col5 = (u & 0xffffffffL) + x2 * x2;
            carry += col5 >>> 32;

            t = x3 * x0;
            hi = t >>> 32;
            s = (t & 0xffffffffL) + x2 * x1;
            hi += s >>> 32;
            long col4 = ((s & 0xffffffffL) << 1) + carry;
            carry = (hi << 1) + (col4 >>> 32);

            t = x2 * x0;
            u = ((t & 0x7fffffffL) << 1) + carry;
            carry = (t >>> 31) + (u >>> 32);
            long col3 = (u & 0xffffffffL) + x1 * x1;
            carry += col3 >>> 32;

            t = x1 * x0;
            long col2 = ((t & 0x7fffffffL) << 1) + carry;
            carry = (t >>> 31) + (col2 >>> 32);
            long col1 = x0 * x0 + carry;

            // col1 can exceed 32 bits; its upper half is the most significant word of the 16-word
            // square.
            out[0] = (int) (col1 >>> 32);
            out[1] = (int) col1;
            out[2] = (int) col2;
            out[3] = (int) col3;
            out[4] = (int) col4;
            out[5] = (int) col5;
            out[6] = (int) col6;
            out[7] = (int) col7;
            out[8] = (int) col8;
            out[9] = (int) col9;
            out[10] = (int) col10;
            out[11] = (int) col11;
            out[12] = (int) col12;
            out[13] = (int) col13;
            out[14] = (int) col14;
            out[15] = (int) col15;
        }
        else arithmetic.square(a, squareProduct);

        // As in multiply, a and product may be the same array, since the square sits in
        // squareProduct first.
        reduce(squareProduct, product);
    }

    /**
     * Raises <code>base</code> to <code>exponent</code>.
     */
    public final void power(int[] base, int[] exponent, int[] result)
    {
        // Null for the second base and both tables sends multiPower down the sliding-window path
        // for base alone.
        multiPower(base, exponent, null, null, null, null, result);
    }

    /**
     * Computes the product of <code>baseA^expA</code> and <code>baseB^expB</code>; either base may be null.
     * A non-null table holds precomputed powers of its base; otherwise a sliding window over
     * odd powers is used.
     */
    public final void multiPower(int[] baseA, int[] expA, int[][] tableA, int[] baseB, int[] expB, int[][] tableB, int[] result)
    {
        // Mode 1: the bases go into this object's scratchA and scratchB in the inner field's form,
        // the inner field does the whole exponentiation, and when it works in Montgomery form a
        // final montgomeryReduce takes the result out of that form.
        if (mode == 1)
        {
            int[] input = scratchA;
            int[] input1 = scratchB;

            if (baseA != null)
                delegate.toMontgomery(baseA, input);
            else
                input = null;
            if (baseB != null)
                delegate.toMontgomery(baseB, input1);
            else
                input1 = null;

            delegate.multiPower(input, expA, tableA, input1, expB, tableB, result);

            if (delegate.mode == 2)
            {
                delegate.montgomeryReduce(result, result);
                return;
            }
            IntArrays.INSTANCE.copy(result, result);
            return;
        }

        if (baseA == null && baseB == null)
            throw new RuntimeException("a && y are null");

        int topA = 0;
        int topB = 0;

        // Sliding-window path: topA is the highest set bit of the exponent, and the odd-power
        // table is rebuilt only when its first entry differs from baseA, so repeated powers of one
        // base reuse it; windowTableB is rebuilt on every call.
        if (baseA != null && tableA == null)
        {
            recodeDigits(expA, tableScratchA);
            topA = NatModular.bitLength(expA) - 1;
            if (! NatModular.equal(baseA, windowTableA[0]))
                buildTable(baseA, windowTableA);
        }
        if (baseB != null && tableB == null)
        {
            recodeDigits(expB, tableScratchB);
            topB = NatModular.bitLength(expB) - 1;
            buildTable(baseB, windowTableB);
        }

        int strideA = 0, strideB = 0, widthA = 0, widthB = 0;

        // Fixed-table path for exponents of up to 256 bits: width is one less than intBitLength of
        // the table size, and the exponent is read as width interleaved strips of stride bits.
        // With width 4, stride is (4 + 255) / 4 = 64, so the loop runs 64 rows.
        if (baseA != null && tableA != null)
        {
            widthA = NatModular.intBitLength(tableA.length) - 1;
            strideA = (widthA + 256 - 1) / widthA;
            topA = strideA - 1;
        }
        if (baseB != null && tableB != null)
        {
            widthB = NatModular.intBitLength(tableB.length) - 1;
            strideB = (widthB + 256 - 1) / widthB;
            topB = strideB - 1;
        }

        // Both exponents share one chain of squarings, so the loop starts at the larger top row
        // and runs down to row 0.
        int top = (topA > topB) ? topA : topB;

        // The accumulator starts as one in this field's form, so squaring it on the first pass
        // leaves it unchanged.
        IntArrays.INSTANCE.copy(montOne, scratchC);

        for (; top >= 0; top--)
        {
            square(scratchC, scratchC);

            if (baseA != null)
                addWindowRow(scratchC, expA, tableA, strideA, widthA, tableScratchA, windowTableA, top);
            if (baseB != null)
                addWindowRow(scratchC, expB, tableB, strideB, widthB, tableScratchB, windowTableB, top);
        }

        IntArrays.INSTANCE.copy(scratchC, result);
        IntArrays.INSTANCE.clear(tableScratchA); // Erase the recoded exponent.
    }

    /**
     * Multiplies output by one row's contribution. With a table, the index is made from exponent
     * bits row, row + stride, ..., row + (width - 1)·stride, so table[index] must hold base raised
     * to the sum of 2^(k·stride) over the set bits k of index; without a table, the recoded digit
     * at this row picks an odd power.
     */
    private void addWindowRow(int[] output, int[] exponent, int[][] table, int stride, int width, int[] digits, int[][] oddPowers, int row)
    {
        if (table != null)
        {
            if (row < stride)
            {
                int index = 0;
                int last = exponent.length - 1;
                int bit;

                // Skips bit positions past the top word of the exponent, so a shorter exponent
                // reads as zero there. For width 4, stride 64 and row 5 the bits visited are 197,
                // 133, 69 and 5, the first becoming the top bit of index.
                for (bit = row + (width - 1) * stride; bit >>> 5 > last; bit -= stride) {}
                // The shift by bit uses only bit mod 32, as Java masks an int shift count, which
                // selects the bit inside the word chosen by bit >>> 5.
                for (; bit >= 0; bit -= stride)
                    index = index << 1 | exponent[last - (bit >>> 5)] >>> bit & 1;

                // Index 0 means none of the visited bits is set, so there is nothing to multiply.
                if (index != 0)
                    multiply(output, table[index], output);
                return;
            }
            return;
        }

        int digit;
        // Digits are odd values up to 31 and oddPowers[d >>> 1] holds base^d; digit 13 uses entry
        // 6.
        if (row < digits.length && (digit = digits[row]) != 0)
            multiply(output, oddPowers[digit >>> 1], output);
    }

    /**
     * Recodes the exponent into odd window digits of at most five bits, one entry per bit position.
     */
    private static void recodeDigits(int[] aExp, int[] t)
    {
        // Bits are read from the most significant end into output. Leading zeros keep it 0, so
        // each window starts at a 1 bit and closes once it has five bits (bit 4 set). Its trailing
        // zeros are stripped and the odd value is stored at its lowest set bit, where the squaring
        // chain gives it the right weight: bits 10110 ending at position i store 11 at t[i + 1]. t
        // needs 32·aExp.length entries.
        int input;
        int output = 0;
        int inputLength = aExp.length;

        for (int i = (inputLength << 5) - 1; i >= 0; i--)
        {
            // Clearing during the scan is enough, since a digit is only ever stored at t[i + ib]
            // with ib >= 0, a position already passed.
            t[i] = 0;

            input = output;
            output = (input << 1) | ((aExp[inputLength - 1 - (i >>> 5)] >>> i) & 1);

            if ((output & 0x10) != 0)
            {
                int ib = 0;
                while ((output & 1) == 0)
                {
                    output >>= 1;
                    ib++;
                }

                t[i + ib] = output;
                
                output = 0;
            }
        }

        // A last window shorter than five bits ends at bit 0, so its digit lands at t[ib].
        if (output != 0)
        {
            int ib = 0;
            while ((output & 1) == 0)
            {
                output >>= 1;
                ib++;
            }
            t[ib] = output;
        }
    }

    /**
     * Fills <code>W</code> with the odd powers A, A^3, ..., A^31.
     */
    private void buildTable(int[] A, int[][] W)
    {
        // tableBuf holds A^2 and each entry is the previous one times A^2, so W[i] = A^(2i + 1),
        // in whatever form A is given.
        square (A, tableBuf);

        IntArrays.INSTANCE.copy(A, W[0]);
        for (int i = 1; i < 16; i++)
        {
            multiply (W[i - 1], tableBuf, W[i]);
        }
    }
    
    /**
     * Reduces a double-length product into a field element.
     */
    public final void reduce(int[] a, int[] product)
    {
        switch (mode)
        {
        case 2: // Montgomery reduction
        {
            // Unrolled Montgomery reduction for a 32-word modulus with a non-zero top word, so no
            // words are skipped. Each of the 32 passes takes the lowest remaining word w, forms
            // U_i = w·modInverse mod 2^32 and adds U_i·modulus, which turns w into zero; carries
            // climb one word, and overflow keeps a bit above the top word.
            if (wordCount == 32 && modulus[0] != 0)
            {
                final int[] outPi = reduceBuf;
                int overflow = 0;

                System.arraycopy(a, 0, outPi, 0, 64); 
                for (int i1 = 32; i1 > 0; --i1)
                {
                    long U_i = (outPi[i1 + 31] & 0xffffffffL) * modInverse & 0xffffffffL;
                    long carry_i = (outPi[i1 + 31] & 0xffffffffL) + (modulus[31] & 0xffffffffL) * U_i;

                    for (int j = 30; j >= 0; --j)
                    {
                        carry_i = (outPi[i1 + j] & 0xffffffffL) + (modulus[j] & 0xffffffffL) * U_i + (carry_i >>> 32);
                        outPi[i1 + j] = (int) (carry_i);
                    }

                    carry_i = (outPi[i1 - 1] & 0xffffffffL) + (carry_i >>> 32 & 0xffffffffL) + overflow;
                    outPi[i1 - 1] = (int) (carry_i);
                    overflow = (int) (carry_i >>> 32);
                }

                long carry_i = overflow;
                int i2 = 0;
                // Checks overflow, then compares words from the top, stopping at the first that
                // differs from the modulus or after all 32 when they are equal. A non-negative
                // result (overflow set, larger, or equal) means one subtraction of the modulus;
                // equality yields zero.
                for (; carry_i == 0L && i2 < 32; carry_i = (outPi[i2] & 0xffffffffL) - (modulus[i2] & 0xffffffffL), i2++) {}

                if (carry_i >= 0L)
                {
                    // carry_i is non-negative when this loop starts, so the first word takes no
                    // borrow; later words borrow when the previous difference went negative.
                    for (int i3 = 31; i3 >= 0; --i3)
                    {
                        carry_i = (outPi[i3] & 0xffffffffL) - (modulus[i3] & 0xffffffffL) - (carry_i < 0L ? 1 : 0);
                        product[i3] = (int) (carry_i);
                    }
                    return;
                }
                // Below the modulus, the upper 32 words are already the result.
                System.arraycopy(outPi, 0, product, 0, 32);
                return;
            }
            montgomeryReduce(a, product);
            return;
        }
        case 3: // modulus with all upper words equal to -1
        {
            final int[] outT = product;

            // Folds the high half into the low half using 2^256 ≡ scalar: outT gets low +
            // high·scalar word by word, and hiInt is the word that spills over 256 bits.
            long carry = 0;
            for (int i = topIndex; i >= 0; --i)
            {
                carry = (carry >>> 32) + (a[i] & 0xffffffffL) * scalar + (a[i + wordCount] & 0xffffffffL);
                outT[i] = (int)carry;
            }
            final long hiInt = carry >>> 32;

            // Since hiInt·2^32 = hiInt·(2^32 - 1) + hiInt, U_i and U_q are the quotient and
            // remainder of (hiInt·2^32 + outT[0]) divided by 2^32 - 1, the top word of the
            // modulus, a quotient estimate for the whole value.
            long prod = hiInt + (outT[0] & 0xffffffffL);
            long U_i = hiInt + prod / 4294967295L;
            long U_q = prod % 4294967295L;
            // With a zero estimate the folded value is left as is. The correction caps U_i below
            // 2^32 and compares U_i·(2^32 - 1) with the remainder joined to outT[1], the sign-bit
            // XOR making the signed comparison act as unsigned.
            if(U_i != 0L)
            {
                // Decrease the quotient estimate if it is too large.
                if((U_i >= 4294967296L)
                        || ((U_i * 4294967295L ^ 0x8000000000000000L) >
                        ((U_q << 32) + (outT[1] & 0xffffffffL) ^ 0x8000000000000000L)))
                    U_i--;
                // Subtracts U_i·modulus: the last word uses the modulus's real low word and every
                // higher word is 0xFFFFFFFF, so U_i·4294967295 is reused for each; carry >>> 63 is
                // the borrow and prod >>> 32 the product's high part.
                prod = U_i * (modulus[topIndex] & 0xffffffffL);
                carry = (outT[topIndex] & 0xffffffffL) - (prod & 0xffffffffL);
                outT[topIndex] = (int) carry;

                U_i = U_i * 4294967295L;
                for (int i = wordCount - 2; i >= 0; --i)
                {
                    prod = U_i + (prod >>> 32) + (carry >>> 63);
                    carry = (outT[i] & 0xffffffffL) - (prod & 0xffffffffL);
                    outT[i] = (int)carry;
                }

                // A negative top means the estimate was one too large, so the modulus is added
                // back once, with 4294967295 as each upper modulus word.
                if(hiInt - (prod >>> 32) - (carry >>> 63) < 0L)
                {
                    prod = (outT[topIndex] & 0xffffffffL) + (modulus[topIndex] & 0xffffffffL);
                    outT[topIndex] = (int)prod;
                    for(int i = wordCount - 2; i >= 0; i--)
                    {
                        prod = (outT[i] & 0xffffffffL) + 4294967295L + (prod >>> 32);
                        outT[i] = (int)prod;
                    }
                }
            }
            return;
        }
        case 4: // modulus 2^255 + small value
        {
            final int[] outT = product;

            // Since 2^256 = 2·modulus - scalar, the input is congruent to low - scalar·high. This
            // pass builds its negation, high·scalar - low, with outT the low 256 bits and hiInt
            // the signed word above; later steps negate it back.
            long carry = 0L;
            long prod = 0L;
            for (int i = topIndex; i >= 0; --i)
            {
                carry = (carry >>> 32) + (a[i] & 0xffffffffL) * scalar;
                prod = (carry & 0xffffffffL) - (a[i + wordCount] & 0xffffffffL) - (prod >>> 63);
                outT[i] = (int)prod;
            }
            final long hiInt = (carry >>> 32) - (prod >>> 63);

            final long loInt = hiInt & 0xffffffffL;

            // A negative top word means the negation is negative; negating outT word by word gives
            // the value, and one subtraction of the modulus follows when it is not below the
            // modulus.
            if(hiInt < 0L)
            {
                carry = 0L;
                for (int i = topIndex; i >= 0; --i)
                {
                    carry = -(outT[i] & 0xffffffffL) - (carry >>> 63);
                    outT[i] = (int)carry;
                }

                int cmp = 0;
                for (int i = 0; i < wordCount; ++i)
                {
                    if (outT[i] != modulus[i])
                    {
                        // Flipping the sign bit lets signed int comparison order the words as
                        // unsigned.
                        cmp = (outT[i] ^ 0x80000000) > (modulus[i] ^ 0x80000000) ? 1 : -1;
                        break;
                    }
                }
                if (cmp >= 0)
                {
                    // Subtracting the modulus means d = scalar / 2 from the last word, borrows
                    // through the middle words and 2^31 from the top word.
                    prod = (outT[topIndex] & 0xffffffffL) - (scalar >>> 1);
                    outT[topIndex] = (int) prod;
                    for(int i = wordCount - 2; i > 0; i--)
                    {
                        prod = (outT[i] & 0xffffffffL) - (prod >>> 63);
                        outT[i] = (int)prod;
                    }
                    outT[0] = (int)((outT[0] & 0xffffffffL) - 2147483648L - (prod >>> 63));
                }
                return;
            }

            // Quotient estimate: hiInt and the top bit of outT[0] count multiples of 2^255, the
            // leading term of the modulus, capped at 2^32 - 1 so it fits one word.
            long estimate = (loInt << 1) + (outT[0] >>> 31);
            if (estimate >= 4294967296L)
                estimate -= 1L;

            // Subtracts estimate·modulus, i.e. estimate·d at the bottom and estimate·2^31 in the
            // top word, carrying the product's high part and the borrow (prod >>> 63) together.
            carry = estimate * (scalar >>> 1);

            prod = (outT[topIndex] & 0xffffffffL) - (carry & 0xffffffffL);
            outT[topIndex] = (int) prod;
            for(int i = wordCount - 2; i > 0; i--)
            {
                carry = (carry >>> 32) + (prod >>> 63);
                prod = (outT[i] & 0xffffffffL) - (carry & 0xffffffffL);
                outT[i] = (int)prod;
            }
            carry = estimate * 2147483648L + (carry >>> 32) + (prod >>> 63);
            prod = (outT[0] & 0xffffffffL) - (carry & 0xffffffffL);
            outT[0] = (int)prod;

            // If the negation minus the quotient went negative, negating it gives the value;
            // otherwise the value is modulus minus the remainder, formed below.
            if (loInt - (carry >>> 32) - (prod >>> 63) < 0L)
            {
                carry = 0L;
                for (int i = topIndex; i >= 0; --i)
                {
                    carry = -(outT[i] & 0xffffffffL) - (carry >>> 63);
                    outT[i] = (int)carry;
                }
            }
            else
            {
                // orReg gathers the remainder's words before they are overwritten, to catch a zero
                // remainder: modulus - 0 would give the modulus itself, so that case becomes zero.
                int orReg = outT[topIndex];
                prod = (scalar >>> 1) - (outT[topIndex] & 0xffffffffL);
                outT[topIndex] = (int)prod;
                for(int i = topIndex - 1; i > 0; i--)
                {
                    orReg |= outT[i];
                    prod = -(outT[i] & 0xffffffffL) - (prod >>> 63);
                    outT[i] = (int)prod;
                }
                int allBits = orReg | outT[0];
                outT[0] = (int)(2147483648L - (outT[0] & 0xffffffffL) - (prod >>> 63));

                if (allBits == 0)
                {
                    System.arraycopy(zero, 0, outT, 0, outT.length);
                }
            }
            return;
        }
        default: // Plain remainder
        {           
            // Mode 1 reduces by plain division.
            arithmetic.divideRemainder(a, modulus, null, product);
            return;
        }
        }
    }

    /**
     * Computes the multiplicative inverse of <code>a</code>.
     *
     * @throws RuntimeException if <code>a</code> is zero and the modulus is odd.
     */
    public final void invert(int[] a, int[] product)
    {
        if ((modulus[topIndex] & 1) == 0)
        {
            // Even modulus: combine inverses modulo the odd part and modulo the power of two.
            int zeroBits;
            // zeroBits counts the modulus's trailing zero bits; a modulus ending in the words
            // 0x00000008, 0x00000000 gives 32 + 3 = 35.
            int length = modulus.length;
            if (length == 0)
            {
                zeroBits = -1;
            }
            else
            {
                int w;
                for (w = length - 1; w > 0 && modulus[w] == 0; w--) {}
                int word = modulus[w];
                zeroBits = word == 0 ? -1 : (length - 1 - w << 5) + Integer.numberOfTrailingZeros(word);
            }

            IntArrays.INSTANCE.copy(modulus, invE);
            // invE becomes the odd part of the modulus, invD the inverse of a modulo that odd part
            // via a field built on it, and lowInverse comes from a's low word masked to zeroBits
            // bits.
            NatModular.shiftRight(invE, 0, zeroBits, invE);
            new MontgomeryField(invE).invertBinary(a, invD);
            int lowInverse = negInverseMasked(a, zeroBits);

            IntArrays.INSTANCE.copy(invE, expBase);
            int oddInverse = negInverseWord(invE);
            // mulBuf starts with montOne in its lower half. Each pass picks quotient so that
            // adding quotient·invE clears the lowest word (oddInverse is -invE^-1 mod 2^32), then
            // moves the upper half down and clears it; a last pass handles the remaining zeroBits
            // mod 32 bits with a masked quotient and a bit shift.
            System.arraycopy(montOne, 0, mulBuf, wordCount, wordCount);
            NatModular wideArithmetic = new NatModular(2 * wordCount);
            int fullWords = zeroBits >> 5;
            for (int i = 0; i < fullWords; i++)
            {
                quotient[topIndex] = oddInverse * mulBuf[(wordCount << 1) - 1];
                arithmetic.multiply(expBase, quotient, productTemp);
                wideArithmetic.add(mulBuf, productTemp, mulBuf);
                System.arraycopy(mulBuf, 0, mulBuf, wordCount, wordCount);
                System.arraycopy(zero, 0, mulBuf, 0, wordCount);
            }
            int restBits;
            if ((restBits = zeroBits & 0x1f) != 0)
            {
                quotient[topIndex] = oddInverse * mulBuf[(wordCount << 1) - 1];
                quotient[topIndex] &= (1 << restBits) - 1;
                arithmetic.multiply(expBase, quotient, productTemp);
                wideArithmetic.add(mulBuf, productTemp, mulBuf);
                NatModular.shiftRight(mulBuf, 0, restBits, mulBuf);
            }
            // The lower half, brought below invE by repeated subtraction, is the factor that
            // multiplies invD once invD is shifted up by zeroBits.
            System.arraycopy(mulBuf, wordCount, invF, 0, wordCount);
            while (NatModular.compare(invF, invE) >= 0)
                arithmetic.subtract(invF, invE, invF);

            // The two terms are combined the Chinese-remainder way: the second,
            // lowInverse·invE·highInverse, is a multiple of the odd part, and the first carries
            // the factor 2^zeroBits from the shift.
            int highInverse = negInverseMasked(invE, zeroBits);
            NatModular.shiftLeft(invD, zeroBits, invD);
            multiply(invD, invF, invD);
            invH[topIndex] = lowInverse;
            multiply(invH, invE, invH);
            invG[topIndex] = highInverse;
            multiply(invH, invG, invG);

            // Each term is below the modulus, so their sum is below twice it and one subtraction,
            // on a carry or when the sum reaches the modulus, brings it back into range.
            if (arithmetic.add(invD, invG, invD) > 0 || NatModular.compare(invD, modulus) >= 0)
                arithmetic.subtract(invD, modulus, invD);
            reduce(invD, product);
            return;
        }

        if (NatModular.equal(a, arithmetic.getZero()))
            throw new RuntimeException ("inverting ZERO.");

        // The form of one used by this field is its own inverse, so it is returned as is.
        if (NatModular.equal(a, montOne))
        {
            IntArrays.INSTANCE.copy(a, product);
            return;
        }

        // Binary inversion loop: invE starts as the modulus and invD as a; each pass halves one of
        // them, or replaces the larger by half their difference, while invF and invG double or
        // absorb each other, and shifts counts the passes. The code after the loop divides out the
        // power of two set by shifts.
        IntArrays.INSTANCE.copy(a, invD);
        IntArrays.INSTANCE.copy(modulus, invE);
        IntArrays.INSTANCE.copy(arithmetic.getOne(), invF);
        IntArrays.INSTANCE.copy(arithmetic.getZero(), invG);

        int shifts = 0;
        int frame = 0;

        while (!NatModular.equal(invE, arithmetic.getZero()))
        {
            if ((invE[topIndex] & 1) == 0)
            {
                NatModular.shiftRight(invE, 0, 1, invE);
                // frame keeps the bit shifted out of the top of invF, which forces the final
                // subtraction of the modulus.
                frame = NatModular.shiftLeft(invF, 1, invF);
            }
            else if ((invD[topIndex] & 1) == 0)
            {
                NatModular.shiftRight(invD, 0, 1, invD);
                NatModular.shiftLeft(invG, 1, invG);
            }
            else if (NatModular.compare(invE, invD) >= 0)
            {
                arithmetic.subtract(invE, invD, invE);
                NatModular.shiftRight(invE, 0, 1, invE);
                arithmetic.add(invG, invF, invG);
                frame = NatModular.shiftLeft(invF, 1, invF);
            }
            else
            {
                arithmetic.subtract(invD, invE, invD);
                NatModular.shiftRight(invD, 0, 1, invD);
                arithmetic.add(invG, invF, invF);
                NatModular.shiftLeft(invG, 1, invG);
            }
            shifts++;
        }

        if ((frame > 0) || (NatModular.compare(invF, modulus) >= 0))
            arithmetic.subtract(invF, modulus, invF);

        // modulusBits is 32 times the number of significant words, so R = 2^modulusBits in both
        // correction branches.
        final int modulusBits = IntArrays.INSTANCE.significantWords(modulus) << 5;

        if (mode == 2)
        {
            // Montgomery multiplication by resultBuf, R^2 mod modulus, multiplies invF by R; when
            // shifts exceeds modulusBits a further Montgomery multiplication by 2^(2·modulusBits -
            // shifts) follows.
            multiply(invF, resultBuf, invF);

            if (shifts > modulusBits)
            {
                int shl = (modulusBits << 1) - shifts;
                IntArrays.INSTANCE.copy(arithmetic.getZero(), product);

                // For modulusBits 256 and shifts 300, shl is 212, the word is topIndex - 6, and 1
                // << 212 sets bit 20 because Java shifts an int by the count mod 32.
                product[topIndex - (shl >>> 5)] = 1 << shl;

                multiply(invF, product, product);
                return;
            }
            IntArrays.INSTANCE.copy(invF, product);
            return;
        }

        // Other modes halve invF modulo the modulus (adding it first when odd, with the add's
        // carry shifted back in) until shifts equals modulusBits; resultBuf, here 2^-modulusBits
        // mod modulus, then removes that last factor.
        while (shifts > modulusBits)
        {
            int i = 0;
            if ((invF[topIndex] & 1) != 0)
                i = arithmetic.add(invF, modulus, invF);
            NatModular.shiftRight(invF, i, 1, invF);
            shifts--;
        }

        multiply(invF, resultBuf, product);
    }

    /**
     * @param m the array of words, the least significant word last.
     * @return -m^(-1) (mod 2^32), computed by Newton iteration on the least significant word.
     */
    private static int negInverseWord(int[] m)
    {
        // Newton iteration for the inverse of an odd word: word is already correct modulo 8, and
        // each step x·(2 - word·x) doubles the correct bits, 6, 12, 24, 48, covering 32 after four
        // steps. For word 3 the first step gives -21 (3·-21 = -63, 1 mod 64), the next -1365
        // (3·-1365 = -4095, 1 mod 4096).
        int word = m[m.length - 1];
        int inv = word * (2 - word * word);
        inv = inv * (2 - word * inv);
        inv = inv * (2 - word * inv);
        return -(inv * (2 - word * inv));
    }

    /**
     * @param m the array of words, the least significant word last.
     * @param s the number of low bits to keep
     * @return m^(-1) (mod 2^s)
     */
    private static int negInverseMasked(int[] m, int s)
    {
        // Undoes the negation; s of 32 keeps the whole word because 1 << 32 equals 1 in Java.
        int n = -negInverseWord(m);
        if (s == 32)
            return n;
        return n & (1 << s) - 1;
    }

    /**
     * Binary modular inversion for an odd modulus.
     */
    private void invertBinary(int[] input, int[] product)
    {
        if (NatModular.equal(input, arithmetic.getOne()))
        {
            IntArrays.INSTANCE.copy(input, product);
            return;
        }

        // Keeps invU ≡ invX·input and invV ≡ invY·input modulo the modulus, starting from (input,
        // 1) and (modulus, 0). Halving an even invU halves invX modulo the modulus: an odd invX
        // gets the odd modulus added first, and the add's carry is shifted back in as the top bit.
        // When invU or invV reaches 1, its coefficient is the inverse.
        IntArrays.INSTANCE.copy(input, invU);
        IntArrays.INSTANCE.copy(modulus, invV);
        IntArrays.INSTANCE.copy(arithmetic.getOne(), invX);
        IntArrays.INSTANCE.copy(arithmetic.getZero(), invY);

        while (!NatModular.equal(invU, arithmetic.getOne()) && !NatModular.equal(invV, arithmetic.getOne()))
        {
            while ((invU[topIndex] & 1) == 0)
            {
                NatModular.shiftRight(invU, 0, 1, invU);

                int c = 0;
                if ((invX[topIndex] & 1) != 0)
                    c = arithmetic.add(invX, modulus, invX);

                NatModular.shiftRight(invX, c, 1, invX);
            }

            while ((invV[topIndex] & 1) == 0)
            {
                NatModular.shiftRight(invV, 0, 1, invV);

                int c = 0;
                if ((invY[topIndex] & 1) != 0)
                    c = arithmetic.add(invY, modulus, invY);

                NatModular.shiftRight(invY, c, 1, invY);
            }
            
            // Subtracting the smaller value from the larger keeps both invariants; the values use
            // plain subtraction since the larger is known, the coefficients this class's modular
            // subtract.
            if (NatModular.compare(invU, invV) >= 0)
            {
                arithmetic.subtract(invU, invV, invU);
                subtract(invX, invY, invX);
                continue;
            }

            arithmetic.subtract(invV, invU, invV);
            subtract(invY, invX, invY);
        }

        if (NatModular.equal(invU, arithmetic.getOne()))
        {
            IntArrays.INSTANCE.copy(invX, product);
            return;
        }
        IntArrays.INSTANCE.copy(invY, product);
    }
    
    /**
     * Montgomery reduction of <i>a</i> modulo <i>modulus</i>, working only on the
     * significant words as given by <i>wordShift</i>.
     * @param a a (possibly non-reduced) residue in the Montgomery domain.
     * @param product receives the reduced result.
     */
    private void montgomeryReduce(int[] a, int[] product)
    {
        final int[] input = reduceBuf;
        final int offset = (wordCount << 1) + 1;

        IntArrays.INSTANCE.copy(a, input);

        // Takes wordCount - wordShift word steps, dividing by R = 2^(32·(wordCount - wordShift))
        // modulo the modulus, starting at the last, least significant word of reduceBuf.
        int steps = wordCount - wordShift;
        for (int step = 0; step < steps; step++)
        {
            int pos = offset - 1 - step;
            // U_i is chosen so that adding U_i times the significant modulus words at this
            // position turns the current lowest word into zero.
            long U_i = input[pos] * modInverse & 0xffffffffL;
            long carry = 0L;

            int k = topIndex;
            while (k >= wordShift)
            {
                carry = (input[pos] & 0xffffffffL) + (modulus[k] & 0xffffffffL) * U_i + (carry >>> 32);
                input[pos] = (int) carry;
                k--;
                pos--;
            }

            long top = (input[pos] & 0xffffffffL) + (carry >>> 32);
            input[pos] = (int) top;

            // A carry out of this step ripples upward, stopping at the first word that does not
            // wrap to zero or at index 2·wordShift.
            if (top >>> 32 > 0L)
            {
                for (int l = pos - 1; l >= 2 * wordShift; l--)
                {
                    input[l]++;
                    if (input[l] != 0)
                        break;
                }
            }
        }

        // Final correction: overApex starts at 1 and is cleared when a result word is below the
        // matching modulus word. While it stays 1, or the guard word at index 2·wordShift is
        // non-zero, the modulus is subtracted and the check repeats, so a result equal to the
        // modulus becomes zero.
        while (true)
        {
            if (input[2 * wordShift] == 0)
            {
                // Compare the result with the modulus, most significant word first.
                int overApex = 1;
                int k = 1 + wordShift;
                while (true)
                {
                    if (k < wordCount + 1)
                    {
                        if (input[k + wordShift] == modulus[k - 1])
                        {
                            k++;
                            continue;
                        }
                        if ((input[k + wordShift] ^ 0x80000000) < (modulus[k - 1] ^ 0x80000000))
                        {
                            overApex = 0;
                            k++;
                            continue;
                        }
                    }
                    if (overApex != 0)
                        break;

                    System.arraycopy(input, 1 + wordShift, product, 0, wordCount);
                    return;
                }
            }

            long prod = 0L;
            for (int k = wordCount; k > wordShift; k--)
            {
                prod = (input[k + wordShift] & 0xffffffffL) - (modulus[k - 1] & 0xffffffffL) + (prod >> 32);
                input[k + wordShift] = (int) prod;
            }
            // The subtraction's final borrow is charged to the guard word.
            input[2 * wordShift] += (int) (prod >> 32);
        }
    }
}
