/*
 * Static helpers for converting between ints, longs and byte arrays in big- and little-endian
 * order, for copying, clearing and reversing arrays, and for reading and writing single bits. The
 * int-array methods treat an int[] as a big-endian multiword number with index 0 most significant.
 * bytesToInts and intsToBytes convert between that form and byte arrays right-aligned at the end,
 * and addInts adds two such numbers word by word with carry. The methods hold no state and work
 * only on the arrays passed in.
 */
package com.melrinia.ui;

public final class ByteCodec2 {

    /**
     * Turns a sign-extended int into its unsigned 32-bit value inside a long, for carries and for
     * joining two ints into a long.
     */
    private final static long UINT_MASK = 0xffffffffL;

    //Read an int stored in little-endian order
    public static int readIntLittleEndian(byte[] buf, int offs) {
        // Each post-increment of offs moves to the next byte. The last byte needs no mask because
        // shifting it by 24 pushes its sign bits out. Bytes 04 03 02 01 give 0x01020304.
        return buf[offs++] & 0xff | (buf[offs++] & 0xff) << 8
                | (buf[offs++] & 0xff) << 16 | buf[offs] << 24;
    }

 /**
     * Write an int in little-endian order
     */
    public static void writeIntLittleEndian(int val, byte[] buf, int offs) {
        // Casting to byte keeps the low 8 bits, so the least significant byte lands at offs.
        buf[offs] = (byte) val;
        buf[offs + 1] = (byte) (val >> 8);
        buf[offs + 2] = (byte) (val >> 16);
        buf[offs + 3] = (byte) (val >> 24);
    }

    public static byte[] intToBytesBigEndian(int source) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Byte i takes the bits from 8*(3-i) upward, so 0x01020304 becomes {1, 2, 3, 4}.
            bytes[i] = (byte) (source >>> (8 * (3 - i)));
        }
        return bytes;
    }

    /**
     * Write long (64 bit) in Big Endian format
     */
    public static byte[] longToBytesBigEndian(long source) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Same scheme as intToBytesBigEndian over eight bytes, most significant first.
            bytes[i] = (byte) (source >>> (8 * (7 - i)));
        }
        return bytes;
    }

    /**
     * Returns 0 when val is 0 or above 20, and val + 1 otherwise: 20 gives 21, 21 gives 0, and a
     * negative value such as -3 gives -2.
     */
    public static int incrementIfInRange(int val) {
        return (val == 0 || val > 20) ? 0 : val + 1;
    }

    /**
     * Right-aligns input in out and zero-fills the positions before it. out must be at least as
     * long as input, or start goes negative and arraycopy throws.
     */
    public static void copyRightAligned(int[] input, int[] out) {
        int len = input.length, start = out.length - len;
        for (int i = 0; i < start; i++) {
            out[i] = 0;
        }
        System.arraycopy(input, 0, out, start, len);
    }

    /**
     * Each copyArray overload returns a new array of the same length and contents, so later
     * changes to either array do not affect the other.
     */
    public static long[] copyArray(long[] src) {
        int len = src.length;
        long[] result = new long[len];
        System.arraycopy(src, 0, result, 0, len);
        return result;
    }

    public static int[] copyArray(int[] src) {
        int len = src.length;
        int[] result = new int[len];
        System.arraycopy(src, 0, result, 0, len);
        return result;
    }

    public static byte[] copyArray(byte[] src) {
        int len = src.length;
        byte[] result = new byte[len];
        System.arraycopy(src, 0, result, 0, len);
        return result;
    }

    /**
     * Drops leading zero bytes and right-aligns the rest in a new array of minSize, zero-padded on
     * the left: {0, 0, 5, 6} with minSize 3 gives {0, 5, 6}. The remaining data must fit in
     * minSize, or arraycopy throws.
     */
    public static byte[] toFixedLength(byte[] src, int minSize) {
        int i = 0, dataSize;
        while (i < src.length && src[i] == 0) {
            i++;
        }
        byte[] copy = new byte[minSize];
        dataSize = src.length - i;
        System.arraycopy(src, i, copy, minSize - dataSize, dataSize);
        return copy;
    }

    /**
     * minSize is the exact output length; high-order words that do not fit are dropped.
     */
    public static byte[] intsToBytes(int[] ints, int minSize) {
        byte[] result = new byte[minSize];
        intsToBytes(ints, result);
        return result;
    }

    /**
     * Fills bytes from the end. Each word from the last down to index 1 gives four bytes, then the
     * word reached last gives only as many low bytes as space remains, and the rest is zeroed. x =
     * {0x01020304, 0x05060708} into 10 bytes gives 00 00 01 02 03 04 05 06 07 08.
     */
    public static void intsToBytes(int[] x, byte[] bytes) {
        int xIndex = x.length - 1;
        int bIndex = bytes.length - 1;

        while (xIndex > 0 && bIndex >= 3) {
            int ex = x[xIndex--];
            bytes[bIndex--] = (byte) ex;
            bytes[bIndex--] = (byte) (ex >>> 8);
            bytes[bIndex--] = (byte) (ex >>> 16);
            bytes[bIndex--] = (byte) (ex >>> 24);
        }
        // Writes the low byte first, at most four bytes, stopping when the front of bytes is
        // reached.
        for (int i = 0; bIndex >= 0 && i < 32; i += 8) {
            bytes[bIndex--] = (byte) (x[xIndex] >>> i);
        }
        while (bIndex >= 0) {
            bytes[bIndex] = 0;
            bIndex--;
        }
    }

    /**
     * Counts the bytes left after leading zeros and rounds up to whole ints. 00 01 02 03 04 has 4
     * significant bytes, giving one int 0x01020304. The result has at least minSize elements.
     */
    public static int[] bytesToInts(byte[] bytes, int minSize) {
        int bytesLength = bytes.length, start = 0;
        while (start < bytesLength && bytes[start] == 0) {
            ++start;
        }
        int intLength = (bytesLength - start + 3) >>> 2;
        int[] ints = new int[minSize > intLength ? minSize : intLength];

        bytesToInts(bytes, ints);
        return ints;
    }

    /**
     * Reads four bytes at a time from the end into ints from the end while at least five bytes
     * remain. The final one to four bytes are ORed into ints[xIndex] after ints[0..xIndex] are
     * zeroed. Bytes left over once ints is full are ignored.
     */
    public static void bytesToInts(byte[] bytes, int[] ints) {
        int bIndex = bytes.length - 1;
        int xIndex = ints.length - 1;

        while (bIndex >= 4 && xIndex >= 0) {
            ints[xIndex--] = bytes[bIndex] & 0xff
                    | (bytes[bIndex - 1] & 0xff) << 8
                    | (bytes[bIndex - 2] & 0xff) << 16
                    | (bytes[bIndex - 3] & 0xff) << 24;
            bIndex -= 4;
        }
        if (xIndex >= 0) {
            for (int i = 0; i <= xIndex; i++) {
                ints[i] = 0;
            }
            for (int temp = 0; bIndex >= 0; temp += 8) {
                ints[xIndex] |= (bytes[bIndex] & 0xff) << temp;
                bIndex--;
            }
        }
    }

    /**
     * Returns a count of elements, not bits: those from the first non-zero element to the end. The
     * last element is always counted, so {0, 0, 7} and {0, 0, 0} both give 1, while an empty array
     * gives 0.
     */
    public static int intsBitLength(int[] M) {
        int i = 0, j = M.length - 1;
        while (i < j && M[i] == 0) {
            ++i;
        }
        return (j + 1 - i);
    }

    /**
     * Same count as intsBitLength, taken over bytes.
     */
    public static int bytesBitLength(byte[] M) {
        int i = 0, j = M.length - 1;
        while (i < j && M[i] == 0) {
            ++i;
        }
        return (j + 1 - i);
    }

    //Set all element in the array to 0
    public static void clearArray(long[] x) {
        // A null array is ignored rather than causing an exception.
        if (x != null) {
            for (int i = x.length - 1; i >= 0; i--) {
                x[i] = 0;
            }
        }
    }

    //Set all element in the array to 0
    public static void clearArray(int[] x) {
        if (x != null) {
            for (int i = x.length - 1; i >= 0; i--) {
                x[i] = 0;
            }
        }
    }

    //Set all element in the array to 0
    public static void clearArray(byte[] x) {
        if (x != null) {
            for (int i = x.length - 1; i >= 0; i--) {
                x[i] = 0;
            }
        }
    }

    /**
     * Get Bit with index in Binary Array
     */
    public static int getBit(byte[] bytes, int index) {
        // Bits are numbered from the least significant bit of bytes[0] upward: index 10 reads bit
        // 2 of bytes[1].
        return ((bytes[index >> 3] >> (index & 0x7)) & 0x1);
    }

    /**
     * Set Bit with index to val in Binary Array
     */
    public static void setBit(byte[] bytes, int index, int val) {
        // Clears the target bit first so that val alone decides it. val should be 0 or 1, because
        // any higher bits of val are ORed into neighbouring positions.
        bytes[index >> 3] &= ~(1 << (index & 0x7));
        bytes[index >> 3] |= (val << (index & 0x7));
    }

    /**
     * Adds the first size words of x and y as unsigned numbers, least significant word at size -
     * 1. carry shifts the previous sum down to 0 or 1. A carry out of word 0 is dropped: {0,
     * 0xFFFFFFFF} + {0, 1} gives {1, 0}. result may be x or y, since each word is read before it
     * is written.
     */
    public static void addInts(int[] x, int[] y, int size, int[] result) {
        long carry = 0;
        for (int i = size - 1; i >= 0; i--) {
            carry = (carry >>> 32) + (x[i] & UINT_MASK) + (y[i] & UINT_MASK);
            result[i] = (int) carry;
        }
    }

    /**
     * Same as the other addInts, with each array read or written from its own offset.
     */
    public static void addInts(int[] x, int xOff, int[] y, int yOff, int size, int[] result, int rOff) {
        long carry = 0;
        for (int i = size - 1; i >= 0; i--) {
            carry = (carry >>> 32) + (x[i + xOff] & UINT_MASK) + (y[i + yOff] & UINT_MASK);
            result[i + rOff] = (int) carry;
        }
    }

    public static void writeIntBigEndian(int val, byte[] buf, int offset) {
        for (int i = 0; i < 4; i++) {
            buf[offset + i] = (byte) (val >>> (24 - i * 8));
        }
    }

    public static void writeLongBigEndian(long val, byte[] buf, int offset) {
        // The high 32 bits go first, giving big-endian order across all eight bytes.
        writeIntBigEndian((int) (val >>> 32), buf, offset);
        writeIntBigEndian((int) (val & UINT_MASK), buf, offset + 4);
    }

    public static int readIntBigEndian(byte[] buf, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value |= (buf[offset + i] & 0xff) << (24 - i * 8);
        }
        return value;
    }

    public static long readLongBigEndian(byte[] buf, int offset) {
        // Masking with UINT_MASK stops the low int's sign bits from overwriting the high half when
        // the two are ORed.
        return (readIntBigEndian(buf, offset) & UINT_MASK) << 32
                | (readIntBigEndian(buf, offset + 4) & UINT_MASK);
    }

    //Reverse array of bytes
    public static byte[] reverseBytes(byte[] bArray) {
        // Returns a new reversed array and leaves the input unchanged.
        byte[] inversed = new byte[bArray.length];
        for (int i = 0; i < bArray.length; i++) {
            inversed[inversed.length - i - 1] = bArray[i];
        }
        return inversed;
    }

}
