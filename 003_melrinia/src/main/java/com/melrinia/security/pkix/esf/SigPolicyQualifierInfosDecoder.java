/*
 * Decoder that has SigningCertificateRef.TEMPLATE parse the tagged input, then wraps the resulting
 * sequence in a SigPolicyQualifierInfos through its package-private sequence constructor.
 */
package com.melrinia.security.pkix.esf;

import java.io.IOException;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.AbstractTaggedTemplate;

import java.io.InputStream;

final class SigPolicyQualifierInfosDecoder extends AbstractTaggedTemplate {
    public SigPolicyQualifierInfosDecoder() {
        super(SigningCertificateRef.TEMPLATE);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag paramAsn1Tag, InputStream in)  throws DecodingException, IOException {
        // The cast fails with ClassCastException if the template returns anything other than an
        // ASN1Sequence.
        ASN1Sequence asn1Sequence = (ASN1Sequence) delegate.decode(paramAsn1Tag,
                in);
        return new SigPolicyQualifierInfos(asn1Sequence);
    }
}
