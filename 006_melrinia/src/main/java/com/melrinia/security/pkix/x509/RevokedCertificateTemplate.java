package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.primitive.Time;

import java.io.InputStream;

/**
 * Decodes one revoked-certificate entry, a sequence of serial integer, revocation time and
 * optional extensions, into a RevokedCertificate.
 */
final class RevokedCertificateTemplate extends AbstractPrimitiveDecoder {
    public RevokedCertificateTemplate() {
        builder.add(AsnInteger.DECODER);
        builder.add(Time.decoder);
        builder.addOptional(Extensions.TEMPLATE);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream is) {
        // This calls builder.decode directly and casts the result to ASN1Sequence; the positions
        // below follow the order of the builder entries.
        final ASN1Sequence seq = (ASN1Sequence) builder.decode(tag, is);
        int i = 0;
        final AsnInteger userCertificate = (AsnInteger) seq.get(i++);
        final Time revocationDate = (Time) seq.get(i++);
        // Position 2 holds the optional extensions, and the value read here is passed to
        // setExtensions whether or not the field was present.
        final Extensions extensions = (Extensions) seq.get(i++);

        final RevokedCertificate cert = new RevokedCertificate(userCertificate, revocationDate);
        cert.setExtensions(extensions);
        return cert;
    }
}
