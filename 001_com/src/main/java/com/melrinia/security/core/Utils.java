package com.melrinia.security.core;

public final class Utils {

    public static int byte2int(byte[] b, int offset) {
        // Little-endian read; the top byte is not masked, so its sign fills the upper bits exactly
        // as intended.
        return b[offset++] & 0xff | (b[offset++] & 0xff) << 8 | (b[offset++] & 0xff) << 16 | b[offset] << 24;
    }

    public static void int2byte(int i, byte[] b, int offset) {
        b[offset] = (byte) i;
        b[offset + 1] = (byte) (i >> 8);
        b[offset + 2] = (byte) (i >> 16);
        b[offset + 3] = (byte) (i >> 24);
    }

    public static byte[] int2byteLE(int value) {
        byte[] res = new byte[4];
        for (int i = 0; i < res.length; i++) {
            // Despite the name, the output is big-endian, so for example 0x12345678 gives bytes
            // 0x12, 0x34, 0x56, 0x78.
            res[i] = (byte) (value >>> 8 * (3 - i));
        }
        return res;
    }

    public static byte[] long2byteLE(long value) {
        byte[] res = new byte[8];
        for (int i = 0; i < res.length; i++) {
            // Despite the name, the output is big-endian: res[0] is the most significant byte.
            res[i] = (byte) (value >>> (8 * 8) - (i + 1) * 8);
        }

        return res;
    }

    public static int getWidthByOptLevel(int optLevel) {

        // Levels 1 to 20 map to level + 1; 0 and anything above 20 give 0, and negative levels are
        // passed through to the sum.
        if (optLevel == 0 || optLevel > 20) {
            return 0;
        }

        return optLevel + 1;
    }

    /**
     * Right-aligns src in dst and zeroes the leading words; dst must be at least as long as src.
     */
    public static void copy(int[] src, int[] dst) {
        int size = src.length;
        int dstIndex = dst.length - size;

        for (int i = 0; i < dstIndex; i++) {
            dst[i] = 0;
        }

        System.arraycopy(src, 0, dst, dstIndex, size);
    }

    public static long[] copy(long[] src) {
        int size = src.length;
        long[] dst = new long[size];
        System.arraycopy(src, 0, dst, 0, size);
        return dst;
    }

    public static int[] copy(int[] src) {
        int size = src.length;
        int[] dst = new int[size];
        System.arraycopy(src, 0, dst, 0, size);
        return dst;
    }

    public static byte[] copy(byte[] src) {
        int size = src.length;
        byte[] dst = new byte[size];
        System.arraycopy(src, 0, dst, 0, size);
        return dst;
    }

    /**
     * Returns a big-endian array of bytes of length <code>length</code>,
     * that represents the same number as the input array <code>num</code>
     * (big-endian). If the size of the input array is less than
     * <code>length</code>, it will be padded with leading zeros.
     */
    public static byte[] justifyArray(byte[] num, int length) {
        int i = 0;
        while (i < num.length && num[i] == 0) {
            i++;
        }
        byte[] res = new byte[length];
        // Leading zero bytes are skipped, so a longer input still fits as long as its significant
        // bytes number no more than length.
        System.arraycopy(num, i, res, length - num.length + i,
                num.length - i);
        return res;
    }

    /**
     * Returns a big-endian array of bytes of length <code>n</code> that
     * represents this integer
     */
    public static byte[] toByteArray(int[] value, int n) {
        byte[] arr = new byte[n];
        toByteArray(value, arr);
        return arr;
    }

    /**
     * Writes integer to a big-endian byte array of arbitrary size.
     *
     */
    public static void toByteArray(int[] value, byte[] res) {
        int resIndex = res.length - 1;
        int intValIndex = value.length - 1;
        int intVal;

        // Copies whole words from the least significant end while at least 4 output bytes remain;
        // value[0] is left for the byte loop.
        while (intValIndex > 0 && resIndex >= 3) {
            intVal = value[intValIndex--];
            res[resIndex--] = (byte) (intVal);
            res[resIndex--] = (byte) (intVal >>> 8);
            res[resIndex--] = (byte) (intVal >>> 16);
            res[resIndex--] = (byte) (intVal >> 24);
        }

        int shift = 0;
        // The last word fills up to 4 remaining bytes, least significant first; any bytes left
        // after that are zeroed.
        while (resIndex >= 0 && shift < 32) {
            res[resIndex--] = (byte) (value[intValIndex] >>> shift);
            shift += 8;
        }

        while (resIndex >= 0) {
            res[resIndex--] = 0;
        }
    }

    /**
     * Converts a big-endian byte array to an integer. Big-endian means that
     * most significant byte of the number is at the beginning of the given
     * array.
     *
     * If <code>arr.length</code> is less then <code>size</code>, the result
     * filled up with zeros.
     * @param arr byte array, assumed to be big-endian
     * @param size requested size of integer array.
     * @return obtained integer with size at least <code>size</code>.
     */
    public static int[] fromByteArray(byte[] arr, int size) {
        int i = 0;
        int arrSize = arr.length;

        while (i < arrSize && arr[i] == 0) {
            i++;
        }

        // Word count is the significant byte count rounded up; for example 5 bytes give 2 words.
        int intSize = (arrSize - i + 3) >>> 2;

        if (size > intSize) {
            intSize = size;
        }

        int[] res = new int[intSize];

        fromByteArray(arr, res);
        return res;
    }

    /**
     * Writes a big-endian byte array into an existing integer array.
     *
     * If <code>bi</code> is longer than needed, the rest is zero-filled. If
     * it is shorter, the most significant bytes of the array are ignored.
     * @param val new value as big-endian byte array.
     * @param bi destination integer array.
     */
    public static void fromByteArray(byte[] val, int[] bi) {

        int biValIndex = bi.length - 1;
        int valIndex = val.length - 1;

        // Stops at valIndex 4, not 3, so 4 or fewer leftover bytes go through the shift loop
        // below.
        while (valIndex >= 4 && biValIndex >= 0) {
            bi[biValIndex--] = val[valIndex] & 0xff | (val[valIndex - 1] & 0xff) << 8 | (val[valIndex - 2] & 0xff) << 16 | (val[valIndex - 3] & 0xff) << 24;
            valIndex -= 4;
        }

        if (biValIndex >= 0) {

            for (int i = 0; i <= biValIndex; i++) {
                bi[i] = 0;
            }

            int shift = 0;
            while (valIndex >= 0) {
                bi[biValIndex] |= (val[valIndex--] & 0xff) << shift;
                shift += 8;
            }
        }
    }

    public static int wordLength(int[] src) {
        int i = 0;
        int n = src.length - 1;
        // Counts words after leading zeros, but never reports less than 1.
        while (i < n && src[i] == 0) {
            i++;
        }
        return n + 1 - i;
    }

    public static int byteLength(byte[] num) {
        int i = 0;
        int n = num.length - 1;
        while (i < n && num[i] == 0) {
            i++;
        }

        return n + 1 - i;
    }

    public static void clean(long[] arr) {

        if (arr != null) {
            for (int i = arr.length - 1; i >= 0; arr[i--] = 0);
        }
    }

    public static void clean(int[] arr) {

        if (arr != null) {
            for (int i = arr.length - 1; i >= 0; arr[i--] = 0);
        }
    }

    public static void clean(byte[] arr) {

        if (arr != null) {
            for (int i = arr.length - 1; i >= 0; arr[i--] = 0);
        }
    }

    public static int getBit(byte[] bitString, int n) {
        // Bit n is taken from byte n/8 at position n%8, so bits are little-endian within each
        // byte.
        return (bitString[n >> 3] >> (n & 7)) & 1;
    }

    public static void setBit(byte[] bitString, int n, int val) {
        bitString[n >> 3] &= ~(1 << (n & 7));
        bitString[n >> 3] |= val << (n & 7);
    }

    /**
     * The method adds the array element-by-element. result = a + b.
     *
     * @param a - the array; its length is not checked.
     * @param b - the array; its length is not checked.
     * @param len - array len
     * @param res - the result array; its length is not checked.
     */
    public static void addInt(int[] a, int[] b, int len,
            int[] res) {
        long sum = 0;

        // Index 0 is the most significant word; the carry runs from the end, and the final carry
        // out of word 0 is dropped.
        for (int i = len - 1; i >= 0; i--) {
            sum = (sum >>> 32) + (a[i] & 0xFFFFFFFFL)
                    + (b[i] & 0xFFFFFFFFL);
            res[i] = (int) sum;
        }
    }

    /**
     * The method adds the array element-by-element. result = a + b.
     *
     * @param a - the array
     * @param aOffset - lead-in a
     * @param b - the array
     * @param bOffset - lead-in b
     * @param len - array len
     * @param res - the result array; its length is not checked.
     * @param resOffset - lead-in res
     */
    public static void addInt(int[] a, int aOffset, int[] b,
            int bOffset, int len, int[] res, int resOffset) {
        long sum = 0;

        for (int i = len - 1; i >= 0; i--) {
            sum = (sum >>> 32) + (a[i + aOffset] & 0xFFFFFFFFL)
                    + (b[i + bOffset] & 0xFFFFFFFFL);
            res[i + resOffset] = (int) sum;
        }
    }

    public static void intToBigEndian(int value, byte[] out, int off) {
        for (int i = 0; i < 4; i++) {
            // Writes the most significant byte first.
            out[off + i] = (byte) (value >>> 24 - (i << 3));
        }
    }

    public static void longToBigEndian(long value, byte[] out, int off) {
        int high = (int) (value >>> 32);
        int low = (int) value;
        intToBigEndian(high, out, off);
        intToBigEndian(low, out, off + 4);
    }

    public static int bigEndianToInt(byte[] in, int off) {
        int i = 0;
        for (int k = 0; k < 4; k++) {
            i |= (in[off + k] & 0xff) << 24 - (k << 3);
        }

        return i;
    }

    public static long bigEndianToLong(byte[] in, int off) {
        return ((long) bigEndianToInt(in, off) & 0xffffffffL) << 32 | (long) bigEndianToInt(in, off + 4) & 0xffffffffL;
    }

    /**
     * Returns a reversed copy and leaves the input unchanged.
     */
    public static byte[] swap(byte[] a) {
        byte[] b = new byte[a.length];

        for (int i = 0; i < a.length; i++) {
            b[b.length - i - 1] = a[i];
        }

        return b;
    }
}
