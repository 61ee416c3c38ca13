package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class PolicyInformation extends TaggedPrimitive {

    private ASN1ObjectIdentifier policyIdentifier;
    private PolicyQualifiers policyQualifiers;

    public static final ASN1Decoder DECODER = new AttributeDecoder();

    /**
     * The policy identifier is required here, but the setter accepts null without a check.
     */
    public PolicyInformation(ASN1ObjectIdentifier policyIdentifier) {
        super(PolicyInformation.class);
        debug("policyIdentifier=" + policyIdentifier);
        PKIXUtils.verifyNotNull(policyIdentifier);
        this.policyIdentifier = policyIdentifier;
    }

    public void setPolicyIdentifier(ASN1ObjectIdentifier policyIdentifier) {
        this.policyIdentifier = policyIdentifier;
    }

    public ASN1ObjectIdentifier getPolicyIdentifier() {
        return policyIdentifier;
    }

    public void setPolicyQualifiers(PolicyQualifiers policyQualifiers) {
        this.policyQualifiers = policyQualifiers;
    }

    public PolicyQualifiers getPolicyQualifiers() {
        return policyQualifiers;
    }

    /**
     * Qualifiers are optional and written only when set, after the identifier.
     */
    @Override
    public void encode(ASN1Tag asnTag, OutputStream output) throws IOException {
        ASN1Encoder enc;
        (enc = new ASN1Encoder()).add(policyIdentifier);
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
