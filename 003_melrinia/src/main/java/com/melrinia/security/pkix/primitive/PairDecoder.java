/*
 * Decodes a sequence of two octet strings and passes them, first then second, to the VectorParams
 * constructor.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class PairDecoder extends BaseDecoder
{
    public PairDecoder()
    {
        super();

        // Both entries use the same decoder, so only their position tells them apart.
        this.schema.add(OctetStringValue.DECODER);
        this.schema.add(OctetStringValue.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
    {
        ASN1Sequence s = parseElements(tag, in);
        return new VectorParams(
            (OctetStringValue)s.getValue(0),
            (OctetStringValue)s.getValue(1));
    }
}
