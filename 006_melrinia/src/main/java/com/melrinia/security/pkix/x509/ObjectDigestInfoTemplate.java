/*
 * Decodes a three-element sequence into a SignedCertificate: attribute certificate info, then an
 * algorithm identifier, then a bit string.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class ObjectDigestInfoTemplate extends AbstractPrimitiveDecoder {
    {
        builder.add(AttributeCertificateInfo.DECODER);
        builder.add(AlgorithmIdentifier.TEMPLATE);
        builder.add(BitString.DECODER);
    }

    @Override
    public final TaggedEncodable decode(final Asn1Tag tag, final InputStream is) {
        // Positions follow the order of the builder calls above, and each cast below relies on
        // that order.
        final ASN1Sequence seq = decodeSequence(tag, is);
        return new SignedCertificate((AttributeCertificateInfo) seq.get(0),
                (AlgorithmIdentifier) seq.get(1), (BitString) seq.get(2));
    }

}
