/*
 * Decodes a two-element sequence, an object identifier followed by a value of any type, into an
 * AttributeTypeAndValue.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Asn1Value;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class AttributeTypeAndValueTemplate extends AbstractPrimitiveDecoder {
    {
        builder.add(PolicyOid.DECODER);
        builder.add(Asn1Value.DECODER);
    }

    @Override
    public final TaggedEncodable decode(final Asn1Tag tag, final InputStream is) {
        // Elements come back in the order the initializer registered their decoders. Index 0 is
        // the PolicyOid and index 1 the untyped value, so reordering the builder calls would break
        // the cast.
        final ASN1Sequence pair = decodeSequence(tag, is);
        return new AttributeTypeAndValue((PolicyOid) pair.get(0), pair.get(1));
    }

}
