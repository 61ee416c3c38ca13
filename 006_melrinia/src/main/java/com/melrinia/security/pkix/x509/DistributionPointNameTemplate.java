package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

/**
 * Decodes through the PolicyInformation decoder and wraps the decoded sequence as
 * PolicyInformations.
 */
final class DistributionPointNameTemplate extends AbstractWrappedDecoder {
    public DistributionPointNameTemplate() {

        super(PolicyInformation.DECODER );
    }

    @Override
    public final ASN1Parameters decode(ASN1Tag tag, InputStream is) {

        final ASN1Encoder seq = (ASN1Encoder) delegate.decode(tag, is);
        return new PolicyInformations(seq);
    }

}
