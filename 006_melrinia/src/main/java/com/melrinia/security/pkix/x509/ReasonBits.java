/*
 * Maps reason names to fixed integer bit values and back.
 */
package com.melrinia.security.pkix.x509;

public enum ReasonBits {

    UNSPECIFIED(0),
    KEY_COMPROMISE(1),
    CA_COMPROMISE(2),
    AFFILIATION_CHANGED(3),
    SUPERSEDED(4),
    CESSATION_OF_OPERATION(5),
    CERTIFICATE_HOLD(6),
    REMOVE_FROM_CRL(8),
    PRIVILEGE_WITHDRAWN(9);

    public static ReasonBits[] getValues() {
        return ReasonBits.values().clone();
    }

    private int value;

    private ReasonBits(final int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Scans the constants for a matching value and returns null when none matches. Example: 8
     * gives REMOVE_FROM_CRL, while 7 gives null because no constant uses that value.
     */
    public static ReasonBits valueOf(final int value) {
        ReasonBits[] arrayOfEnumVariants;
        for (int length = (arrayOfEnumVariants = getValues()).length, i = 0; i < length; ++i) {
            final ReasonBits variant = arrayOfEnumVariants[i];
            if (variant.getValue() == value) {
                return variant;
            }
        }
        return null;
    }

}
