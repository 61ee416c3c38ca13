/*
 * Decodes the CRL reason extension. The value is read as an ENUMERATED and mapped to a
 * CRLReasonCode, which throws IllegalArgumentException for unlisted codes.
 */
package com.melrinia.security.file.iit;

public class CRLReason extends Extension {
    public final static ObjectIdentifier OID = new ObjectIdentifier("2.5.29.21");

    private CRLReasonCode reason;

    public CRLReason(final EncodedExtension ee) {
        super(ee, CRLReason.class, OID);
        this.reason = CRLReasonCode.fromCode(ASN1Enumerated.decode2(ee.getValue()));
    }

    @Override
    public String toString() {
        return "CRLReason [reason=" + reason + "]";
    }
}
