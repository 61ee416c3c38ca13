/*
 * Decodes a five-element sequence of three integers, a CurveParams structure and an octet string
 * into a PairParams built from them in order.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class FiveElementDecoder extends BaseDecoder
{
    public FiveElementDecoder()
    {
        super();

        // All five entries are required, since none is added with addOptional.
        this.schema.add(AsnInteger.DECODER);
        this.schema.add(AsnInteger.DECODER);
        this.schema.add(AsnInteger.DECODER);
        this.schema.add(CurveParams.PARSER);
        this.schema.add(OctetStringValue.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
    {
        // Calls schema.decode directly, which is exactly what parseElements does, so the result is
        // the same as in the other decoders.
        ASN1Sequence s = (ASN1Sequence)this.schema.decode(tag, in);
        return new PairParams(
            (AsnInteger)s.getValue(0),
            (AsnInteger)s.getValue(1),
            (AsnInteger)s.getValue(2),
            (CurveParams)s.getValue(3),
            (OctetStringValue)s.getValue(4));
    }
}
