package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

/**
 * Decodes through the PolicyQualifierInfo decoder and wraps the decoded sequence as
 * PolicyQualifiers.
 */
final class GeneralNamesTemplate extends AbstractWrappedDecoder {
    public GeneralNamesTemplate() {
        super(PolicyQualifierInfo.DECODER);
    }

    @Override
    public final ASN1Parameters decode(ASN1Tag tag, InputStream is) {
        final ASN1Encoder set = (ASN1Encoder) delegate.decode(tag, is);
        return new PolicyQualifiers(set);
    }

}
