package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.primitive.Time;

import java.io.InputStream;

/**
 * Entry layout: serial number, revocation date, then optional entry extensions.
 */
final class RevokedCertificateTemplate extends AbstractPrimitiveDecoder {
    public RevokedCertificateTemplate() {
        builder.add(IntegerValue.DECODER);
        builder.add(Time.DECODER);
        builder.addOptional(Extensions.TEMPLATE);
    }

    @Override
    public final ASN1Parameters decode(ASN1Tag tag, InputStream is) {
        final ASN1Encoder seq = (ASN1Encoder) builder.decode(tag, is);
        // Slots are read by position in builder order; an absent optional slot comes back as null,
        // so extensions may be null here.
        int i = 0;
        final IntegerValue userCertificate = (IntegerValue) seq.getObjectAt(i++);
        final Time revocationDate = (Time) seq.getObjectAt(i++);
        final Extensions extensions = (Extensions) seq.getObjectAt(i++);

        final RevokedCertificate cert = new RevokedCertificate(userCertificate, revocationDate);
        // Extensions are set after construction because the constructor takes only the serial
        // number and date.
        cert.setExtensions(extensions);
        return cert;
    }
}
