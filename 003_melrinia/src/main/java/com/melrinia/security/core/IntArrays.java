package com.melrinia.security.core;

/**
 * The array helpers of the core package under the names its classes call them by; the work is
 * done by {@link Utils}. Word arrays are big-endian (most significant word first).
 */
public final class IntArrays {

    private IntArrays() {
    }

    public static void copy(int[] src, int[] dst) { Utils.copy(src, dst); }
    public static void copyInto(int[] src, int[] dst) { Utils.copy(src, dst); }
    public static void copyInts(int[] src, int[] dst) { Utils.copy(src, dst); }

    public static int[] copy(int[] src) { return Utils.copy(src); }
    public static int[] copyOf(int[] src) { return Utils.copy(src); }
    public static int[] copyInts(int[] src) { return Utils.copy(src); }
    public static int[] copyWords(int[] src) { return Utils.copy(src); }
    public static int[] cloneInts(int[] src) { return Utils.copy(src); }
    public static byte[] cloneBytes(byte[] src) { return Utils.copy(src); }
    public static byte[] copyBytes(byte[] src) { return Utils.copy(src); }

    public static byte[] resizeBytes(byte[] num, int length) { return Utils.justifyArray(num, length); }
    public static byte[] copyBytes(byte[] num, int length) { return Utils.justifyArray(num, length); }
    public static byte[] copyBytesTo(byte[] num, int length) { return Utils.justifyArray(num, length); }

    public static void clear(int[] a) { Utils.clean(a); }
    public static void clear(byte[] a) { Utils.clean(a); }
    public static void wipe(int[] a) { Utils.clean(a); }
    public static void wipe(byte[] a) { Utils.clean(a); }
    public static void wipe(long[] a) { Utils.clean(a); }
    public static void zero(int[] a) { Utils.clean(a); }
    public static void wipeWords(int[] a) { Utils.clean(a); }
    public static void wipeBytes(byte[] a) { Utils.clean(a); }
    public static void clearLongs(long[] a) { Utils.clean(a); }
    public static void clearPadding(long[] a) { Utils.clean(a); }

    public static int[] fromBytes(byte[] arr, int size) { return Utils.fromByteArray(arr, size); }
    public static int[] decodeInts(byte[] arr, int size) { return Utils.fromByteArray(arr, size); }
    public static int[] bytesToInts(byte[] arr, int size) { return Utils.fromByteArray(arr, size); }
    public static int[] bytesToIntArray(byte[] arr, int size) { return Utils.fromByteArray(arr, size); }
    public static int[] bytesToWords(byte[] arr, int size) { return Utils.fromByteArray(arr, size); }
    public static int[] toIntArray(byte[] arr, int size) { return Utils.fromByteArray(arr, size); }
    public static int[] toInts(byte[] arr, int size) { return Utils.fromByteArray(arr, size); }
    public static void fromBytes(byte[] arr, int[] dst) { Utils.fromByteArray(arr, dst); }
    public static void decodeInts(byte[] arr, int[] dst) { Utils.fromByteArray(arr, dst); }
    public static void bytesToInts(byte[] arr, int[] dst) { Utils.fromByteArray(arr, dst); }

    public static byte[] toBytes(int[] value, int n) { return Utils.toByteArray(value, n); }
    public static byte[] intsToBytes(int[] value, int n) { return Utils.toByteArray(value, n); }
    public static byte[] wordsToBytes(int[] value, int n) { return Utils.toByteArray(value, n); }
    public static void toBytes(int[] value, byte[] res) { Utils.toByteArray(value, res); }
    public static void intsToBytes(int[] value, byte[] res) { Utils.toByteArray(value, res); }

    public static int wordLength(int[] src) { return Utils.wordLength(src); }
    public static int significantWords(int[] src) { return Utils.wordLength(src); }
    public static int usedWordCount(int[] src) { return Utils.wordLength(src); }
    public static int countWords(int[] src) { return Utils.wordLength(src); }
    public static int wordCount(int[] src) { return Utils.wordLength(src); }
    public static int leadingZeroWords(int[] src) { return src.length - Utils.wordLength(src); }
    public static int byteLength(byte[] num) { return Utils.byteLength(num); }
    public static int wordLength(byte[] num) { return (Utils.byteLength(num) + 3) >>> 2; }

    /** Bit length of a big-endian number. */
    public static int bitLengthBytes(byte[] num) {
        int i = 0;
        while (i < num.length && num[i] == 0) {
            i++;
        }
        return i == num.length ? 0 : (num.length - i - 1) * 8 + 32 - Integer.numberOfLeadingZeros(num[i] & 0xFF);
    }
    public static int bitLengthOfBytes(byte[] num) { return bitLengthBytes(num); }
    public static int byteBitLength(byte[] num) { return bitLengthBytes(num); }

    public static int windowCount(int optLevel) { return Utils.getWidthByOptLevel(optLevel); }
    public static int precomputeCount(int optLevel) { return Utils.getWidthByOptLevel(optLevel); }
    public static int slotCount(int optLevel) { return Utils.getWidthByOptLevel(optLevel); }
    public static int windowBitsFor(int optLevel) { return Utils.getWidthByOptLevel(optLevel); }
    public static int windowBits(int optLevel) { return Utils.getWidthByOptLevel(optLevel); }
    public static int windowWidth(int optLevel) { return Utils.getWidthByOptLevel(optLevel); }
    public static int bitsOf(int optLevel) { return Utils.getWidthByOptLevel(optLevel); }

    public static int readInt(byte[] b, int offset) { return Utils.byte2int(b, offset); }
    public static void intToBytes(int value, byte[] out, int off) { Utils.intToBigEndian(value, out, off); }
    public static void encodeInt(int value, byte[] out, int off) { Utils.intToBigEndian(value, out, off); }
    public static void writeIntBE(int value, byte[] out, int off) { Utils.intToBigEndian(value, out, off); }
    public static byte[] intToBytes(int value) { return Utils.int2byteLE(value); }
    public static byte[] longToBytes(long value) { return Utils.long2byteLE(value); }

    public static int getByte(byte[] bits, int n) { return Utils.getBit(bits, n); }
    public static void setByte(byte[] bits, int n, int val) { Utils.setBit(bits, n, val); }
    public static int readBit(byte[] bits, int n) { return Utils.getBit(bits, n); }
    public static void writeBit(byte[] bits, int n, int val) { Utils.setBit(bits, n, val); }
}
