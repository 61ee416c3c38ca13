/*
 * Modular arithmetic over one fixed modulus, with numbers held as int arrays of 32-bit words
 * ordered most significant first, so the last index is the lowest word. setMode chooses how
 * double-length products are reduced: by delegating to a nested instance, by Montgomery reduction
 * with −m⁻¹ mod 2³² and R² mod m, or by folding for 8-word moduli of the forms 2^256 − c and 2^255
 * + c. montMul and montSqr build the full product with a size-specific multiplier and pass it to
 * reduce. Exponentiation, inversion, square roots and Lucas sequences are built on those two
 * calls. In Montgomery mode values go through toMont before use and fromMont afterwards, while the
 * other modes keep plain residues. Every method writes into per-instance scratch arrays, so calls
 * on one instance must not overlap.
 */
package com.melrinia.ui;

import com.melrinia.security.core.MultiPrecisionMath;
import com.melrinia.security.core.Utils;

import java.util.Random;

public final class MontgomeryField {

    // ===== Algorithm selectors for setMode =====
    public static final int ALGORITHM_DEFAULT = 0;
    /**
     * Values accepted by setMode: 0 delegates to a nested instance built with 2, 1 forces
     * Montgomery reduction, and 2 looks for a special form and otherwise uses Montgomery. Any
     * other value behaves like 0.
     */
    public static final int ALGORITHM_MONTGOMERY = 1;
    public static final int ALGORITHM_SPECIAL = 2;

    private static final int EXPONENT_BITS = 256;
    private static final long WORD_MASK = 4294967295L;
    private static final long LIMB_MASK = 536870911L;

    // ===== Internal modes =====
    private static final int MODE_DELEGATE = 1;
    private static final int MODE_MONTGOMERY = 2;
    private static final int MODE_MINUS_FORM = 3;
    private static final int MODE_PLUS_FORM = 4;
    private static final int MODE_RESERVED = 5;

    // ===== Field configuration =====
    private final int[] modulus;   // p
    private final int size;        // modulus length in words

    private final MultiPrecisionMath nat;

    private MontgomeryField fallbackField = null;

    private final int[] zero;      // 0
    /**
     * In mode 2 this holds R mod m, where R is 2^(32·(size − lowLimbs)). In the other modes toMont
     * only copies, so it holds the plain value one.
     */
    private final int[] montR;     // 1 in internal representation
    private final int[] montTwo;   // 2 in internal representation

    private final int topIndex;
    /**
     * size minus Utils.wordLength(modulus). It is used as the word offset when building R-scaled
     * numerators and as the lower word bound in the schoolbook reduction.
     */
    private final int lowLimbs;

    // ===== Algorithm selection =====
    private int mode;

    // reduction constants
    private int specialConst;          // used in special reductions
    private int inverseWord;           // -m^{-1} mod 2^32 (for Montgomery)

    // ===== Inverse correction =====
    private final int[] inverseFactor; // correction factor applied by modInverse

    private final int[] paddedA;
    private final int[] scratchB;      // 2*size temp
    private final int[] scratchC;      // 2*size temp

    // ===== GCD / inverse scratch =====
    private final int[] gcdU;
    private final int[] gcdV;
    private final int[] gcdX;
    private final int[] gcdY;
    private final int[] modBuf;
    private final int[] expBuf;
    private final int[] invBuf;
    private final int[] invBuf2;
    private final int[] reduceBuf;

    // ===== Montgomery/expo scratch =====
    private final int[] scratchD; // size
    private final int[] scratchE;
    private final int[] scratchF;
    private final int[] scratchG;
    private final int[] scratchH;

    // ===== Square-root scratch =====
    private final int[] tmpX;
    /**
     * tmpX, tmpY, tmpZ, tmpW and tmpV are modSqrt's values and are handed to lucasSequence as its
     * arguments. tmpU, tmpT, tmpS, tmpR and tmpQ are that ladder's own registers, so the two sets
     * must stay distinct.
     */
    private final int[] tmpY;
    private final int[] tmpZ;
    private final int[] tmpW;
    private final int[] tmpV;
    private final int[] tmpU;
    private final int[] tmpT;
    private final int[] tmpS;
    private final int[] tmpR;
    private final int[] tmpQ;

    // ===== Reduction buffers =====
    private final int[] wideBuf;       // 2*size + 1

    private final int[] mulBuf;        // 2*size
    private final int[] partBuf;       // 2*size
    private final int[] digitBuf;      // size
    private final int[] baseBuf;       // size

    private final int[] expDigits;
    /**
     * Sixteen odd powers base^1, base^3, …, base^31 for 5-bit windows. Entry 0 equals the base
     * itself, which modExpWindow compares against to skip rebuilding the table for a repeated
     * base.
     */
    private final int[][] windowTable;

    private final int[] expDigits2;
    private final int[][] windowTable2;

    public MontgomeryField(int[] modulus) {
        this(modulus, 0);
    }

    /**
     * The modulus array is kept by reference and read on every operation, so the caller must not
     * change it afterwards. All scratch storage below is sized from its length.
     */
    public MontgomeryField(int[] modulus, int algorithm) {
        this.modulus = modulus;
        this.size = modulus.length;
        this.nat = new MultiPrecisionMath(size);

        this.topIndex = size - 1;
        this.lowLimbs = size - Utils.wordLength(modulus);

        this.montR = new int[size];
        this.montTwo = new int[size];
        this.zero = nat.getZeroVec();

        // Allocate buffers
        this.inverseFactor = new int[size];
        this.scratchB = new int[size << 1];
        this.scratchC = new int[size << 1];
        this.scratchD = new int[size];
        this.scratchE = new int[size];
        this.scratchF = new int[size];
        this.scratchG = new int[size];
        this.scratchH = new int[size];

        this.gcdU = new int[size];
        this.gcdV = new int[size];
        this.gcdX = new int[size];
        this.gcdY = new int[size];
        this.modBuf = new int[size];
        this.expBuf = new int[size];
        this.invBuf = new int[size];
        this.invBuf2 = new int[size];
        this.reduceBuf = new int[size];

        this.tmpX = new int[size];
        this.tmpY = new int[size];
        this.tmpZ = new int[size];
        this.tmpW = new int[size];
        this.tmpV = new int[size];
        this.tmpU = new int[size];
        this.tmpT = new int[size];
        this.tmpS = new int[size];
        this.tmpR = new int[size];
        this.tmpQ = new int[size];

        this.paddedA = new int[size << 1];
        this.wideBuf = new int[(size << 1) + 1];

        this.mulBuf = new int[size << 1];
        this.partBuf = new int[size << 1];
        this.digitBuf = new int[size];
        this.baseBuf = new int[size];

        this.expDigits = new int[size << 5];
        this.windowTable = new int[16][size];

        this.expDigits2 = new int[size << 5];
        this.windowTable2 = new int[16][size];

        // setMode runs last because it writes montR, montTwo and inverseFactor through paddedA,
        // scratchD and the inversion buffers, which must already exist.
        setMode(algorithm);
    }

    /**
     * Besides choosing the mode, this recomputes montR, montTwo and inverseFactor. Values
     * converted under a different mode no longer match the new representation.
     */
    public void setMode(int alg) {
        switch (alg) {
            case 0: // delegate to a field that detects special forms
                this.mode = 1;
                // The nested field runs setMode with 2 and derives its own constants. This
                // instance keeps mode 1, whose reduce falls back to a plain remainder.
                this.fallbackField = new MontgomeryField(modulus, 2);
                break;

            case 1: // plain Montgomery
                this.mode = 2;
                this.inverseWord = inverseMod2Word(modulus);
                break;

            case 2: // detect special forms, otherwise Montgomery
                if (size == 8) {
                    // Check for 2^256 - c form
                    if (modulus[0] == -1) {
                        int i = 0;
                        for (; i < topIndex; i++) {
                            if (modulus[i] != -1) break;
                        }
                        // Words 0 to 6 are all-ones, so the modulus is 2^256 − c with c = 2^32 −
                        // modulus[7]. Negating that word as an int gives c; for example, a low
                        // word of 0xFFFFFF43 yields specialConst 189.
                        if (i == topIndex) {
                            mode = 3;
                            specialConst = -modulus[topIndex];
                        }
                    }
                    // Check for 2^255 + c form
                    else if (modulus[0] == Integer.MIN_VALUE) {
                        int i = 1;
                        for (; i < topIndex; i++) {
                            if (modulus[i] != 0) break;
                        }
                        // Words 1 to 6 are zero and the top word is 2^31, so the modulus is 2^255
                        // + c, with c the positive low word. specialConst stores 2c because 2^256
                        // = 2(2^255 + c) − 2c ≡ −2c.
                        if (i == topIndex && modulus[topIndex] > 0) {
                            mode = 4;
                            specialConst = modulus[topIndex] << 1;
                        }
                    }
                }

                if (mode == 0) {
                    mode = 2; // fallback to Montgomery
                    this.inverseWord = inverseMod2Word(modulus);
                }
                break;

            default:
                // Same as algorithm 0
                this.mode = 1;
                this.fallbackField = new MontgomeryField(modulus, 2);
                break;
        }

        // One in internal representation
        toMont(nat.getOneVec(), montR);

        // Two in internal representation
        toMont(nat.getTwoVec(), montTwo);

        if (mode == 2) {
            // Compute R^2 mod m for Montgomery
            for (int i = 0; i < (lowLimbs << 1); i++) this.paddedA[i] = 0;
            for (int i = (lowLimbs << 1); i < (size << 1); i++) this.paddedA[i] = -1;

            // The buffer now holds 2·(size − lowLimbs) all-ones words, which is R² − 1. Its
            // remainder plus one is R² mod m for an odd modulus; for size 8 and lowLimbs 0 this
            // reduces 2^512 − 1.
            nat.divideWords(this.paddedA, modulus, null, inverseFactor);
            nat.addInto(inverseFactor, nat.getOneVec(), inverseFactor);
        } else {
            // Inverse of 2^(32*(size - lowLimbs)) mod m
            ByteCodec2.copyRightAligned(zero, paddedA);
            // Word topIndex + lowLimbs of the double-length buffer has weight 2^(32·(size −
            // lowLimbs)) = R, so its remainder is R mod m. For example, size 8 with lowLimbs 0
            // puts the one at index 7, weight 2^256.
            paddedA[topIndex + lowLimbs] = 1;
            nat.divideWords(paddedA, modulus, null, scratchD);

            // inverseFactor becomes R⁻¹ mod m, which modInverse multiplies in to cancel the power
            // of two its shifting loop builds up.
            modInvOdd(scratchD, inverseFactor);
        }
    }

    // ===== Basic accessors =====
    public MultiPrecisionMath getNat() { return nat; }
    public int[] getZero() { return zero.clone(); }
    public int[] getMontR() { return montR.clone(); }
    public int[] getMontTwo() { return montTwo.clone(); }
    public int[] getModulus() { return modulus.clone(); }

    // ===== Conversion =====
    public void toMont(int[] a, int[] result) {
        // paddedA is first filled from zero. Placing a at word offset lowLimbs then gives a's
        // lowest word weight R, so the remainder from divideWords is a·R mod m.
        if (mode == 2) {
            ByteCodec2.copyRightAligned(zero, paddedA);
            System.arraycopy(a, 0, paddedA, lowLimbs, size);
            nat.divideWords(paddedA, modulus, null, result);
        } else {
            ByteCodec2.copyRightAligned(a, result);
        }
    }

    public void fromMont(int[] a, int[] result) {
        if (mode == 2) {
            montReduceSchoolbook(a, result);
        } else {
            ByteCodec2.copyRightAligned(a, result);
        }
    }

    // ===== Modular arithmetic =====
    public void modAdd(int[] a, int[] b, int[] result) {
        // Both inputs must already be below the modulus, so the sum is below 2m and one
        // subtraction suffices. The carry test covers sums that overflow the word array; for
        // example, with m = 7, 5 + 4 = 9 becomes 2.
        if (nat.addInto(a, b, result) > 0 || MultiPrecisionMath.compareMagnitude(result, modulus) >= 0)
            nat.subtractInto(result, modulus, result);
    }

    public void modSub(int[] a, int[] b, int[] result) {
        if (nat.subtractInto(a, b, result) < 0)
            nat.addInto(result, modulus, result);
    }

    // ===== Montgomery multiplication =====
    public void montMul(int[] a, int[] b, int[] result) {
        // The multiplier depends on the word count: Karatsuba on 29-bit limbs for 8 words, an
        // unrolled schoolbook for 32, and the generic routine otherwise. The 2·size-word product
        // in scratchB is then reduced according to mode.
        if (size == 8) {
            mul256Karatsuba(a, b, scratchB);
        } else if (size == 32) {
            mulBasic(a, b, scratchB);
        } else {
            nat.multiplyWords(a, b, scratchB);
        }
        reduce(scratchB, result);
    }

    public void mulReduce(int[] a, int[] b, int[] result) {
        nat.multiplyWords(a, b, scratchB);
        nat.divideWords(scratchB, modulus, null, result);
        ByteCodec2.clearArray(scratchB);
    }

    // ===== Montgomery squaring =====
    public void montSqr(int[] a, int[] result) {
        if (size == 8) {
            squareFast(a, scratchC);
        } else {
            nat.squareWords(a, scratchC);
        }
        reduce(scratchC, result);
    }

    // ===== Exponentiation =====
    public void modExp(int[] base, int[] exp, int[] result) {
        modExpWindow(base, exp, (int[][]) null, null, null, (int[][]) null, result);
    }

    /**
     * Windowed modular exponentiation: result = baseA^expA mod p
     * Supports optional second base (baseB, expB) for multi-exponentiation.
     */
    public void modExpWindow(int[] baseA, int[] expA, int[][] tabA, int[] baseB, int[] expB, int[][] tabB, int[] result) {
        // Mode 1 converts each base into the nested field's representation in scratchD and
        // scratchE, lets that field do the work, and converts the result back. Supplied tables
        // pass through unchanged, so they must already be in the nested field's representation.
        if (mode == 1) {
            int[] montBaseA = scratchD, montBaseB = scratchE;
            if (baseA != null) fallbackField.toMont(baseA, montBaseA); else montBaseA = null;
            if (baseB != null) fallbackField.toMont(baseB, montBaseB); else montBaseB = null;
            fallbackField.modExpWindow(montBaseA, expA, tabA, montBaseB, expB, tabB, result);
            fallbackField.fromMont(result, result);
            return;
        }

        if (baseA == null && baseB == null) {
            throw new RuntimeException("a && y are null");
        }

        int highestA = 0;
        // Without a table, the exponent is recoded into odd 5-bit digits and highestA is its top
        // bit index, so the main loop runs once per exponent bit.
        if (baseA != null && tabA == null) {
            recodeWindows(expA, 5, expDigits);
            highestA = MultiPrecisionMath.bitLength(expA) - 1;
            if (!MultiPrecisionMath.equals(baseA, windowTable[0])) {
                buildOddPowers(baseA, 5, windowTable);
            }
        }
        int highestB = 0;
        if (baseB != null && tabB == null) {
            recodeWindows(expB, 5, expDigits2);
            highestB = MultiPrecisionMath.bitLength(expB) - 1;
            buildOddPowers(baseB, 5, windowTable2);
        }

        int bitsA = 0, iterA = 0, bitsB = 0, iterB = 0;
        if (baseA != null && tabA != null) {
            // A table of 2^bits entries serves a comb over 256-bit exponents. For example, 16
            // entries give bits 4, iterA = 64 and highestA = 63, so the loop runs 64 times.
            bitsA = MultiPrecisionMath.bitLengthOfInt(tabA.length) - 1;
            iterA = (256 + bitsA - 1) / bitsA;
            highestA = iterA - 1;
        }
        if (baseB != null && tabB != null) {
            bitsB = MultiPrecisionMath.bitLengthOfInt(tabB.length) - 1;
            iterB = (256 + bitsB - 1) / bitsB;
            highestB = iterB - 1;
        }

        int maxBits = highestA > highestB ? highestA : highestB;
        ByteCodec2.copyRightAligned(montR, scratchF);

        // Both exponents share one accumulator, so each squaring serves both bases; each position
        // squares first and then multiplies in its digits. For exponent 22, recoded as digit 11 at
        // position 1, the accumulator goes 1, base^11, base^22 over positions 1 and 0.
        for (int pos = maxBits; pos >= 0; pos--) {
            montSqr(scratchF, scratchF);
            if (baseA != null) {
                applyWindowStep(scratchF, expA, tabA, iterA, bitsA, expDigits, windowTable, pos);
            }
            if (baseB != null) {
                applyWindowStep(scratchF, expB, tabB, iterB, bitsB, expDigits2, windowTable2, pos);
            }
        }

        ByteCodec2.copyRightAligned(scratchF, result);
        ByteCodec2.clearArray(expDigits);
    }

    /**
     * With a precomputed table, the digit at position pos is assembled from exponent bits pos +
     * j·iter, top bit first; for bits 4, iter 64 and pos 3 it reads bits 195, 131, 67 and 3. Bits
     * beyond exp's words are skipped and count as zero. Without a table, the odd recoded digit val
     * selects winTab[val >>> 1], so digit 13 takes base^13 from entry 6.
     */
    private void applyWindowStep(int[] acc, int[] exp, int[][] tab, int iter, int bits, int[] digits, int[][] winTab, int pos) {
        if (tab != null) {
            if (pos >= iter) return;
            int digit = 0;
            int idx = exp.length - 1;
            int shift = pos + (bits - 1) * iter;
            while (shift >>> 5 > idx) shift -= iter;
            for (; shift >= 0; shift -= iter) {
                digit = (digit << 1) | (exp[idx - (shift >>> 5)] >>> shift) & 1;
            }
            if (digit != 0) montMul(acc, tab[digit], acc);
        } else {
            if (pos >= digits.length) return;
            int val = digits[pos];
            if (val != 0) montMul(acc, winTab[val >>> 1], acc);
        }
    }

    /**
     * Precompute 2^windowBits exponentiation table for a base.
     */
    public int[][] precomputeTable(int[] base, int windowBits) {
        // table[d] ends as the product of base^(2^(k·iter)) over the set bits k of d. For example,
        // with windowBits 4 (iter 64), table[5] = base^(1 + 2^128). base must already be in
        // internal representation.
        int iter = (256 + windowBits - 1) / windowBits;
        int[][] table = new int[1 << windowBits][size];

        ByteCodec2.copyRightAligned(base, scratchG);
        ByteCodec2.copyRightAligned(montR, table[0]);
        ByteCodec2.copyRightAligned(base, table[1]);

        // At level i, scratchG has been squared i·iter times in all, giving base^(2^(i·iter)).
        // Multiplying it into entries 0 … start − 1 fills entries start … 2·start − 1.
        for (int i = 1; i < windowBits; i++) {
            int start = 1 << i;
            for (int j = 0; j < iter; j++) {
                montSqr(scratchG, scratchG);
            }
            for (int j = 0; j < start; j++) {
                montMul(table[j], scratchG, table[start | j]);
            }
        }
        return table;
    }

    /**
     * Pack precomputation table into byte array.
     */
    public static byte[] packTable(int[] base, int[][] table) {
        // Entry 0 is left out because unpackTable rebuilds it from montR. The entry width comes
        // from the bit length of base, so count − 1 entries of byteLen bytes each are written.
        int byteLen = (MultiPrecisionMath.bitLength(base) + 7) >>> 3;
        int count = table.length;
        byte[] result = new byte[byteLen * (count - 1)];
        int offset = 0;
        for (int i = 1; i < count; i++) {
            System.arraycopy(ByteCodec2.intsToBytes(table[i], byteLen), 0, result, offset, byteLen);
            offset += byteLen;
        }
        return result;
    }

    /**
     * Unpack byte array into precomputation table.
     */
    public int[][] unpackTable(byte[] data) {
        // Here the width comes from the modulus, and data.length / byteLen + 1 is the full table
        // size, a power of two. For example, 480 bytes with byteLen 32 give 16, so bits is 4 and
        // the table has 16 entries.
        int byteLen = (MultiPrecisionMath.bitLength(modulus) + 7) >>> 3;
        int bits = MultiPrecisionMath.bitLengthOfInt(data.length / byteLen + 1) - 1;

        if (data.length % modulus.length != 0 || bits < 2 || bits > 21) {
            throw new IllegalArgumentException("illegal size of precomputations");
        }

        int offset = 0;
        int[][] table = new int[1 << bits][];
        byte[] buf = new byte[byteLen];

        table[0] = new int[size];
        System.arraycopy(montR, 0, table[0], 0, size);

        for (int i = 1; i < table.length; i++) {
            System.arraycopy(data, offset, buf, 0, byteLen);
            offset += byteLen;
            table[i] = ByteCodec2.bytesToInts(buf, size);
        }
        return table;
    }

    // ===== Window recoding =====
    static void recodeWindows(int[] exp, int windowBits, int[] result) {
        // Sliding-window recoding: bits are read from the top into acc. Once acc reaches
        // windowBits bits, its trailing zeros are stripped and the odd value is stored at the
        // position of its lowest bit. For bits 10110 and windowBits 5, acc reaches 22, drops one
        // zero and stores 11 at position 1; result needs exp.length·32 slots.
        int acc = 0;
        int threshold = 1 << (windowBits - 1);
        int len = exp.length;

        for (int bitPos = (len << 5) - 1; bitPos >= 0; bitPos--) {
            // Each slot is zeroed as it is passed. A digit written at bitPos + zeros lands on a
            // slot already visited, so later passes do not overwrite it.
            result[bitPos] = 0;
            acc = (acc << 1) | ((exp[len - 1 - (bitPos >>> 5)] >>> bitPos) & 1);

            if ((acc & threshold) != 0) {
                int zeros = 0;
                while ((acc & 1) == 0) {
                    acc = acc >> 1;
                    zeros++;
                }
                result[bitPos + zeros] = acc;
                acc = 0;
            }
        }
        if (acc != 0) {
            int pos = 0;
            while ((acc & 1) == 0) {
                acc >>= 1;
                pos++;
            }
            result[pos] = acc;
        }
    }

    // ===== Odd power table (for window computation) =====
    private void buildOddPowers(int[] base, int windowBits, int[][] table) {
        int count = 1 << (windowBits - 1);
        montSqr(base, scratchH);
        ByteCodec2.copyRightAligned(base, table[0]);
        for (int i = 1; i < count; i++) {
            montMul(table[i - 1], scratchH, table[i]);
        }
    }

    // ===== Reduction routines =====
    public void reduce(int[] a, int[] result) {
        // Mode 2 uses the 1024-bit routine only when the modulus has 32 words and a nonzero top
        // word. Modes 3 and 4 fold the high half using the special form, and mode 1 takes a plain
        // remainder by long division.
        switch (mode) {
            case 2:
                if (size == 32 && modulus[0] != 0) {
                    montReduceLow(a, result);
                } else {
                    montReduceSchoolbook(a, result);
                }
                break;
            case 3:
                reduceMersenneA(a, result);
                break;
            case 4:
                reduceMersenneB(a, result);
                break;
            default:
                nat.divideWords(a, modulus, null, result);
                break;
        }
    }

    // ===== Modular inverse =====

    /**
     * Word-wise Montgomery reduction of a by 2^k modulo b.
     */
    private void modPow2Divide(int[] a, int[] b, int k, int[] result) {
        ByteCodec2.copyRightAligned(b, baseBuf);
        int invW = inverseMod2Word(expBuf);

        // a goes into the low half of mulBuf. Each round's digit is invW times the lowest word, so
        // adding digit·b makes that word zero modulo 2³². invW is computed from expBuf, which is
        // the b that modInvEven passes in.
        System.arraycopy(a, 0, mulBuf, size, size);
        MultiPrecisionMath interM = new MultiPrecisionMath(2 * size);

        int iter = k >> 5;
        for (int i = 0; i < iter; i++) {
            digitBuf[topIndex] = invW * mulBuf[(size << 1) - 1];
            nat.multiplyWords(baseBuf, digitBuf, partBuf);
            interM.addInto(mulBuf, partBuf, mulBuf);
            System.arraycopy(mulBuf, 0, mulBuf, size, size);
            System.arraycopy(zero, 0, mulBuf, 0, size);
        }

        int rem = k & 31;
        if (rem != 0) {
            digitBuf[topIndex] = invW * mulBuf[(size << 1) - 1];
            // The digit is cut to rem bits, so the addition clears only the lowest rem bits before
            // the shift by rem. For rem 3, the mask is 7.
            digitBuf[topIndex] &= (1 << rem) - 1;
            nat.multiplyWords(baseBuf, digitBuf, partBuf);
            interM.addInto(mulBuf, partBuf, mulBuf);
            MultiPrecisionMath.shiftLeft(mulBuf, 0, rem, mulBuf);
        }

        System.arraycopy(mulBuf, size, result, 0, size);
        while (MultiPrecisionMath.compareMagnitude(result, b) >= 0) {
            nat.subtractInto(result, b, result);
        }
    }

    /**
     * Negating inverseMod2Word gives the plain inverse of the lowest word modulo 2³², masked to
     * bits bits. A lowest word of 3 gives 0xAAAAAAAB, and with bits 3 that masks to 3, since 3·3 =
     * 9 ≡ 1 mod 8. The 32 case is separate because Java turns 1 << 32 into 1, which would make the
     * mask zero.
     */
    private int negateLowBits(int[] a, int bits) {
        int result = -inverseMod2Word(a);
        return bits == 32 ? result : result & ((1 << bits) - 1);
    }

    public static int lowestSetBit(int[] a) {
        int len = a.length;
        if (len == 0) return -1;

        int i = len - 1;
        while (i > 0 && a[i] == 0) i--;
        int w = a[i];
        if (w == 0) return -1;

        return ((len - 1 - i) << 5) + Integer.numberOfTrailingZeros(w);
    }

    /**
     * For an even modulus, k counts its trailing zero bits and expBuf receives the modulus shifted
     * by k. A new temporary instance over expBuf inverts a with the odd routine. That inverse is
     * then combined through montMul and modAdd with the low-bit inverses from negateLowBits and
     * with modPow2Divide's result.
     */
    void modInvEven(int[] a, int[] result) {
        int k = lowestSetBit(modulus);

        ByteCodec2.copyRightAligned(modulus, expBuf);
        MultiPrecisionMath.shiftLeft(expBuf, 0, k, expBuf);

        MontgomeryField f0 = new MontgomeryField(expBuf);
        f0.modInvOdd(a, modBuf);

        int sigA = negateLowBits(a, k);
        modPow2Divide(montR, expBuf, k, invBuf);
        int sigB = negateLowBits(expBuf, k);

        MultiPrecisionMath.shiftRight(modBuf, k, modBuf);

        montMul(modBuf, invBuf, modBuf);

        reduceBuf[topIndex] = sigA;
        montMul(reduceBuf, expBuf, reduceBuf);

        invBuf2[topIndex] = sigB;
        montMul(reduceBuf, invBuf2, invBuf2);

        modAdd(modBuf, invBuf2, modBuf);
        reduce(modBuf, result);
    }

    /**
     * Binary extended Euclid: gcdU starts at a and gcdV at the modulus, with gcdX and gcdY as
     * their coefficients. An even value is shifted one bit, and its coefficient is first made even
     * by adding the modulus, with the carry fed into the shift. The larger value is reduced by the
     * smaller, and the coefficients follow via modSub. The loop stops when either value reaches
     * one and returns that side's coefficient.
     */
    void modInvOdd(int[] a, int[] result) {
        if (MultiPrecisionMath.equals(a, nat.getOneVec())) {
            ByteCodec2.copyRightAligned(a, result);
            return;
        }

        ByteCodec2.copyRightAligned(a, gcdU);
        ByteCodec2.copyRightAligned(modulus, gcdV);
        ByteCodec2.copyRightAligned(nat.getOneVec(), gcdX);
        ByteCodec2.copyRightAligned(nat.getZeroVec(), gcdY);

        while (!MultiPrecisionMath.equals(gcdU, nat.getOneVec()) && !MultiPrecisionMath.equals(gcdV, nat.getOneVec())) {
            while ((gcdU[topIndex] & 1) == 0) {
                MultiPrecisionMath.shiftLeft(gcdU, 0, 1, gcdU);
                int carry = 0;
                if ((gcdX[topIndex] & 1) != 0) {
                    carry = nat.addInto(gcdX, modulus, gcdX);
                }
                MultiPrecisionMath.shiftLeft(gcdX, carry, 1, gcdX);
            }

            while ((gcdV[topIndex] & 1) == 0) {
                MultiPrecisionMath.shiftLeft(gcdV, 0, 1, gcdV);
                int carry = 0;
                if ((gcdY[topIndex] & 1) != 0) {
                    carry = nat.addInto(gcdY, modulus, gcdY);
                }
                MultiPrecisionMath.shiftLeft(gcdY, carry, 1, gcdY);
            }

            if (MultiPrecisionMath.compareMagnitude(gcdU, gcdV) >= 0) {
                nat.subtractInto(gcdU, gcdV, gcdU);
                modSub(gcdX, gcdY, gcdX);
            } else {
                nat.subtractInto(gcdV, gcdU, gcdV);
                modSub(gcdY, gcdX, gcdY);
            }
        }

        if (MultiPrecisionMath.equals(gcdU, nat.getOneVec())) {
            ByteCodec2.copyRightAligned(gcdX, result);
        } else {
            ByteCodec2.copyRightAligned(gcdY, result);
        }
    }

    /**
     * Even moduli go to modInvEven. For odd ones, a binary loop runs on expBuf (starting at the
     * modulus) and modBuf (starting at a), counting every one-bit shift in shifts so the power of
     * two it builds up can be removed afterwards.
     */
    public void modInverse(int[] a, int[] result) {
        if ((modulus[topIndex] & 1) == 0) {
            modInvEven(a, result);
            return;
        }
        if (MultiPrecisionMath.equals(a, nat.getZeroVec())) {
            throw new RuntimeException("inverting ZERO.");
        }
        if (MultiPrecisionMath.equals(a, montR)) {
            ByteCodec2.copyRightAligned(a, result);
            return;
        }

        ByteCodec2.copyRightAligned(a, modBuf);
        ByteCodec2.copyRightAligned(modulus, expBuf);
        ByteCodec2.copyRightAligned(nat.getOneVec(), invBuf);
        ByteCodec2.copyRightAligned(nat.getZeroVec(), invBuf2);

        int shifts = 0;
        int lastCarry = 0;
        // Each pass shifts exactly one of expBuf and modBuf by one bit, so shifts equals the
        // number of passes. The loop ends when expBuf reaches zero.
        while (!MultiPrecisionMath.equals(expBuf, nat.getZeroVec())) {
            if ((expBuf[topIndex] & 1) == 0) {
                MultiPrecisionMath.shiftLeft(expBuf, 0, 1, expBuf);
                lastCarry = MultiPrecisionMath.shiftRight(invBuf, 1, invBuf);
            } else if ((modBuf[topIndex] & 1) == 0) {
                MultiPrecisionMath.shiftLeft(modBuf, 0, 1, modBuf);
                MultiPrecisionMath.shiftRight(invBuf2, 1, invBuf2);
            } else if (MultiPrecisionMath.compareMagnitude(expBuf, modBuf) >= 0) {
                nat.subtractInto(expBuf, modBuf, expBuf);
                MultiPrecisionMath.shiftLeft(expBuf, 0, 1, expBuf);
                nat.addInto(invBuf2, invBuf, invBuf2);
                lastCarry = MultiPrecisionMath.shiftRight(invBuf, 1, invBuf);
            } else {
                nat.subtractInto(modBuf, expBuf, modBuf);
                MultiPrecisionMath.shiftLeft(modBuf, 0, 1, modBuf);
                nat.addInto(invBuf2, invBuf, invBuf);
                MultiPrecisionMath.shiftRight(invBuf2, 1, invBuf2);
            }
            shifts++;
        }

        if (lastCarry > 0 || MultiPrecisionMath.compareMagnitude(invBuf, modulus) >= 0) {
            nat.subtractInto(invBuf, modulus, invBuf);
        }
        int safeShifts = Utils.wordLength(modulus) * 32;

        if (mode == 2) {
            // In Montgomery mode, montMul with inverseFactor (R² mod m) multiplies by R. When
            // shifts exceeds the threshold of 32 bits per modulus word, a further 2^extra with
            // extra = 2·threshold − shifts is applied. For threshold 256 and 300 shifts, extra is
            // 212, placed as bit 20 of the word six above the lowest, since the int shift uses 212
            // & 31.
            montMul(invBuf, inverseFactor, invBuf);
            if (shifts > safeShifts) {
                int extra = (safeShifts << 1) - shifts;
                ByteCodec2.copyRightAligned(nat.getZeroVec(), result);
                result[topIndex - (extra >>> 5)] = 1 << extra;
                montMul(invBuf, result, result);
            } else {
                ByteCodec2.copyRightAligned(invBuf, result);
            }
        } else {
            // The other modes apply one extra shift for each pass beyond the threshold, adding the
            // modulus to odd values first with the carry fed in. They then multiply by
            // inverseFactor, which is R⁻¹ mod m.
            for (int i = shifts; i > safeShifts; i--) {
                int carry = 0;
                if ((invBuf[topIndex] & 1) != 0) {
                    carry = nat.addInto(invBuf, modulus, invBuf);
                }
                MultiPrecisionMath.shiftLeft(invBuf, carry, 1, invBuf);
            }
            montMul(invBuf, inverseFactor, result);
        }
    }

    // ===== Square root =====

    /**
     * Square root modulo the (prime) modulus; returns false when none was found.
     */
    public boolean modSqrt(int[] a, int[] result) {
        // The exponent arithmetic below adds montR as the integer one, which holds only outside
        // mode 2, where montR is plain one. Montgomery instances therefore refuse.
        if (mode == 2) {
            throw new RuntimeException("unsupported operation");
        }
        if (MultiPrecisionMath.equals(a, zero) || MultiPrecisionMath.equals(a, montR)) {
            ByteCodec2.copyRightAligned(a, result);
            return true;
        }

        // Uses the exponent (p >> 2) + 1 and checks the candidate by squaring. For p = 7 and a =
        // 2, the exponent is 2 and the candidate 4, and 4² = 16 ≡ 2, so 4 is returned. A
        // non-residue fails the check and gives false.
        if ((modulus[topIndex] & 3) == 3) {
            // p = 3 (mod 4): candidate a^((p >> 2) + 1)
            MultiPrecisionMath.shiftLeft(modulus, 0, 2, tmpX);
            nat.addInto(tmpX, montR, tmpX);
            modExp(a, tmpX, tmpY);
            montSqr(tmpY, tmpZ);
            if (MultiPrecisionMath.equals(tmpZ, a)) {
                ByteCodec2.copyRightAligned(tmpY, result);
                return true;
            }
            return false;
        }

        // Atkin's method: b = (2a)^(p >> 3), i = 2a·b², and the root is a·b·(i − 1). For p = 13
        // and a = 3, b = 6, i = 216 ≡ 8, and the root is 3·6·7 = 126 ≡ 9, with 81 ≡ 3.
        if ((modulus[topIndex] & 7) == 5) {
            // p = 5 (mod 8): Atkin's method
            modAdd(a, a, tmpX);
            MultiPrecisionMath.shiftLeft(modulus, 0, 3, tmpZ);
            modExp(tmpX, tmpZ, tmpY);
            montSqr(tmpY, tmpW);
            montMul(tmpW, tmpX, tmpW);
            modSub(tmpW, montR, tmpW);
            montMul(tmpW, tmpY, tmpW);
            montMul(a, tmpW, tmpX);
            montSqr(tmpX, tmpZ);
            if (MultiPrecisionMath.equals(tmpZ, a)) {
                ByteCodec2.copyRightAligned(tmpX, result);
                return true;
            }
            return false;
        }

        // General case: Lucas sequences with random parameter
        MultiPrecisionMath.shiftLeft(tmpZ, nat.addInto(modulus, montR, tmpZ), 1, tmpZ);
        // tmpZ holds p + 1 shifted one bit, with the addition's carry fed in; this is the Lucas
        // index. Q is a, and each attempt draws P below the modulus from a new java.util.Random.
        // V_k is shifted the same way after the modulus is added when odd, and its square is
        // compared with a.
        ByteCodec2.copyRightAligned(a, tmpY);
        Random random = new Random();
        do {
            nat.randomBelow(random, modulus, tmpX);
            lucasSequence(tmpX, tmpY, tmpZ, tmpW, tmpV);
            int carry = 0;
            if (MultiPrecisionMath.testBit(tmpW, 0) == 1) {
                carry = nat.addInto(tmpW, modulus, tmpW);
            }
            MultiPrecisionMath.shiftLeft(tmpW, carry, 1, tmpW);
            montSqr(tmpW, tmpX);
            if (MultiPrecisionMath.equals(tmpX, a)) {
                ByteCodec2.copyRightAligned(tmpW, result);
                return true;
            }
            // tmpW is reused for p − 1. Attempts repeat while Q^k from the ladder is at most one
            // or at least p − 1; any value strictly between ends the search with false.
            nat.subtractInto(modulus, montR, tmpW);
        } while (MultiPrecisionMath.compareMagnitude(tmpV, montR) <= 0 || MultiPrecisionMath.compareMagnitude(tmpV, tmpW) >= 0);
        return false;
    }

    /**
     * Lucas ladder: computes V_k(p, q) into vOut and q^k into qOut.
     */
    void lucasSequence(int[] p, int[] q, int[] k, int[] vOut, int[] qOut) {
        // Ladder over the bits of k from the top, starting from V_0 = 2 and V_1 = p. tmpS and tmpR
        // hold V_j and V_{j+1} for the prefix j read so far, and tmpU and tmpT hold the matching
        // powers of q. Each bit applies V_{2j} = V_j² − 2q^j and V_{2j+1} = V_j·V_{j+1} − p·q^j,
        // so a one bit moves to (V_{2j+1}, V_{2j+2}) and a zero bit to (V_{2j}, V_{2j+1}).
        ByteCodec2.copyRightAligned(montR, tmpU);
        ByteCodec2.copyRightAligned(tmpU, tmpT);
        ByteCodec2.copyRightAligned(montTwo, tmpS);
        ByteCodec2.copyRightAligned(p, tmpR);
        for (int i = MultiPrecisionMath.bitLength(k) - 1; i >= 0; i--) {
            montMul(tmpU, tmpT, tmpU);
            if (MultiPrecisionMath.testBit(k, i) == 1) {
                montMul(tmpU, q, tmpT);
                montMul(tmpS, tmpR, tmpS);
                montMul(tmpU, p, tmpQ);
                modSub(tmpS, tmpQ, tmpS);
                montSqr(tmpR, tmpR);
                modAdd(tmpT, tmpT, tmpQ);
                modSub(tmpR, tmpQ, tmpR);
            } else {
                ByteCodec2.copyRightAligned(tmpU, tmpT);
                montMul(tmpS, tmpR, tmpR);
                montMul(tmpU, p, tmpQ);
                modSub(tmpR, tmpQ, tmpR);
                montSqr(tmpS, tmpS);
                modAdd(tmpU, tmpU, tmpQ);
                modSub(tmpS, tmpQ, tmpS);
            }
        }
        ByteCodec2.copyRightAligned(tmpS, vOut);
        ByteCodec2.copyRightAligned(tmpU, qOut);
    }

    /**
     * 2^(window * ceil(bitLength(m) / window)) mod m.
     */
    static int[] powerOfTwoMod(int[] m, int window) {
        // Builds a delegating field, whose reduce is a plain remainder, and forms the power of two
        // from a one in the last word of a 2·length-word array. For bit length 255 and window 4,
        // there are 64 windows, so the result is 2^256 mod m.
        MontgomeryField field = new MontgomeryField(m, 0);
        int length = m.length;
        int[] shifted = new int[length * 2];
        int[] one = new int[length * 2];
        one[length * 2 - 1] = 1;
        int bits = MultiPrecisionMath.bitLength(m);
        MultiPrecisionMath.shiftRight(one, window * (bits % window == 0 ? bits / window : bits / window + 1), shifted);
        int[] result = new int[length];
        field.reduce(shifted, result);
        return result;
    }

    // ===== Reduction algorithms =====

    /**
     * Schoolbook Montgomery reduction (REDC)
     */
    private void montReduceSchoolbook(int[] a, int[] result) {
        // REDC on a double-length value copied into wideBuf, which has 2·size + 1 words so the
        // extra top word catches overflow. Each of the size − lowLimbs rounds sets factor =
        // word·inverseWord mod 2³², so adding factor·modulus zeroes the current lowest word, and
        // the carry runs upward. The result ends in words 1 + lowLimbs … size + lowLimbs.
        int outerLen = (size << 1) + 1;
        ByteCodec2.copyRightAligned(a, wideBuf);

        int rounds = size - lowLimbs;
        for (int k = 0; k < rounds; k++) {
            int j = outerLen - 1 - k;
            long factor = (wideBuf[j] * inverseWord) & 0xFFFFFFFFL;
            long carry = 0;

            int i = topIndex;
            while (i >= lowLimbs) {
                carry = (wideBuf[j] & 0xFFFFFFFFL)
                        + (modulus[i] & 0xFFFFFFFFL) * factor
                        + (carry >>> 32);
                wideBuf[j] = (int) carry;
                j--;
                i--;
            }

            carry = (wideBuf[j] & 0xFFFFFFFFL) + (carry >>> 32);
            wideBuf[j] = (int) carry;

            // Propagate carry
            if ((carry >>> 32) > 0) {
                int idx = j - 1;
                int minIdx = 2 * lowLimbs;
                while (idx >= minIdx) {
                    wideBuf[idx]++;
                    if (wideBuf[idx] != 0) break;
                    idx--;
                }
            }
        }

        // Subtract modulus while result >= modulus
        while (true) {
            // While the overflow word is zero, the word comparison decides whether the result is
            // copied out. Otherwise the modulus is subtracted once with borrow and the check
            // repeats.
            if (wideBuf[2 * lowLimbs] == 0) {
                boolean geq = true;
                for (int i = 1 + lowLimbs; i < size + 1; i++) {
                    if (wideBuf[i + lowLimbs] != modulus[i - 1]) {
                        if ((wideBuf[i + lowLimbs] ^ 0x80000000) >= (modulus[i - 1] ^ 0x80000000)) {
                            break;
                        }
                        geq = false;
                    }
                }

                if (!geq) {
                    System.arraycopy(wideBuf, 1 + lowLimbs, result, 0, size);
                    return;
                }
            }

            long borrow = 0;
            for (int k = size; k > lowLimbs; k--) {
                borrow = (wideBuf[k + lowLimbs] & 0xFFFFFFFFL)
                        - (modulus[k - 1] & 0xFFFFFFFFL)
                        + (borrow >> 32);
                wideBuf[k + lowLimbs] = (int) borrow;
            }
            wideBuf[2 * lowLimbs] += (int) (borrow >> 32);
        }
    }

    /**
     * Montgomery reduction specialised for 32-word (1024-bit) moduli.
     */
    private void montReduceLow(int[] a, int[] result) {
        // Fixed to 32 words. Round k takes its factor from wideBuf[k + 31], the lowest word not
        // yet cleared, adds factor·modulus into words k … k + 31, and folds the carry-out plus the
        // running carry into word k − 1. After 32 rounds, words 0 … 31 hold the result and carry
        // holds any bit above them.
        int tempLen = 2 * 32 + 1;
        int carry = 0;
        System.arraycopy(a, 0, wideBuf, 0, tempLen - 1);

        for (int k = 32; k > 0; k--) {
            long factor = ((wideBuf[k + 32 - 1] & 0xFFFFFFFFL) * inverseWord) & 0xFFFFFFFFL;
            long carry2 = (wideBuf[k + 32 - 1] & 0xFFFFFFFFL)
                    + (modulus[32 - 1] & 0xFFFFFFFFL) * factor;

            for (int i = 32 - 2; i >= 0; i--) {
                carry2 = (wideBuf[k + i] & 0xFFFFFFFFL)
                        + (modulus[i] & 0xFFFFFFFFL) * factor
                        + (carry2 >>> 32);
                wideBuf[k + i] = (int) carry2;
            }

            carry2 = (wideBuf[k - 1] & 0xFFFFFFFFL)
                    + (carry2 >>> 32 & 0xFFFFFFFFL)
                    + carry;
            wideBuf[k - 1] = (int) carry2;
            carry = (int) (carry2 >>> 32);
        }

        // Try subtracting modulus if carry
        long borrow = carry;
        int idx = 0;
        while (borrow == 0 && idx < 32) {
            borrow = (wideBuf[idx] & 0xFFFFFFFFL) - (modulus[idx] & 0xFFFFFFFFL);
            idx++;
        }
        if (borrow >= 0) {
            for (int k = 32 - 1; k >= 0; k--) {
                borrow = (wideBuf[k] & 0xFFFFFFFFL) - (modulus[k] & 0xFFFFFFFFL) - (borrow < 0 ? 1 : 0);
                result[k] = (int) borrow;
            }
        } else {
            System.arraycopy(wideBuf, 0, result, 0, 32);
        }
    }

    /**
     * Optimized reduction for 2^256 - c form moduli
     */
    private void reduceMersenneA(int[] a, int[] result) {
        // Since 2^256 ≡ c for the modulus 2^256 − c, each high-half word a[i] is multiplied by c
        // and added to the matching low-half word a[i + size]. This leaves a value held in result
        // plus a 32-bit overflow word.
        long r = 0;
        for (int i = topIndex; i >= 0; i--) {
            r = (r >>> 32) + (a[i] & 0xFFFFFFFFL) * specialConst + (a[i + size] & 0xFFFFFFFFL);
            result[i] = (int) r;
        }

        // q estimates how many moduli to subtract, dividing the top words by 2^32 − 1. It is
        // lowered by one when it does not fit in 32 bits or when q·(2^32 − 1) exceeds the top 64
        // bits. XOR with the sign bit makes the signed comparison act as an unsigned one.
        long overflow = r >>> 32;
        long u = overflow + (result[0] & 0xFFFFFFFFL);
        long q = overflow + u / 0xFFFFFFFFL;
        u = u % 0xFFFFFFFFL;

        if (q != 0) {
            long lo = (u << 32) + (result[1] & 0xFFFFFFFFL);
            if (q >= 0x100000000L || ((q * (0xFFFFFFFFL) ^ 0x8000000000000000L) > (lo ^ 0x8000000000000000L))) {
                q -= 1;
            }

            // The lowest modulus word is modulus[topIndex] and every other word is all-ones. So
            // each higher word subtracts q·(2^32 − 1) plus the running product carry and borrow.
            long prod = q * (modulus[topIndex] & 0xFFFFFFFFL);
            long diff = (result[topIndex] & 0xFFFFFFFFL) - (prod & 0xFFFFFFFFL);
            result[topIndex] = (int) diff;

            long qTimesMask = q * 0xFFFFFFFFL;
            for (int i = size - 2; i >= 0; i--) {
                prod = qTimesMask + (prod >>> 32) + (diff >>> 63);
                diff = (result[i] & 0xFFFFFFFFL) - (prod & 0xFFFFFFFFL);
                result[i] = (int) diff;
            }

            if (overflow - (prod >>> 32) - (diff >>> 63) < 0) {
                long sum = (result[topIndex] & 0xFFFFFFFFL) + (modulus[topIndex] & 0xFFFFFFFFL);
                result[topIndex] = (int) sum;
                for (int i = size - 2; i >= 0; i--) {
                    sum = (result[i] & 0xFFFFFFFFL) + 0xFFFFFFFFL + (sum >>> 32);
                    result[i] = (int) sum;
                }
            }
        }
    }

    /**
     * Optimized reduction for 2^255 + c form moduli
     */
    private void reduceMersenneB(int[] a, int[] result) {
        // Since 2^256 ≡ −2c, the loop computes high half·2c − low half word by word. This is the
        // negative of the input modulo the modulus, and the branches below negate it back.
        long carry = 0;
        long borrow = 0;

        for (int i = topIndex; i >= 0; i--) {
            carry = (carry >>> 32) + (a[i] & 0xFFFFFFFFL) * specialConst;
            borrow = (carry & 0xFFFFFFFFL) - (a[i + size] & 0xFFFFFFFFL) - (borrow >>> 63);
            result[i] = (int) borrow;
        }

        long high = (carry >>> 32) - (borrow >>> 63);
        long highWord = high & 0xFFFFFFFFL;

        // A negative total is negated to low − high·2c, which is below 2^256 and hence below twice
        // the modulus, so at most one subtraction of 2^255 + c is needed.
        if (high < 0) {
            // Negate the result
            long neg = 0;
            for (int i = topIndex; i >= 0; i--) {
                neg = -(result[i] & 0xFFFFFFFFL) - (neg >>> 63);
                result[i] = (int) neg;
            }

            int cmp = 0;
            for (int i = 0; i < size; i++) {
                if (result[i] != modulus[i]) {
                    cmp = (result[i] ^ 0x80000000) > (modulus[i] ^ 0x80000000) ? 1 : -1;
                    break;
                }
            }

            // Subtracting the modulus takes c from the lowest word, borrows through the zero
            // middle words, and takes 2^31 from the top word.
            if (cmp >= 0) {
                // Subtract the modulus
                long diff = (result[topIndex] & 0xFFFFFFFFL) - (specialConst >>> 1);
                result[topIndex] = (int) diff;
                for (int i = size - 2; i >= 1; i--) {
                    diff = (result[i] & 0xFFFFFFFFL) - (diff >>> 63);
                    result[i] = (int) diff;
                }
                result[0] = (int) ((result[0] & 0xFFFFFFFFL) - 2147483648L - (diff >>> 63));
            }
            return;
        }

        long q = (highWord << 1) + (result[0] >>> 31);
        if (q >= 0x100000000L) q -= 1;

        // specialConst >>> 1 recovers c. q·c is subtracted from the low words and q·2^31 from the
        // top word, since the middle modulus words are zero.
        long t = q * (specialConst >>> 1);
        long diff = (result[topIndex] & 0xFFFFFFFFL) - (t & 0xFFFFFFFFL);
        result[topIndex] = (int) diff;

        for (int i = size - 2; i >= 1; i--) {
            t = (t >>> 32) + (diff >>> 63);
            diff = (result[i] & 0xFFFFFFFFL) - (t & 0xFFFFFFFFL);
            result[i] = (int) diff;
        }

        t = q * 2147483648L + (t >>> 32) + (diff >>> 63);
        diff = (result[0] & 0xFFFFFFFFL) - (t & 0xFFFFFFFFL);
        result[0] = (int) diff;

        // If the subtraction went negative, a two's-complement negation finishes. Otherwise the
        // value is replaced by modulus − value, because the folded sum was the negative of the
        // input. any and all record whether that value was zero, in which case zero is written
        // instead of the modulus itself.
        if (highWord - (t >>> 32) - (diff >>> 63) < 0) {
            // Negate the result
            long neg = 0;
            for (int i = topIndex; i >= 0; i--) {
                neg = -(result[i] & 0xFFFFFFFFL) - (neg >>> 63);
                result[i] = (int) neg;
            }
        } else {
            // result = modulus - result
            int any = result[topIndex];
            long neg = (specialConst >>> 1) - (result[topIndex] & 0xFFFFFFFFL);
            result[topIndex] = (int) neg;

            for (int i = topIndex - 1; i >= 1; i--) {
                any |= result[i];
                neg = -(result[i] & 0xFFFFFFFFL) - (neg >>> 63);
                result[i] = (int) neg;
            }

            int all = any | result[0];
            result[0] = (int) (2147483648L - (result[0] & 0xFFFFFFFFL) - (neg >>> 63));

            if (all == 0) {
                System.arraycopy(zero, 0, result, 0, result.length);
            }
        }
    }

    // ===== Multiplication helpers =====

    /** Schoolbook multiplication (for 1024-bit) */
    static void mulBasic(int[] a, int[] b, int[] r) {
        // Requires 32-word inputs and a 64-word output. For each word of a, starting from the
        // lowest, products with b are added into r two columns per inner step. Each 64-bit sum of
        // a word, a product of two words and a carry is at most 2^64 − 1, so the unsigned shifts
        // keep it exact.
        for (int i = 63; i >= 0; i--) r[i] = 0;

        for (int i = 31; i >= 0; i--) {
            long word = 0;
            for (int j = 31; j >= 0; j -= 2) {
                word = (r[i + j + 1] & 0xFFFFFFFFL)
                        + (a[i] & 0xFFFFFFFFL) * (b[j] & 0xFFFFFFFFL)
                        + (word >>> 32);
                r[i + j + 1] = (int) word;
                word = (r[i + j] & 0xFFFFFFFFL)
                        + (a[i] & 0xFFFFFFFFL) * (b[j - 1] & 0xFFFFFFFFL)
                        + (word >>> 32);
                r[i + j] = (int) word;
            }
            r[i] = (int) (word >>> 32);
        }
    }

    /** Karatsuba multiplication for 256-bit, using 29-bit limbs */
    static void mul256Karatsuba(int[] a, int[] b, int[] r) {
        // Each operand is split into nine 29-bit limbs, t0 … t8 and v0 … v8, with t0 the lowest;
        // nine limbs cover 261 bits, and t8 takes the top 24 bits of word 0. For example, t1 joins
        // the top 3 bits of a[7] with the low 26 bits of a[6].
        int i0 = a[0], i1 = a[1], i2 = a[2], i3 = a[3];
        int i4 = a[4], i5 = a[5], i6 = a[6], i7 = a[7];

        long t0 = i7 & 0x1FFFFFFF;
        long t1 = ((i7 >>> 29) | ((i6 & 0x03FFFFFF) << 3));
        long t2 = ((i6 >>> 26) | ((i5 & 0x007FFFFF) << 6));
        long t3 = ((i5 >>> 23) | ((i4 & 0x000FFFFF) << 9));
        long t4 = ((i4 >>> 20) | ((i3 & 0x0001FFFF) << 12));
        long t5 = ((i3 >>> 17) | ((i2 & 0x00003FFF) << 15));
        long t6 = ((i2 >>> 14) | ((i1 & 0x000007FF) << 18));
        long t7 = ((i1 >>> 11) | ((i0 & 0x000000FF) << 21));
        long t8 = (i0 >>> 8);

        int u0 = b[0], u1 = b[1], u2 = b[2], u3 = b[3];
        int u4 = b[4], u5 = b[5], u6 = b[6], u7 = b[7];

        long v0 = u7 & 0x1FFFFFFF;
        long v1 = ((u7 >>> 29) | ((u6 & 0x03FFFFFF) << 3));
        long v2 = ((u6 >>> 26) | ((u5 & 0x007FFFFF) << 6));
        long v3 = ((u5 >>> 23) | ((u4 & 0x000FFFFF) << 9));
        long v4 = ((u4 >>> 20) | ((u3 & 0x0001FFFF) << 12));
        long v5 = ((u3 >>> 17) | ((u2 & 0x00003FFF) << 15));
        long v6 = ((u2 >>> 14) | ((u1 & 0x000007FF) << 18));
        long v7 = ((u1 >>> 11) | ((u0 & 0x000000FF) << 21));
        long v8 = (u0 >>> 8);

        // m0 … m8 are the products of matching limbs, m9 … m17 are Karatsuba cross terms within
        // each group of three limbs, and the s values combine the three groups the same way. This
        // uses 36 multiplications in place of 81. Limbs below 2^29 keep every factor below 2^31
        // and every product below 2^62, so all fits in a signed long.
        long m0 = t0 * v0;
        long m1 = t1 * v1;
        long m2 = t2 * v2;
        long m3 = t3 * v3;
        long m4 = t4 * v4;
        long m5 = t5 * v5;
        long m6 = t6 * v6;
        long m7 = t7 * v7;
        long m8 = t8 * v8;
        long m9 = (t1 + t0) * (v1 + v0) - m1 - m0;
        long m10 = (t2 + t0) * (v2 + v0) - m2 - m0 + m1;
        long m11 = (t2 + t1) * (v2 + v1) - m2 - m1;
        long m12 = (t4 + t3) * (v4 + v3) - m4 - m3;
        long m13 = (t5 + t3) * (v5 + v3) - m5 - m3 + m4;
        long m14 = (t5 + t4) * (v5 + v4) - m5 - m4;
        long m15 = (t7 + t6) * (v7 + v6) - m7 - m6;
        long m16 = (t8 + t6) * (v8 + v6) - m8 - m6 + m7;
        long m17 = (t8 + t7) * (v8 + v7) - m8 - m7;

        long s0 = t5 + t2;
        long s1 = t4 + t1;
        long s2 = t3 + t0;
        long s3 = v5 + v2;
        long s4 = v4 + v1;
        long s5 = v3 + v0;
        long s6 = s2 * s5;
        long s7 = s1 * s4;
        long s8 = s0 * s3;
        long s9 = t8 + t2;
        long s10 = t7 + t1;
        long s11 = t6 + t0;
        long s12 = v8 + v2;
        long s13 = v7 + v1;
        long s14 = v6 + v0;
        long s15 = s11 * s14;
        long s16 = s10 * s13;
        long s17 = s9 * s12;
        long s18 = t8 + t5;
        long s19 = t7 + t4;
        long s20 = t6 + t3;
        long s21 = v8 + v5;
        long s22 = v7 + v4;
        long s23 = v6 + v3;
        long s24 = s20 * s23;
        long s25 = s19 * s22;
        long s26 = s18 * s21;

        // Carry propagation into 29-bit output limbs
        long acc = m0;
        long w0 = acc & 0x1FFFFFFFL;
        acc = (acc >>> 29) + m9;
        long w1 = acc & 0x1FFFFFFFL;
        acc = (acc >>> 29) + m10;
        long w2 = acc & 0x1FFFFFFFL;
        acc = (acc >>> 29) + (m11 + (s6 - m0 - m3));
        long w3 = acc & 0x1FFFFFFFL;
        acc = (acc >>> 29) + (m2 + ((s1 + s2) * (s4 + s5) - s7 - s6 - m9 - m12));
        long w4 = acc & 0x1FFFFFFFL;
        acc = (acc >>> 29) + ((s0 + s2) * (s3 + s5) - s8 - s6 + s7 - m10 - m13);
        long w5 = acc & 0x1FFFFFFFL;
        acc = (acc >>> 29) + ((s0 + s1) * (s3 + s4) - s8 - s7 - m11 - m14 + (s15 - m6 - m0 + m3));
        long w6 = acc & 0x1FFFFFFFL;
        acc = (acc >>> 29) + (s8 - m2 - m5 + ((s10 + s11) * (s13 + s14) - s16 - s15 - m15 - m9 + m12));
        long w7 = acc & 0x1FFFFFFFL;
        acc = (acc >>> 29) + ((s9 + s11) * (s12 + s14) - s17 - s15 + s16 - m16 - m10 + m13);
        long w8 = acc & 0x1FFFFFFFL;
        acc = (acc >>> 29) + ((s9 + s10) * (s12 + s13) - s17 - s16 - m17 - m11 + m14 + (s24 - m6 - m3));
        long w9 = acc & 0x1FFFFFFFL;
        acc = (acc >>> 29) + (s17 - m8 - m2 + m5 + ((s19 + s20) * (s22 + s23) - s25 - s24 - m15 - m12));
        long w10 = acc & 0x1FFFFFFFL;
        acc = (acc >>> 29) + ((s18 + s20) * (s21 + s23) - s26 - s24 + s25 - m16 - m13);
        long w11 = acc & 0x1FFFFFFFL;
        acc = (acc >>> 29) + ((s18 + s19) * (s21 + s22) - s26 - s25 - m17 - m14 + m6);
        long w12 = acc & 0x1FFFFFFFL;
        acc = (acc >>> 29) + (s26 - m8 - m5 + m15);
        long w13 = acc & 0x1FFFFFFFL;
        acc = (acc >>> 29) + m16;
        long w14 = acc & 0x1FFFFFFFL;
        acc = (acc >>> 29) + m17;
        long w15 = acc & 0x1FFFFFFFL;
        acc = (acc >>> 29) + m8;
        long w16 = acc & 0x1FFFFFFFL;
        long w17 = acc >>> 29;

        // The 29-bit columns are repacked into sixteen 32-bit words, with r[15] the lowest. Column
        // j starts at bit 29·j, so w9 at bit 261 lands in r[7] (bits 256 to 287) at shift 5, and
        // w11 at bit 319 contributes only its lowest bit to r[6].
        r[15] = (int) ((w1 << 29) | w0);
        r[14] = (int) ((w2 << 26) | (w1 >>> 3));
        r[13] = (int) ((w3 << 23) | (w2 >>> 6));
        r[12] = (int) ((w4 << 20) | (w3 >>> 9));
        r[11] = (int) ((w5 << 17) | (w4 >>> 12));
        r[10] = (int) ((w6 << 14) | (w5 >>> 15));
        r[9] = (int) ((w7 << 11) | (w6 >>> 18));
        r[8] = (int) ((w8 << 8) | (w7 >>> 21));
        r[7] = (int) ((w9 << 5) | (w8 >>> 24));
        r[6] = (int) ((w11 << 31) | (w10 << 2) | (w9 >>> 27));
        r[5] = (int) ((w12 << 28) | (w11 >>> 1));
        r[4] = (int) ((w13 << 25) | (w12 >>> 4));
        r[3] = (int) ((w14 << 22) | (w13 >>> 7));
        r[2] = (int) ((w15 << 19) | (w14 >>> 10));
        r[1] = (int) ((w16 << 16) | (w15 >>> 13));
        r[0] = (int) ((w17 << 13) | (w16 >>> 16));
    }

    /** Fast squaring for 256-bit */
    static void squareFast(int[] a, int[] r) {
        // x0 is the most significant word. Columns col15 (lowest) through col2 take each cross
        // product once and double it, add the diagonal square, and pass the part above 32 bits on
        // as carry. col0 ends holding the top two words.
        long x0 = a[0] & 0xFFFFFFFFL;
        long x1 = a[1] & 0xFFFFFFFFL;
        long x2 = a[2] & 0xFFFFFFFFL;
        long x3 = a[3] & 0xFFFFFFFFL;
        long x4 = a[4] & 0xFFFFFFFFL;
        long x5 = a[5] & 0xFFFFFFFFL;
        long x6 = a[6] & 0xFFFFFFFFL;
        long x7 = a[7] & 0xFFFFFFFFL;

        long col15 = x7 * x7;

        long prod = x7 * x6;
        // A column with a single cross product doubles it by splitting at bit 31: the low 31 bits
        // shifted left still fit in 32 bits, and prod >>> 31 is the doubled high part.
        long hi = prod >>> 31;
        long col14 = ((prod & 0x7FFFFFFFL) << 1) + (col15 >>> 32);
        long carry = hi + (col14 >>> 32);

        prod = x7 * x5;
        hi = prod >>> 31;
        long sum = ((prod & 0x7FFFFFFFL) << 1) + carry;
        carry = hi + (sum >>> 32);
        long col13 = (sum & 0xFFFFFFFFL) + x6 * x6;
        carry = carry + (col13 >>> 32);

        prod = x7 * x4;
        hi = prod >>> 32;
        sum = (prod & 0xFFFFFFFFL) + x6 * x5;
        hi = hi + (sum >>> 32);
        long col12 = ((sum & 0xFFFFFFFFL) << 1) + carry;
        carry = (hi << 1) + (col12 >>> 32);

        prod = x7 * x3;
        hi = prod >>> 32;
        sum = (prod & 0xFFFFFFFFL) + x6 * x4;
        hi = hi + (sum >>> 32);
        sum = ((sum & 0xFFFFFFFFL) << 1) + carry;
        carry = (hi << 1) + (sum >>> 32);
        long col11 = (sum & 0xFFFFFFFFL) + x5 * x5;
        carry = carry + (col11 >>> 32);

        prod = x7 * x2;
        hi = prod >>> 32;
        sum = (prod & 0xFFFFFFFFL) + x6 * x3;
        hi = hi + (sum >>> 32);
        sum = (sum & 0xFFFFFFFFL) + x5 * x4;
        hi = hi + (sum >>> 32);
        long col10 = ((sum & 0xFFFFFFFFL) << 1) + carry;
        carry = (hi << 1) + (col10 >>> 32);

        prod = x7 * x1;
        hi = prod >>> 32;
        sum = (prod & 0xFFFFFFFFL) + x6 * x2;
        hi = hi + (sum >>> 32);
        sum = (sum & 0xFFFFFFFFL) + x5 * x3;
        hi = hi + (sum >>> 32);
        sum = ((sum & 0xFFFFFFFFL) << 1) + carry;
        carry = (hi << 1) + (sum >>> 32);
        long col9 = (sum & 0xFFFFFFFFL) + x4 * x4;
        carry = carry + (col9 >>> 32);

        prod = x7 * x0;
        hi = prod >>> 32;
        sum = (prod & 0xFFFFFFFFL) + x6 * x1;
        hi = hi + (sum >>> 32);
        sum = (sum & 0xFFFFFFFFL) + x5 * x2;
        hi = hi + (sum >>> 32);
        sum = (sum & 0xFFFFFFFFL) + x4 * x3;
        hi = hi + (sum >>> 32);
        long col8 = ((sum & 0xFFFFFFFFL) << 1) + carry;
        carry = (hi << 1) + (col8 >>> 32);

        prod = x6 * x0;
        hi = prod >>> 32;
        sum = (prod & 0xFFFFFFFFL) + x5 * x1;
        hi = hi + (sum >>> 32);
        sum = (sum & 0xFFFFFFFFL) + x4 * x2;
        hi = hi + (sum >>> 32);
        sum = ((sum & 0xFFFFFFFFL) << 1) + carry;
        carry = (hi << 1) + (sum >>> 32);
        long col7 = (sum & 0xFFFFFFFFL) + x3 * x3;
        carry = carry + (col7 >>> 32);

        prod = x5 * x0;
        hi = prod >>> 32;
        sum = (prod & 0xFFFFFFFFL) + x4 * x1;
        hi = hi + (sum >>> 32);
        sum = (sum & 0xFFFFFFFFL) + x3 * x2;
        hi = hi + (sum >>> 32);
        long col6 = ((sum & 0xFFFFFFFFL) << 1) + carry;
        carry = (hi << 1) + (col6 >>> 32);

        prod = x4 * x0;
        hi = prod >>> 32;
        sum = (prod & 0xFFFFFFFFL) + x3 * x1;
        hi = hi + (sum >>> 32);
        sum = ((sum & 0xFFFFFFFFL) << 1) + carry;
        carry = (hi << 1) + (sum >>> 32);
        long col5 = (sum & 0xFFFFFFFFL) + x2 * x2;
        carry = carry + (col5 >>> 32);

        prod = x3 * x0;
        hi = prod >>> 32;
        sum = (prod & 0xFFFFFFFFL) + x2 * x1;
        hi = hi + (sum >>> 32);
        long col4 = ((sum & 0xFFFFFFFFL) << 1) + carry;
        carry = (hi << 1) + (col4 >>> 32);

        prod = x2 * x0;
        hi = prod >>> 31;
        sum = ((prod & 0x7FFFFFFFL) << 1) + carry;
        carry = hi + (sum >>> 32);
        long col3 = (sum & 0xFFFFFFFFL) + x1 * x1;
        carry = carry + (col3 >>> 32);

        prod = x1 * x0;
        hi = prod >>> 31;
        long col2 = ((prod & 0x7FFFFFFFL) << 1) + carry;
        long col0 = x0 * x0 + (hi + (col2 >>> 32));

        r[0] = (int) (col0 >>> 32);
        r[1] = (int) col0;
        r[2] = (int) col2;
        r[3] = (int) col3;
        r[4] = (int) col4;
        r[5] = (int) col5;
        r[6] = (int) col6;
        r[7] = (int) col7;
        r[8] = (int) col8;
        r[9] = (int) col9;
        r[10] = (int) col10;
        r[11] = (int) col11;
        r[12] = (int) col12;
        r[13] = (int) col13;
        r[14] = (int) col14;
        r[15] = (int) col15;
    }

    /** Compute -m^{-1} mod 2^32 (of the least significant word) */
    private static int inverseMod2Word(int[] m) {
        // Newton iteration x ← x·(2 − w·x) doubles the number of correct low bits. Starting from x
        // = w is correct to 3 bits for any odd w, since w² ≡ 1 mod 8, so four steps give 48 ≥ 32.
        // For w = 3, the first step gives −21, and 3·(−21) = −63 ≡ 1 mod 64. The negation yields
        // the Montgomery constant, and an even lowest word has no such inverse.
        int word = m[m.length - 1];
        int x = word;
        x = x * (2 - word * x);
        x = x * (2 - word * x);
        x = x * (2 - word * x);
        x = x * (2 - word * x);
        return -x;
    }

}
