package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1BitString;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class ObjectDigestInfoTemplate extends AbstractPrimitiveDecoder {
    {
        // The order of adds fixes the sequence layout: info, algorithm, signature bits. decode
        // casts each element by position.
        builder.add(AttributeCertificateInfo.TEMPLATE);
        builder.add(AlgorithmIdentifier.TEMPLATE);
        builder.add(Asn1BitString.TEMPLATE);
    }

    @Override
    public final ASN1Parameters decode(final ASN1Tag tag, final InputStream is) {
        final ASN1Encoder seq = decodeSequence(tag, is);
        return new SignedCertificate((AttributeCertificateInfo) seq.get(0),
                (AlgorithmIdentifier) seq.get(1), (Asn1BitString) seq.get(2));
    }

}
