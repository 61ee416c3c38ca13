package com.melrinia.security.pkix.cms;

/**
 * Constant order follows the choice alternatives; getTag and typeForTag map these by name, not by
 * ordinal.
 */
public enum OriginatorIdentifierOrKey$Type {
    ISSUER_AND_SERIAL_NUMBER,
    SUBJECT_KEY_IDENTIFIER,
    ORIGINATOR_PUBLIC_KEY;

    /**
     * Returns a fresh array each call, so callers may modify it without affecting other callers.
     */
    public static OriginatorIdentifierOrKey$Type[] copyValues() {
        return values().clone();
    }
}
