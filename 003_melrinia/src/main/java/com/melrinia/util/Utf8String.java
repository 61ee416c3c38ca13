/*
 * An ASN.1 UTF8String value with universal tag 12, built from a char array or a String. It
 * supplies its tag and a new codec on each getCodec call, and the static decode parses BER bytes
 * with the shared decoder.
 */
package com.melrinia.util;

import java.io.CharConversionException;

public class Utf8String extends EncodedValue
{
    public static final Asn1Tag UTF8_TAG = new Asn1Tag(
            Asn1Tag.UNIVERSAL, 0x0cL);

    public static final Decoder2 DECODER = new Utf8StringDecoder();

    /**
     * Creates a UTF8String from a char array.
     */
    public Utf8String(char chars[]) throws CharConversionException
    {
        super(chars);
    }

    /**
     * Creates a UTF8String from a <code>String</code>.
     */
    public Utf8String(String str) throws CharConversionException
    {
        super(str);
    }

    @Override
    protected Asn1Decoder getCodec()
    {
        return new Utf8Codec();
    }

    @Override
    public Asn1Tag getTag()
    {
        return UTF8_TAG;
    }

    /**
     * The decoder's result is cast to Utf8String before it is returned.
     */
    public static Utf8String decode(byte bytes[]) throws DecodingException
    {
        return (Utf8String)BerUtil.decode(DECODER, bytes);
    }
}
