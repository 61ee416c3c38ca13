/*
 * Decodes a validity period as a two-element sequence of times and passes them, first and second,
 * to the Validity constructor.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.primitive.Time;

import java.io.InputStream;

final class ValidityDecoder extends AbstractPrimitiveDecoder {
    /**
     * Registers one Time decoder per element; the count and order must match the two get calls in
     * decode.
     */
    public ValidityDecoder() {
        builder.add(Time.DECODER);
        builder.add(Time.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream data) {
        ASN1Sequence seq;
        return new Validity((Time) (seq = decodeSequence(tag, data)).get(0), (Time) seq.get(1));
    }

}
