/*
 * Fixed-width unsigned big-number arithmetic on int arrays stored most-significant word first, so
 * index size-1 (top) holds the lowest 32 bits, plus static helpers for shifting, comparison and
 * primality testing. An instance fixes the width and owns scratch buffers that divideRemainder,
 * invert and toSignedDigits overwrite on each call, so calls on one instance must not overlap. The
 * static shiftLeft divides by a power of two and shiftRight multiplies, because they move words
 * toward the low end and the high end respectively. isPrime builds its own instance through a
 * MontgomeryField.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.core.AffinePoint;

import com.melrinia.security.token.melrinia.integra.BitStringValue.ByteArrays;
import java.util.Random;

public class NatModular {

    /**
     * These hold the constants 0, 1 and 2 in the instance width, set only in the top word; the
     * getters return these arrays themselves, so callers must treat them as read-only.
     */
    private final int[] zero;
    private final int[] one;
    private final int[] two;
    private final int[] scratch;
    private final int[] inverseU;
    private final int[] inverseV;
    private final int[] highWords;
    private final int[] productWords;
    private final int[] divisorWords;
    private final int[] dividendWords;
    private final int[] expWords;
    private final int[] expWork;

    /**
     * These are the per-step quotient digit estimate and remainder in divideRemainder, overwritten
     * on every step.
     */
    private long quotient;
    private long remainder;

    /**
     * Each number has size words, and top = size - 1 indexes the least significant word.
     */
    private int size;
    private int top;

    public NatModular(int size) {
        this.size = size;
        top = size - 1;
        zero = new int[size];
        one = new int[size];
        two = new int[size];
        one[top] = 1;
        two[top] = 2;
        scratch = new int[size];
        inverseU = new int[size];
        highWords = new int[size];
        // inverseV and productWords are double width; dividendWords has one extra word so that the
        // normalizing shift in divideRemainder has room for bits spilling over the top.
        inverseV = new int[size << 1];
        productWords = new int[size << 1];
        dividendWords = new int[(size << 1) + 1];
        divisorWords = new int[size];
        expWords = new int[size];
        expWork = new int[size];
    }

    public final int[] getZero() {
        return zero;
    }

    public final int[] getOne() {
        return one;
    }

    public final int[] getTwo() {
        return two;
    }

    /**
     * Draws a value strictly between 1 and bound: random words fill only the low words bound
     * needs, clearHighBits cuts to bound's bit length, and draws repeat until 1 < out < bound. For
     * a 40-bit bound, start = size - 2 and each draw keeps 40 bits.
     */
    private void randomize(Random random, int[] bound, int[] out) {
        int bits = bitLength(bound);
        int start = size - ((bits + 31) >>> 5);
        do {
            for (int i = size - 1; i >= start; i--) {
                out[i] = random.nextInt();
            }
            clearHighBits(out, bits);
        } while (compare(out, bound) >= 0 || compare(out, one) <= 0);
    }

    public final int add(int[] left, int[] right, int[] out) {
        long sum = 0;
        for (int index = top; index >= 0; index--) {
            // Words are widened as unsigned with the mask, and the high half of sum carries into
            // the next column. The returned final carry is 0 or 1.
            sum = (sum >>> 32) + (left[index] & 0xffffffffL) + (right[index] & 0xffffffffL);
            out[index] = (int) sum;
        }
        return (int) (sum >>> 32);
    }

    public final int subtract(int[] left, int[] right, int[] out) {
        long borrow = 0;
        for (int index = top; index >= 0; index--) {
            // borrow >> 32 is an arithmetic shift, so a negative column passes -1 into the next
            // column; the return value is 0 or -1.
            borrow = (borrow >> 32) + (left[index] & 0xffffffffL) - (right[index] & 0xffffffffL);
            out[index] = (int) borrow;
        }
        return (int) (borrow >> 32);
    }

    /**
     * Product scanning: column i of the 2·size-word result sums left[i - h]·right[h] over every h
     * with both indices in 0..top. sum keeps the low 32 bits of the column and carry gathers the
     * overflow that seeds the next column. For size 1, out[1] gets the low word of
     * left[0]·right[0] and out[0] the high word.
     */
    public final void multiply(int[] left, int[] right, int[] out) {
        long sum = 0;
        long carry = 0;
        for (int i = (size << 1) - 2; i >= 0; i--) {
            int hiIndex = i > top ? top : i;
            int loIndex = i - hiIndex;
            for (; hiIndex >= loIndex; hiIndex--) {
                sum = (sum & 0xffffffffL) + (left[i - hiIndex] & 0xffffffffL) * (right[hiIndex] & 0xffffffffL);
                carry += sum >>> 32;
            }
            out[i + 1] = (int) sum;
            sum = carry;
            carry >>>= 32;
        }
        out[0] = (int) sum;
    }

    /**
     * Uses the same column scheme, but each cross product x[i-j]·x[j] with j < i-j is added once
     * and the column doubled; for even i, the square of x[i/2] is added after doubling.
     */
    public final void square(int[] x, int[] out) {
        long sum = 0;
        long carry = 0;
        for (int i = (size << 1) - 2; i >= 0; i--) {
            int j = ((i + 1) >>> 1) - 1;
            int lo;
            if ((lo = i - top) < 0) {
                lo = 0;
            }
            long rowCarry = 0;
            long cross = 0;
            for (; j >= lo; j--) {
                cross = (cross & 0xffffffffL) + (x[i - j] & 0xffffffffL) * (x[j] & 0xffffffffL);
                rowCarry += cross >>> 32;
            }
            long col = ((cross & 0xffffffffL) << 1) + carry;
            carry = (rowCarry << 1) + (col >>> 32);
            if ((i & 1) == 0) {
                long sq = x[i >>> 1] & 0xffffffffL;
                col = (col & 0xffffffffL) + sq * sq;
                carry += col >>> 32;
            }
            out[i + 1] = (int) col;
        }
        out[0] = (int) carry;
    }

    public final void invert(int[] x, int[] out) {
        // scratch starts at x halved. Each pass divides the double-width copy in inverseV by
        // scratch, adds the low size words of the quotient to scratch and halves the sum, feeding
        // the add's carry back in as the top bit. The loop stops once the new value is not below
        // the previous value in inverseU, and that previous value is returned.
        shiftLeft(x, 0, 1, scratch);
        ByteArrays.copy(x, inverseU);
        ByteArrays.copy(x, inverseV);
        while (true) {
            divideRemainder(inverseV, scratch, productWords, null);
            System.arraycopy(productWords, size, highWords, 0, size);
            int carry = add(highWords, scratch, scratch);
            shiftLeft(scratch, carry, 1, scratch);
            if (compare(inverseU, scratch) <= 0) {
                break;
            }
            ByteArrays.copy(scratch, inverseU);
        }
        ByteArrays.copy(inverseU, out);
    }

    public final void divideRemainder(int[] dividend, int[] divisor, int[] quotientOut, int[] remainderOut) {
        // This is long division on normalized operands. Both operands are shifted up until the
        // divisor's top word has its high bit set. Each step estimates one quotient word from two
        // dividend words and the divisor's top word, corrects the estimate with the divisor's
        // second word, subtracts quotient times divisor, and adds the divisor back if the result
        // went negative. Either output may be null.
        int divisorLen = ByteArrays.significantWords(divisor);
        ByteArrays.copy(dividend, dividendWords);
        ByteArrays.copy(divisor, divisorWords);
        int offset = size - divisorLen;
        if (quotientOut != null) {
            ByteArrays.copy(zero, quotientOut);
        }
        int normShift;
        // numberOfLeadingZeros returns a word's bit length, so normShift is its count of leading
        // zero bits; a top word of 0x00FF0000 (24 bits) gives a shift of 8, done by shiftRight,
        // which multiplies.
        if ((normShift = 32 - numberOfLeadingZeros(divisorWords[offset])) > 0) {
            shiftRight(dividendWords, normShift, dividendWords);
            shiftRight(divisorWords, normShift, divisorWords);
        }
        int steps = (size << 1) - divisorLen + 1;
        for (int step = 0; step < steps; step++) {
            long pair = ((long) dividendWords[step] << 32) | (dividendWords[step + 1] & 0xffffffffL);
            long divisorTop = divisorWords[offset] & 0xffffffffL;
            long pairCopy = pair;
            if (divisorTop == 1) {
                quotient = pairCopy;
                remainder = 0;
            }
            // The 64-bit pair may be negative as a signed long, so it is halved before dividing
            // and the quotient doubled; the remainder check then adds back the lost one, capped at
            // 0xffffffff.
            quotient = (pairCopy >>> 1) / divisorTop << 1;
            remainder = pairCopy - quotient * divisorTop;
            if (remainder >= divisorTop) {
                remainder -= divisorTop;
                if (quotient < 0xffffffffL) {
                    quotient++;
                }
            }
            if (quotient != 0) {
                // Compares as unsigned by flipping the sign bit. If the estimate times the second
                // divisor word exceeds remainder·2³² plus the next dividend word, the estimate is
                // lowered, and the test repeats once while the remainder still fits 32 bits.
                if (divisorLen > 1 && (quotient >= (1L << 32)
                        || (quotient * (divisorWords[offset + 1] & 0xffffffffL) ^ (1L << 63)) > (((remainder << 32) + (dividendWords[step + 2] & 0xffffffffL)) ^ (1L << 63)))) {
                    quotient--;
                    remainder += divisorWords[offset] & 0xffffffffL;
                    if (remainder < (1L << 32) && (quotient * (divisorWords[offset + 1] & 0xffffffffL) ^ (1L << 63)) > (((remainder << 32) + (dividendWords[step + 2] & 0xffffffffL)) ^ (1L << 63))) {
                        quotient--;
                    }
                }
                // Multiply-and-subtract runs over the divisor's significant words from the low
                // end, with the window ending at dividend index size - offset + step; mulCarry
                // holds the product's high half and bit 63 of borrow marks a borrow.
                long factor = quotient;
                long mulCarry = 0;
                long borrow = 0;
                int col = top;
                int pos = size - offset + step;
                while (col >= offset) {
                    mulCarry = (divisorWords[col] & 0xffffffffL) * factor + (mulCarry >>> 32) + (borrow >>> 63);
                    borrow = (dividendWords[pos] & 0xffffffffL) - (mulCarry & 0xffffffffL);
                    dividendWords[pos] = (int) borrow;
                    col--;
                    pos--;
                }
                long finalBorrow = (dividendWords[pos] & 0xffffffffL) - (mulCarry >>> 32) - (borrow >>> 63);
                dividendWords[pos] = (int) finalBorrow;
                // A negative top word means the estimate was one too large, so the divisor is
                // added back over the same window and the quotient word lowered.
                if (((finalBorrow >= 0) ? 1 : 0) == 0) {
                    long addCarry = 0;
                    int col2 = top;
                    int pos2 = size - offset + step;
                    while (col2 >= offset) {
                        long sum = (dividendWords[pos2] & 0xffffffffL) + (divisorWords[col2] & 0xffffffffL) + addCarry;
                        dividendWords[pos2] = (int) sum;
                        addCarry = sum >>> 32;
                        col2--;
                        pos2--;
                    }
                    dividendWords[pos2] = (int) (dividendWords[pos2] + addCarry);
                    quotient--;
                }
                if (quotientOut != null) {
                    // The index reaches step + divisorLen - 1 = 2·size - 1 on the last step, so
                    // quotientOut must hold 2·size words.
                    quotientOut[step + divisorLen - 1] = (int) quotient;
                }
            }
        }
        if (remainderOut != null) {
            // The remainder is shifted back down by normShift and read from the size words
            // starting at index size + 1.
            if (normShift > 0) {
                shiftLeft(dividendWords, 0, normShift, dividendWords);
            }
            System.arraycopy(dividendWords, size + 1, remainderOut, 0, size);
        }
        // Clears the work buffers so that no operand words stay in them between calls.
        ByteArrays.clear(dividendWords);
        ByteArrays.clear(divisorWords);
    }

    public final void toSignedDigits(int[] x, int digitCount, int[] digits) {
        // Signed-digit recoding with a 5-bit window, least significant digit first. An odd value
        // takes its low five bits w as digit w, or w - 32 when w > 15, and the value is adjusted
        // so those bits become zero; the value is then halved. Example: 23 = 10111 has w = 23,
        // giving digit -9; adding 9 makes 32, and the digits come out as -9, 0, 0, 0, 0, 1, i.e.
        // -9 + 32.
        ByteArrays.copy(x, expWords);
        ByteArrays.copy(zero, expWork);
        int digitIndex = 0;
        while (!equal(expWords, zero)) {
            int low = expWords[top];
            int carry = 0;
            if ((low & 1) == 1) {
                int window;
                if ((window = low & 0x1f) > 15) {
                    digits[digitIndex] = window - 32;
                    expWork[top] = -digits[digitIndex];
                    // Adding 32 - w keeps the value non-negative, and the carry out of the top is
                    // fed back in by the halving shift below.
                    carry = add(expWords, expWork, expWords);
                } else {
                    digits[digitIndex] = window;
                    expWords[top] &= ~0x1f;
                }
            } else {
                digits[digitIndex] = 0;
            }
            shiftLeft(expWords, carry, 1, expWords);
            digitIndex++;
        }
        // Zeroes digits from index size·32 down to the first unwritten one, so digits must hold at
        // least size·32 + 1 entries.
        for (int j = size << 5; j >= digitIndex; j--) {
            digits[j] = 0;
        }
        ByteArrays.clear(expWords);
        ByteArrays.clear(expWork);
    }

    // Miller-Rabin probabilistic primality test with 50 rounds
    public static boolean isPrime(int[] x) {
        int length = x.length;
        int topIndex = x.length - 1;
        // Values of at most two bits are decided directly: 0 and 1 are not prime, and 2 and 3 are.
        if (bitLength(x) <= 2) {
            if (x[topIndex] == 0 || x[topIndex] == 1) {
                return false;
            }
            if (x[topIndex] == 2 || x[topIndex] == 3) {
                return true;
            }
        }
        MontgomeryField field = new MontgomeryField(x);
        NatModular nat = field.getArithmetic();
        int[] xMinusOne = new int[length];
        int[] oddPart = new int[length];
        int[] witness = new int[length];
        int[] power = new int[length];
        nat.subtract(x, nat.one, xMinusOne);
        ByteArrays.copy(xMinusOne, oddPart);
        int shift;
        // Counts the trailing zero bits s of x - 1. s = 0 means x is even and above 3, hence
        // composite. Otherwise d = (x - 1) / 2^s, computed with shiftLeft, which divides.
        for (shift = 0; getBit(oddPart, shift) == 0; shift++) {
        }
        if (shift == 0) {
            return false;
        }
        shiftLeft(oddPart, 0, shift, oddPart);
        Random random = new Random();
        // Each round takes a witness in 2..x-2 and forms power from it and d with
        // field.multiplyPlain. It then squares up to s - 1 times: reaching x - 1 passes the round,
        // while reaching 1 first, or ending away from x - 1, returns false. Example: x = 13 gives
        // x - 1 = 12, s = 2 and d = 3.
        for (int round = 0; round < 50; round++) {
            nat.randomize(random, xMinusOne, witness);
            field.multiplyPlain(witness, oddPart, power);
            if (!equal(power, nat.one) && !equal(power, xMinusOne)) {
                int count = 0;
                while (++count < shift) {
                    if (equal(power, xMinusOne)) {
                        break;
                    }
                    field.square(power, power);
                    if (equal(power, nat.one)) {
                        return false;
                    }
                }
                if (count == shift && !equal(power, xMinusOne)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Moves words toward index 0, the high end, multiplying x by 2^shift and zeroing the vacated
     * low words. It returns the bits pushed out: x[wordShift - 1] for whole-word shifts, otherwise
     * the top bits of x[wordShift]. Example: {0, 0x80000001} shifted by 1 gives {1, 2} and returns
     * 0.
     */
    public static int shiftRight(int[] x, int shift, int[] out) {
        int wordShift = shift >>> 5;
        int result = 0;
        int length;
        int last = (length = x.length) - 1;
        if ((shift & 31) == 0) {
            if (wordShift > 0 && wordShift <= length) {
                result = x[wordShift - 1];
            }
            for (int k = wordShift; k <= last; k++) {
                out[k - wordShift] = x[k];
            }
        } else {
            if (wordShift < length) {
                // >>> -shift relies on Java masking the shift count, so it shifts by 32 - (shift &
                // 31).
                result = x[wordShift] >>> -shift;
            }
            for (int k = wordShift; k < last; k++) {
                out[k - wordShift] = x[k] << shift | x[k + 1] >>> -shift;
            }
            if (wordShift <= last) {
                out[last - wordShift] = x[last] << shift;
            }
        }
        for (int k = last; k > last - wordShift && k > 0; k--) {
            out[k] = 0;
        }
        return result;
    }

    /**
     * Moves words toward the low end, dividing x by 2^shift, while carryIn fills the vacated top
     * bits. Example: {1, 2} with carryIn 1 and shift 1 becomes {0x80000000, 0x80000001}.
     */
    public static void shiftLeft(int[] x, int carryIn, int shift, int[] out) {
        int wordShift = shift >>> 5;
        int length;
        int last = (length = x.length) - 1;
        if ((shift & 31) == 0) {
            for (int k = last - wordShift; k >= 0; k--) {
                out[k + wordShift] = x[k];
            }
            if (wordShift > 0 && wordShift <= length) {
                out[wordShift - 1] = carryIn;
            }
        } else {
            for (int k = last - wordShift; k > 0; k--) {
                out[k + wordShift] = x[k] >>> shift | x[k - 1] << -shift;
            }
            if (wordShift < length) {
                out[wordShift] = x[0] >>> shift | carryIn << -shift;
            }
            if (wordShift > 0) {
                out[wordShift - 1] = carryIn >>> shift;
            }
        }
        // Zeroes the words above the one that received carryIn.
        for (int k = 0; k < wordShift - 1 && k < length; k++) {
            out[k] = 0;
        }
    }

    /**
     * Keeps only the low `bits` bits. When bits is a multiple of 32, 1<<bits is 1, so mask is 0
     * and the word, wholly above the kept bits, is cleared.
     */
    public static void clearHighBits(int[] x, int bits) {
        int topIndex;
        // topIndex is the word holding bit position bits; if bits lies beyond the array, nothing
        // changes. Example: bits 40 and length 4 give topIndex 2 and mask 0xFF, so words 0 and 1
        // are cleared and word 3 is kept.
        if ((topIndex = x.length - (bits >>> 5) - 1) < 0) {
            return;
        }
        int mask = (1 << bits) - 1;
        int topWord = x[topIndex];
        x[topIndex] = topWord & mask;
        for (int k = 0; k < topIndex; k++) {
            x[k] = 0;
        }
    }

    /**
     * The result comes from the first nonzero word at index i: (length - i - 1)·32 plus that
     * word's bit length. An all-zero array gives 0.
     */
    public static int bitLength(int[] x) {
        int length = x.length;
        for (int i = 0; i < length; i++) {
            if (x[i] != 0) {
                return ((x.length - i - 1) << 5) + numberOfLeadingZeros(x[i]);
            }
        }
        return 0;
    }

    /**
     * Returns the bit length of value by binary search over powers of two: 0 for 0, 1 for 1, 8 for
     * 200, and 32 for any negative value, whose sign bit is set.
     */
    public static int numberOfLeadingZeros(int value) {
        if (value < 32768) {
            if (value < 128) {
                if (value < 8) {
                    if (value < 2) {
                        if (value <= 0) {
                            if (value < 0) {
                                return 32;
                            } else {
                                return 0;
                            }
                        } else {
                            return 1;
                        }
                    } else if (value < 4) {
                        return 2;
                    } else {
                        return 3;
                    }
                } else if (value < 32) {
                    if (value < 16) {
                        return 4;
                    } else {
                        return 5;
                    }
                } else if (value < 64) {
                    return 6;
                } else {
                    return 7;
                }
            } else if (value < 2048) {
                if (value < 512) {
                    if (value < 256) {
                        return 8;
                    } else {
                        return 9;
                    }
                } else if (value < 1024) {
                    return 10;
                } else {
                    return 11;
                }
            } else if (value < 8192) {
                if (value < 4096) {
                    return 12;
                } else {
                    return 13;
                }
            } else if (value < 16384) {
                return 14;
            } else {
                return 15;
            }
        } else if (value < 8388608) {
            if (value < 524288) {
                if (value < 131072) {
                    if (value < 65536) {
                        return 16;
                    } else {
                        return 17;
                    }
                } else if (value < 262144) {
                    return 18;
                } else {
                    return 19;
                }
            } else if (value < 2097152) {
                if (value < 1048576) {
                    return 20;
                } else {
                    return 21;
                }
            } else if (value < 4194304) {
                return 22;
            } else {
                return 23;
            }
        } else if (value < 134217728) {
            if (value < 33554432) {
                if (value < 16777216) {
                    return 24;
                } else {
                    return 25;
                }
            } else if (value < 67108864) {
                return 26;
            } else {
                return 27;
            }
        } else if (value < 536870912) {
            if (value < 268435456) {
                return 28;
            } else {
                return 29;
            }
        } else if (value < 1073741824) {
            return 30;
        } else {
            return 31;
        }
    }

    public static int getBit(int[] x, int bit) {
        int wordIndex = bit >>> 5;
        int length = x.length;
        if (bit >= 0 && wordIndex < length) {
            // Bit 0 is the lowest bit of the top word; negative positions and positions past the
            // array read as 0.
            return x[length - 1 - wordIndex] >>> bit & 1;
        } else {
            return 0;
        }
    }

    public static int compare(int[] left, int[] right) {
        // Leading zero words are skipped by their ByteArrays.significantWords count, so arrays of
        // different lengths compare by value. With equal counts, words are compared from the most
        // significant down, as unsigned by flipping the sign bit.
        int leftWords = ByteArrays.significantWords(left);
        int rightWords = ByteArrays.significantWords(right);
        if (leftWords != rightWords) {
            if (leftWords > rightWords) {
                return 1;
            } else {
                return -1;
            }
        }
        int length = left.length;
        int i = left.length - leftWords;
        int j = right.length - rightWords;
        while (i < length) {
            if (left[i] != right[j]) {
                if ((left[i] ^ Integer.MIN_VALUE) > (right[j] ^ Integer.MIN_VALUE)) {
                    return 1;
                } else {
                    return -1;
                }
            }
            i++;
            j++;
        }
        return 0;
    }

    public static boolean equal(int[] left, int[] right) {
        // Uses the same alignment as compare but tests only for equality.
        int leftWords = ByteArrays.significantWords(left);
        int rightWords = ByteArrays.significantWords(right);
        if (leftWords != rightWords) {
            return false;
        }
        int length = left.length;
        int i = left.length - leftWords;
        int j = right.length - rightWords;
        while (i < length) {
            if (left[i] != right[j]) {
                return false;
            }
            i++;
            j++;
        }
        return true;
    }

    public static boolean bytesEqual(byte[] left, byte[] right) {
        if (left.length != right.length) {
            return false;
        }
        for (int i = left.length - 1; i >= 0; i--) {
            if (left[i] != right[i]) {
                return false;
            }
        }
        return true;
    }

    public static int intsHash(int[] x) {
        int hash = 0;
        // Folds words from the last index to the first as hash·31 + word, with int overflow
        // wrapping.
        for (int i = x.length - 1; i >= 0; i--) {
            hash = hash * 31 + x[i];
        }
        return hash;
    }

    public static CurveParameters toKeyParameters(BinaryEcCurve curve) {
        int[] poly = curve.getFieldPoly();
        byte[] xBytes;
        byte[] yBytes;
        byte[] bBytes;
        // Optimal-normal-basis curves encode the base point coordinates and b from their word
        // arrays at ceil(m/8) bytes each, while other curves pass their stored byte forms; a is
        // narrowed to a byte.
        if (curve.isOptimalNormalBasis()) {
            AffinePoint basePoint = curve.getBasePoint();
            long[] xWords = basePoint.getX();
            long[] yWords = basePoint.getY();
            long[] bWords = curve.getCoefficientBWords();
            xBytes = BigIntArrays.toBytes(xWords, poly[0] + 7 >>> 3);
            yBytes = BigIntArrays.toBytes(yWords, poly[0] + 7 >>> 3);
            bBytes = BigIntArrays.toBytes(bWords, poly[0] + 7 >>> 3);
        } else {
            xBytes = curve.getPointX();
            yBytes = curve.getPointY();
            bBytes = curve.getCoefficientB();
        }
        return new CurveParameters(poly, (byte) curve.getCoefficientA(), bBytes, curve.getOrderBytes(), xBytes, yBytes);
    }
}
