/*
 * Decodes a sequence of policy information entries by handing the work to a template built from
 * PolicyInformation.TEMPLATE, then wrapping the resulting ASN1Sequence in a PolicyInformations
 * object.
 */
package com.melrinia.security.pkix.x509;

import java.io.IOException;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.AbstractTaggedTemplate;

import java.io.InputStream;

final class PolicyInformationsDecoder extends AbstractTaggedTemplate {

    public PolicyInformationsDecoder() {
        super(PolicyInformation.TEMPLATE);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in)  throws DecodingException, IOException {
        // The cast holds only if the delegate template yields an ASN1Sequence.
        ASN1Sequence seq = (ASN1Sequence) delegate.decode(tag, in);
        return new PolicyInformations(seq);
    }
}
