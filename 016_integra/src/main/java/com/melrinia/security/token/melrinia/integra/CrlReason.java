package com.melrinia.security.token.melrinia.integra;

public enum CrlReason {
    /**
     * Code 7 has no constant, so fromValue rejects it.
     */
    UNSPECIFIED(0), KEY_COMPROMISE(1), CA_COMPROMISE(2), AFFILIATION_CHANGED(3), SUPERSEDED(4), CESSATION_OF_OPERATION(5), CERTIFICATE_HOLD(
            6), REMOVE_FROM_CRL(8), PRIVILEGE_WITHDRAWN(9), AA_COMPROMISE(10);

    /** Reason code.
     */
    private int code;

    /** Constructor.
     * @param code reason code.
     */
    CrlReason(int code) {
        this.code = code;
    }

    /** Make reason.
     * @param code a reason code.
     * @return reason instance.
     */
    public static CrlReason fromValue(ASN1Enumerated code) {
        // Linear scan over the constants. An unmatched code throws IllegalArgumentException.
        for (CrlReason el : values()) {
            if (el.code == code.intValue()) {
                return el;
            }
        }

        throw new IllegalArgumentException("Not supported enum value");
    }

}
