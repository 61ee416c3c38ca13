/*
 * Decodes a SEQUENCE holding a CertID followed by optional extensions under context tag 0, and
 * builds a SingleRequest from it.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedValue;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class BasicResponseDecoder extends BaseDecoder {

    public BasicResponseDecoder() {
        schema.add(CertID.TEMPLATE);
        schema.addOptional(TaggedValue.template(
                Asn1Tag.valueOf(0), com.melrinia.security.pkix.x509.Extensions.TEMPLATE));
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
        // Index 0 always holds the CertID. Index 1 is null when the tag-0 extensions are absent,
        // so the request then gets null extensions.
        ASN1Sequence seq = parseElements(tag, input);

        CertID reqCert = (CertID) seq.get(0);
        TaggedValue tmpExts = (TaggedValue) seq.get(1);
        com.melrinia.security.pkix.x509.Extensions exts = tmpExts == null ? null : (com.melrinia.security.pkix.x509.Extensions) tmpExts.getValue();

        SingleRequest singleRequest = new SingleRequest(reqCert);
        singleRequest.setExts(exts);
        return singleRequest;
    }
}
