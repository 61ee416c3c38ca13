package com.melrinia.security.core;

import com.melrinia.security.token.melrinia.integra.BigIntArrays;

/**
 * The long-word array helpers of the core package under the names its classes call them by; the
 * work is done by {@link BigIntArrays}. Word arrays are big-endian (most significant word first).
 */
public final class LongArrayUtil {

    private LongArrayUtil() {
    }

    public static int bitLength(long[] words) { return BigIntArrays.bitLength(words); }
    public static int testBit(long[] words, int bit) { return BigIntArrays.testBit(words, bit); }
    public static boolean equals(long[] a, long[] b) { return BigIntArrays.equalValues(a, b); }

    public static long[] fromBytes(byte[] bytes, int minLength) { return BigIntArrays.fromBytes(bytes, minLength); }
    public static long[] bytesToLongs(byte[] bytes, int minLength) { return BigIntArrays.fromBytes(bytes, minLength); }
    public static void bytesToLongs(byte[] bytes, long[] out) { BigIntArrays.bytesToLongs(bytes, out); }
    public static byte[] toBytes(long[] words, int length) { return BigIntArrays.toBytes(words, length); }
    public static byte[] longsToBytes(long[] words, int length) { return BigIntArrays.toBytes(words, length); }
    public static void longsToBytes(long[] words, byte[] out) {
        byte[] b = BigIntArrays.toBytes(words, out.length);
        System.arraycopy(b, 0, out, 0, out.length);
    }

    public static void longsToInts(long[] longs, int[] ints) { BigIntArrays.longsToInts(longs, ints); }
    public static void toIntWords(long[] longs, int[] ints) { BigIntArrays.longsToInts(longs, ints); }
    public static void intsToLongs(int[] ints, long[] longs) { BigIntArrays.intsToLongs(ints, longs); }

    public static void copy(long[] from, long[] to) { BigIntArrays.copyAligned(from, to); }
    public static void copyInto(long[] from, long[] to) { BigIntArrays.copyAligned(from, to); }
    public static void copyWords(long[] from, long[] to) { BigIntArrays.copyAligned(from, to); }

    public static void shiftLeft(long[] words, int bits, long[] result) { BigIntArrays.shiftLeftInto(words, bits, result); }
    public static void clearHighBits(long[] words, int bits) { BigIntArrays.truncate(words, bits); }
    public static void setWord(long[] words, int bits) { BigIntArrays.truncate(words, bits); }
}
