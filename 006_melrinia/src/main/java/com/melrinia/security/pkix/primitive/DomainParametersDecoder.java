/*
 * Decodes a sequence of three integers, then an optional curve-coefficient set and an optional
 * octet string, and builds DomainParameters from the five entries in that order.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.AsnInteger;

import java.io.InputStream;

final class DomainParametersDecoder extends AbstractPrimitiveDecoder {

    public DomainParametersDecoder() {
        builder.add(AsnInteger.DECODER);
        builder.add(AsnInteger.DECODER);
        builder.add(AsnInteger.DECODER);
        // The optional entries are registered after the required ones, so indices 3 and 4 in
        // decode hold the coefficients and the octet string.
        builder.addOptional(CurveCoefficients.DECODER);
        builder.addOptional(OctetStringValue.DECODER);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder#decode(com
     * .melrinia.security.asn1.Asn1Tag, java.io.InputStream)
     */
    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
        ASN1Sequence sequence = decodeSequence(tag, input);
        // Each cast depends on the registration order, so reordering the constructor breaks them.
        return new DomainParameters((AsnInteger) sequence.get(0),
                (AsnInteger) sequence.get(1), (AsnInteger) sequence.get(2),
                (CurveCoefficients) sequence.get(3),
                (OctetStringValue) sequence.get(4));
    }

}
