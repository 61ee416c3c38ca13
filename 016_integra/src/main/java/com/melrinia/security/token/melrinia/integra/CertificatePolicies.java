/*
 * Decodes a certificate policies extension value into a sequence of policy information entries.
 * The static parser treats the value as a SEQUENCE OF items decoded with PolicyInformation.codec,
 * and the constructor, after the Asn1Extension OID check, keeps the resulting ASN1Sequence as it
 * is. Equality, hashing and the string form all delegate to that sequence.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.SequenceParser;
import com.melrinia.util.PolicyOid;

/**
 * Certificate Policies Extension.
 *
 */
public class CertificatePolicies extends Asn1Extension {

    private final ASN1Sequence policies;

    /**
     * Built once at class load and shared by every instance; each constructor call hands it to
     * ASN1Sequence.decode together with that extension's value bytes.
     */
    private static final SequenceParser template = ASN1Sequence.newParser(PolicyInformation.codec);
    public static final PolicyOid oid = new PolicyOid("2.5.29.32");

    public CertificatePolicies(Extension extension) throws DecodingException {
        super(extension, CertificatePolicies.class, CertificatePolicies.oid);
        // A wrong OID is rejected in super before parsing. Malformed policy data raises
        // DecodingException.
        policies = ASN1Sequence.decode(CertificatePolicies.template, extension.getValueBytes());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (policies == null ? 0 : policies.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CertificatePolicies other = (CertificatePolicies) obj;
        if (policies == null) {
            if (other.policies != null) {
                return false;
            }
        } else if (!policies.equals(other.policies)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "CertificatePolicies [sequence=" + this.policies + "]";
    }
}
