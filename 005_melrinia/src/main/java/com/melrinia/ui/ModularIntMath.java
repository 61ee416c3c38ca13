/*
 * Performs fixed-width unsigned arithmetic on numbers stored as int arrays of one set word count,
 * with the most significant word at index 0. Instance methods share the scratch arrays made in the
 * constructor, so one instance serves one call at a time, while the static helpers (shifts,
 * compares, bit queries) accept any array length. divide is the base for modInverse, and
 * isProbablePrime takes an instance from a ModPowContext and draws its bases with randomBelow. The
 * shift names follow array indexes: shiftRight moves words toward index 0, which multiplies by a
 * power of two, and shiftLeft divides by one.
 */
package com.melrinia.ui;

import java.util.Random;

// Fixed-size unsigned big-integer arithmetic on int arrays, most significant word first.
public final class ModularIntMath {
    /**
     * Constants at this instance's word count; one and two hold their value in the last, least
     * significant word.
     */
    private final int[] zero;
    private final int[] one;
    private final int[] two;
    private final int[] scratchA;
    private final int[] scratchB;
    private final int[] wideA;
    private final int[] wideLow;
    private final int[] wideB;
    private final int[] workDivisor;
    private final int[] workDividend;
    private final int[] workU;
    private final int[] workV;
    private final int[] gcdA;
    private final int[] gcdB;
    private final int[] gcdTemp;
    /**
     * divide keeps its current quotient and remainder word estimates here, so they are part of the
     * shared per-instance state.
     */
    private long quotientWord;
    private long remainderWord;
    private final int length;
    private final int lastIndex;

    public ModularIntMath(int size) {
        this.length = size;
        this.lastIndex = size - 1;
        this.zero = new int[size];
        this.one = new int[size];
        this.two = new int[size];
        this.one[this.lastIndex] = 1;
        this.two[this.lastIndex] = 2;
        this.scratchA = new int[size];
        this.scratchB = new int[size];
        this.wideLow = new int[size];
        // Double-width buffers take full products and divide quotients; workDividend is one word
        // longer still, and divide reads the remainder from its words length+1 onward.
        this.wideA = new int[size << 1];
        this.wideB = new int[size << 1];
        this.workDividend = new int[(size << 1) + 1];
        this.workDivisor = new int[size];
        this.workU = new int[size];
        this.workV = new int[size];
        this.gcdA = new int[size];
        this.gcdB = new int[size];
        this.gcdTemp = new int[size];
    }

    public final int[] getZero() {
        // Returns a copy, so a caller can write into it without altering the shared constant.
        return (int[])this.zero.clone();
    }

    public final int[] getOne() {
        return (int[])this.one.clone();
    }

    public final int[] getTwo() {
        return (int[])this.two.clone();
    }

    /**
     * Redraws until 1 < out < limit, so results fall in [2, limit-1] and limit must exceed 2 for
     * the loop to end. Only the low words are drawn; truncateBits then zeroes everything at or
     * above bit bits, including words holding earlier content.
     */
    public final void randomBelow(Random random, int[] limit, int[] out) {
        int bits = bitLength(limit);
        // Example: a 70-bit limit in a 4-word number needs (70+31)>>>5 = 3 words, so start is 1.
        int start = this.length - (bits + 31 >>> 5);

        do {
            for(int i = this.length - 1; i >= start; --i) {
                out[i] = random.nextInt();
            }

            truncateBits(out, bits);
        } while(compare(out, limit) >= 0 || compare(out, this.one) <= 0);

    }

    /**
     * Same rejection loop fed by a RandomWordSource that is asked for the low words only; here
     * just zero is rejected, so results fall in [1, limit-1].
     */
    public final void randomBelowFrom(RandomWordSource source, int[] limit, int[] out) {
        int bits = bitLength(limit);
        int words = (bits + 31) >>> 5;
        do {
            source.nextWords(out, this.length - words, words);
            truncateBits(out, bits);
        } while (compare(out, limit) >= 0 || equals(out, this.zero));
    }

    /**
     * Fills the lowest ceil(numBits/32) words from random and clears every bit at or above
     * numBits.
     */
    public final void randomBits(Random random, int numBits, int[] out) {
        if(numBits < 0) {
            throw new IllegalArgumentException("numBits must be non-negative");
        } else {
            int start = this.length - (numBits + 31 >>> 5);

            for(int i = this.length - 1; i >= start; --i) {
                out[i] = random.nextInt();
                truncateBits(out, numBits);
            }

        }
    }

    /**
     * Adds from the least significant word, carrying the top half of each 64-bit sum, and returns
     * the final carry, 0 or 1. result may be an input array, since each word is read before it is
     * written.
     */
    public final int add(int[] first, int[] second, int[] result) {
        long sum = 0L;

        for(int i = this.lastIndex; i >= 0; --i) {
            sum = (sum >>> 32) + ((long)first[i] & 4294967295L) + ((long)second[i] & 4294967295L);
            result[i] = (int)sum;
        }

        return (int)(sum >>> 32);
    }

    /**
     * Adds addend into value in place, stopping once no carry remains, and returns the carry out
     * of word 0.
     */
    public static int addSmall(int[] value, int addend) {
        long sum = (long)addend;

        for(int i = value.length - 1; sum != 0L && i >= 0; --i) {
            sum += (long)value[i] & 4294967295L;
            value[i] = (int)sum;
            sum >>= 32;
        }

        return (int)sum;
    }

    public final int subtract(int[] first, int[] second, int[] result) {
        long difference = 0L;

        for(int i = this.lastIndex; i >= 0; --i) {
            // The arithmetic shift turns a negative difference into a borrow of -1 for the next
            // word; for example 0 - 1 stores 0xFFFFFFFF and returns -1.
            difference = (difference >> 32) + ((long)first[i] & 4294967295L) - ((long)second[i] & 4294967295L);
            result[i] = (int)difference;
        }

        return (int)(difference >> 32);
    }

    /**
     * Product scanning: column k sums first[k-i]*second[i] over index pairs inside both arrays,
     * and its low word goes to result[k+1], so result needs 2*length words.
     */
    public final void multiply(int[] first, int[] second, int[] result) {
        long currentWord = 0L;
        long accumulator = 0L;
        for (int k = (this.length << 1) - 2; k >= 0; --k) {
            int iEnd = k > this.lastIndex ? this.lastIndex : k;
            int iBegin = k - iEnd;
            for (int i = iEnd; i >= iBegin; --i) {
                // The low half of currentWord takes each product while its high half moves into
                // accumulator; unsigned shifts matter because a product plus a carry word can
                // reach 2^64 - 2^32.
                currentWord = (currentWord & 0xFFFFFFFFL) + (first[k - i] & 0xFFFFFFFFL) * (second[i] & 0xFFFFFFFFL);
                accumulator += currentWord >>> 32;
            }
            result[k + 1] = (int) currentWord;
            // accumulator becomes the next column's start, and its high word stays behind as carry
            // for the column after that.
            currentWord = accumulator;
            accumulator >>>= 32;
        }
        result[0] = (int) currentWord;
    }

    /**
     * Same column layout as multiply, but each cross product first[i]*first[k-i] with i < k-i is
     * summed once and doubled, and the square of the middle word is added only in even columns.
     */
    public final void square(int[] first, int[] result) {
        long carry = 0L;

        for (int k = (this.length << 1) - 2; k >= 0; --k) {
            int iBegin = ((k + 1) >>> 1) - 1;
            int iEnd = k - this.lastIndex;
            if (iEnd < 0) iEnd = 0;

            long high = 0L;
            long accumulator = 0L;

            // Off-diagonal products, counted once and doubled below
            for (int i = iBegin; i >= iEnd; --i) {
                accumulator = (accumulator & 0xFFFFFFFFL) + (first[k - i] & 0xFFFFFFFFL) * (first[i] & 0xFFFFFFFFL);
                high += accumulator >>> 32;
            }

            long currentWord = ((accumulator & 0xFFFFFFFFL) << 1) + carry;
            // Doubling shifts high and the low word left by one; the bit pushed out joins carry
            // for the next column.
            carry = (high << 1) + (currentWord >>> 32);

            if ((k & 1) == 0) {
                long diagonal = first[k >>> 1] & 0xFFFFFFFFL;
                currentWord = (currentWord & 0xFFFFFFFFL) + diagonal * diagonal;
                carry += currentWord >>> 32;
            }

            result[k + 1] = (int) currentWord;
        }
        result[0] = (int) carry;
    }

    // Newton iteration x = (x + value / x) / 2, stopping once x no longer decreases
    public final void modInverse(int[] value, int[] result) {
        // The first estimate is value halved, and scratchB keeps the previous estimate to compare
        // against.
        shiftLeft(value, 0, 1, this.scratchA);
        ByteUtils2.copy(value, this.scratchB);
        ByteUtils2.copy(value, this.wideA);

        while(true) {
            this.divide(this.wideA, this.scratchA, this.wideB, null);
            // The last length words of wideB are the low half of the quotient.
            System.arraycopy(this.wideB, this.length, this.wideLow, 0, this.length);
            int carry = this.add(this.wideLow, this.scratchA, this.scratchA);
            // The add's carry re-enters at the top, so halving keeps the 33rd bit of the sum.
            shiftLeft(this.scratchA, carry, 1, this.scratchA);
            // Stops when the new estimate is not below the previous one and returns the previous;
            // for value 10 the estimates run 5, 3, 3 and the result is 3.
            if(compare(this.scratchB, this.scratchA) <= 0) {
                ByteUtils2.copy(this.scratchB, result);
                return;
            }

            ByteUtils2.copy(this.scratchA, this.scratchB);
        }
    }

    /**
     * Long division one word at a time: it normalizes so the divisor's leading word has its top
     * bit set, estimates each quotient word from two dividend words, refines it with the divisor's
     * second word, multiplies and subtracts, and adds the divisor back once if the estimate was
     * still too high. q receives words at iteration + vsorLen - 1, so it must hold 2*length words;
     * r receives length words; either may be null.
     */
    public final void divide(int[] viod, int[] vsor, int[] q, int[] r) {
        int vsorLen = ByteUtils2.usedLength(vsor);
        ByteUtils2.copy(viod, workDividend);
        ByteUtils2.copy(vsor, workDivisor);

        int n = length - vsorLen;
        long rHat;

        // Initialize quotient if provided
        if (q != null) {
            ByteUtils2.copy(zero, q);
        }

        // Normalize vsor and viod
        int vsorLeadingBits = intBitLength(workDivisor[n]);
        // Example: a leading divisor word 0x00001234 has 13 bits, so both numbers move 19 bits
        // toward index 0.
        int shiftAmount = 32 - vsorLeadingBits;
        if (shiftAmount > 0) {
            shiftRight(workDividend, shiftAmount, workDividend);
            shiftRight(workDivisor, shiftAmount, workDivisor);
        }

        int iterations = (length << 1) - vsorLen + 1;
        for (int iteration = 0; iteration < iterations; ++iteration) {
            // Estimate quotient word
            long dividendWord = ((long) workDividend[iteration] << 32) | ((long) workDividend[iteration + 1] & 0xFFFFFFFFL);
            long divisorWord = (long) workDivisor[n] & 0xFFFFFFFFL;

            if (divisorWord == 1L) {
                quotientWord = dividendWord;
                remainderWord = 0L;
            }

            // Halving first keeps the dividend non-negative as a signed long, and doubling then
            // gives an estimate that can be one short, which the check below adds back. Example:
            // dividend word 2^32 over divisor 0x80000000 gives (2^31 / 2^31) << 1 = 2 with
            // remainder 0.
            quotientWord = (dividendWord >>> 1) / divisorWord;
            quotientWord <<= 1;

            rHat = dividendWord - quotientWord * divisorWord;
            if (rHat >= divisorWord) {
                rHat -= divisorWord;
                if (quotientWord < 0xFFFFFFFFL)
                    ++quotientWord;
            }
            remainderWord = rHat;

            // Correct quotient word estimate (unsigned comparisons)
            if (quotientWord != 0L) {
                if (vsorLen > 1) {
                    // XOR with the sign bit makes the signed compare act as unsigned; while the
                    // estimate times the divisor's second word exceeds the remainder joined with
                    // the next dividend word, the estimate drops, at most twice.
                    if (quotientWord >= 0x100000000L || ((quotientWord * ((long) workDivisor[n + 1] & 0xFFFFFFFFL)) ^ 0x8000000000000000L) > (((remainderWord << 32) + ((long) workDividend[iteration + 2] & 0xFFFFFFFFL)) ^ 0x8000000000000000L)) {
                        --quotientWord;
                        remainderWord += workDivisor[n] & 0xFFFFFFFFL;
                        if (remainderWord < 0x100000000L) {
                            if (((quotientWord * ((long) workDivisor[n + 1] & 0xFFFFFFFFL)) ^ 0x8000000000000000L) > (((remainderWord << 32) + ((long) workDividend[iteration + 2] & 0xFFFFFFFFL)) ^ 0x8000000000000000L)) {
                                --quotientWord;
                            }
                        }
                    }
                }

                // Multiply and subtract
                long workLong = quotientWord;
                long currentWord = 0;
                rHat = 0;

                int kmn1 = length - n + iteration;
                for (int i = lastIndex; i >= n; --i, --kmn1) {
                    // rHat >>> 63 is 1 when the previous word's subtraction went negative,
                    // carrying that borrow into this word.
                    currentWord = (workDivisor[i] & 0xFFFFFFFFL) * workLong + (currentWord >>> 32) + (rHat >>> 63);
                    rHat = (workDividend[kmn1] & 0xFFFFFFFFL) - (currentWord & 0xFFFFFFFFL);
                    workDividend[kmn1] = (int) rHat;
                }

                rHat = (workDividend[kmn1] & 0xFFFFFFFFL) - (currentWord >>> 32) - (rHat >>> 63);
                workDividend[kmn1] = (int) rHat;

                // A negative top word means the estimate was one too high; adding the divisor back
                // restores the dividend, and the quotient word drops by one.
                if ((rHat >= 0) != true) { // If negative
                    // Add the divisor back
                    rHat = 0;
                    int kmn2 = length - n + iteration;
                    for (int i = lastIndex; i >= n; --i, --kmn2) {
                        rHat = (workDividend[kmn2] & 0xFFFFFFFFL) +
                                (workDivisor[i] & 0xFFFFFFFFL) +
                                rHat;
                        workDividend[kmn2] = (int) rHat;
                        rHat = rHat >>> 32;
                    }
                    workDividend[kmn2] = (int) (workDividend[kmn2] + rHat);
                    --quotientWord;
                }

                // Store quotient word
                if (q != null) {
                    q[iteration + vsorLen - 1] = (int) quotientWord;
                }
            }
        }

        // Unnormalize the remainder
        if (r != null) {
            // Shifting back by the normalization amount turns the leftover dividend into the true
            // remainder.
            if (shiftAmount > 0)
                shiftLeft(workDividend, 0, shiftAmount, workDividend);
            System.arraycopy(workDividend, length + 1, r, 0, length);
        }

        // Clearing leaves no operand data in the shared buffers after the call.
        ByteUtils2.clear(workDividend);
        ByteUtils2.clear(this.workDivisor);
    }

    /**
     * Runs binary common-divisor steps on copies of the inputs: shared factors of two are removed
     * and counted, the smaller odd value is subtracted from the larger until gcdB reaches zero,
     * and shiftRight restores the count. If either input is zero the other is returned. Example:
     * 12 and 18 share one factor of two, reduce to 6 and 9, end with gcdA = 3, and the result is
     * 6.
     */
    public final void modInverseBinary(int[] first, int[] second, int[] result) {
        ByteUtils2.copy(first, this.gcdA);
        ByteUtils2.copy(second, this.gcdB);
        int firstBits = bitLength(first);
        int secondBits = bitLength(second);
        if(firstBits == 0) {
            ByteUtils2.copy(second, result);
        } else {
            if(secondBits == 0) {
                ByteUtils2.copy(first, result);
                return;
            }

            int commonTwos;
            // Each round halves both values while both are even.
            for(commonTwos = 0; ((this.gcdA[this.lastIndex] | this.gcdB[this.lastIndex]) & 1) == 0; ++commonTwos) {
                shiftLeft(this.gcdA, 0, 1, this.gcdA);
                shiftLeft(this.gcdB, 0, 1, this.gcdB);
            }

            while((this.gcdA[this.lastIndex] & 1) == 0) {
                shiftLeft(this.gcdA, 0, 1, this.gcdA);
            }

            do {
                while((this.gcdB[this.lastIndex] & 1) == 0) {
                    shiftLeft(this.gcdB, 0, 1, this.gcdB);
                }

                // Both values are odd here, so gcdB receives an even difference, which the end of
                // the round halves.
                if(compare(this.gcdB, this.gcdA) > 0) {
                    subtract(this.gcdB, this.gcdA, this.gcdB);
                } else {
                    subtract(this.gcdA, this.gcdB, this.gcdTemp);
                    ByteUtils2.copy(this.gcdB, this.gcdA);
                    ByteUtils2.copy(this.gcdTemp, this.gcdB);
                }

                shiftLeft(this.gcdB, 0, 1, this.gcdB);
            } while(!equals(this.gcdB, this.zero));

            shiftRight(this.gcdA, commonTwos, result);
        }

    }

    /**
     * Writes signed digits from the least significant bit up: at each odd position the low width
     * bits form a digit, taken as digit - 2^width when above half, and the value is adjusted so
     * those bits become zero before it is halved. digits needs length*32 + 1 entries, since the
     * tail clear starts at index length << 5.
     */
    public final void toWindowDigits(int[] value, int width, int[] digits) {
        int windowSize = 1 << width;
        // -width as a shift count is 32 - width, so width 4 gives mask 0xF, half 7 and window size
        // 16.
        int mask = -1 >>> -width;
        int half = mask >>> 1;
        ByteUtils2.copy(value, this.workU);
        ByteUtils2.copy(this.one, this.workV);

        int position;
        for(position = 0; !equals(this.workU, this.zero); ++position) {
            int carry;
            if((this.workU[this.lastIndex] & 1) == 1) {
                int digit = this.workU[this.lastIndex] & mask;
                if(digit > half) {
                    // Example with width 4: low bits 13 exceed 7, so the digit is -3, and adding 3
                    // zeroes the low four bits.
                    digits[position] = digit - windowSize;
                    this.workV[this.lastIndex] = -digits[position];
                    carry = this.add(this.workU, this.workV, this.workU);
                } else {
                    digits[position] = digit;
                    this.workU[this.lastIndex] &= ~mask;
                    carry = 0;
                }
            } else {
                digits[position] = 0;
                carry = 0;
            }

            // The add's carry enters at the top so the halving keeps it.
            shiftLeft(this.workU, carry, 1, this.workU);
        }

        for(int i = this.length << 5; i >= position; --i) {
            digits[i] = 0;
        }

        ByteUtils2.clear(this.workU);
        ByteUtils2.clear(this.workV);
    }

    // Miller-Rabin test with 50 random bases
    public static boolean isProbablePrime(int[] mod) {
        // Values up to 3 are decided directly; larger ones are written as mod - 1 = oddPart *
        // 2^twos, for example mod 13 gives 12 = 3 * 2^2.
        int dataSize = mod.length;
        int lastIndex = mod.length - 1;

        if (bitLength(mod) <= 2) {
            if ((mod[lastIndex] == 0) || (mod[lastIndex] == 1)) {
                return false;
            }

            if ((mod[lastIndex] == 2) || (mod[lastIndex] == 3)) {
                return true;
            }
        }

        ModPowContext pow;
        ModularIntMath math = (pow = new ModPowContext(mod)).getMath();
        int[] modMinusOne = new int[dataSize];
        int[] oddPart = new int[dataSize];
        int[] base = new int[dataSize];
        int[] power = new int[dataSize];

        math.subtract(mod, math.one, modMinusOne);
        ByteUtils2.copy(modMinusOne, oddPart);

        int twos;
        for (twos = 0; testBit(oddPart, twos) == 0; twos++) {}

        // An odd mod - 1 means an even mod above 3, which has the factor 2.
        if (twos == 0) {
            return false;
        }

        shiftLeft(oddPart, 0, twos, oddPart);
        Random random = new Random();

        for (int count = 0; count < 50; count++) {
            // By randomBelow's bounds each base lies in [2, mod - 2].
            math.randomBelow(random, modMinusOne, base);
            pow.modPow(base, oddPart, power);

            if (!equals(power, math.one) && !equals(power, modMinusOne)) {
                int step = 0;
                // Squares at most twos - 1 times; reaching 1 before mod - 1 marks mod composite,
                // and so does never reaching mod - 1.
                while (++step < twos && !equals(power, modMinusOne)) {
                    pow.modSquare(power, power);
                    if (equals(power, math.one)) {
                        return false;
                    }
                }

                if (step == twos && !equals(power, modMinusOne)) {
                    return false;
                }
            }
        }
        // All 50 bases passed, so mod is reported prime.
        return true;
    }

    // Moves words toward index 0 (more significant); returns the bits shifted out
    public static int shiftRight(int[] source, int bits, int[] target) {
        int words = bits >>> 5;
        int shiftedOut = 0;
        int sourceLength = source.length;
        int last = sourceLength - 1;
        if((bits & 31) == 0) {
            if(words > 0 && words <= sourceLength) {
                shiftedOut = source[words - 1];
            }

            for(int i = words; i <= last; ++i) {
                target[i - words] = source[i];
            }
        } else {
            if(words < sourceLength) {
                shiftedOut = source[words] >>> -bits;
            }

            int i;
            for(i = words; i < last; ++i) {
                target[i - words] = source[i] << bits | source[i + 1] >>> -bits;
            }

            if(i <= last) {
                target[i - words] = source[i] << bits;
            }
        }

        // Clears the words vacated at the least significant end; the i > 0 bound excludes index 0.
        for(int i = last; i > last - words && i > 0; --i) {
            target[i] = 0;
        }

        return shiftedOut;
    }


    // Moves words toward the last index (less significant), filling the top with carryIn
    public static void shiftLeft(int[] source, int carryIn, int bits, int[] target) {
        // carryIn fills the bits entering at index 0; with bits 1 and carryIn 1, target[0] becomes
        // source[0] >>> 1 with its top bit set, which lets an add's carry survive a following
        // halving.
        int words = bits >>> 5;
        int sourceLength = source.length;
        int last = sourceLength - 1;
        if((bits & 31) == 0) {
            for(int i = last - words; i >= 0; --i) {
                target[i + words] = source[i];
            }

            if(words > 0 && words <= sourceLength) {
                target[words - 1] = carryIn;
            }
        } else {
            for(int i = last - words; i > 0; --i) {
                target[i + words] = source[i] >>> bits | source[i - 1] << -bits;
            }

            if(words < sourceLength) {
                target[words] = source[0] >>> bits | carryIn << -bits;
            }

            if(words > 0) {
                target[words - 1] = carryIn >>> bits;
            }
        }

        // Clears the words above the one that received carryIn.
        for(int i = 0; i < words - 1 && i < sourceLength; ++i) {
            target[i] = 0;
        }

    }

    /**
     * Keeps only the low bits bits. Example: in a 4-word array, bits 40 gives index 2 and mask
     * 0xFF, and words 0 and 1 are cleared; when bits is a multiple of 32 the shift count wraps to
     * 0, the mask is 0 and that word is cleared whole. bits at or above 32 * length leaves the
     * array unchanged.
     */
    public static void truncateBits(int[] value, int bits) {
        int index = value.length - (bits >>> 5) - 1;
        if(index >= 0) {
            int mask = (1 << bits) - 1;
            value[index] &= mask;

            for(int i = 0; i < index; ++i) {
                value[i] = 0;
            }

        }
    }

    /**
     * Scans from the most significant word; an all-zero array returns 0.
     */
    public static int bitLength(int[] value) {
        int valueLength = value.length;

        for(int i = 0; i < valueLength; ++i) {
            if(value[i] != 0) {
                return (value.length - i - 1 << 5) + intBitLength(value[i]);
            }
        }

        return 0;
    }

    public static int intBitLength(int value) {
        // A negative int has its top bit set and counts as 32 bits; zero counts as 0.
        return value < 32768?(value < 128?(value < 8?(value < 2?(value <= 0?(value < 0?32:0):1):(value < 4?2:3)):(value < 32?(value < 16?4:5):(value < 64?6:7))):(value < 2048?(value < 512?(value < 256?8:9):(value < 1024?10:11)):(value < 8192?(value < 4096?12:13):(value < 16384?14:15)))):(value < 8388608?(value < 524288?(value < 131072?(value < 65536?16:17):(value < 262144?18:19)):(value < 2097152?(value < 1048576?20:21):(value < 4194304?22:23))):(value < 134217728?(value < 33554432?(value < 16777216?24:25):(value < 67108864?26:27)):(value < 536870912?(value < 268435456?28:29):(value < 1073741824?30:31))));
    }

    public static int testBit(int[] value, int bit) {
        int word = bit >>> 5;
        int valueLength = value.length;
        // Bits count up from the least significant end of the last word; bits outside the array
        // read as 0.
        return bit >= 0 && word < valueLength?value[valueLength - 1 - word] >>> bit & 1:0;
    }

    /**
     * Compares used lengths first, then word by word, with XOR on the sign bit making the signed
     * compare unsigned; arrays of different lengths compare by value.
     */
    public static int compare(int[] first, int[] second) {
        int firstUsed = ByteUtils2.usedLength(first);
        int secondUsed = ByteUtils2.usedLength(second);
        if(firstUsed != secondUsed) {
            return firstUsed > secondUsed?1:-1;
        } else {
            int firstLength = first.length;
            int i = first.length - firstUsed;

            int j;
            for(j = second.length - secondUsed; i < firstLength; ++j) {
                if(first[i] != second[j]) {
                    return (first[i] ^ -2147483648) > (second[j] ^ -2147483648)?1:-1;
                }

                ++i;
            }

            return 0;
        }
    }

    /**
     * Equal values held in arrays of different lengths count as equal.
     */
    public static boolean equals(int[] first, int[] second) {
        int firstUsed = ByteUtils2.usedLength(first);
        int secondUsed = ByteUtils2.usedLength(second);
        if(firstUsed != secondUsed) {
            return false;
        } else {
            int firstLength = first.length;
            int i = first.length - firstUsed;

            int j;
            for(j = second.length - secondUsed; i < firstLength; ++j) {
                if(first[i] != second[j]) {
                    return false;
                }

                ++i;
            }

            return true;
        }
    }

    /**
     * The byte arrays must match in length and in every element.
     */
    public static boolean equals(byte[] a, byte[] b) {
        if(a.length != b.length) {
            return false;
        } else {
            for(int i = a.length - 1; i >= 0; --i) {
                if(a[i] != b[i]) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Folds words from the last index toward index 0 with multiplier 31.
     */
    public static int hashCode(int[] value) {
        int hash = 0;

        for(int i = value.length - 1; i >= 0; --i) {
            hash = hash * 31 + value[i];
        }

        return hash;
    }
}
