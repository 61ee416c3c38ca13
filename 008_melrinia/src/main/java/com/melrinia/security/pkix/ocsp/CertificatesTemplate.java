package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

/**
 * Template for the Certificates object from build-in BER-primitives
 * 
 */
final class CertificatesTemplate extends AbstractWrappedDecoder {

    public CertificatesTemplate() {
        super(CertificateSequence.TEMPLATE);
    }

    @Override
    public final TaggedEncodable parse(final Asn1Tag tlv,
            final InputStream input) {
        // The wrapped template yields a plain ASN1Sequence, which is then given the Certificates type.
        return new Certificates((ASN1Sequence) template
                .parse(tlv, input));
    }

}
