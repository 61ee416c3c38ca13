/*
 * Decodes a BER-encoded ASN.1 INTEGER from a stream by reading the tag and length header, checking
 * it, reading the content bytes and wrapping them in an AsnInteger. The one-argument decode uses
 * defaultTag, which a subclass can override to expect a different tag.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;

public class DefaultDecoder implements Decoder2 {

    protected Asn1Tag defaultTag() {
        return AsnInteger.INTEGER_TAG;
    }

    @Override
    public boolean matchesTag(Asn1Tag tag) {
        return tag.equals(AsnInteger.INTEGER_TAG);
    }

    @Override
    public TaggedEncodable decode(InputStream stream) throws DecodingException, IOException {
        return decode(defaultTag(), stream);
    }

    @Override
    public TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException {
        try {
            Asn1Object ti = new Asn1Object(in);
            ti.checkTagAndForm(tag, AsnInteger.DEFAULT_CLASS);
            // An INTEGER needs at least one content byte, so an empty body is rejected.
            if (ti.getLength() < 1)
                throw new DecodingException("Invalid 0 length for ASN1Integer");
            byte[] bytes = new byte[(int) ti.getLength()];
            BerUtil.readFully(bytes, in);
            return new AsnInteger(bytes);
        } catch (DecodingException e) {
            throw new DecodingException(e, "ASN1Integer");
        }
    }
}
