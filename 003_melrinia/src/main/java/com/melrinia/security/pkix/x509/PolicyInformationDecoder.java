/*
 * Decodes a policy entry SEQUENCE into a PolicyInformation. The required OID builds the object,
 * and the qualifiers from the optional second schema entry are applied with a setter afterwards.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class PolicyInformationDecoder extends BaseDecoder {

    public PolicyInformationDecoder() {
        schema.add(PolicyOid.DECODER);
        schema.addOptional(PolicyQualifiers.TEMPLATE);
    }

    @Override
    public TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        ASN1Sequence sequence = parseElements(tag, in);
        
        PolicyOid oid = (PolicyOid) sequence.get(0);
        // Slot 1 corresponds to the optional qualifiers entry. Its value is applied as is, without
        // a presence check.
        PolicyQualifiers qualifiers = (PolicyQualifiers) sequence.get(1);
        
        PolicyInformation result = new PolicyInformation(oid);
        result.setPolicyQualifiers(qualifiers);
        
        return result;
    }
}
