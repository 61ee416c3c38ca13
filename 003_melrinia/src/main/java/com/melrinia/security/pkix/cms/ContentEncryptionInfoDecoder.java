/*
 * Decodes a two-element sequence, an algorithm identifier followed by a bit string, and builds an
 * OriginatorPublicKey from the two in that order.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class ContentEncryptionInfoDecoder extends BaseDecoder {
    public ContentEncryptionInfoDecoder() {
        // Schema order is positional: decode reads the algorithm identifier from index 0 and the
        // bit string from index 1.
        this.schema.add(AlgorithmIdentifier.TEMPLATE);
        this.schema.add(BitString.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag expectedTag, InputStream source) {
        ASN1Sequence elements = this.parseElements(expectedTag, source);
        return new OriginatorPublicKey((AlgorithmIdentifier) elements.getValue(0),
                (BitString) elements.getValue(1)
        );
    }
}
