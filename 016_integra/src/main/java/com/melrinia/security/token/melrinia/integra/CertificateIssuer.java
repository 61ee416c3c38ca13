/*
 * Holds the general names of a CRL certificate issuer extension. The constructor checks the OID
 * through Asn1Extension and then parses the whole value with GeneralNames.parse; equals and
 * hashCode depend only on the parsed names, counting two nulls as equal.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.PolicyOid;

/**
 * CRL Certificate Issuer Extension.
 *
 */
public class CertificateIssuer extends Asn1Extension {

    private GeneralNames issuer;

    public static final PolicyOid oid = new PolicyOid("2.5.29.29");

    /**
     * Failures here surface as DecodingException, apart from the OID check, which throws
     * IllegalArgumentException.
     */
    public CertificateIssuer(Extension extension) throws IntegraException {
        super(extension, CertificateIssuer.class, CertificateIssuer.oid);
        issuer = GeneralNames.parse(extension.getValueBytes());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((issuer == null) ? 0 : issuer.hashCode());
        return result;
    }

    /**
     * Two instances are equal only when they have exactly the same class and equal issuer names.
     */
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
        CertificateIssuer other = (CertificateIssuer) obj;
        if (issuer == null) {
            if (other.issuer != null) {
                return false;
            }
        } else if (!issuer.equals(other.issuer)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "CertificateIssuer [issuer=" + issuer + "]";
    }
}
