package com.melrinia.security.pkix.x509;

import java.io.IOException;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

/**
 * Decodes a sequence through the PolicyQualifierInfo decoder held as the delegate, casts the
 * result to ASN1Sequence and wraps it in a PolicyQualifiers object.
 */
final class GeneralNamesTemplate extends AbstractWrappedDecoder {
    public GeneralNamesTemplate() {
        super(PolicyQualifierInfo.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream is) throws DecodingException, IOException {
        final ASN1Sequence qualifiers = (ASN1Sequence) delegate.decode(tag, is);
        return new PolicyQualifiers(qualifiers);
    }

}
