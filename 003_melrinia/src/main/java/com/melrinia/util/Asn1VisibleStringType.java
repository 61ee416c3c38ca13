/*
 * Supplies the VisibleString details to AbstractStringType: its tag, a ByteCharConverter codec and
 * VisibleString values built from decoded characters.
 */
package com.melrinia.util;

import java.io.CharConversionException;

public class Asn1VisibleStringType extends AbstractStringType implements Decoder2 {

    public Asn1VisibleStringType() {
    }


    protected Asn1Tag getTag() {
        return VisibleString.TAG;
    }

    public boolean matchesTag(Asn1Tag tag) {
        return VisibleString.TAG.equals(tag);
    }

    protected Asn1Decoder getCodec() {
        // A new converter is created on each call.
        return new ByteCharConverter();
    }

   
    protected EncodedValue createValue(char[] buf) throws CharConversionException {
        return new VisibleString(buf);
    }

    protected String getTypeName() {
        return "ASN1VisibleString";
    }

}
