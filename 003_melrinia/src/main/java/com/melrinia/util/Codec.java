package com.melrinia.util;

import java.math.BigInteger;

/**
 * Text form of binary values in key files and transport settings: upper-case hex, as
 * CodecUtils writes it. A GOST 28147 substitution box is its rows one after another.
 */
public final class Codec
{
    private static final int SBOX_ROWS = 8;

    private Codec() {}

    public static String encode(byte[] data)
    {
        return CodecUtils.bytesToHex(data);
    }

    public static byte[] decode(String hex)
    {
        return CodecUtils.fromHexString(hex);
    }

    public static String encode(byte[][] rows)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.length; i++)
        {
            sb.append(CodecUtils.bytesToHex(rows[i]));
        }
        return sb.toString();
    }

    public static byte[][] decodeCipherKey(String hex)
    {
        byte[] cells = CodecUtils.fromHexString(hex);
        if (cells == null || cells.length % SBOX_ROWS != 0)
        {
            throw new IllegalArgumentException("bad cipher key: " + hex);
        }
        int rowLength = cells.length / SBOX_ROWS;
        byte[][] rows = new byte[SBOX_ROWS][rowLength];
        for (int i = 0; i < SBOX_ROWS; i++)
        {
            System.arraycopy(cells, i * rowLength, rows[i], 0, rowLength);
        }
        return rows;
    }

    public static String encodeInts(int[] ints)
    {
        return CodecUtils.intsToHex(ints);
    }

    public static int[] decodeInts(String hex)
    {
        return CodecUtils.hexToInts(hex);
    }

    public static BigInteger decodeBigInteger(String hex)
    {
        return new BigInteger(1, CodecUtils.fromHexString(hex));
    }
}
