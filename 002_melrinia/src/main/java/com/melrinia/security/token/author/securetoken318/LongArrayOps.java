/*
 * Static helpers over unsigned big integers held as long arrays, with the most significant word at
 * index 0 and the least significant at the end. They measure magnitude, compare and hash values
 * while ignoring leading zero words, test and mask bits, shift across word boundaries, and convert
 * to and from big-endian byte arrays. Methods that take a destination write into it instead of
 * allocating. copyPadded and shiftRightWithCarry expect that destination to be at least as long as
 * the source.
 */
package com.melrinia.security.token.author.securetoken318;

import java.math.BigInteger;

public final class LongArrayOps
{
    static {
        BigInteger.valueOf(0L);
    }

    /**
     * Returns the index of the highest set bit plus one, treating the array as unsigned. An empty
     * or all-zero array gives 0.
     */
    public static int bitLength(long[] arr) {
        int index = 0;

        while (true) {
            if (index < arr.length)
            {
                if (arr[index] != 0L) {
                    break;
                }

                index++;
            }
            else
            {
                return 0;
            }
        }

        final long varlong = arr[index];

        // Counts the words below the first nonzero one; each of them adds 64 bits to the result.
        index = arr.length - index - 1;

        // A binary search over powers of two gives the bit length of the top word. A negative word
        // has its top bit set and falls through to 64. Example: {1, 0} gives 1 * 64 + 1 = 65, and
        // {0, 5} gives 0 + 3 = 3.
        return (index << 6) + ((varlong < 2147483648L)
                ? ((varlong < 32768L)
                        ? ((varlong < 128L)
                                ? ((varlong < 8L)
                                        ? ((varlong < 2L) ? ((varlong < 1L) ? ((varlong >= 0) ? 0 : 64) : 1) : ((varlong < 4L) ? 2 : 3))
                                        : ((varlong < 32L) ? ((varlong < 16L) ? 4 : 5) : ((varlong < 64L) ? 6 : 7)))
                                : ((varlong < 2048L)
                                        ? ((varlong < 512L) ? ((varlong < 256L) ? 8 : 9) : ((varlong < 1024L) ? 10 : 11))
                                        : ((varlong < 8192L) ? ((varlong < 4096L) ? 12 : 13) : ((varlong < 16384L) ? 14 : 15))))
                        : ((varlong < 8388608L)
                                ? ((varlong < 524288L)
                                        ? ((varlong < 131072L) ? ((varlong < 65536L) ? 16 : 17) : ((varlong < 262144L) ? 18 : 19))
                                        : ((varlong < 2097152L) ? ((varlong < 1048576L) ? 20 : 21) : ((varlong < 4194304L) ? 22 : 23)))
                                : ((varlong < 134217728L)
                                        ? ((varlong < 33554432L) ? ((varlong < 16777216L) ? 24 : 25) : ((varlong < 67108864L) ? 26 : 27))
                                        : ((varlong < 536870912L) ? ((varlong < 268435456L) ? 28 : 29) : ((varlong < 1073741824L) ? 30 : 31)))))
                : ((varlong < 140737488355328L)
                        ? ((varlong < 549755813888L)
                                ? ((varlong < 34359738368L)
                                        ? ((varlong < 8589934592L) ? ((varlong < 4294967296L) ? 32 : 33) : ((varlong < 17179869184L) ? 34 : 35))
                                        : ((varlong < 137438953472L) ? ((varlong < 68719476736L) ? 36 : 37) : ((varlong < 274877906944L) ? 38 : 39)))
                                : ((varlong < 8796093022208L)
                                        ? ((varlong < 2199023255552L) ? ((varlong < 1099511627776L) ? 40 : 41) : ((varlong < 4398046511104L) ? 42 : 43))
                                        : ((varlong < 35184372088832L) ? ((varlong < 17592186044416L) ? 44 : 45) : ((varlong < 70368744177664L) ? 46 : 47))))
                        : ((varlong < 36028797018963968L)
                                ? ((varlong < 2251799813685248L)
                                        ? ((varlong < 562949953421312L) ? ((varlong < 281474976710656L) ? 48 : 49) : ((varlong < 1125899906842624L) ? 50 : 51))
                                        : ((varlong < 9007199254740992L) ? ((varlong < 4503599627370496L) ? 52 : 53) : ((varlong < 18014398509481984L) ? 54 : 55)))
                                : ((varlong < 576460752303423488L)
                                        ? ((varlong < 144115188075855872L) ? ((varlong < 72057594037927936L) ? 56 : 57) : ((varlong < 288230376151711744L) ? 58 : 59))
                                        : ((varlong < 2305843009213693952L) ? ((varlong < 1152921504606846976L) ? 60 : 61) : ((varlong < 4611686018427387904L) ? 62 : 63))))));
    }

    /**
     * Keeps only the low dlen bits of the value, in place. The shift count is taken mod 64. For
     * dlen 70 on a 3-word array, dst is 1: that word keeps its low 6 bits and word 0 is cleared.
     * For dlen 64 the mask is 0, so only the last word survives. If dlen reaches past the whole
     * array, nothing changes.
     */
    public static void maskLowBits(long[] arr, int dlen) {

        int dst = arr.length - (dlen >>> 6) - 1;

        if (dst >= 0) {
            arr[dst] &= ((1L << dlen) - 1L);

            for (int idx = 0; idx < dst; idx++) {
                arr[idx] = 0L;
            }
        }
    }

    private static int significantLength(long[] arr)
    {
        int left = 0;
        int len = arr.length;

        // Scans from the front but stops at the last word, so a nonempty all-zero array counts as
        // 1 word. Example: {0, 0, 7} stops at left 2 and gives 3 - 2 = 1.
        for (left = 0, len = arr.length - 1; (left < len) && (arr[left] == 0L); left++);

        return (len + 1) - left;
    }

    /**
     * Compares unsigned values however many leading zero words either array carries, so {0, 5}
     * equals {5}.
     */
    public static boolean equalMagnitude(long[] mag1, long[] mag2)
    {
        int len1 = significantLength(mag1);
        int len2 = significantLength(mag2);

        if (len1 != len2) {
            return false;
        }

        int limit = mag1.length;
        int i1 = mag1.length - len1;
        int i2 = mag2.length - len2;

        // i1 and i2 start at each array's first significant word and advance together. Equal
        // significant lengths keep them in step up to the end of both arrays.
        for (; i1 < limit; i2++) {
            if (mag1[i1] != mag2[i2]) {
                return false;
            }

            i1++;
        }

        return true;
    }

    /**
     * Moves words toward index 0 and shifts bits with << amount, so the value is multiplied by
     * 2^amount within dst's width. The return value holds bits pushed past the top. For whole-word
     * shifts it is the least significant dropped word; otherwise it is the top amount mod 64 bits
     * of data[wordShift].
     */
    public static long shiftRightWithCarry(final long[] data, final int amount, final long[] dst)
    {
        final int wordCount = data.length;
        final int wordShift = amount >>> 6;
        final int lastIndex = wordCount - 1;
        long shedBits = 0L;

        // Whole-word shifts need this plain copy. In the general branch, -amount would shift by 0
        // and OR whole neighbouring words together.
        if ((amount & 0x3F) == 0) {

            if ((wordShift > 0) && (wordShift <= wordCount))
            {
                // Read before copying so the value survives when dst is the same array as data.
                shedBits = data[wordShift - 1];
            }

            int k;

            for (k = wordShift; k <= lastIndex; k++) {
                dst[(k - wordShift)] = data[k];
            }

        } else
        {
            if (wordShift < wordCount) {
                // -amount shifts right by 64 minus amount mod 64. For amount 4 this keeps the top
                // 4 bits of data[wordShift].
                shedBits = (data[wordShift] >>> -amount);
            }

            int k;
            // Each output word combines its source word shifted up with the top bits of the next
            // word. Writes land at k - wordShift and never overtake indices still to be read, so
            // dst may be data.
            for (k = wordShift; k < lastIndex; k++) {
                dst[(k - wordShift)] = (data[k] << amount | data[k + 1] >>> -amount);
            }

            if (wordShift <= lastIndex) {
                // The last word has no lower neighbour, so zeros enter from below.
                dst[(lastIndex - wordShift)] = (data[lastIndex] << amount);
            }
        }

        // Clears the low wordShift words. The k > 0 test means index 0 is never cleared here.
        for (int k = lastIndex; (k > lastIndex - wordShift) && (k > 0) /* k might go below zero if wordShift >= wordCount */; k--)	{
            dst[k] = 0L;
        }

        return shedBits;
    }

    /**
     * Bit 0 is the low bit of the last word. For number 65 the word is arr[len - 2], and >>> uses
     * 65 mod 64 = 1. A negative or out-of-range number gives 0.
     */
    public static int testBit(long[] arr, int number)
    {
        int wordIndex = number >>> 6;
        int len = arr.length;

        if ((number >= 0) && (wordIndex < len)) {
            long word = arr[(len - 1 - wordIndex)];
            int shifted = (int)(word >>> number);

            return shifted & 0x1;
        }
        return 0;
    }

    /**
     * Writes the value big-endian into exactly octets bytes. High bits that do not fit are
     * dropped, and unused front bytes are zero.
     */
    public static byte[] toBytes(final long[] data, final int octets)
    {
        final byte[] dst = new byte[octets];

        int srcVal;
        int dstn;

        // Copies whole words from the least significant end while at least 8 bytes remain. It
        // stops before word 0 so the next loop can take that word.
        for (srcVal = data.length - 1, dstn = dst.length - 1;
             srcVal > 0 && dstn >= 7;
             dstn -= 8)
        {
            long value = data[srcVal--];

            dst[dstn] = (byte)value;
            dst[dstn - 1] = (byte)(value >>> 8);
            dst[dstn - 2] = (byte)(value >>> 16);
            dst[dstn - 3] = (byte)(value >>> 24);
            dst[dstn - 4] = (byte)(value >>> 32);
            dst[dstn - 5] = (byte)(value >>> 40);
            dst[dstn - 6] = (byte)(value >>> 48);
            dst[dstn - 7] = (byte)(value >>> 56);
        }

        // Fills the remaining front bytes from data[srcVal], low byte first. Example: two words
        // into 10 bytes puts word 1 in bytes 2 to 9 and the low 16 bits of word 0 in bytes 0 and
        // 1. data must hold at least one word when octets is positive.
        for (int shift = 0; dstn >= 0 && shift < 64; shift += 8) {
            dst[dstn--] = (byte)(data[srcVal] >>> shift);
        }

        while (dstn >= 0) {
            dst[dstn--] = 0;
        }

        return dst;
    }

    /**
     * Reads big-endian bytes into words, with the last byte in the low end of the last word. The
     * result is at least atLeastLen words long and always long enough for the bytes after any
     * leading zeros.
     */
    public static long[] fromBytes(final byte[] data, final int atLeastLen)
    {
        int src;
        int srcLimit;
        for (src = 0, srcLimit = data.length;
             src < srcLimit && data[src] == 0;
             src++) {

        }

        int iL = srcLimit - src;
        // Rounds the significant byte count up to whole words, so 3 bytes need 1 word and 9 bytes
        // need 2.
        int outLength = iL + 7 >>> 3;

        final long[] dst = new long[atLeastLen > outLength ? atLeastLen : outLength];

        int iDst;

        src = data.length - 1;
        // Packs 8 bytes per word while more than 8 remain, leaving 1 to 8 bytes for a partial top
        // word.
        for (iDst = dst.length - 1; src >= 8 && iDst >= 0; src -= 8)
        {
            dst[iDst--] = ((data[src] & 255)
                    | ((data[(src - 1)] & 255) << 8)
                    | ((data[(src - 2)] & 255) << 16)
                    | ((data[(src - 3)] & 255L) << 24)
                    | ((data[(src - 4)] & 255L) << 32)
                    | ((data[(src - 5)] & 255L) << 40)
                    | ((data[(src - 6)] & 255L) << 48)
                    | ((data[(src - 7)] & 255L) << 56));
        }

        // Clears the untouched front words and ORs the leftover bytes into dst[iDst]. Example:
        // bytes {1, 2, 3} with atLeastLen 2 give {0, 66051}.
        if (iDst >= 0)
        {
            int shift = 0;

            int right;
            for (right = 0; right <= iDst; right++)
            {
                dst[right] = 0L;
            }

            for (; src >= 0; shift += 8) {
                dst[iDst] |= ((data[src] & 255L) << shift);
                src--;
            }
        }
        return dst;
    }

    /**
     * Splits each word into its high and low int, high first, and folds all ints from the last to
     * the first with multiplier 31. Example: {5} gives ints {0, 5} and a hash of 5 * 31 + 0 = 155.
     * An empty array gives 0.
     */
    public static int hashLongs(final long[] longs)
    {
        int[] ints = new int[longs.length << 1];
        int longIndex = longs.length - 1;
        int iDst = ints.length - 1;

        // Handles every word except index 0, which the next loop takes so its halves fill whatever
        // ints remain at the front.
        while (longIndex > 0 && iDst > 0) {
            long word = longs[longIndex--];

            ints[iDst--] = ((int)word);
            ints[iDst--] = ((int)(word >>> 32));
        }

        for (int shift = 0; iDst >= 0 && shift < 64; shift += 32) {
            ints[iDst--] = ((int)(longs[longIndex] >>> shift));
        }

        while (iDst >= 0)
        {
            ints[iDst--] = 0;
        }

        int hash = 0;

        for (int i = ints.length - 1; i >= 0; i--) {

            hash *= 31;
            hash += ints[i];
        }

        return hash;
    }

    /**
     * Right-aligns source in target and zeroes the words in front of it, so the numeric value is
     * kept. target must be at least as long as source.
     */
    public static void copyPadded(long[] source, long[] target)
    {
        int sourceLen = source.length;
        int offset = target.length - sourceLen;

        for (int idx = 0; idx < offset; idx++)

        {
            target[idx] = 0L;
        }

        System.arraycopy(source, 0, target, offset, sourceLen);
    }
}
