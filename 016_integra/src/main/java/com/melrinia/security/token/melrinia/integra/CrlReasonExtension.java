/*
 * Maps the enumerated value of a CRL reason extension to a CrlReason constant after the
 * Asn1Extension OID check; a code with no matching constant, such as 7, makes CrlReason.fromValue
 * throw IllegalArgumentException.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;

/**
 * CRL Reason Extension.
 *
 */
public class CrlReasonExtension extends Asn1Extension {

    private CrlReason reason;

    public static final PolicyOid oid = new PolicyOid("2.5.29.21");

    public CrlReasonExtension(Extension extension) throws DecodingException {
        super(extension, CrlReasonExtension.class, CrlReasonExtension.oid);
        reason = CrlReason.fromValue(ASN1Enumerated.parse2(extension.getValueBytes()));
    }

    @Override
    public String toString() {
        return "CRLReason [reason=" + reason + "]";
    }
}
