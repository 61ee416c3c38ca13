/*
 * Fixed-width unsigned multi-word arithmetic on int arrays stored most significant word first, so
 * index lastIndex holds the lowest 32 bits and every word is read as unsigned. An instance is
 * built for one word count and owns scratch arrays that divideWords, modReduce, modInverse and
 * toSignedDigits overwrite, so calls on one instance must not overlap. Addition, subtraction,
 * column multiplication and squaring support long division, which drives an integer Newton loop in
 * modReduce. Binary gcd, signed-digit recoding and random draws below a bound sit beside them. The
 * static helpers take any array length, and comparisons look only at significant words, so values
 * of different widths compare by value.
 */
package com.melrinia.security.core;

import java.util.Random;

public final class MultiPrecisionMath {
    /**
     * Scratch for divideWords: the current estimated quotient word and its partial remainder.
     */
    private long quotientWord;
    private long remainderWord;
    private int numWords;
    private int lastIndex;

    /**
     * The getters return these arrays themselves, so writing into a returned array changes the
     * constant for later calls.
     */
    private final int[] zeroVec;
    private final int[] oneVec;
    private final int[] twoVec;
    private final int[] tempA;
    private final int[] tempB;
    private final int[] tempC;
    /**
     * Double-width buffers that modReduce uses as dividend and quotient.
     */
    private final int[] wideA;
    private final int[] wideB;
    private final int[] workDivisor;
    private final int[] workDividend;
    private int[] gcdU;
    private int[] gcdV;
    private int[] gcdT;

    private final int[] binaryTempA;
    private final int[] binaryTempB;

    public MultiPrecisionMath(int numWords) {
        this.numWords = numWords;
        this.lastIndex = numWords - 1;

        this.zeroVec = new int[numWords];
        this.oneVec = new int[numWords];
        this.twoVec = new int[numWords];
        this.oneVec[lastIndex] = 1;
        this.twoVec[lastIndex] = 2;

        this.tempA = new int[numWords];
        this.tempB = new int[numWords];
        this.tempC = new int[numWords];
        this.wideA = new int[numWords << 1];
        this.wideB = new int[numWords << 1];
        // One word wider than a double-width product; divideWords reads the remainder back from
        // its last numWords words, starting at index numWords + 1.
        this.workDividend = new int[(numWords << 1) + 1];
        this.workDivisor = new int[numWords];
        this.binaryTempA = new int[numWords];
        this.binaryTempB = new int[numWords];
        this.gcdU = new int[numWords];
        this.gcdV = new int[numWords];
        this.gcdT = new int[numWords];
    }

    public final int[] getZeroVec() { return zeroVec; }
    public final int[] getOneVec() { return oneVec; }
    public final int[] getTwoVec() { return twoVec; }

    /**
     * Rejection sampling from 2 to bound - 1: random words cover bound's bit length, and
     * truncateBits cuts them to boundBits bits and clears every higher word. Values at or above
     * bound, or at most 1, are redrawn. Because bound's top bit sits at boundBits, about half or
     * more of the draws below 2^boundBits fall below bound.
     */
    public final void randomBelow(Random rng, int[] bound, int[] result) {
        int boundBits = bitLength(bound);
        // With numWords 4 and a 40-bit bound this is 4 - 2 = 2, so words 2 and 3 are filled.
        int zeroWords = numWords - ((boundBits + 31) >>> 5);

        do {
            for (int i = numWords - 1; i >= zeroWords; i--)
                result[i] = rng.nextInt();
            truncateBits(result, boundBits);
        } while (compareMagnitude(result, bound) >= 0 || compareMagnitude(result, oneVec) <= 0);
    }

    /**
     * Uses the same scheme with the seeded generator, but accepts anything from 1 to bound - 1;
     * only zero is redrawn.
     */
    public final void randomBelowFrom(SeededRandomGenerator prng, int[] bound, int[] result) {
        int boundBits = bitLength(bound);
        int arrayLen = (boundBits + 31) >>> 5;

        do {
            prng.fillInts(result, numWords - arrayLen, arrayLen);
            truncateBits(result, boundBits);
        } while (compareMagnitude(result, bound) >= 0 || equals(result, zeroVec));
    }

    /**
     * Gives a value below 2^numBits. numBits may not exceed 32 × numWords, or zeroWords goes
     * negative and the loop indexes below zero.
     */
    public final void randomWithBits(Random rng, int numBits, int[] result) {
        if (numBits < 0) throw new IllegalArgumentException("numBits must be non-negative");
        int numWords = ((numBits + 31) >>> 5);
        int zeroWords = this.numWords - numWords;

        for (int i = this.numWords - 1; i >= zeroWords; i--) {
            result[i] = rng.nextInt();
            truncateBits(result, numBits);
        }
    }

    /**
     * Adds from the least significant word upward, carrying bit 32 of the long. result may be a or
     * b, because each word is read before it is written. Returns the carry out, 0 or 1.
     */
    public final int addInto(int[] a, int[] b, int[] result) {
        long accumulator = 0L;

        for (int i = lastIndex; i >= 0; i--) {
            accumulator = (accumulator >>> 32) + (a[i] & 0xffffffffL) + (b[i] & 0xffffffffL);
            result[i] = (int) accumulator;
        }
        return (int) (accumulator >>> 32);
    }

    /**
     * Adds word into an array of any length from its last word, stopping once no carry remains;
     * returns the carry out of word 0.
     */
    public static int addWordInPlace(int[] a, int word) {
        long carry = word;
        for (int i = a.length - 1; carry != 0L && i >= 0; i--) {
            carry = carry + (a[i] & 0xffffffffL);
            a[i] = (int) carry;
            carry >>= 32;
        }
        return (int) carry;
    }

    /**
     * The signed shift passes a borrow on as -1: 0 - 1 in the low word writes 0xffffffff and
     * leaves -1 for the next word. Returns 0, or -1 when b > a.
     */
    public final int subtractInto(int[] a, int[] b, int[] result) {
        long accumulator = 0L;

        for (int i = lastIndex; i >= 0; i--) {
            accumulator = (accumulator >> 32) + (a[i] & 0xffffffffL) - (b[i] & 0xffffffffL);
            result[i] = (int) accumulator;
        }
        return (int) (accumulator >> 32);
    }

    /**
     * Product scanning: each pass sums every a[p] × b[q] with p + q == diff and stores the
     * column's low word at result[diff + 1]. A word pair lands at index p + q + 1 of the 2 ×
     * numWords result. sum holds the running low word and carry collects high halves; after each
     * column, carry becomes the next sum.
     */
    public final void multiplyWords(int[] a, int[] b, int[] result) {
        long carry = 0L;
        long sum = 0L;
        int maxDiff = (numWords << 1) - 2;

        for (int diff = maxDiff; diff >= 0; diff--) {
            // Keeps both indices within 0..lastIndex: with numWords 3 and diff 3, i runs from 2
            // down to 1, pairing a[1]b[2] and a[2]b[1].
            int iStart = (diff > lastIndex) ? lastIndex : diff;
            int jStart = diff - iStart;

            for (int i = iStart; i >= jStart; i--) {
                sum = (sum & 0xffffffffL) + (a[diff - i] & 0xffffffffL) * (b[i] & 0xffffffffL);
                carry += sum >>> 32;
            }

            result[diff + 1] = (int) sum;
            sum = carry;
            carry >>>= 32;
        }
        result[0] = (int) sum;
    }

    /**
     * Uses half the products: each cross pair a[diff-i] × a[i] with i < diff - i is summed once
     * and the column is doubled, and for even diff the middle word squared is added once. For diff
     * 2, iStart 0 gives a[2] × a[0], doubled, plus a[1]².
     */
    public final void squareWords(int[] a, int[] result) {
        long sum = 0L, carry = 0L;
        int maxDiff = (numWords << 1) - 2;

        for (int diff = maxDiff; diff >= 0; diff--) {
            int iStart = ((diff + 1) >>> 1) - 1;
            int jStart = diff - lastIndex;
            if (jStart < 0) jStart = 0;

            long word1 = 0L;
            long word2 = 0L;

            for (int i = iStart; i >= jStart; i--) {
                word1 = (word1 & 0xffffffffL) + (a[diff - i] & 0xffffffffL) * (a[i] & 0xffffffffL);
                word2 += word1 >>> 32;
            }

            // Doubling shifts the low half left one bit with its overflow going to carry; word2,
            // the high half of the cross sum, is doubled into carry.
            word1 = (word1 & 0xffffffffL) << 1;
            sum = word1 + carry;
            carry = (word2 << 1) + (sum >>> 32);
            if ((diff & 1) == 0) {
                word1 = a[diff >>> 1] & 0xffffffffL;
                sum = word1 * word1 + (sum & 0xffffffffL);
                carry += sum >>> 32;
            }
            result[diff + 1] = (int) sum;
        }
        result[0] = (int) carry;
    }

    /**
     * Integer Newton iteration from value / 2: each pass divides wideA by the estimate in tempA,
     * takes the quotient's low numWords words and averages them with the estimate. It stops once
     * the new estimate is not below the previous one, and that previous estimate is written into
     * the second argument. If wideA holds value in its low words, value 10 runs 5, 3, 3 and yields
     * 3.
     */
    public final void modReduce(int[] value, int[] modulus) {
        shiftLeft(value, 0, 1, tempA);
        Utils.copy(value, tempB);
        Utils.copy(value, wideA);

        while (true) {
            divideWords(wideA, tempA, wideB, null);
            System.arraycopy(wideB, numWords, tempC, 0, numWords);
            int i = addInto(tempC, tempA, tempA);
            // i, the addition's carry, enters as the new top bit, so the halved sum cannot
            // overflow.
            shiftLeft(tempA, i, 1, tempA);
            if (compareMagnitude(tempB, tempA) <= 0) break;
            Utils.copy(tempA, tempB);
        }
        Utils.copy(tempB, modulus);
    }

    /**
     * Schoolbook long division, one 32-bit quotient word per step. Both operands are first scaled
     * so the divisor's top word has its high bit set, which keeps each estimate at most two above
     * the true word; the remainder is scaled back at the end. Either output may be null. A zero
     * divisor gives divOffset 0, and workDivisor[numWords] is then out of range.
     */
    public final void divideWords(int[] dividend, int[] divisor, int[] quotient, int[] remainder) {
        int divOffset = Utils.wordLength(divisor);
        Utils.copy(dividend, workDividend);
        Utils.copy(divisor, workDivisor);

        int actualWords = numWords - divOffset;
        if (quotient != null) Utils.copy(zeroVec, quotient);
        
        int shift;
        // Top word 0x00012345 has bit length 17, so shiftRight multiplies both operands by 2^15.
        if ((shift = 32 - bitLengthOfInt(workDivisor[actualWords])) > 0) {
            shiftRight(workDividend, shift, workDividend);
            shiftRight(workDivisor, shift, workDivisor);
        }

        for (int i = (numWords << 1) - divOffset + 1, j = 0; j < i; j++) {
            long longdividendWord = ((long) workDividend[j] << 32) | (workDividend[j + 1] & 0xffffffffL);
            long longDivisor = (workDivisor[actualWords] & 0xffffffffL);
            
            if (longDivisor == 1L) {
                quotientWord = longdividendWord;
                remainderWord = 0L;
            }
            // Signed long division cannot take a numerator with bit 63 set, so this divides half
            // of it and doubles the result; the remainder may then be one divisor too large. With
            // numerator 11 and divisor 3: 5 / 3 = 1, doubled to 2, remainder 5, corrected to
            // quotient 3, remainder 2.
            quotientWord = (longdividendWord >>> 1) / longDivisor;
            quotientWord <<= 1;
            remainderWord = longdividendWord - quotientWord * longDivisor;
            if (remainderWord >= longDivisor) {
                remainderWord -= longDivisor;
                if (quotientWord < 0xffffffffL) quotientWord++;
            }

            if (quotientWord != 0L) {
                // The estimate is one too large if it reaches 2^32 or if, times the second divisor
                // word, it exceeds the remainder joined to the next dividend word. XOR with
                // Long.MIN_VALUE makes the signed > an unsigned compare. A one-word divisor skips
                // this, since actualWords + 1 would then lie past the end.
                if (divOffset > 1 && (quotientWord >= 1L << 32 || ((quotientWord * (workDivisor[actualWords + 1] & 0xffffffffL)) ^ Long.MIN_VALUE) > (((remainderWord << 32) + (workDividend[j + 2] & 0xffffffffL)) ^ Long.MIN_VALUE))) {
                    quotientWord--;
                    remainderWord += (workDivisor[actualWords] & 0xffffffffL);
                    if (remainderWord < 1L << 32 && ((quotientWord * (workDivisor[actualWords + 1] & 0xffffffffL)) ^ Long.MIN_VALUE) > (((remainderWord << 32) + (workDividend[j + 2] & 0xffffffffL)) ^ Long.MIN_VALUE))
                        quotientWord--;
                }
                
                // Subtracts estimate × divisor from the aligned dividend words. carry >>> 63 is 1
                // exactly when the last difference went negative, which is the borrow into the
                // next word.
                long accumulator = 0L, carry = 0L;
                int j2 = numWords - actualWords + j;
                for (int i2 = lastIndex; i2 >= actualWords; i2--) {
                    accumulator = ((workDivisor[i2] & 0xffffffffL) * quotientWord + (accumulator >>> 32)) + (carry >>> 63);
                    carry = (workDividend[j2] & 0xffffffffL) - (accumulator & 0xffffffffL);
                    workDividend[j2] = (int) carry;
                    j2--;
                }
                
                carry = (workDividend[j2] & 0xffffffffL) - (accumulator >>> 32) - (carry >>> 63);
                workDividend[j2] = (int) carry;
                
                // A negative top word means the estimate was still one too large. The code adds
                // the divisor back once and decrements the estimate; the final carry cancels the
                // earlier borrow.
                if (!(carry >= 0L)) {
                    int carry2 = 0;
                    int j3 = numWords - actualWords + j;
                    for (int i3 = lastIndex; i3 >= actualWords; i3--) {
                        accumulator = (workDividend[j3] & 0xffffffffL) + (workDivisor[i3] & 0xffffffffL) + carry2;
                        workDividend[j3] = (int) accumulator;
                        carry2 = (int) (accumulator >>> 32);
                        j3--;
                    }
                    
                    workDividend[j3] = (workDividend[j3] + carry2);
                    quotientWord--;
                }
                
                if (quotient != null) quotient[j + divOffset - 1] = (int) quotientWord;
            }
        }

        if (remainder != null) {
            // shiftLeft divides by 2^shift, undoing the normalization.
            if (shift > 0) shiftLeft(workDividend, 0, shift, workDividend);
            System.arraycopy(workDividend, numWords + 1, remainder, 0, numWords);
        }

        Utils.clean(workDividend);
        Utils.clean(workDivisor);
    }

    /**
     * Computes the greatest common divisor by the binary method; here shiftLeft halves and
     * shiftRight doubles. If either input is zero, the other is returned. For 12 and 18: k = 1
     * leaves 6 and 9, u becomes 3, v runs 9, 6, 3, 0, and 3 doubled gives 6.
     */
    public final void modInverse(int[] a, int[] modulus, int[] result) {
        Utils.copy(a, gcdU);
        Utils.copy(modulus, gcdV);
        int aBits = bitLength(a);
        int modulusBits = bitLength(modulus);

        if (aBits == 0) { Utils.copy(modulus, result); return; }
        if (modulusBits == 0) { Utils.copy(a, result); return; }

        int k = 0;
        while (((gcdU[lastIndex] | gcdV[lastIndex]) & 1) == 0) {
            shiftLeft(gcdU, 0, 1, gcdU);
            shiftLeft(gcdV, 0, 1, gcdV);
            k++;
        }

        while ((gcdU[lastIndex] & 1) == 0) shiftLeft(gcdU, 0, 1, gcdU);
        // Each round makes v odd and keeps u as the smaller odd value. v becomes the even
        // difference and is halved; the loop ends when v reaches zero.
        do {
            while ((gcdV[lastIndex] & 1) == 0) shiftLeft(gcdV, 0, 1, gcdV);
            if (compareMagnitude(gcdV, gcdU) > 0) subtractInto(gcdV, gcdU, gcdV);
            else { subtractInto(gcdU, gcdV, gcdT); Utils.copy(gcdV, gcdU); Utils.copy(gcdT, gcdV); }
            shiftLeft(gcdV, 0, 1, gcdV);
        } while (!equals(gcdV, zeroVec));
        shiftRight(gcdU, k, result);
    }

    /**
     * Recodes into width-radix signed digits, least significant first: result[i] weighs 2^i. For
     * radix 2 or more, every nonzero digit is odd with magnitude below 2^(radix-1). For radix 2,
     * value 7 gives -1, 0, 0, 1, which is -1 + 8.
     */
    public final void toSignedDigits(int[] inputValue, int radix, int[] result) {
        // -1 >>> -radix shifts by 32 - radix, so radix 4 gives mask 0xF, thresh 7 and tempRadix
        // 16.
        int tempRadix = (1 << radix), mask = -1 >>> -radix;
        int thresh = mask >>> 1, i = 0, borrow;

        Utils.copy(inputValue, binaryTempA);
        Utils.copy(zeroVec, binaryTempB);

        while (!equals(binaryTempA, zeroVec)) {
            borrow = 0;

            if ((binaryTempA[lastIndex] & 1) == 1) {
                // Above thresh the digit becomes negative, and subtracting it means adding its
                // magnitude; otherwise clearing the low bits subtracts the digit.
                if ((result[i] = (binaryTempA[lastIndex] & mask)) > thresh) {
                    result[i] = (result[i] - tempRadix);
                    binaryTempB[lastIndex] = -result[i];
                    borrow = addInto(binaryTempA, binaryTempB, binaryTempA);
                } else binaryTempA[lastIndex] &= ~mask;
            } else result[i] = 0;

            // Halves the value, with the addition's carry entering as the top bit.
            shiftLeft(binaryTempA, borrow, 1, binaryTempA);
            i++;
        }

        // Zeroes the tail up to index numWords × 32, so result needs numWords × 32 + 1 entries.
        for (int j = (numWords << 5); j >= i; j--) result[j] = 0;
        Utils.clean(binaryTempA); Utils.clean(binaryTempB);
    }

    /**
     * The integer square root (rounded down) of a into result.
     */
    public final void sqrt(int[] a, int[] result) {
        java.math.BigInteger v = java.math.BigInteger.ZERO;
        for (int i = 0; i < a.length; i++) {
            v = v.shiftLeft(32).or(java.math.BigInteger.valueOf(a[i] & 0xffffffffL));
        }
        v = v.sqrt();
        // Fills from the lowest word; words above the root receive 0, and bits beyond result's
        // width are dropped.
        for (int i = result.length - 1; i >= 0; i--) {
            result[i] = v.intValue();
            v = v.shiftRight(32);
        }
    }

    /**
     * Miller-Rabin with 50 random bases. n-1 is written as 2^k*e, and an even n gives k == 0 and
     * is rejected. Values below 4 get the small-value shortcuts at any array width.
     */
    public static boolean isProbablePrime(int[] n) {
        int minLength = n.length, i = n.length - 1;

        // Bit length 0 or 1 means 0 or 1, which are not prime; bit length 2 means 2 or 3, which
        // are.
        if (bitLength(n) <= 1) return false;
        if (bitLength(n) == 2) return true;

        MontgomeryField field = new MontgomeryField(n);
        MultiPrecisionMath alu = field.getNatOps();

        int[] nMinus1 = new int[minLength];
        int[] e = new int[minLength];
        int[] a = new int[minLength];
        int[] b = new int[minLength];

        alu.subtractInto(n, alu.oneVec, nMinus1);
        Utils.copy(nMinus1, e);

        // Counts trailing zeros of n - 1, which is nonzero for n ≥ 4, then divides e by 2^k: for n
        // 13, 12 = 2^2 × 3 gives k 2 and e 3.
        int k = 0; for (; testBit(e, k) == 0; k++);
        if (k == 0) return false;
        shiftLeft(e, 0, k, e);

        Random rng = new Random();
        for (i = 0; i < 50; ++i) {
            // Each round draws a base from 2 to n - 2 and sets b = a^e mod n through the field.
            alu.randomBelow(rng, nMinus1, a); field.modPow(a, e, b);
            if (equals(b, alu.oneVec) || equals(b, nMinus1)) continue;
            // Squares up to k - 1 times looking for n - 1. Reaching 1 first means 1 has a square
            // root other than ±1, so n is composite.
            int j = 0; while (++j < k && !equals(b, nMinus1)) { field.square(b, b); if (equals(b, alu.oneVec)) return false;
                }
            if ((j == k) && !equals(b, nMinus1)) return false;
        }
        return true;
    }

    /**
     * Shifts toward word 0, multiplying by 2^n, and returns the bits pushed out of the top word.
     * Java uses only the low five bits of a shift count, so << -n shifts by 32 - n mod 32. [0, 1]
     * shifted by 33 gives [2, 0].
     */
    public static int shiftRight(int[] bits, int n, int[] result) {
        int increment = n >>> 5, i;
        int bits1Length = bits.length, bits1PrecLimit = bits1Length - 1;
        int extra = 0;

        if ((n & 31) == 0) {
            if (increment > 0 && increment <= bits1Length) extra = bits[increment - 1];
            for (i = increment; i <= bits1PrecLimit; i++) result[i - increment] = bits[i];
        } else {
            if (increment < bits1Length) extra = bits[increment] >>> -n;
            for (i = increment; i < bits1PrecLimit; i++) result[i - increment] = (bits[i] << n) | (bits[i + 1] >>> -n);
            if (increment <= bits1PrecLimit) result[bits1PrecLimit - increment] = (bits[bits1PrecLimit] << n);
        }
        for (i = bits1PrecLimit; i > bits1PrecLimit - increment && i > 0; i--) result[i] = 0;
        return extra;
    }

    /**
     * Shifts toward the last word, dividing by 2^n, and feeds extra into the vacated top bits.
     * Because it writes from the last word backward, in-place calls work. [3, 0] shifted by 1 with
     * extra 1 gives [0x80000001, 0x80000000].
     */
    public static void shiftLeft(int[] bits, int extra, int n, int[] result) {
        int increment = n >>> 5, i;
        int bits1Length = bits.length, bits1PrecLimit = bits1Length - 1;

        if ((n & 31) == 0) {
            for (i = bits1PrecLimit - increment; i >= 0; i--) result[i + increment] = bits[i];
            if (increment > 0 && increment <= bits1Length) result[increment - 1] = extra;
        } else {
            for (i = bits1PrecLimit - increment; i > 0; i--) result[i + increment] = (bits[i] >>> n) | (bits[i - 1] << -n);
            if (increment < bits1Length) result[increment] = (bits[0] >>> n) | (extra << -n);
            if (increment > 0) result[increment - 1] = (extra >>> n);
        }
        for (i = 0; i < increment - 1 && i < bits1Length; i++) result[i] = 0;
    }

    /**
     * Keeps only the low zeroBits bits. When zeroBits is a multiple of 32, the word at x lies
     * wholly above the kept bits and is cleared because the mask is zero.
     */
    public static void truncateBits(int[] value, int zeroBits) {
        // x is the word holding bit zeroBits. Since Java takes the shift count mod 32, zeroBits 40
        // keeps the low 8 bits of word length - 2 and clears all words before it.
        int x = value.length - (zeroBits >>> 5) - 1;
        if (x < 0) return;

        int mask = (1 << zeroBits) - 1, xval = value[x];
        value[x] = (xval & mask); for (int i = 0; i < x; i++) value[i] = 0;
    }

    /**
     * Finds the first nonzero word and adds 32 for each word after it: [0, 5] gives 3, and [1, 0]
     * gives 33.
     */
    public static int bitLength(int[] bits) {
        int len = bits.length;
        for (int i = 0; i < len; i++) {
            if (bits[i] != 0) return (((bits.length - (i + 1)) << 5) + bitLengthOfInt(bits[i]));
        }
        return 0;
    }

    /**
     * Binary search for the highest set bit of the int read as unsigned: 0 gives 0, 0x1000 gives
     * 13, and any negative value gives 32.
     */
    public static int bitLengthOfInt(int value) {
        if (value < 1 << 15) {
            if (value < 1 << 7) {
                if (value < 1 << 3) {
                    if (value < 1 << 1) return value <= 0 ? ((value < 0) ? 32 : 0) : 1;
                    return value < 1 << 2 ? 2 : 3;
                }
                if (value < 1 << 5) return value < 1 << 4 ? 4 : 5;
                return value < 1 << 6 ? 6 : 7;
            }

            if (value < 1 << 11) {
                if (value < 1 << 9) return value < 1 << 8 ? 8 : 9;
                return value < 1 << 10 ? 10 : 11;
            }

            if (value < 1 << 13) return value < 1 << 12 ? 12 : 13;
            return value < 1 << 14 ? 14 : 15;
        } else {
            if (value < 1 << 23) {
                if (value < 1 << 19) {
                    if (value < 1 << 17) return value < 1 << 16 ? 16 : 17;
                    return value < 1 << 18 ? 18 : 19;
                }

                if (value < 1 << 21) return value < 1 << 20 ? 20 : 21;
                return value < 1 << 22 ? 22 : 23;
            }

            if (value < 1 << 27) {
                if (value < 1 << 25) return value < 1 << 24 ? 24 : 25;
                return value < 1 << 26 ? 26 : 27;
            }

            if (value < 1 << 29) return value < 1 << 28 ? 28 : 29;
            return value < 1 << 30 ? 30 : 31;
        }
    }

    /**
     * Bits count from the low end of the last word; for negative n or n past the array, it returns
     * 0.
     */
    public static int testBit(int[] bits, int n) {
        int increment = n >>> 5, bitsPrecision = bits.length;

        if (n < 0 || increment >= bitsPrecision) return 0;
        return bits[(bitsPrecision - 1) - increment] >>> n & 1;
    }

    public static void setBit(int[] bits, int n) {
        bits[(bits.length - 1) - (n >>> 5)] |= 1 << (n & 31);
    }

    /**
     * A value with more significant words, as counted by Utils.wordLength, is larger; equal counts
     * compare word by word from the top. XOR with Integer.MIN_VALUE makes the comparison unsigned,
     * so 0x80000000 beats 1.
     */
    public static int compareMagnitude(int[] a, int[] b) {
        int zeroWords1 = Utils.wordLength(a);
        int zeroWords2 = Utils.wordLength(b);
        if (zeroWords1 != zeroWords2) return zeroWords1 > zeroWords2 ? 1 : -1;
        int len = a.length;
        int i = a.length - zeroWords1;
        for (int j = b.length - zeroWords2; i < len; i++, j++) if (a[i] != b[j]) return (a[i] ^ Integer.MIN_VALUE) > (b[j] ^ Integer.MIN_VALUE) ? 1 : -1;
        return 0;
    }

    /**
     * Compares by value across widths, so [0, 7] equals [7].
     */
    public static boolean equals(int[] a, int[] b) {
        int zeroWords1 = Utils.wordLength(a);
        int zeroWords2 = Utils.wordLength(b);
        if (zeroWords1 != zeroWords2) return false;
        int len = a.length;
        int i = a.length - zeroWords1;
        for (int j = b.length - zeroWords2; i < len; i++, j++) if (a[i] != b[j]) return false;
        return true;
    }

    public static boolean equals(byte[] b1, byte[] b2) {
        if (b1.length != b2.length) return false;
        for (int i = b1.length - 1; i >= 0; i--) if (b1[i] != b2[i]) return false;
        return true;
    }

    /**
     * Folds the words from last to first with multiplier 31: [1, 2] gives 2 × 31 + 1 = 63.
     */
    public static int hashCode(int[] a) {
        int h = 0;
        for (int i = a.length - 1; i >= 0; i--) h = h * 31 + a[i];
        return h;
    }
}
