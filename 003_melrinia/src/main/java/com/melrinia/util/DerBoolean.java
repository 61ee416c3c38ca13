/*
 * ASN.1 BOOLEAN under universal tag 1, encoded as a primitive header with length 1 followed by one
 * content byte; decoding goes through the shared BooleanType decoder.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;

public class DerBoolean
extends EncodableBase {
    public static final Asn1Tag TAG = new Asn1Tag(Asn1TagClass.UNIVERSAL, 1L);
    public static final TagClass TAG_CLASS = TagClass.PRIMITIVE;
    public static final Decoder2 DECODER = new BooleanType();
    private final boolean value;

    @Override
    public Asn1Tag getTag() {
        return TAG;
    }

    private Asn1Object toPrimitive(Asn1Tag asn1Tag) {
        return new Asn1Object(asn1Tag, TAG_CLASS, 1L);
    }

    public static DerBoolean getInstance(byte[] encoded) throws DecodingException {
        return (DerBoolean)BerUtil.decode(DECODER, encoded);
    }

    @Override
    public void encode(Asn1Tag asn1Tag, OutputStream outputStream) throws IOException {
        // The header uses the tag passed in, not necessarily TAG; the content byte is 0xFF for
        // true and 0x00 for false, as DER requires.
        this.toPrimitive(asn1Tag).encodeTo(outputStream);
        if (this.value) {
            outputStream.write(255);
        } else {
            outputStream.write(0);
        }
    }

    public DerBoolean(boolean bl) {
        this.value = bl;
    }

    public boolean isTrue() {
        return this.value;
    }

    @Override
    public String toString() {
        if (this.value) {
            return "true";
        }
        return "false";
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DerBoolean)) {
            return false;
        }
        DerBoolean other = (DerBoolean)object;
        // Two instances are equal only when they have both the same tag and the same value.
        return this.getTag().equals(other.getTag()) && this.value == other.value;
    }
}
