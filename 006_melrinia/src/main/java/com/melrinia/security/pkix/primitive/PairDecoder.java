/*
 * Decodes a SEQUENCE of two octet strings, as set up in the template by the constructor, into
 * EncryptionParameters, passing the first and second decoded elements in that order.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;

import java.io.InputStream;

final class PairDecoder extends AbstractPrimitiveDecoder
{
    public PairDecoder()
    {
        template.add(OctetStringValue.DECODER);
        template.add(OctetStringValue.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
    {
        ASN1Sequence sequence = decodeSequence(tag, in);

        return new EncryptionParameters((OctetStringValue)sequence
            .get(0), (OctetStringValue)sequence.get(1));
    }
}
