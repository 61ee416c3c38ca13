/*
 * Ties the NumericString ASN.1 type into the shared string-type handling: it supplies the
 * NumericString tag for matching, an ASCII character converter as codec, and wraps the decoded
 * characters in a NumericString value.
 */
package com.melrinia.util;

import java.io.CharConversionException;

public class NumericStringType extends AbstractStringType implements Decoder2
{
    @Override
    protected Asn1Tag getTag()
    {
        return NumericString.TAG;
    }

    @Override
    public boolean matchesTag(Asn1Tag tag)
    {
        return NumericString.TAG.equals(tag);
    }

    @Override
    protected Asn1Decoder getCodec()
    {
        // Each call returns a fresh converter instance rather than a shared one.
        return new AsciiCharConverter();
    }

    @Override
    protected EncodedValue createValue(char[] value) throws CharConversionException
    {
        return new NumericString(value);
    }

    @Override
    protected String getTypeName()
    {
        return "ASN1NumericString";
    }
}
