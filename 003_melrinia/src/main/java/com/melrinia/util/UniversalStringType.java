/*
 * Gives the string type base class the pieces it needs: the CharacterString tag, used both for
 * encoding and for matching, a StringDecoder codec, and a CharacterString built from decoded
 * characters.
 */
package com.melrinia.util;

import java.io.CharConversionException;

public class UniversalStringType extends AbstractStringType implements
        Decoder2 {
    @Override
    protected Asn1Tag getTag() {
        return CharacterString.TAG;
    }

    @Override
    public boolean matchesTag(Asn1Tag tag) {
        return CharacterString.TAG.equals(tag);
    }

    @Override
    protected Asn1Decoder getCodec() {
        // Each call creates a new decoder.
        return new StringDecoder();
    }

    @Override
    protected EncodedValue createValue(char[] data)
            throws CharConversionException {
        return new CharacterString(data);
    }

    @Override
    protected String getTypeName() {
        return "ASN1UniversalString";
    }
}
