/*
 * Supplies the UTF-8 specifics to AbstractStringType: the tag, a codec, the value factory and the
 * type name.
 */
package com.melrinia.util;

import java.io.CharConversionException;

public class Utf8StringDecoder extends AbstractStringType implements Decoder2 {
    @Override
    protected Asn1Tag getTag() {
        return Utf8String.UTF8_TAG;
    }

    @Override
    public boolean matchesTag(Asn1Tag tag) {
        // Uses equals, so both class and number must match UTF8_TAG.
        return Utf8String.UTF8_TAG.equals(tag);
    }

    @Override
    protected Asn1Decoder getCodec() {
        // Each call returns a fresh codec.
        return new Utf8Codec();
    }

    @Override
    protected EncodedValue createValue(char[] chars)
            throws CharConversionException {
        return new Utf8String(chars);
    }

    @Override
    protected String getTypeName() {
        return "ASN1UTF8String";
    }
}
