/*
 * Lists the CRL revocation reasons with their encoded codes; 7 is not used.
 */
package com.melrinia.security.file.iit;

public enum CRLReasonCode {
    //@formatter:off
	UNSPECIFIED             (0),
	KEY_COMPROMISE          (1),
	CA_COMPROMISE           (2),
	AFFILIATION_CHANGED     (3),
	SUPERSEDED              (4),
	CESSATION_OF_OPERATION  (5),
	CERTIFICATE_HOLD        (6),
	REMOVE_FROM_CRL         (8),
	PRIVILEGE_WITHDRAWN     (9),
	AA_COMPROMISE          (10);
	//@formatter:on

    private int code;

    CRLReasonCode(final int code) {
        this.code = code;
    }

    /**
     * Scans the constants in declaration order for a matching code, e.g. 8 gives REMOVE_FROM_CRL.
     * A code of 7 or any other unlisted code throws IllegalArgumentException.
     */
    public static CRLReasonCode fromCode(final ASN1Enumerated code) {
        for (final CRLReasonCode value: values()) {
            if (value.code == code.intValue()) {
                return value;
            }
        }
        throw new IllegalArgumentException("Not supported enum value");
    }
}
