/*
 * String value for universal-class tag 26, with one shared decoder and a static helper that
 * decodes a BER byte array into this type.
 */
package com.melrinia.util;

import java.io.CharConversionException;

public class VisibleString extends EncodedValue {
    /**
     * Universal class is given explicitly because the one-argument Asn1Tag constructor would make
     * the tag context-specific.
     */
    public static final Asn1Tag TAG = new Asn1Tag(Asn1Tag.UNIVERSAL, 26L);

    public static final Decoder2 DECODER = new Asn1VisibleStringType();

    public VisibleString(char[] value) throws CharConversionException {
        super(value);
    }

    public VisibleString(String value) throws CharConversionException {
        super(value);
    }

    @Override
    protected Asn1Decoder getCodec() {
        return new ByteCharConverter();
    }

    public Asn1Tag getTag() {
        return TAG;
    }

    /**
     * The result of BerUtil.decode is cast, so a DECODER that yields another type throws
     * ClassCastException.
     */
    public static VisibleString decode(byte[] value) throws DecodingException {
        return (VisibleString) BerUtil.decode(DECODER, value);
    }
}
