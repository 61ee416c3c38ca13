/*
 * Represents an ASN.1 OCTET STRING whose bytes pass through BerUtil.copy when stored and when
 * returned. encode writes a header with the caller's tag and the content length, then the raw
 * bytes. decode delegates to BerUtil with the shared DECODER.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** Provides an implementation for ASN.1 octet strings.  Objects are immutable.
 */
public class OctetStringValue extends EncodableBase {

    // Default tag is tag number 4
    public static final Asn1Tag DEFAULT_TAG = new Asn1Tag(Asn1TagClass.UNIVERSAL, 4L);
    public static final TagClass LENGTH_TAG_CLASS = TagClass.PRIMITIVE;

    public OctetStringValue(byte[] bytes) {
        this.bytes = BerUtil.copy(bytes);
    }

    @Override
    public Asn1Tag getTag() {
        return DEFAULT_TAG;
    }

    public byte[] getBytes() {
        return BerUtil.copy(bytes);
    }

    @Override
    public void encode(Asn1Tag super_tag,OutputStream outStream) throws IOException {
        // The caller's tag is used rather than DEFAULT_TAG, so the value can be encoded under an
        // outer tag. For three content bytes, a header with length 3 is written and then the three
        // bytes.
        new Asn1Object(super_tag, LENGTH_TAG_CLASS, bytes.length).encodeTo(outStream);
        outStream.write(bytes);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof OctetStringValue))
            return false;
        OctetStringValue otherValue = (OctetStringValue) other;
        // getTag always returns DEFAULT_TAG, so in practice equality depends on the byte contents.
        return getTag().equals(otherValue.getTag()) && Arrays.equals(bytes, otherValue.bytes);
    }

    public static OctetStringValue decode(byte[] bytes) throws DecodingException {
        // The cast assumes DECODER yields an OctetStringValue.
        return (OctetStringValue) BerUtil.decode(DECODER, bytes);
    }

    public static final Decoder2 DECODER = new Asn1OctetStringDecoder();
    private final byte[] bytes;
}
