package com.melrinia.security.token.melrinia.integra;

import java.math.BigInteger;

/**
 * This class provides low level manipulations with {@link BigInteger}'s internal data represented
 * with {@code long[]}.
 */
public final class BigIntArrays {

    static {
        BigInteger.valueOf(0L);
    }

    /**
     * Returns the number of bits required to represent a number.
     *
     * @param digits the array containing number
     * @return the number of bits needed
     */
    public static int bitLength(long[] digits) {
        // Index 0 holds the most significant word. The first nonzero word from the front decides
        // the length, and leading zero words are ignored.
        int i;
        // Note zero always has zero bit length
        for (i=0; i<digits.length; i++) {
            if (digits[i] != 0) {
                break;
            }
        }

        // An empty array or an all-zero array has bit length 0.
        if (i == digits.length) {
            return 0;
        }

        long digit = digits[i];
        int result = 0;
        if (digit < 2147483648L) {
            if (digit < 128L) {
                if (digit < 8L) {
                    if (digit < 2L) {
                        if (digit < 1L) {
                            // A negative word has its top bit set, so it counts as the full 64
                            // bits.
                            result = (digit < 0L) ? 64 : 0;
                        } else {
                            result = 1;
                        }
                    } else {
                        if (digit < 4L) {
                            result = 2;
                        } else {
                            result = 3;
                        }
                    }
                } else {
                    if (digit < 32L) {
                        if (digit < 16L) {
                            result = 4;
                        } else {
                            result = 5;
                        }
                    } else {
                        if (digit < 64L) {
                            result = 6;
                        } else {
                            result = 7;
                        }
                    }
                }
            } else {
                if (digit < 32768L) {
                    if (digit < 2048L) {
                        if (digit < 512L) {
                            if (digit < 256L) {
                                result = 8;
                            } else {
                                result = 9;
                            }
                        } else {
                            if (digit < 1024L) {
                                result = 10;
                            } else {
                                result = 11;
                            }
                        }
                    } else {
                        if (digit < 8192L) {
                            if (digit < 4096L) {
                                result = 12;
                            } else {
                                result = 13;
                            }
                        } else {
                            if (digit < 16384L) {
                                result = 14;
                            } else {
                                result = 15;
                            }
                        }
                    }
                } else {
                    if (digit < 8388608L) {
                        if (digit < 524288L) {
                            if (digit < 131072L) {
                                if (digit < 65536L) {
                                    result = 16;
                                } else {
                                    result = 17;
                                }
                            } else {
                                if (digit < 262144L) {
                                    result = 18;
                                } else {
                                    result = 19;
                                }
                            }
                        } else {
                            if (digit < 2097152L) {
                                if (digit < 1048576L) {
                                    result = 20;
                                } else {
                                    result = 21;
                                }
                            } else {
                                if (digit < 4194304L) {
                                    result = 22;
                                } else {
                                    result = 23;
                                }
                            }
                        }
                    } else {
                        if (digit < 134217728L) {
                            if (digit < 33554432L) {
                                if (digit < 16777216L) {
                                    result = 24;
                                } else {
                                    result = 25;
                                }
                            } else {
                                if (digit < 67108864L) {
                                    result = 26;
                                } else {
                                    result = 27;
                                }
                            }
                        } else {
                            if (digit < 536870912L) {
                                if (digit < 268435456L) {
                                    result = 28;
                                } else {
                                    result = 29;
                                }
                            } else {
                                if (digit < 1073741824L) {
                                    result = 30;
                                } else {
                                    result = 31;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            if (digit < 140737488355328L) {
                if (digit < 549755813888L) {
                    if (digit < 34359738368L) {
                        if (digit < 8589934592L) {
                            if (digit < 4294967296L) {
                                result = 32;
                            } else {
                                result = 33;
                            }
                        } else {
                            if (digit < 17179869184L) {
                                result = 34;
                            } else {
                                result = 35;
                            }
                        }
                    } else {
                        if (digit < 137438953472L) {
                            if (digit < 68719476736L) {
                                result = 36;
                            } else {
                                result = 37;
                            }
                        } else {
                            if (digit < 274877906944L) {
                                result = 38;
                            } else {
                                result = 39;
                            }
                        }
                    }
                } else {
                    if (digit < 8796093022208L) {
                        if (digit < 2199023255552L) {
                            if (digit < 1099511627776L) {
                                result = 40;
                            } else {
                                result = 41;
                            }
                        } else {
                            if (digit < 4398046511104L) {
                                result = 42;
                            } else {
                                result = 43;
                            }
                        }
                    } else {
                        if (digit < 35184372088832L) {
                            if (digit < 17592186044416L) {
                                result = 44;
                            } else {
                                result = 45;
                            }
                        } else {
                            if (digit < 70368744177664L) {
                                result = 46;
                            } else {
                                result = 47;
                            }
                        }
                    }
                }
            } else {
                if (digit < 36028797018963968L) {
                    if (digit < 2251799813685248L) {
                        if (digit < 562949953421312L) {
                            if (digit < 281474976710656L) {
                                result = 48;
                            } else {
                                result = 49;
                            }
                        } else {
                            if (digit < 1125899906842624L) {
                                result = 50;
                            } else {
                                result = 51;
                            }
                        }
                    } else {
                        if (digit < 9007199254740992L) {
                            if (digit < 4503599627370496L) {
                                result = 52;
                            } else {
                                result = 53;
                            }
                        } else {
                            if (digit < 18014398509481984L) {
                                result = 54;
                            } else {
                                result = 55;
                            }
                        }
                    }
                } else {
                    if (digit < 576460752303423488L) {
                        if (digit < 144115188075855872L) {
                            if (digit < 72057594037927936L) {
                                result = 56;
                            } else {
                                result = 57;
                            }
                        } else {
                            if (digit < 288230376151711744L) {
                                result = 58;
                            } else {
                                result = 59;
                            }
                        }
                    } else {
                        if (digit < 2305843009213693952L) {
                            if (digit < 1152921504606846976L) {
                                result = 60;
                            } else {
                                result = 61;
                            }
                        } else {
                            if (digit < 4611686018427387904L) {
                                result = 62;
                            } else {
                                result = 63;
                            }
                        }
                    }
                }
            }
        }

        // The result counts every word below the first nonzero one as a full 64 bits. For example,
        // {0, 5} skips word 0, takes 3 bits from 5, and adds (2 - 1 - 1) * 64 to give 3.
        return (digits.length - i - 1)*64 + result;
    }


    /**
     * Truncates the given {@code array} of 64bit {@code words} as if it was BigInteger
     * (little-endian longs) to the given number of {@code bits},
     * so that all words beyond {@code bits} are zeroed.
     *
     * @param words input and output
     * @param bits size to truncate to
     */
    public static void truncate(long[] words, int bits) {
        // Words are counted from the end, where the least significant word lives. For example,
        // bits = 70 in a 3-word array gives wordNumber 1 and n = 1.
        final int wordNumber = (bits >>> 6);
        int n = (words.length - wordNumber - 1);
        // If bits reaches past the array length, nothing is cut and the array is left unchanged.
        if (n < 0) {
            return;
        }
        // Java uses only the low 6 bits of a long shift count. For bits = 70, the mask is (1L <<
        // 6) - 1 = 63, which keeps the low 6 bits of the partial word.
        final long mask = (1L << bits) - 1;
        words[n] &= mask;
        // Every word before n is more significant than the cut, so it is cleared.
        for ( int i = 0; i < n; i++ ) {
            words[i] = 0;
        }
    }

    private static int effectiveLength(long[] digits) {
        int i;
        final int n_1 = digits.length - 1;
        // strip leading zeroes
        for (i=0; (i<n_1) && (digits[i] == 0); i++);

        return n_1+1-i;
    }

    /**
     * Compares two arrays of longs as if they were BigIntegers. Ignores leading zeroes.
     *
     * @param digits1
     * @param digits2
     * @return true if digits1 equal in value to digits2
     */
    public static boolean equalValues(long[] digits1, long[] digits2) {
        final int n1 = effectiveLength(digits1);
        final int n2 = effectiveLength(digits2);
        if (n1 != n2) {
            return false;
        } else {
            final int end = digits1.length;
            // Each array may carry a different number of leading zero words, so the comparison
            // starts at each array's first significant word. For example, {0, 7} and {7} both have
            // effective length 1.
            int i = digits1.length - n1;
            int j = digits2.length - n2;
            while (i < end) {
                if (digits1[i] != digits2[j]) {
                    return false;
                }
                i++;
                j++;
            }
            return true;
        }
    }

    /**
     * Shifts the word array left and writes result into the given word array, returns leftover part.
     * If {@code shiftBits} equals 0 then result is equal to argument and 0 is returned.
     *
     * @param words word array to shift
     * @param shiftBits bits to shift
     * @param result output
     * @return The leftover bits that did not fit into result array.
     */
    public static long shiftLeftInto(long[] words, int shiftBits, long[] result) {
        final int wordShift = (shiftBits >>> 6);
        long leftover = 0;
        final int n = words.length;
        final int m = n - 1;
        // When the shift is a multiple of 64, whole words move and no bits cross a word boundary.
        if ((shiftBits & 63) == 0) { // shift is aligned
            if ((wordShift > 0) && (wordShift <= n)) {
                // The word just above the shifted range is the one that falls out of the array. It
                // is returned as the leftover.
                leftover = words[wordShift - 1];
            }
            for (int i = wordShift; i <= m; i++) {
                result[i - wordShift] = words[i];
            }
        } else { // not aligned
            if (wordShift < n) {
                // A long shift by -shiftBits is a shift by 64 - (shiftBits mod 64). For shiftBits
                // = 8, this returns the top 8 bits of the word being pushed out.
                leftover = (words[wordShift] >>> -shiftBits);
            }
            for (int i = wordShift; i < m; i++) {
                // Each output word joins its own shifted bits with the high bits of the next, less
                // significant word.
                result[i - wordShift] = (words[i] << shiftBits) | (words[i + 1] >>> -shiftBits);
            }
            if (wordShift <= m) {
                result[m - wordShift] = (words[m] << shiftBits);
            }
        }
        // The low wordShift words of the result are cleared, because the shift moved zeros into
        // them. result must be at least as long as words.
        for (int i = m; i > m - wordShift && i > 0; i--) {
            result[i] = 0;
        }
        return leftover;
    }

    /**
     * Returns value of specified bit, as if {@code words} was BigInteger
     *
     * @param words array of longs
     * @param bitIndex index of bit as it was a BigInteger
     * @return the bit value, 0 or 1
     */
    public static int testBit(long[] words, int bitIndex) {
        int offset = bitIndex >>> 6;
        final int n = words.length;
        // A negative index, or a bit above the array length, reads as 0.
        if ((bitIndex < 0) || (offset >= n)) {
            return 0;
        } else {
            // The shift uses only the low 6 bits of bitIndex, so it selects the bit inside the
            // chosen word.
            return (int)(words[n - 1 - offset] >>> bitIndex) & 1;
        }
    }

    /**
     * Converts the given array of {@code longs} to a big-endian byte array of the given
     * {@code minLength}, padding the leading bytes with zeroes.
     *
     * @param words the number's words
     * @param minLength length of result
     * @return the bytes
     */
    public static byte[] toBytes(long[] words, int minLength) {
        byte[] byteArray = new byte[minLength];
        final byte[] a = byteArray;
        final long[] ma = words;
        // Bytes are filled from the end. The least significant word becomes the last 8 bytes.
        int byteIndex = a.length - 1;
        int wordIndex = ma.length - 1;
        long bits;
        // The loop writes whole words only while 8 bytes still fit and a word other than word 0
        // remains. If minLength is too small, the most significant data is dropped.
        while( wordIndex > 0 && byteIndex >= 7) {
            bits = ma[wordIndex--];
            a[byteIndex--] = (byte)bits;
            a[byteIndex--] = (byte)(bits>>>8);
            a[byteIndex--] = (byte)(bits>>>16);
            a[byteIndex--] = (byte)(bits>>>24);
            a[byteIndex--] = (byte)(bits>>>32);
            a[byteIndex--] = (byte)(bits>>>40);
            a[byteIndex--] = (byte)(bits>>>48);
            a[byteIndex--] = (byte)(bits>>>56);
        }
        // Word 0, or a word that only partly fits, is written low byte first until the output is
        // full. words must not be empty, because ma[wordIndex] is read here.
        for (int shift = 0; byteIndex >= 0 && shift < (Long.SIZE); shift += Byte.SIZE) {
            a[byteIndex--] = (byte) (ma[wordIndex] >>> shift);
        }
        // Null the rest of array
        while (byteIndex >= 0) {
            a[byteIndex] = 0;
            byteIndex--;
        }
        return byteArray;
    }

    /**
     * Converts an array of bytes to an array of {@code long}.
     * Assumes bytes are represented as unsigned big-endian byte array.
     * If {@code minLength} is greater than bytes length then output array
     * will be {@code minLength} long, otherwize converts all the bytes
     * ignoring leading zeroes.
     *
     * @param bytes bytes to convert
     * @param minLength minimum length of output array
     * @return the longs
     */
    public static long[] fromBytes(byte[] bytes, int minLength) {
        final int len = bytes.length;
        int startIndex = 0;
        // Skip leading zeroes
        while (startIndex < len) {
            if (bytes[startIndex] != 0) {
                break;
            } else {
                startIndex++;
            }
        }
        // s counts the significant bytes. For example, 9 significant bytes give (9 + 7) >>> 3 = 2
        // longs.
        final int s = len - startIndex;
        final int requiredLongs = (s + 7) >>> 3;
        long digits[] = new long[minLength > requiredLongs ? minLength : requiredLongs];
        bytesToLongs(bytes, digits);
        return digits;
    }


    /**
     * Converts the given array of bytes to {@code long[]} and writes
     * into specified current values of {@code output} array are not preserved,
     * so it returns exactly same bits as the given array.
     *
     * @param bytes input
     * @param output outut
     */
    public static void bytesToLongs(byte[] bytes, long[] output) {
        int outputIndex = output.length - 1;
        final int last = bytes.length - 1;
        int currentByte = last;
        // The loop only takes a full group while at least 9 bytes remain, so the last group of 1
        // to 8 bytes always goes to the tail code below.
        while (currentByte >= 8 && outputIndex >= 0) {
            output[outputIndex--] =
                bytes[currentByte] & 0xFF |
                (bytes[currentByte - 1] & 0xFF) << 8 |
                (bytes[currentByte - 2] & 0xFF) << 16 |
                (bytes[currentByte - 3] & 0xFFL) << 24 |
                (bytes[currentByte - 4] & 0xFFL) << 32 |
                (bytes[currentByte - 5] & 0xFFL) << 40 |
                (bytes[currentByte - 6] & 0xFFL) << 48 |
                (bytes[currentByte - 7] & 0xFFL) << 56;
            currentByte = currentByte - 8;
        }
        // Leftover bytes are packed into the current word, least significant byte first. All
        // higher words are zeroed so the output holds only the input's value.
        if (outputIndex >= 0) {
            // Zeroize this
            for (int i = 0; i <= outputIndex; i++) {
                output[i] = 0;
            }
            int shift = 0;
            while (currentByte >= 0) {
                output[outputIndex] = output[outputIndex] |
                (bytes[currentByte]&0xFFL) << (shift);
                currentByte--;
                shift += 8;
            }
        }
    }


    /**
     * Converts the given array of longs to int array and writes
     * into specified current values of {@code ints} array are not preserved,
     * so it returns exactly same bits as the given array.
     *
     * @param longs input
     * @param ints output
     */
    public static void longsToInts(long[] longs, int[] ints) {
        int i = ints.length - 1;
        int j = longs.length - 1;
        // Whole longs are split into two ints only while at least two output slots remain and a
        // long other than longs[0] remains. The low half goes into the later slot.
        while (j > 0 && i > 0) {
            long digit = longs[j--];
            ints[i--] = (int)digit;
            ints[i--] = (int)((digit >>> 32));
        }
        // longs[0], or a long that only partly fits, is written low half first. Any ints still
        // unfilled are then cleared.
        for (int shift = 0; i >= 0 && shift < Long.SIZE ; shift += Integer.SIZE) {
            ints[i--] = (int)(longs[j] >>> shift);
        }
        // zeroize remaining bits
        while (i >= 0) {
            ints[i--] = 0;
        }
    }


    /**
     * Converts the given array of ints to long array and writes
     * into specified current values of {@code longs} array are not preserved,
     * so it returns exactly same bits as the given array.
     *
     * @param ints input
     * @param longs output
     */
    public static void intsToLongs(int[] ints, long[] longs) {
        int i = longs.length - 1;
        int j = ints.length - 1;
        // This pairs two ints into one long only while at least three ints remain. The last one or
        // two ints are merged below.
        while (j >= 2 && i >= 0) {
            longs[i--] = ints[j] & 0xFFFFFFFFL | (long)ints[j - 1] << 32;
            j -= 2;
        }
        if (i >= 0) {
            // Zeroize this
            for (int k = 0; k <= i; k++) {
                longs[k] = 0;
            }

            int shift = 0;

            // Remaining ints fill the current long, least significant first, so two leftover ints
            // form one full long.
            while (j >= 0) {
                longs[i] = longs[i] |
                (ints[j]&0xFFFFFFFFL) << (shift);
                j--;
                shift += 32;
            }
        }
    }

    /**
     * This hashes the value as an int array twice the length, using the recurrence h = 31*h +
     * word. The least significant int is taken first.
     */
    public static int computeHash(long[] digits) {
        int[] words = new int[digits.length << 1];
        longsToInts(digits, words);
        int h = 0;
        for (int i = words.length - 1; i >= words.length - (effectiveLength(digits) << 1); i--) {
            h = 31*h + words[i];
        }
        return h;
    }

    /**
     * This copies from into the tail of to and zeros the leading words, which keeps the numeric
     * value. If to is shorter than from, the offset is negative and the copy throws.
     */
    public static void copyAligned(long[] from, long[] to) {
        int a = from.length;
        int offset = to.length - a;
        for (int i = 0; i < offset; i++) {
            to[i] = 0;
        }
        System.arraycopy(from, 0, to, offset, a);
    }
}
