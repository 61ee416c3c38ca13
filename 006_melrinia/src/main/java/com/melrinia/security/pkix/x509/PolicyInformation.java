/*
 * Holds one certificate policy entry, a required policy OID with optional qualifiers, and encodes
 * it as an ASN.1 sequence with the OID first. The qualifiers follow only as an optional element.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class PolicyInformation extends TaggedPrimitive {

    private PolicyOid policyIdentifier;
    private PolicyQualifiers policyQualifiers;

    public static final Decoder2 DECODER = new AttributeDecoder();

    /**
     * Qualifiers start unset, so an entry built here encodes just the OID until
     * setPolicyQualifiers is called.
     */
    public PolicyInformation(PolicyOid policyIdentifier) {
        super(PolicyInformation.class);
        debug("policyIdentifier=" + policyIdentifier);
        PKIXUtils.verifyNotNull(policyIdentifier);
        this.policyIdentifier = policyIdentifier;
    }

    public void setPolicyIdentifier(PolicyOid policyIdentifier) {
        this.policyIdentifier = policyIdentifier;
    }

    public PolicyOid getPolicyIdentifier() {
        return policyIdentifier;
    }

    public void setPolicyQualifiers(PolicyQualifiers policyQualifiers) {
        this.policyQualifiers = policyQualifiers;
    }

    public PolicyQualifiers getPolicyQualifiers() {
        return policyQualifiers;
    }

    @Override
    public void encode(Asn1Tag asnTag, OutputStream output) throws IOException {
        ASN1Sequence enc;
        (enc = new ASN1Sequence()).add(policyIdentifier);
        // The qualifiers are optional in this sequence, so they go through addOptional rather than
        // add, unlike the OID above.
        enc.addOptional(policyQualifiers);
        enc.encode(asnTag, output);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("PolicyInformation");
        buf.append(" [");
        buf.append("policyIdentifier=").append(policyIdentifier).append(", ");
        buf.append("policyQualifiers=").append(policyQualifiers);
        buf.append("]");
        return buf.toString();
    }
}
