/*
 * Decodes a flat sequence of three integers into a Pentanomial, taking them in order as m, k1 and
 * k2.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class TripleDecoder extends BaseDecoder
{
    public TripleDecoder()
    {
        super();

        // Unlike NestedTripleDecoder, the three integers sit directly in the outer sequence rather
        // than in a nested one.
        this.schema.add(AsnInteger.DECODER);
        this.schema.add(AsnInteger.DECODER);
        this.schema.add(AsnInteger.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
    {
        ASN1Sequence s = parseElements(tag, in);
        AsnInteger m = (AsnInteger)s.getValue(0);
        AsnInteger k1 = (AsnInteger)s.getValue(1);
        AsnInteger k2 = (AsnInteger)s.getValue(2);
        return new Pentanomial(m, k1, k2);
    }
}
