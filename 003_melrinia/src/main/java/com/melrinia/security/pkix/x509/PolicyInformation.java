/*
 * Models a policy entry as a required PolicyOid plus optional PolicyQualifiers. It encodes them as
 * a SEQUENCE in that order and decodes them through PolicyInformationDecoder. The constructor
 * checks the identifier with PKIXUtils.verifyNotNull. Qualifiers are only set afterwards through
 * setPolicyQualifiers, which is also how the decoder fills them.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;

import java.io.IOException;
import java.io.OutputStream;

public class PolicyInformation extends PrimitiveBase {

    private PolicyOid policyIdentifier;

    /**
     * Absent until setPolicyQualifiers is called, so a fresh instance encodes the identifier
     * alone.
     */
    private PolicyQualifiers policyQualifiers;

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

    public static final Decoder2 TEMPLATE = new PolicyInformationDecoder();

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence sequence = new ASN1Sequence();
        // The identifier goes first and the qualifiers second, matching the order that
        // PolicyInformationDecoder reads back.
        sequence.add(policyIdentifier);

        // Added through addOptional, so leaving the qualifiers unset still produces a valid
        // one-element sequence.
        sequence.addOptional(policyQualifiers);

        sequence.encode(tag, out);
    }

    @Override
    public String toString() {
        return "PolicyInformation [policyIdentifier=" + policyIdentifier + ", policyQualifiers="
                + policyQualifiers + "]";
    }
}
