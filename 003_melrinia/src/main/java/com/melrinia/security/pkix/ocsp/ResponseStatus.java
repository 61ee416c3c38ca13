/*
 * Lists OCSP response statuses with their enumerated codes and converts between these constants
 * and ASN1Enumerated values.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Enumerated;

public enum ResponseStatus {
    SUCCESSFUL(0),
    MALFORMED_REQUEST(1),
    INTERNAL_ERROR(2),
    TRY_LATER(3),
    /**
     * No constant has code 4, so that value is rejected as unknown when decoding.
     */
    SIG_REQUIRED(5),
    UNAUTHORIZED(6);
	/**
	 * Returns a copy of the constants array in declaration order.
	 */
	public static ResponseStatus[] cloneValues() { return values().clone(); }

    private int code;

    private ResponseStatus(int code) {
        this.code = (code);
    }

    public final ASN1Enumerated toEnumerated() {
        return new ASN1Enumerated(code);
    }

    /**
     * Scans the constants for a matching code, so 5 gives SIG_REQUIRED. A code such as 4 or 7
     * matches nothing and throws IllegalArgumentException.
     */
    public static ResponseStatus fromEnumerated(ASN1Enumerated value) {
        ResponseStatus[] statuses;
        int count = (statuses = cloneValues()).length;
        for (int i = 0; i < count; i++) {
            ResponseStatus status = statuses[i];
            if (status.code == value.intValue()) {
                return status;
            }
        }
        throw new IllegalArgumentException("Unknown code " + value.intValue());
    }
}
