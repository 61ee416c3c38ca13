package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Decodes a two-field sequence, an algorithm identifier followed by the public key bit string, and
 * builds a SubjectPublicKeyInfo. Indexes 0 and 1 follow the order in which the constructor
 * registers the two decoders.
 */
final class SubjectPublicKeyInfoTemplate extends AbstractPrimitiveDecoder {
    public SubjectPublicKeyInfoTemplate() {
        builder.add(AlgorithmIdentifier.TEMPLATE);
        builder.add(BitString.DECODER );
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream is) {
        final ASN1Sequence seq = decodeSequence(tag, is);
        final AlgorithmIdentifier algorithm = (AlgorithmIdentifier) seq.get(0);
        final BitString subjectPublicKey = (BitString) seq.get(1);
        return new SubjectPublicKeyInfo(algorithm, subjectPublicKey);
    }

}
