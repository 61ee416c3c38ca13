/*
 * Decoder that reads an OcspIdentifierInfo followed by an optional ESSCertIDv2, and builds a
 * SignaturePolicyReference from them.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class SignaturePolicyDecoder extends BaseDecoder {
    public SignaturePolicyDecoder() {
        schema.add(OcspIdentifierInfo.DECODER);
        schema.addOptional(ESSCertIDv2.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag paramAsn1Tag, InputStream in) {
        ASN1Sequence array = parseElements(paramAsn1Tag, in);

        SignaturePolicyReference sigPolicy = new SignaturePolicyReference(
                (OcspIdentifierInfo) array.get(0));

        // Element 1 is the optional ESSCertIDv2 slot. Whatever parseElements leaves there is
        // passed to setCertId unchanged.
        sigPolicy.setCertId((ESSCertIDv2) array.get(1));
        return sigPolicy;
    }
}
