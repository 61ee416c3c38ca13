/*
 * Converts between TeletexString octets and chars one to one: decoding widens each byte as
 * unsigned, so 0xE9 becomes U+00E9, and encoding keeps the low byte of each char.
 */
package com.melrinia.util;

import java.io.CharConversionException;

/**
 * Преобразование символов TeletexString <--> char[].
 * Используются только младшие 8 бит слова.
 *
 */
class TeletexCharConverter implements Asn1Decoder
{
    @Override
    public char[] decode(byte[] octets, int offset, int length)
    {
        char[] chars = new char[length];
        for (int i = 0, idx = offset; i < length; ++i, ++idx) {
            chars[i] = (char) (octets[idx] & 0xFF);
        }
        return chars;
    }

    @Override
    public byte[] encode(char[] chars, int offset, int length)
            throws CharConversionException
    {
        byte[] octets = new byte[length];
        for (int i = 0, idx = offset; i < length; ++i, ++idx) {
            // A char above 0xFF, such as U+0410, throws instead of losing its high byte.
            if ((chars[idx] & 0xFF00) != 0)
                throw new CharConversionException("Invalid character for TeletexString");
            octets[i] = (byte) (chars[idx] & 0xFF);
        }
        return octets;
    }

}
