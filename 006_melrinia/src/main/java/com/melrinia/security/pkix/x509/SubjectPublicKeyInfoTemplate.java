package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1BitString;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Layout: algorithm identifier, then the public key bit string; both are required.
 */
final class SubjectPublicKeyInfoTemplate extends AbstractPrimitiveDecoder {
    public SubjectPublicKeyInfoTemplate() {
        builder.add(AlgorithmIdentifier.TEMPLATE);
        builder.add(Asn1BitString.DECODER );
    }

    @Override
    public final ASN1Parameters decode(ASN1Tag tag, InputStream is) {
        // Positions 0 and 1 follow the order the decoders were added in the constructor.
        final ASN1Encoder seq = decodeSequence(tag, is);
        final AlgorithmIdentifier algorithm = (AlgorithmIdentifier) seq.getObjectAt(0);
        final Asn1BitString subjectPublicKey = (Asn1BitString) seq.getObjectAt(1);
        return new SubjectPublicKeyInfo(algorithm, subjectPublicKey);
    }

}
