/*
 * An ASN.1 NumericString with universal tag 18. EncodedValue builds it from a String or char
 * array, and the constructors may throw CharConversionException. Characters are converted with a
 * new AsciiCharConverter on each getCodec call.
 */
package com.melrinia.util;

import java.io.CharConversionException;

public class NumericString extends EncodedValue
{
    public static final Asn1Tag TAG = new Asn1Tag (Asn1Tag.UNIVERSAL, 18L);
    public static final Decoder2 DECODER = new NumericStringType ();

    public NumericString (String value) throws CharConversionException {
        super (value);
    }

    protected NumericString (char[] characters) throws CharConversionException {
        super (characters);
    }

    @Override
    public Asn1Tag getTag () {
        return TAG;
    }

    @Override
    protected Asn1Decoder getCodec () {
        return new AsciiCharConverter();
    }

    public static NumericString decode (byte[] data) throws DecodingException {
        // Runs the shared NumericStringType decoder over BER bytes and casts the result.
        return (NumericString) BerUtil.decode (DECODER, data);
    }
}
