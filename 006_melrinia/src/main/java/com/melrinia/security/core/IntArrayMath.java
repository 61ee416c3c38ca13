package com.melrinia.security.core;

import java.util.Random;

/**
 * Arithmetic over fixed-length big-endian {@code int} arrays (index 0 holds the most
 * significant word): add, subtract, schoolbook multiply and square, Knuth Algorithm D
 * division, integer square root, binary GCD, signed-digit recoding and a Miller-Rabin
 * primality test.
 * <p>
 * An instance serves arrays of {@link #wordCount} words and owns the scratch buffers
 * its methods work in, so one instance must not be used by several threads at once.
 */
public final class IntArrayMath {

    /** Width of the arrays this instance serves. */
    private final int wordCount;
    /** The last index of a width-{@link #wordCount} array, {@code wordCount - 1}. */
    private final int lastWordIndex;

    /** Constant zero. {@link #getZero} returns a clone. */
    private final int[] zero;

    /** Constant one. {@link #getOne} returns a clone. */
    private final int[] one;

    /** Constant two. {@link #getTwo} returns a clone. */
    private final int[] two;

    /** Current Newton estimate in {@link #sqrt}. */
    private final int[] sqrtEstimate;

    /** Previous Newton estimate in {@link #sqrt}. */
    private final int[] sqrtPrevious;

    /** Low half of the quotient in {@link #sqrt}. */
    private final int[] tailWords;

    /** Double-width copy of the radicand, the dividend in {@link #sqrt}. */
    private final int[] doubleWidthOutput;

    /** Double-width quotient buffer for {@link #sqrt}. */
    private final int[] doubleWidthQuotient;

    /** Normalized working dividend of {@link #divide}, {@code 2 * wordCount + 1} words. */
    private final int[] scaledDividend;

    /** Normalized divisor of {@link #divide}. */
    private final int[] normalizedDivisor;

    /** Scratch for {@link #toSignedDigits}: a working copy of the value being converted. */
    private final int[] scratchValue;

    /** Scratch for {@link #toSignedDigits}: the negated digit that is added back. */
    private final int[] scratchNegated;

    /** Scratch for {@link #modInverse}: the working copy of {@code x}. */
    private final int[] gcdU;

    /** Scratch for {@link #modInverse}: the working copy of {@code mod}. */
    private final int[] gcdV;

    /** Scratch for {@link #modInverse}: the difference when the operands are swapped. */
    private final int[] gcdTemp;

    /** Quotient digit estimate in {@link #divide}. */
    private long qHat;

    /** Remainder of the quotient digit estimate in {@link #divide}. */
    private long rHat;

    /**
     * Creates an arithmetic instance for arrays of {@code wordCount} words.
     */
    public IntArrayMath(int wordCount) {
        this.wordCount = wordCount;
        this.lastWordIndex = wordCount - 1;

        zero = new int[wordCount];
        one = new int[wordCount];
        two = new int[wordCount];
        // Constants are big-endian, so the value sits in the last word.
        one[lastWordIndex] = 1;
        two[lastWordIndex] = 2;

        sqrtEstimate = new int[wordCount];
        sqrtPrevious = new int[wordCount];
        tailWords = new int[wordCount];
        doubleWidthOutput = new int[wordCount << 1];
        doubleWidthQuotient = new int[wordCount << 1];
        // One word more than a double-width value, so the normalization shift and Algorithm D's
        // extra top digit have room.
        scaledDividend = new int[(wordCount << 1) + 1];
        normalizedDivisor = new int[wordCount];
        scratchValue = new int[wordCount];
        scratchNegated = new int[wordCount];
        gcdU = new int[wordCount];
        gcdV = new int[wordCount];
        gcdTemp = new int[wordCount];
    }

    /**
     * Returns a copy of the zero constant.
     *
     * @return a new all-zero {@code wordCount}-word array
     */
    public final int[] getZero() {
        return zero.clone();
    }

    /**
     * Returns a copy of the one constant.
     *
     * @return a new {@code wordCount}-word array {@code [0, ..., 0, 1]}
     */
    public final int[] getOne() {
        return one.clone();
    }

    /**
     * Returns a copy of the two constant.
     *
     * @return a new {@code wordCount}-word array {@code [0, ..., 0, 2]}
     */
    public final int[] getTwo() {
        return two.clone();
    }

    /**
     * Random value in [2, x) by rejection sampling: fills the words that x occupies,
     * clears the bits above x's bit length and retries until the value is below x
     * and greater than one.
     *
     * @param random source of random words
     * @param x      exclusive upper bound
     * @param ret    destination; {@code wordCount} words
     */
    public final void randomBelow(Random random, int[] x, int[] ret) {
        int bitLength = bitLength(x);

        // Only the ceil(bitLength / 32) low words are drawn; bitLength 33 fills the last two
        // words.
        int startWordIFF = wordCount - (bitLength + 31 >>> 5);
        do {
            for (int i = wordCount - 1; i >= startWordIFF; --i) {
                ret[i] = random.nextInt();
            }

            clearHighBits(ret, bitLength);
        } while (compare(ret, x) >= 0 || compare(ret, one) <= 0);
    }

    /**
     * Random value in [1, x) by rejection sampling: fills the words that x occupies
     * from {@code random}, clears the bits above x's bit length and retries until the
     * value is below x and not zero.
     *
     * @param random source of random words
     * @param x      exclusive upper bound
     * @param ret    destination; {@code wordCount} words
     */
    public final void randomBelow(RandomSource random, int[] x, int[] ret) {
        int bitLength;
        // Words drawn per try: bitLength 64 gives 2.
        int numWords = (bitLength = bitLength(x)) + 31 >>> 5;

        do {
            random.nextWords(ret, wordCount - numWords, numWords);

            clearHighBits(ret, bitLength);
        } while (compare(ret, x) >= 0 || equals(ret, zero));
    }

    /**
     * Fills the low {@code numBits >>> 5} words of {@code ret} with random words,
     * clearing the bits above {@code numBits} after each word.
     *
     * @param random   source of random words
     * @param numBits  the number of bits
     * @param ret      the destination; {@code wordCount} words
     * @throws IllegalArgumentException if {@code numBits} is negative
     */
    public final void randomBits(Random random, int numBits, int[] ret) {
        if (numBits < 0) {
            throw new IllegalArgumentException("numBits must be non-negative");
        }

        int startWordIFF = wordCount - (numBits + 31 >>> 5);

        for (int i = wordCount - 1; i >= startWordIFF; --i) {
            ret[i] = random.nextInt();

            clearHighBits(ret, numBits);
        }
    }

    /**
     * Computes {@code result = x + y} over {@code wordCount} words.
     *
     * @param x      addend
     * @param y      addend
     * @param result destination; may alias x or y
     * @return the carry out of the top word, 0 or 1
     */
    public final int add(int[] x, int[] y, int[] result) {
        long carry = 0;
        int i = lastWordIndex;
        do {
            // Two unsigned words plus a carry fit in 33 bits, so carry is 0 or 1 after the shift.
            carry += (x[i] & 0xFFFFFFFFL) + (y[i] & 0xFFFFFFFFL);
            result[i] = (int) carry;
            carry >>>= 32;
        } while (--i >= 0);
        return (int) carry;
    }

    /**
     * Adds the sign-extended int {@code x} to {@code result} in place, from the lowest
     * word up, stopping as soon as the carry is zero.
     *
     * @param result     existing value, modified in place; any length
     * @param x          value to add
     * @return the carry left after the top word
     */
    public static int addWord(int[] result, int x) {
        // x is sign-extended, so a negative x subtracts. Adding -1 to {0, 0} sets both words to
        // 0xFFFFFFFF and returns -1.
        long carry = x;
        int i = result.length - 1;
        while (carry != 0 && i >= 0) {
            carry += result[i] & 0xFFFFFFFFL;
            result[i] = (int) carry;
            carry >>= 32;
            --i;
        }
        return (int) carry;
    }

    /**
     * Computes {@code result = x - y} over {@code wordCount} words.
     *
     * @param x      minuend
     * @param y      subtrahend
     * @param result destination; may alias x or y
     * @return 0 if no borrow was taken, -1 otherwise
     */
    public final int subtract(int[] x, int[] y, int[] result) {
        long borrow = 0;
        int i = lastWordIndex;
        do {
            borrow += (x[i] & 0xFFFFFFFFL) - (y[i] & 0xFFFFFFFFL);
            result[i] = (int) borrow;
            // The arithmetic shift turns a negative difference into -1, the borrow for the next
            // word.
            borrow >>= 32;
        } while (--i >= 0);
        return (int) borrow;
    }

    /**
     * Schoolbook multiplication: writes the full {@code 2 * wordCount}-word product
     * of x and y into {@code doubleWidthOutput}.
     *
     * @param x                 factor; {@code wordCount} words
     * @param y                 factor; {@code wordCount} words
     * @param doubleWidthOutput destination; {@code 2 * wordCount} words
     */
    public final void multiply(int[] x, int[] y, int[] doubleWidthOutput) {
        long jProd = 0;
        long k = 0;

        for (int i = (wordCount << 1) - 2; i >= 0; --i) {
            // Column i sums x[a] * y[b] with a + b = i. Its low word goes to output index i + 1,
            // because column 2 * wordCount - 2 is the least significant.
            int start = i > lastWordIndex ? lastWordIndex : i, jIFF = i - start;

            for (int j = start; j >= jIFF; --j) {
                // (2^32 - 1)^2 + 2^32 - 1 < 2^64, so adding a product to the running low word
                // cannot overflow the long. The high word goes into k.
                jProd = (jProd & 0xFFFFFFFFL) + (x[i - j] & 0xFFFFFFFFL) * (y[j] & 0xFFFFFFFFL);
                k += jProd >>> 32;
            }

            doubleWidthOutput[i + 1] = (int) jProd;

            // The low word of k starts the next column, and its higher bits carry on to the column
            // after that.
            jProd = k;
            k >>>= 32;
        }
        doubleWidthOutput[0] = (int) jProd;
    }

    /**
     * Squaring: writes the full {@code 2 * wordCount}-word square of x into
     * {@code doubleWidthOutput}. Each cross term is computed once and doubled; the
     * diagonal term is added for even column indices.
     *
     * @param x                 value; {@code wordCount} words
     * @param doubleWidthOutput destination; {@code 2 * wordCount} words
     */
    public final void square(int[] x, int[] doubleWidthOutput) {
        long jProd = 0;
        long k = 0;

        for (int i = (wordCount << 1) - 2; i >= 0; --i) {
            // start = ceil(i / 2) - 1 keeps j below i - j, so each cross product is summed once.
            // jIFF keeps i - j inside the array.
            int start = (i + 1 >>> 1) - 1, jIFF = i - lastWordIndex;
            if (jIFF < 0) {
                jIFF = 0;
            }

            // Unlike multiply, jProd restarts at zero in each column; the previous column's carry
            // arrives through k.
            long aProd = jProd = 0;
            for (int j = start; j >= jIFF; --j) {
                jProd = (jProd & 0xFFFFFFFFL) + (x[i - j] & 0xFFFFFFFFL) * (x[j] & 0xFFFFFFFFL);
                aProd += jProd >>> 32;
            }

            // Doubling the low word and the high sum separately yields twice the cross terms. The
            // old carry k joins before the overflow moves into the new k.
            jProd = (jProd & 0xFFFFFFFFL) << 1;
            jProd += k;
            k = (aProd << 1) + (jProd >>> 32);

            // Even columns also hold the square of the middle word x[i / 2]; for wordCount = 1
            // this is the only term.
            if ((i & 1) == 0) {
                aProd = (x[i >>> 1] & 0xFFFFFFFFL);
                jProd = (jProd & 0xFFFFFFFFL) + aProd * aProd;
                k += jProd >>> 32;
            }

            doubleWidthOutput[i + 1] = (int) jProd;
        }
        doubleWidthOutput[0] = (int) k;
    }

    /**
     * Integer square root by Newton iteration: starting from {@code x / 2}, the
     * estimate is replaced by {@code (estimate + x / estimate) / 2} until it stops
     * decreasing; the last decreasing estimate is written to {@code result}.
     *
     * @param x      input value
     * @param result output value
     */
    public final void sqrt(int[] x, int[] result) {
        // Here shiftLeft halves x, so x must be at least 2 for the first divisor x / 2 to be
        // non-zero.
        shiftLeft(x, 0, 1, sqrtEstimate);

        Utils.copy(x, sqrtPrevious);
        Utils.copy(x, doubleWidthOutput);

        while (true) {
            divide(doubleWidthOutput, sqrtEstimate, doubleWidthQuotient, null);
            // x / estimate is below x, so it fits in wordCount words and only the low half of the
            // quotient is kept.
            System.arraycopy(doubleWidthQuotient, wordCount, tailWords, 0, wordCount);
            // The carry from estimate + quotient returns as the top bit of the halving, so the
            // 33rd bit is kept. For x = 10 the estimates go 5, 3, 3, and the result is 3.
            int carry = add(tailWords, sqrtEstimate, sqrtEstimate);
            shiftLeft(sqrtEstimate, carry, 1, sqrtEstimate);
            // The first estimate not smaller than the previous one ends the loop, and the previous
            // one is kept.
            if (compare(sqrtPrevious, sqrtEstimate) <= 0) {
                break;
            }
            Utils.copy(sqrtEstimate, sqrtPrevious);
        }

        Utils.copy(sqrtPrevious, result);
    }

    /**
     * Divides x by y with Knuth's Algorithm D (TAOCP Vol. 2, 4.3.1).
     *
     * @param x         dividend; up to {@code 2 * wordCount} words
     * @param y         divisor; {@code wordCount} words, not zero
     * @param quotient  destination for {@code x / y}, {@code 2 * wordCount} words;
     *                  may be null to skip
     * @param remainder destination for {@code x mod y}, {@code wordCount} words;
     *                  may be null to skip
     */
    public final void divide(int[] x, int[] y, int[] quotient, int[] remainder) {
        final int y_lengthIFF = Utils.wordLength(y);

        Utils.copy(x, scaledDividend);
        Utils.copy(y, normalizedDivisor);

        // index of the divisor's most significant non-zero word
        final int t = wordCount - y_lengthIFF;
        if (quotient != null) {
            // The quotient is zeroed first because steps whose estimate is zero write nothing.
            Utils.copy(zero, quotient);
        }

        final int trailingZeroes;
        // trailingZeroes counts the leading zero bits of the divisor's top word. A top word of
        // 0x00010000 has bit length 17 and gives a shift of 15.
        if ((trailingZeroes = 32 - bitLength(normalizedDivisor[t])) > 0) {
            // D1: normalize so that the divisor's top word has its high bit set
            shiftRight(scaledDividend, trailingZeroes, scaledDividend);
            shiftRight(normalizedDivisor, trailingZeroes, normalizedDivisor);
        }

        // One step per position of the divisor under the double-width dividend, so a one-word
        // divisor takes 2 * wordCount steps.
        int steps = (wordCount << 1) - y_lengthIFF + 1;
        for (int i = 0; i < steps; ++i) {
            long dividendTop = ((long) scaledDividend[i] << 32) | (scaledDividend[i + 1] & 0xFFFFFFFFL);
            long y1 = normalizedDivisor[t] & 0xFFFFFFFFL;

            // D3: estimate the quotient digit from the top two dividend words
            if (y1 == 1L) {
                qHat = dividendTop;
                rHat = 0L;
            }
            // A top pair with its high bit set is negative as a long, so the estimate divides
            // dividendTop >>> 1 and doubles the result. This lands at most one below the true
            // digit, and the rHat check below lifts it once.
            qHat = ((dividendTop >>> 1) / y1) << 1;
            rHat = dividendTop - qHat * y1;
            if (rHat >= y1) {
                rHat -= y1;
                if (qHat < 0xFFFFFFFFL) {
                    qHat += 1L;
                }
            }

            if (qHat != 0L) {
                // refine the estimate with the divisor's second word
                if (y_lengthIFF > 1 && (qHat >= 0x100000000L
                        || ((qHat * (normalizedDivisor[t + 1] & 0xFFFFFFFFL)) ^ 0x8000000000000000L)
                        > (((rHat << 32) + (scaledDividend[i + 2] & 0xFFFFFFFFL)) ^ 0x8000000000000000L))) {
                    qHat -= 1L;
                    rHat += normalizedDivisor[t] & 0xFFFFFFFFL;
                    // The second correction applies only while rHat still fits in one word. After
                    // it, the estimate is at most one too large, and D6 handles that case.
                    if (rHat < 0x100000000L
                            && ((qHat * (normalizedDivisor[t + 1] & 0xFFFFFFFFL)) ^ 0x8000000000000000L)
                            > (((rHat << 32) + (scaledDividend[i + 2] & 0xFFFFFFFFL)) ^ 0x8000000000000000L)) {
                        qHat -= 1L;
                    }
                }

                // D4: multiply and subtract
                long product = 0;
                long difference = 0;
                int j = lastWordIndex;
                // ii starts at the dividend word aligned with the divisor's lowest word, i + n,
                // where n is the divisor's significant word count. The divisor covers words i + 1
                // through i + n, and word i takes the final borrow.
                int ii = wordCount - t + i;
                while (j >= t) {
                    // product carries the previous high half. difference >>> 63 adds 1 when the
                    // last subtraction went below zero, so the borrow is folded into the next
                    // product.
                    product = (normalizedDivisor[j] & 0xFFFFFFFFL) * qHat + (product >>> 32) + (difference >>> 63);
                    difference = (scaledDividend[ii] & 0xFFFFFFFFL) - (product & 0xFFFFFFFFL);
                    scaledDividend[ii] = (int) difference;
                    j--;
                    ii--;
                }
                long top = (scaledDividend[ii] & 0xFFFFFFFFL) - (product >>> 32) - (difference >>> 63);
                scaledDividend[ii] = (int) top;

                // D6: add back when the estimate was one too large
                if (top < 0L) {
                    long carry = 0;
                    int jj = lastWordIndex;
                    int kk = wordCount - t + i;
                    while (jj >= t) {
                        long sum = (scaledDividend[kk] & 0xFFFFFFFFL) + (normalizedDivisor[jj] & 0xFFFFFFFFL) + carry;
                        scaledDividend[kk] = (int) sum;
                        carry = sum >>> 32;
                        jj--;
                        kk--;
                    }
                    scaledDividend[kk] = (int) (scaledDividend[kk] + carry);
                    qHat -= 1L;
                }

                if (quotient != null) {
                    // Digit i lands at quotient index i + n - 1, so the last step, i = 2 *
                    // wordCount - n, fills the last quotient word.
                    quotient[i + y_lengthIFF - 1] = (int) qHat;
                }
            }
        }

        if (remainder != null) {
            if (trailingZeroes > 0) {
                // D8: undo the normalization
                shiftLeft(scaledDividend, 0, trailingZeroes, scaledDividend);
            }

            // After the last step the remainder sits in the final wordCount words of the buffer,
            // from index wordCount + 1 on.
            System.arraycopy(scaledDividend, wordCount + 1, remainder, 0, wordCount);
        }

        // Both buffers are instance fields, so they are cleared to leave no operand words behind
        // between calls.
        Utils.clean(scaledDividend);
        Utils.clean(normalizedDivisor);
    }

    /**
     * Binary (Stein's) GCD: writes {@code gcd(x, mod)} to {@code ret}. If one operand
     * is zero, the other is written.
     *
     * @param x    first operand; {@code wordCount} words
     * @param mod  second operand; {@code wordCount} words
     * @param ret  destination; {@code wordCount} words
     */
    public final void modInverse(int[] x, int[] mod, int[] ret) {
        Utils.copy(x, gcdU);
        Utils.copy(mod, gcdV);

        final int aLength = bitLength(x), bLength = bitLength(mod);

        if (aLength == 0) {
            Utils.copy(mod, ret);
            return;
        }

        if (bLength == 0) {
            Utils.copy(x, ret);
            return;
        }

        int trailingBigZeroes = 0;
        // factor out the common power of two
        while (((gcdU[lastWordIndex] | gcdV[lastWordIndex]) & 1) == 0) {
            shiftLeft(gcdU, 0, 1, gcdU);
            shiftLeft(gcdV, 0, 1, gcdV);
            ++trailingBigZeroes;
        }
        // Factors of two in u alone are not common and are dropped, so u is odd from here on.
        while ((gcdU[lastWordIndex] & 1) == 0) {
            shiftLeft(gcdU, 0, 1, gcdU);
        }

        // For operands 12 and 18, one common halving gives 6 and 9, and u becomes 3. v then goes
        // 9, 3, 0, and 3 shifted up once gives 6.
        do {
            while ((gcdV[lastWordIndex] & 1) == 0) {
                shiftLeft(gcdV, 0, 1, gcdV);
            }
            // u and v are both odd here. The smaller becomes u and the even difference replaces v;
            // equal values give zero and end the loop.
            if (compare(gcdV, gcdU) > 0) {
                subtract(gcdV, gcdU, gcdV);
            } else {
                subtract(gcdU, gcdV, gcdTemp);
                Utils.copy(gcdV, gcdU);
                Utils.copy(gcdTemp, gcdV);
            }
            shiftLeft(gcdV, 0, 1, gcdV);
        } while (equals(gcdV, zero) == false);

        // restore the common power of two
        shiftRight(gcdU, trailingBigZeroes, ret);
    }

    /**
     * Recodes {@code x} into signed window digits, least significant first: each odd
     * step yields a digit in (-2^(width-1), 2^(width-1)], each even step a zero.
     * Unused entries up to index {@code wordCount * 32} are zeroed.
     *
     * @param x      value to convert; {@code wordCount} words
     * @param width  window width in bits
     * @param ret    destination; at least {@code wordCount * 32 + 1} entries
     */
    public final void toSignedDigits(int[] x, int width, int[] ret) {
        final int radix = 0x01 << width;
        // Java shifts by -width mod 32, so this keeps the low width bits: 0x7 for width 3. width
        // must stay from 1 to 31 for radix = 1 << width to match this mask.
        int mask = (0xFFFFFFFF >>> -width);
        int halfRadix = mask >>> 1;
        int t = 0;

        Utils.copy(x, scratchValue);
        Utils.copy(zero, scratchNegated);

        while (equals(scratchValue, zero) == false) {
            int low = scratchValue[lastWordIndex];
            int carry = 0;
            if ((low & 1) == 1) {
                int digit;
                if ((digit = low & mask) > halfRadix) {
                    // negative digit: add its magnitude back to the value
                    ret[t] = digit - radix;
                    // The added value is radix minus the low digit, so the low width bits sum to
                    // exactly radix and become zero. A carry out of the top word returns as the
                    // top bit in the shift below.
                    scratchNegated[lastWordIndex] = -ret[t];

                    carry = add(scratchValue, scratchNegated, scratchValue);
                } else {
                    ret[t] = digit;
                    scratchValue[lastWordIndex] &= ~mask;
                }
            } else {
                ret[t] = 0;
            }
            // Each step consumes one bit. After an odd digit the low width bits are zero, so the
            // next width - 1 digits are zero. For x = 7 and width 3 the digits are -1, 0, 0, 1,
            // and -1 + 8 = 7.
            shiftLeft(scratchValue, carry, 1, scratchValue);
            ++t;
        }

        // Clearing starts at index wordCount * 32, so ret needs wordCount * 32 + 1 entries.
        for (int i = wordCount << 5; i >= t; --i) {
            ret[i] = 0;
        }

        Utils.clean(scratchValue);
        Utils.clean(scratchNegated);
    }

    /**
     * Miller-Rabin test with 50 random bases.
     *
     * @param x  candidate; any length
     * @return false if x is composite (or 0 or 1), true if it is probably prime
     */
    public static boolean isProbablePrime(int[] x) {
        final int length = x.length;
        final int last = x.length - 1;
        // 0 to 3 are settled here at any width. For x = 3 the base range [2, x - 1) would be empty
        // and the draw would never finish.
        if (bitLength(x) <= 2) {
            if (x[last] == 0 || x[last] == 1) {
                return false;
            }
            if (x[last] == 2 || x[last] == 3) {
                return true;
            }
        }

        MontgomeryField field = new MontgomeryField(x);
        IntArrayMath ops = field.getOps();

        int[] xMinusOne = new int[length];
        int[] oddPart = new int[length];
        int[] base = new int[length];
        int[] power = new int[length];

        ops.subtract(x, ops.one, xMinusOne);
        Utils.copy(xMinusOne, oddPart);

        // x - 1 = 2^twos * oddPart
        int twos;
        // twos is the index of the lowest set bit of x - 1; x = 13 gives 12 = 4 * 3, so twos = 2.
        for (twos = 0; testBit(oddPart, twos) == 0; twos++) {
        }
        // An odd x - 1 means x is even.
        if (twos == 0) {
            return false;
        }
        // shiftLeft divides here, so oddPart = (x - 1) / 2^twos.
        shiftLeft(oddPart, 0, twos, oddPart);

        Random rand = new Random();
        for (int round = 0; round < 50; round++) {
            // The Random overload draws bases in [2, x - 1).
            ops.randomBelow(rand, xMinusOne, base);
            field.multiplySimultaneous(base, oddPart, power);
            if (!equals(power, ops.one) && !equals(power, xMinusOne)) {
                int j = 0;
                // At most twos - 1 squarings. Reaching one before x - 1 gives a square root of one
                // other than plus or minus one, so x is composite.
                while (++j < twos && !equals(power, xMinusOne)) {
                    field.square(power, power);
                    if (equals(power, ops.one)) {
                        return false;
                    }
                }
                // Squaring never reached x - 1, so x fails for this base.
                if (j == twos && !equals(power, xMinusOne)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Moves the bits of {@code x} by {@code n} positions toward index 0 (a left shift
     * of the value) into {@code shifted}, zeroing the vacated low words.
     *
     * @param x       value array
     * @param n       shift count in bits
     * @param shifted destination; may be x
     * @return the bits shifted out of the top word
     */
    public static int shiftRight(int[] x, int n, int[] shifted) {
        // i counts whole words, and n & 0x1f the remaining bits. Java treats -n as 32 - (n &
        // 0x1f), so n = 33 moves one word and one bit.
        int overflownBits = 0, i = n >>> 5, _x = x.length - 1;
        if ((n & 0x1f) == 0) {
            if (i > 0 && i <= x.length) {
                overflownBits = x[i - 1];
            }
            for (int j = i; j <= _x; ++j) {
                shifted[j - i] = x[j];
            }
        } else {
            if (i < x.length) {
                // The top n & 0x1f bits of word i leave the array and are returned.
                overflownBits = x[i] >>> (-n);
            }
            for (int j = i; j < _x; ++j) {
                shifted[j - i] = (x[j] << n) | (x[j + 1] >>> (-n));
            }
            if (i <= _x) {
                shifted[_x - i] = x[_x] << n;
            }
        }
        for (int j = _x; j > _x - i && j > 0; --j) {
            shifted[j] = 0;
        }
        return overflownBits;
    }

    /**
     * Moves the bits of {@code x} by {@code n} positions toward the last index (a
     * right shift of the value) into {@code shifted}, filling the vacated top from
     * {@code overflownBits}.
     *
     * @param x             value array
     * @param overflownBits bits shifted in at the top
     * @param n             shift count in bits
     * @param shifted       destination; may be x
     */
    public static void shiftLeft(int[] x, int overflownBits, int n, int[] shifted) {
        int i = n >>> 5, _x = x.length - 1, len = x.length;
        if ((n & 0x1f) == 0) {
            for (int j = (_x - i); j >= 0; --j) {
                shifted[j + i] = x[j];
            }

            if (i > 0 && i <= len) {
                shifted[i - 1] = overflownBits;
            }

        } else {
            for (int j = (_x - i); j > 0; --j) {
                shifted[j + i] = (x[j] >>> n) | ((x[j - 1] << (-n)));
            }
            if (i < len) {
                // overflownBits << -n places its low n bits above x[0]. With n = 1, a carry of 1
                // becomes 0x80000000, which sqrt relies on.
                shifted[i] = (x[0] >>> n) | (overflownBits << (-n));
            }
            if (i > 0) {
                shifted[i - 1] = overflownBits >>> n;
            }
        }
        for (int j = 0; j < i - 1 && j < len; ++j) {
            shifted[j] = 0;
        }
    }

    /** Keeps the low {@code n} bits of {@code x} and clears the words above them. */
    public static void clearHighBits(int[] x, int n) {
        int index = x.length - (n >>> 5) - 1;
        if (index < 0) {
            return;
        }

        // 1 << n uses n mod 32, so n = 33 keeps only bit 0 of the word at index x.length - 2.
        int todo = ((1 << n) - 1), value = x[index];
        value &= todo;
        x[index] = value;

        for (int i = 0; i < index; ++i) {
            x[i] = 0;
        }
    }

    /** Bit length of an int; 32 for negative values. */
    public static int bitLength(int n) {
        if (n < (1 << 15)) {
            if (n < (1 << 7)) {
                if (n < (1 << 3)) {
                    if (n < (1 << 1)) {
                        if (n <= 0) {
                            // A negative int has its top bit set, so its unsigned bit length is
                            // 32.
                            if (n < 0) {
                                return 32;
                            } else {
                                return 0;
                            }
                        }
                        return 1;
                    } else {
                        if (n < (1 << 2)) {
                            return 2;
                        }
                        return 3;
                    }
                } else {
                    if (n < (1 << 5)) {
                        if (n < (1 << 4)) {
                            return 4;
                        }
                        return 5;
                    } else {
                        if (n < (1 << 6)) {
                            return 6;
                        }
                        return 7;
                    }
                }
            } else {
                if (n < (1 << 11)) {
                    if (n < (1 << 9)) {
                        if (n < (1 << 8)) {
                            return 8;
                        }
                        return 9;
                    } else {
                        if (n < (1 << 10)) {
                            return 10;
                        }
                        return 11;
                    }
                } else {
                    if (n < (1 << 13)) {
                        if (n < (1 << 12)) {
                            return 12;
                        }
                        return 13;
                    } else {
                        if (n < (1 << 14)) {
                            return 14;
                        }
                        return 15;
                    }
                }
            }
        } else {
            if (n < (1 << 23)) {
                if (n < (1 << 19)) {
                    if (n < (1 << 17)) {
                        if (n < (1 << 16)) {
                            return 16;
                        }
                        return 17;
                    } else {
                        if (n < (1 << 18)) {
                            return 18;
                        }
                        return 19;
                    }
                } else {
                    if (n < (1 << 21)) {
                        if (n < (1 << 20)) {
                            return 20;
                        }
                        return 21;
                    } else {
                        if (n < (1 << 22)) {
                            return 22;
                        }
                        return 23;
                    }
                }
            } else {
                if (n < (1 << 27)) {
                    if (n < (1 << 25)) {
                        if (n < (1 << 24)) {
                            return 24;
                        }
                        return 25;
                    } else {
                        if (n < (1 << 26)) {
                            return 26;
                        }
                        return 27;
                    }
                } else {
                    if (n < (1 << 29)) {
                        if (n < (1 << 28)) {
                            return 28;
                        }
                        return 29;
                    } else {
                        if (n < (1 << 30)) {
                            return 30;
                        }
                        return 31;
                    }
                }
            }
        }
    }

    /** Bit length of a big-endian int array. */
    public static int bitLength(int[] x) {
        final int leny = x.length;
        for (int i = 0; i < leny; ++i) {
            if (x[i] != 0) {
                // {0, 5} gives 32 + 3 = 35.
                return (((x.length - i - 1) << 5) + bitLength(x[i]));
            }
        }
        return 0;
    }

    /** Bit at index {@code n}, counted from the low end; 0 outside the array. */
    public static int testBit(int[] x, int n) {
        int sliceIdx = n >>> 5, leny = x.length;
        // The shift uses n mod 32, which picks the bit within the selected word.
        return (n < 0 || sliceIdx >= leny ? 0 : (x[leny - 1 - sliceIdx] >>> n) & 1);
    }

    /**
     * Unsigned comparison.
     * @return  0 if equal
     *          -1 if x < y
     *          1 if x > y
     */
    public static int compare(int[] x, int[] y) {
        final int xi, yi;
        if ((xi = Utils.wordLength(x)) != (yi = Utils.wordLength(y))) {
            return (xi > yi ? 1 : -1);
        }
        final int leny = x.length;
        int xl = x.length - xi, yl = y.length - yi;
        int diff;
        while(xl < leny) {
            // XOR with 0x80000000 maps unsigned order onto signed order, so 0xFFFFFFFF ranks above
            // 1.
            if ((diff = x[xl] ^ 0x80000000) != (y[yl] ^ 0x80000000)) {
                return (diff > (y[yl] ^ 0x80000000) ? 1 : -1);
            } else {
                ++xl; ++yl;
            }
        }
        return 0;
    }

    /**
     * Value equality, ignoring leading zero words.
     * @return true if x and y hold the same value
     */
    public static boolean equals(int[] x, int[] y) {
        final int xi, yi;
        if ((xi = Utils.wordLength(x)) != (yi = Utils.wordLength(y))) {
            return false;
        }
        final int leny = x.length;
        int xl = x.length - xi, yl = y.length - yi;
        while(xl < leny) {
            if (x[xl] != y[yl]) {
                return false;
            } else {
                ++xl; ++yl;
            }
        }
        return true;
    }

    /** naive byte equality check */
    public static boolean equals(byte[] x, byte[] y) {
        if (x.length != y.length) {
            return false;
        }
        for (int i = x.length - 1; i >= 0; --i) {
            if (x[i] != y[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Folds from the last word toward index 0 with multiplier 31.
     */
    public static int hashCode(int[] n) {
        int hash = 0;
        for (int i = n.length - 1; i >= 0; --i) {
            hash = hash * 31 + n[i];
        }
        return hash;
    }

}
