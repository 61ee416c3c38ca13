package com.melrinia.security.file.iit;

import com.melrinia.security.core.MontgomeryField;
import com.melrinia.security.core.SeededRandomGenerator;
import java.util.Random;

/**
 * The class {@link IntModMath} implements multi-precision arithmetic on
 * non-negative integers of fixed size. Integers are represented by integer
 * arrays of 32-bit words, the most significant word first. Operations are
 * not modular, i.e. no modulus is applied implicitly.
 */
public class IntModMath {

    /**
     * The integer <i>0</i>; it is never written after construction.
     */
    private final int[] modulus;

    /**
     * Precomputed values: 1 and 2.
     */
    private final int[] one, two;

    /**
     * Work buffers.
     */
    private final int[] accumulatorD, tmpE, wideA, highHalf, wideB;

    /**
     * Work buffers for the {@link #divide} operation.
     */
    private final int[] divisor, dividend;

    /**
     * Work buffers for {@link #recodeDigits}.
     */
    private final int[] scratchK, scratchL;

    /**
     * Divide operation work vars: trial quotient word and its remainder.
     */
    private long quotient, remainder;

    /**
     * The number of 32-bit words of an integer.
     */
    private int wordCount;

    /**
     * Helper field: <code>wordCount - 1</code>.
     */
    private int topIndex;

    /**
     * Create an {@link IntModMath} object and allocate all necessary work
     * buffers. Integers will have this size, even when they could be
     * represented with fewer words (thus every operation called on this
     * object must have the same size for its {@link int[]} operands).
     * 
     * @param size The desired number of 32-bit words of the integer array
     *        representation, must be the same in all integers used in
     *        conjunction with this object.
     */
    public IntModMath(final int size) {

        // This array becomes the shared value one; callers must treat the arrays from getOne,
        // getTwo and getModulus as read-only, or every later operation sees the change.
        final int[] specialWord = new int[size];

        wordCount = size;
        topIndex = size - 1;
        modulus = new int[size];
        one = specialWord;
        specialWord[topIndex] = 1;
        two = new int[size];
        two[topIndex] = 2;
        accumulatorD = new int[size];
        tmpE = new int[size];
        highHalf = new int[size];
        // Double-length buffers hold products and a double-length dividend.
        wideA = new int[size << 1];
        wideB = new int[size << 1];
        // One extra word lets normalization shift bits out of the top of a double-length dividend
        // without losing them.
        dividend = new int[(size << 1) + 1];
        divisor = new int[size];
        scratchK = new int[size];
        scratchL = new int[size];
    }

    /**
     * Get the integer <i>0</i> as integer array.
     * 
     * @return The integer array representation of <i>0</i>.
     */
    public final int[] getModulus() {

        return modulus;
    }

    /**
     * Get the integer <i>1</i> as a {@link int[]} object.
     * 
     * @return The integer <i>1</i>.
     */
    public final int[] getOne() {

        return one;
    }

    /**
     * Get the integer <i>2</i> as a {@link int[]} object.
     * 
     * @return The integer <i>2</i>.
     */
    public final int[] getTwo() {

        return two;
    }

    /**
     * Generate a random element <i>r</i> with <i>1 < r < X</i> using the
     * pseudo-random number generator <tt>rand</tt>.
     * 
     * @param rand The pseudo-random number generator.
     * @param upper The element <i>X</i>.
     * @param result The output element <i>r</i>.
     */
    private void randomizeBelow(final Random rand, final int[] upper,
            final int[] result) {

        // Determine the lowest index of result to randomize
        final int lowestWord = wordCount
                - (bitLength(upper) + 31 >>> 5);

        // Rejection sampling: every draw outside 1 < r < upper is thrown away and redrawn, so the
        // result is uniform over that range.
        do {
            for (int idx = wordCount - 1; idx >= lowestWord; idx--) {
                result[idx] = rand.nextInt();
            }

            // Discard random bits whose position is >= the bit length of
            // upper
            maskLowBits(result, bitLength(upper));
        } while (compareTo(result, upper) >= 0
                || compareTo(result, one) <= 0);
    }

    /**
     * Generate a random element <i>r</i> with <i>0 < r < X</i> using the
     * {@link RandomSource} <tt>rs</tt>.
     * 
     * @param rs The random number source.
     * @param upper The element <i>X</i>.
     * @param result The output element <i>r</i>.
     */
    public final void randomizeWith(final SeededRandomGenerator rs,
            final int[] upper, final int[] result) {

        // Determine the lowest index of result to randomize
        final int lowestWord = wordCount
                - ((bitLength(upper) + 31 >>> 5));

        do {
            // Only the words that can hold bits of upper are filled; higher words keep their
            // contents, so result must be zero above them on entry.
            rs.fillInts(result, lowestWord, wordCount - lowestWord);

            // Discard random bits whose position is >= the bit length of
            // upper
            maskLowBits(result, bitLength(upper));
        } while (compareTo(result, upper) >= 0
                || equalTo(result, modulus));
    }

    /**
     * Integer array addition.
     * <p>
     * OP: <i>x</i> + <i>y</i>.
     * 
     * @param x The first operand <i>x</i>.
     * @param y The second operand <i>y</i>.
     * @param result The result of the operation.
     * @return The carry out of the most significant word (0 or 1).
     * @throws ArrayIndexOutOfBoundsException If any operand or the result are
     *         dimensioned different from the arguments given to the
     *         constructor.
     */
    public final int addWithCarry(final int[] x, final int[] y,
            final int[] result) {

        long carry = 0; /* 1-bit carry above the lower 32 bits */
        int i = topIndex;

        do {
            // Each step keeps the previous carry in the upper half of a long, so the sum of two
            // 32-bit words plus carry never overflows 64 bits.
            carry = (carry >>> 32) + (x[i] & 0x00000000FFFFFFFFL)
                    + (y[i] & 0x00000000FFFFFFFFL);

            result[i] = (int) carry;
        } while (--i >= 0);

        return (int) (carry >>> 32);
    }

    /**
     * Integer array subtraction.
     * <p>
     * OP: <i>x</i> - <i>y</i>.
     * 
     * @param x The first operand <i>x</i>.
     * @param y The second operand <i>y</i>.
     * @param result The result of the operation.
     * @return The borrow out of the most significant word (0 or -1).
     * @throws ArrayIndexOutOfBoundsException If any operand or the result are
     *         dimensioned different from the arguments given to the
     *         constructor.
     */
    public final int subtractWithBorrow(final int[] x, final int[] y,
            final int[] result) {

        long borrow = 0; /* borrow above the lower 32 bits */
        int i = topIndex;

        do {
            // The arithmetic shift keeps the borrow as 0 or -1, which carries a negative
            // difference into the next word.
            borrow = (borrow >> 32) + (x[i] & 0x00000000FFFFFFFFL)
                    - (y[i] & 0x00000000FFFFFFFFL);

            result[i] = (int) borrow;
        } while (--i >= 0);

        return (int) (borrow >> 32);
    }

    /**
     * Multiply two integers represented as {@link int[]} objects.
     * 
     * @param x The first operand of the multiplication.
     * @param y The second operand of the multiplication.
     * @param product The double-length result <tt>x</tt> * <tt>y</tt>.
     */
    public final void multiply(final int[] x, final int[] y,
            final int[] product) {

        long accLower = 0; /* 32-bit accumulator, lower part. */
        long accUpper = 0; /* 32-bit accumulator, upper part. */
        // Columns run from least significant (2*wordCount-2) to most significant; product has
        // 2*wordCount words and column i lands at index i+1.
        int i = (wordCount << 1) - 2;

        do {
            // j ranges over the pairs x[i-j]*y[j] with both indices inside [0, topIndex].
            int j = i > topIndex ? topIndex : i;
            final int t = i - j;

            do {
                accLower = (accLower & 0x00000000FFFFFFFFL)
                        + (x[i - j] & 0x00000000FFFFFFFFL)
                        * (y[j] & 0x00000000FFFFFFFFL);

                // accUpper collects the carries of the whole column so that accLower never
                // overflows while many 32x32-bit products are summed.
                accUpper += accLower >>> 32;
            } while (--j >= t);

            product[i + 1] = (int) accLower;

            accLower = accUpper;
            accUpper >>>= 32;
        } while (--i >= 0);

        product[0] = (int) accLower;
    }

    /**
     * Square an integer represented as an {@link int[]} object.
     * 
     * @param x The operand of the squaring.
     * @param product The double-length result of <tt>x</tt> * <tt>x</tt>.
     */
    public final void square(final int[] x, final int[] product) {

        long accLower = 0; /* Current column value. */
        long accUpper = 0; /* Carry into the next column. */
        int i = (wordCount << 1) - 2;

        do {
            // Only pairs with j < i-j are summed; each such product occurs twice in a square, so
            // the sum is doubled below.
            int j = (i + 1 >>> 1) - 1; /* ceil((i + 1) / 2) - 1. */
            final int tmp = i - (wordCount - 1);
            final int t = tmp >= 0 ? tmp : 0;
            long accLowerTmp = 0; /* Temp of inner loop. */
            long accUpperTmp = 0;

            for (; j >= t; j--) {
                accLowerTmp = (accLowerTmp & 0x00000000FFFFFFFFL)
                        + (x[i - j] & 0x00000000FFFFFFFFL)
                        * (x[j] & 0x00000000FFFFFFFFL);

                accUpperTmp += accLowerTmp >>> 32;
            }

            /* Multiply accTmp by 2, add the incoming carry. */
            accLower = ((accLowerTmp & 0x00000000FFFFFFFFL) << 1) + accUpper;
            // Doubling the column shifts one bit of the low half into the carry that feeds the
            // next column.
            accUpper = (accUpperTmp << 1) + (accLower >>> 32);

            /* If even, add the square term. */
            if ((i & 1) == 0) {
                final long sqrAdd = x[i >>> 1] & 0x00000000FFFFFFFFL;
                accLower = (accLower & 0x00000000FFFFFFFFL) + sqrAdd
                        * sqrAdd;
                accUpper += accLower >>> 32;
            }

            /* Output the computed word. */
            product[i + 1] = (int) accLower;
        } while (--i >= 0);

        // For a square the top word comes from the remaining carry, unlike multiply, which takes
        // it from accLower.
        product[0] = (int) accUpper;
    }

    /**
     * Compute the integer square root <i>z</i> of <i>x</i> by Newton's
     * iteration, starting from <i>x</i> / 2 and repeating
     * <i>d</i> = (<i>x</i> / <i>d</i> + <i>d</i>) / 2 until the value no
     * longer decreases.
     * 
     * @param x The operand <i>x</i>.
     * @param z The output <i>z</i>.
     */
    public final void invert(final int[] x, final int[] z) {
        int shift;

        // Initial estimate: x / 2
        shiftLeftBits(x, 0, 1, accumulatorD);
        // Previous estimate
        Asn1Codec.copyRightAligned(x, tmpE);
        // Double-length copy of x used as dividend
        Asn1Codec.copyRightAligned(x, wideA);

        while (true) {
            // Quotient x / d
            divide(wideA, accumulatorD, wideB, null);
            System.arraycopy(wideB, wordCount, highHalf, 0,
                    wordCount);
            // d = (x / d + d) / 2, keeping the carry of the addition
            shift = addWithCarry(highHalf, accumulatorD,
                    accumulatorD);
            // Halving shifts the carry of the addition back in at the top, so d + x/d may briefly
            // need wordCount*32+1 bits.
            shiftLeftBits(accumulatorD, shift, 1, accumulatorD);
            
            // Stops at the first estimate that no longer decreases; the previous estimate, kept in
            // tmpE, is returned.
            if (compareTo(tmpE, accumulatorD) <= 0) {
                break;
            }
            Asn1Codec.copyRightAligned(accumulatorD, tmpE);
        }

        Asn1Codec.copyRightAligned(tmpE, z);
    }

    /**
     * Divide two integers represented as {@link int[]} objects by long
     * division in base <i>2^32</i>.
     * 
     * @param dd The double-length dividend.
     * @param vv The divisor.
     * @param qq The double-length quotient, or <tt>null</tt>.
     * @param rr The remainder, or <tt>null</tt>.
     */
    public final void divide(final int[] dd, final int[] vv,
            final int[] qq, final int[] rr) {
        // length comes from Asn1Codec.significantIntCount and is used as a word count; vv must be
        // nonzero, or divisor[k] lies outside the array.
        final int length = Asn1Codec.significantIntCount(vv);

        Asn1Codec.copyRightAligned(dd, dividend);
        Asn1Codec.copyRightAligned(vv, divisor);
        final int k = wordCount - length;

        if (qq != null) {
            Asn1Codec.copyRightAligned(modulus, qq);
        }
        // normalize so that the leading divisor word has its top bit set
        final int shift = 32 - bitLengthOfWord(divisor[k]);

        if (shift > 0) {
            shiftRightBits(dividend, shift, dividend);
            shiftRightBits(divisor, shift, divisor);
        }

        final int m = (wordCount << 1) - length + 1;

        for (int j = 0; j < m; j++) {
            // calculate trial quotient from the two leading dividend words
            final long p = ((long) dividend[j]) << 32
                    | dividend[j + 1] & 0x00000000FFFFFFFFL;
            final long top = divisor[k] & 0x00000000FFFFFFFFL;

            if (top == 1) {
                quotient = p;
                remainder = 0;
            }
            // p is halved before the division because Java has only signed long division; the bit
            // dropped here is restored by the remainder check that follows.
            quotient = (p >>> 1) / top << 1;
            remainder = p - quotient * top;

            if (remainder >= top) {
                remainder -= top;
                // The quotient word is capped at 2^32-1 so the cast when it is stored keeps its
                // value.
                if (quotient < 0x00000000FFFFFFFFL) {
                    quotient++;
                }
            }

            // A zero quotient word leaves the dividend and qq unchanged; qq was cleared at the
            // start, so the skip is correct.
            if (quotient != 0) {
                // correct a trial quotient that is too big, using the next
                // divisor and dividend words (unsigned comparison)
                if (length > 1
                        && (quotient >= 0x0000000100000000L
                                || (quotient
                                        * (divisor[k + 1] & 0x00000000FFFFFFFFL) ^ 0x8000000000000000L) > ((remainder << 32)
                                        + (dividend[j + 2] & 0x00000000FFFFFFFFL) ^ 0x8000000000000000L))) {
                    quotient--;
                    remainder += divisor[k] & 0x00000000FFFFFFFFL;

                    if (remainder < 0x0000000100000000L
                            && (quotient
                                    * (divisor[k + 1] & 0x00000000FFFFFFFFL) ^ 0x8000000000000000L) > ((remainder << 32)
                                    + (dividend[j + 2] & 0x00000000FFFFFFFFL) ^ 0x8000000000000000L)) {
                        quotient--;
                    }
                }

                // multiply and subtract
                long product = 0;
                long borrow = 0;
                int i = topIndex;
                int d = wordCount - k + j;

                // Multiplies the divisor by the quotient word and subtracts it from the dividend
                // window that ends at index wordCount-k+j.
                while (i >= k) {
                    product = (divisor[i] & 0x00000000FFFFFFFFL) * quotient
                            + (product >>> 32) + (borrow >>> 63);
                    borrow = (dividend[d] & 0x00000000FFFFFFFFL)
                            - (product & 0x00000000FFFFFFFFL);
                    dividend[d] = (int) borrow;
                    i--;
                    d--;
                }

                final long rest = (dividend[d] & 0x00000000FFFFFFFFL)
                        - (product >>> 32) - (borrow >>> 63);
                dividend[d] = (int) rest;

                // A negative rest means the trial quotient was still one too large; a single
                // add-back corrects it.
                if (rest < 0) {
                    // The quotient was one too big: add the divisor back
                    // and decrement the quotient.
                    long carry = 0;
                    i = topIndex;
                    d = wordCount - k + j;

                    while (i >= k) {
                        final long sum = (dividend[d] & 0x00000000FFFFFFFFL)
                                + (divisor[i] & 0x00000000FFFFFFFFL)
                                + carry;
                        dividend[d] = (int) sum;
                        carry = sum >>> 32;
                        i--;
                        d--;
                    }

                    dividend[d] = (int) (dividend[d] + carry);
                    quotient--;
                }

                if (qq != null) {
                    qq[j + length - 1] = (int) quotient;
                }
            }
        }

        // The remainder is the lowest wordCount words of the working dividend after the
        // normalization is undone.
        if (rr != null) {
            // undo the normalization
            if (shift > 0) {
                shiftLeftBits(dividend, 0, shift, dividend);
            }
            System.arraycopy(dividend, wordCount + 1, rr, 0,
                    wordCount);
        }

        // The work buffers are cleared so no intermediate values stay in this shared object after
        // the call.
        Asn1Codec.clearInts(dividend);
        Asn1Codec.clearInts(divisor);
    }

    /**
     * Recode a non-negative integer <i>x</i> into signed digits, least
     * significant first, such that <i>x</i> is the sum of
     * <tt>digits[i]</tt> * <i>2^i</i>. Every digit is either 0 or an odd
     * value in the range -15 to 15. The entries after the last digit up to
     * index <tt>wordCount * 32</tt> are cleared.
     * 
     * @param x The integer <i>x</i> to transform.
     * @param e Unused.
     * @param digits The signed digit sequence; must have at least
     *        <tt>wordCount * 32 + 1</tt> entries.
     */
    public final void recodeDigits(final int[] x, final int e,
            final int[] digits) {
        int carry, field;
        int i;

        Asn1Codec.copyRightAligned(x, scratchK);
        // scratchL is used as a one-word addend, so all of it above its low word must be zero.
        Asn1Codec.copyRightAligned(modulus, scratchL);

        // iterate through the bits from lowest order bit to highest order bit
        i = 0;

        // Each pass yields one digit and shifts x right by one bit, so i is the position of the
        // digit just written.
        while (!equalTo(scratchK, modulus)) {
            // field is formed from the last five bits
            // of u, interpreting the bits as a 2s complement number
            field = scratchK[topIndex];
            carry = 0;

            if ((field & 1) == 1) {
                field &= 0x0000001F;

                // A five-bit window above 15 stands for a negative digit field-32, e.g. 27 gives
                // -5; adding 5 clears the low five bits and may carry upward.
                if (field > 15) {
                    digits[i] = field - 32;
                    scratchL[topIndex] = -digits[i];

                    // add the digit's magnitude so the low five bits clear
                    carry = addWithCarry(scratchK, scratchL,
                            scratchK);
                } else {
                    digits[i] = field;
                    // A positive digit is subtracted by clearing its five bits, so the next four
                    // digits come out zero.
                    scratchK[topIndex] &= ~0x0000001F;
                }
            } else {
                digits[i] = 0;
            }

            // The carry from the addition is shifted back in at the top, so x may grow by one bit
            // without loss.
            shiftLeftBits(scratchK, carry, 1, scratchK);
            i++;
        }

        // digits must have wordCount*32+1 entries, because this loop writes index wordCount*32 as
        // well.
        for (int j = wordCount << 5; j >= i; j--) {
            digits[j] = 0;
        }

        Asn1Codec.clearInts(scratchK);
        Asn1Codec.clearInts(scratchL);
    }

    /**
     * Check whether an integer is probably prime, using 50 rounds of the
     * Miller-Rabin test.
     * 
     * @param integer The integer to check for primality.
     * @return <tt>true</tt> if the <i>integer</i> is probably prime.
     */
    public static boolean isProbablePrime(final int[] integer) {
        // The array length sets the precision of the PrimeField and of every buffer used here.
        final int length = integer.length;
        final int idx = length - 1;

        // Handle the values 0 to 3 at any width
        if (bitLength(integer) <= 2) {
            if (integer[idx] == 0 || integer[idx] == 1) {
                return false;
            }
            if (integer[idx] == 2 || integer[idx] == 3) {
                return true;
            }
        }

        // Use the Miller-Rabin test: Let s and d be positive integers
        // with integer = d*2^s + 1 . Let base be an integer such that
        // 1 < base < integer - 1 .
        // Use Miller-Rabin test to check whether integer is composite
        // with base, i.e. compute exp = base^d mod integer and check
        // whether exp is equal to 1 or n - 1 . If not, square the
        // remainder s-1 times and check whether it is equal to integer - 1.
        // If not, then integer is composite.
        final MontgomeryField field = new MontgomeryField(integer);
        final IntModMath skm = new IntModMath(length);
        final int[] base = new int[length];
        final int[] nm1 = new int[length];
        final int[] exp = new int[length];
        final int[] remainder = new int[length];
        final Random rand = new Random();

        skm.subtractWithBorrow(integer, skm.one, nm1);

        Asn1Codec.copyRightAligned(nm1, exp);

        // Determine the value of s as the number of successive low order 0's
        // in the binary representation of integer - 1
        int s;
        // Counts the trailing zero bits of integer-1; this does not end if integer-1 is zero, that
        // is for integer 1 in a multi-word array.
        for (s = 0; testBit(exp, s) == 0; s++) {
            // Work is done in loop header
        }

        // integer - 1 is odd, so integer is even and therefore composite.
        if (s == 0) {
            return false;
        }

        // Set d = (integer - 1) / 2^s
        shiftLeftBits(exp, 0, s, exp);

        // Repeat the Miller-Rabin test 50 times with randomly chosen
        // integers base such that 1 < base < integer - 1 .
        for (int j = 0; j < 50; j++) {

            // Choose a random base integer
            skm.randomizeBelow(rand, nm1, base);

            // Test if base is a witness of compositeness
            field.modPow(base, exp, remainder);

            if (!equalTo(remainder, skm.one)
                    && !equalTo(remainder, nm1)) {

                int i = 0;
                // Squares up to s-1 times; reaching 1 before reaching n-1 proves that integer is
                // composite.
                while (++i < s && !equalTo(remainder, nm1)) {
                    field.square(remainder, remainder);

                    if (equalTo(remainder, skm.one)) {
                        return false;
                    }
                }

                if (i == s && !equalTo(remainder, nm1)) {
                    return false;
                }
            } // if
        }

        // Passed all rounds.
        return true;
    }

    /**
     * Shift an integer <i>x</i> left by <tt>bits</tt> positions, i.e.
     * compute <i>x</i> * <i>2^bits</i>. Bits shifted beyond the most
     * significant word are discarded.
     * 
     * @param x                        The integer <i>x</i> to be shifted.
     * @param bits                    The number of bits to shift.
     * @param result                   The holder of the shifted integer.
     * @return The bits shifted out just above the most significant word.
     */
    static public int shiftRightBits(final int[] x, final int bits,
            final int[] result) {
        final int bigwords = bits >>> 5; /* Number of words to shift. */
        int carry = 0;
        int len = x.length;
        int topIdx = len - 1;

        // Despite its name, this moves bits toward index 0, the most significant end, and returns
        // the word pushed out at the top.
        if ((bits & 31) == 0) {
            // The shift is a multiple of the word length.
            if (bigwords > 0 && bigwords <= len) {
                carry = x[bigwords - 1];
            }

            // Shift words.
            for (int i = bigwords; i <= topIdx; i++) {
                result[i - bigwords] = x[i];
            }
        } else {
            // Shift and merge every word of the source array.

            if (bigwords < len) {
                // Bits shifted out of the top word.
                carry = x[bigwords] >>> -bits;

                // Shift words and merge with the next lower word.
                for (int i = bigwords; i < topIdx; i++) {
                    result[i - bigwords] = (x[i] << bits)
                            | (x[i + 1] >>> -bits);
                }

                if (bigwords <= topIdx) {
                    result[topIdx - bigwords] = x[topIdx]
                            << bits;

                }
            }
        }

        // Fill least significant words with zeroes.
        for (int i = topIdx; i > topIdx - bigwords && i > 0; i--) {
            result[i] = 0;
        }

        return carry;
    }

    /**
     * Shift an integer <i>x</i> right by <tt>bits</tt> positions, i.e.
     * compute <i>x</i> / <i>2^bits</i>, shifting the bits of <tt>c</tt> in
     * above the most significant word. Bits shifted below the least
     * significant word are discarded.
     * 
     * @param x                The integer to be shifted.
     * @param c                The <tt>int</tt> value whose bits are shifted
     *                            in at the most significant end.
     * @param bits            The number of <b>bits</b> to shift <i>x</i>.
     * @param result          The integer holder of the shifted bits.
     */
    public static void shiftLeftBits(final int[] x, final int c,
            final int bits, final int[] result) {

        final int bigwords = bits >>> 5; /* Number of words to shift. */
        int len = x.length;
        int topIdx = len - 1;

        // Despite its name, this moves bits toward the least significant end; c fills in from the
        // most significant side.
        if ((bits & 31) == 0) {
            // The shift is a multiple of the word length.

            // Shift words.
            for (int i = topIdx - bigwords; i >= 0; i--) {
                result[i + bigwords] = x[i];
            }

            // Fill the vacated most significant word.
            if (bigwords > 0 && bigwords <= len) {
                result[bigwords - 1] = c;
            }
        } else {
            // Shift and merge every word of the source array.

            // Shift words and merge with the next higher word.
            for (int i = topIdx - bigwords; i > 0; i--) {
                result[i + bigwords] = x[i] >>> bits
                        | (x[i - 1] << -bits);
            }

            if (bigwords < len) {
                // Shift first word and merge with c.
                result[bigwords] = (x[0] >>> bits) | (c << -bits);
            }

            // Fill the vacated word above it, if any.
            if (bigwords > 0) {
                result[bigwords - 1] = c >>> bits;
            }
        }

        // Fill the remaining most significant words with 0s.
        for (int i = 0; i < bigwords - 1 && i < len; i++) {
            result[i] = 0;
        }
    }

    /**
     * Keep only the low order bits of an integer, clearing all higher words.
     * 
     * @param x The integer to truncate.
     * @param bits The number of low order bits to keep.
     */
    public static void maskLowBits(final int[] x, final int bits) {

        int i;

        /* Check if there is something to clear. */
        if ((i = (x.length - (bits >>> 5) - 1)) < 0) {
            return;
        }

        // Java masks the shift count to five bits, so 1 << bits is 1 << (bits mod 32); a count
        // that is a multiple of 32 gives 0 and the word, wholly above the kept bits, is cleared.
        int word = 1 << bits;

        /* Mask of the low bits to keep in this word. */
        word -= 1;

        x[i] &= word;

        /* Set remaining words to 0. */
        for (int j = 0; j < i; j++) {
            x[j] = 0;
        }
    }

    /**
     * Compute the bit length (position of the most significant set bit + 1)
     * of an integer in {@link int[]} representation.
     * <p>
     * Similar to {@link java.math.BigInteger#bitLength()}.
     * 
     * @param x The integer to compute the bit length of.
     * @return The number of bits used to represent <i>x</i>, 0 if <i>x</i>
     *         is zero.
     */
    public static int bitLength(final int[] x) {

        for (int i = 0; i < x.length; i++) {
            if (x[i] != 0) {
                // Words from index 0 are the most significant, so the first nonzero word fixes the
                // length, e.g. {0, 1, 0} gives 33.
                return (x.length - i - 1 << 5) + bitLengthOfWord(x[i]);
            }
        }

        return 0;
    }

    /**
     * Helper function for {@link #bitLength} which computes the number of
     * significant bits of a single <tt>int</tt>.
     * 
     * @param x The 32-bit word.
     * @return The position of the leading set bit of <i>x</i> + 1 (32 for
     *         negative values, 0 for zero).
     */
    public static int bitLengthOfWord(final int x) {

        // A balanced comparison tree over powers of two; negative words have the top bit set and
        // thus count 32 bits.
        return x < 0 ? 32
                : x < 32768 ? x < 128 ? x < 8 ? x < 2 ? x <= 0 ? 0 : 1
                        : x < 4 ? 2 : 3 : x < 32 ? x < 16 ? 4 : 5
                        : x < 64 ? 6 : 7 : x < 2048 ? x < 512 ? x < 256 ? 8
                        : 9 : x < 1024 ? 10 : 11 : x < 8192 ? x < 4096 ? 12
                        : 13 : x < 16384 ? 14 : 15 : x < 8388608
                        ? x < 524288 ? x < 131072 ? x < 65536 ? 16 : 17
                                : x < 262144 ? 18 : 19
                                : x < 2097152
                                        ? x < 1048576 ? 20 : 21
                                        : x < 4194304
                                                ? 22
                                                : 23 : x < 134217728
                        ? x < 33554432 ? x < 16777216 ? 24 : 25
                                : x < 67108864 ? 26 : 27
                        : x < 536870912 ? x < 268435456 ? 28 : 29
                                : x < 1073741824 ? 30 : 31;
    }

    /**
     * Fetch a particular bit of an integer in {@link int[]} representation.
     * 
     * @param x     The integer <i>x</i>.
     * @param bit   The bit position to extract.
     * @return The value of bit <tt>bit</tt> of <i>x</i> (0/1).
     */
    public static int testBit(final int[] x, final int bit) {
        final int idx = bit >>> 5;
        final int len = x.length;

        if (bit < 0 || idx >= len) {
            return 0;
        }

        // Java's >>> uses only the low five bits of bit, so this reads bit (bit mod 32) of the
        // selected word.
        return x[len - 1 - idx] >>> bit & 1;
    }

    /**
     * Compare two integers in {@link int[]} representation.
     * <p>
     * Attention: this method compares down to a one element difference and
     * returns at first instance, so timing attacks are possible if this method
     * is used for user input data.
     * 
     * @param x The first operand <i>x</i>.
     * @param y The second operand <i>y</i>.
     * @return 1 if <tt>x &gt; y</tt>, -1 if <tt>x &lt; y</tt>
     *         and 0 if <tt>x == y</tt>.
     */
    public static int compareTo(final int[] x, final int[] y) {
        int i, j;
        final int pxl = Asn1Codec.significantIntCount(x);
        final int pyl = Asn1Codec.significantIntCount(y);

        /*
         * Compare the numbers of significant words first.
         */
        if (pxl != pyl) {
            return pxl > pyl ? 1 : -1;
        }

        // This skips the leading zero words, so arrays of different length but equal value compare
        // equal.
        i = x.length - pxl;
        j = y.length - pyl;

        for (; i < x.length; i++, j++) {
            if (x[i] != y[j]) {
                /*
                 * Compare the words as unsigned values.
                 */
                return (x[i] ^ Integer.MIN_VALUE) > (y[j] ^ Integer.MIN_VALUE)
                        ? 1
                        : -1;
            }
        }

        return 0;
    }

    /**
     * Compare two {@link int[]} elements and return <tt>true</tt> if they
     * represent the same integer.
     * <p>
     * Attention: this method compares down to a one element difference and
     * returns at first instance, so timing attacks are possible if this method
     * is used for user input data.
     * 
     * @param x The first operand <i>x</i>.
     * @param y The second operand <i>y</i>.
     * @return <tt>true</tt> if the two elements are of the same value.
     */
    public static boolean equalTo(final int[] x, final int[] y) {
        int i, j;
        final int pxl = Asn1Codec.significantIntCount(x);
        final int pyl = Asn1Codec.significantIntCount(y);

        if (pxl != pyl) {
            return false;
        }

        i = x.length - pxl;
        j = y.length - pyl;

        for (; i < x.length; i++, j++) {
            if (x[i] != y[j]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compare two byte arrays and return <tt>true</tt> if they hold the same
     * values.
     * <p>
     * Attention: this method compares down to a one element difference and
     * returns at first instance, so timing attacks are possible if this method
     * is used for user input data.
     * 
     * @param x The first operand <i>x</i>.
     * @param y The second operand <i>y</i>.
     * @return <tt>true</tt> if the two elements are of the same value.
     */
    public static boolean bytesEqual(final byte[] x, final byte[] y) {

        if (x.length != y.length) {
            return false;
        }

        for (int i = x.length - 1; i >= 0; i--) {
            if (x[i] != y[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Convenience method for computing a hash code of an {@link int[]}.
     * 
     * @param x The {@link int[]} to compute the hash code of.
     * @return A hash code for the instance. The hash code is computed
     *         using all bits in all elements of the {@link int[]}.
     */
    public static int hashOf(final int[] x) {
        int result = 0;

        for (int i = x.length - 1; i >= 0; i--) {
            // Runs from the least significant word, so equal values stored in arrays of different
            // length can hash differently.
            result = result * 31 + x[i];
        }

        return result;
    }

    /**
     * Generate the public point belonging to a private key.
     * <p>
     * Algorithm:
     * <p><tt>Q = -(d * G)</tt></p>
     * <i>d</i> is the private key and <i>G</i> is the elliptic curve base
     * point. On a binary curve the negative of a point
     * <i>P(&#120;,&#121;)</i> is <i>(&#120;,&#120; + &#121;)</i>.
     *
     * @param key The private key.
     * @return The public point <i>Q</i> as a new {@link PublicKey} object.
     */
    public static PublicKey toPublicKey(final PrivateKey key) {
        final BinaryCurve ec = key.getCurve();
        final EllipticCurveMultiplier ecc = new EllipticCurveMultiplier(ec);
        final ProjectivePoint g = ec.getBasePoint();
        final int[] d = key.getScalar();
        final ProjectivePoint qb = new ProjectivePoint(ecc.getArithmetic()
                .getZero(), ecc.getArithmetic().getZero());

        // Compute d * G
        ecc.multiply(g, d, qb);

        // Negate the point and return it.
        GF2mField.add(qb.getXCoord(), qb.getYCoord(), qb.getYCoord());
        return new PublicKey(ec, qb);
    }
}
