package com.melrinia.security.pkix.cms;

/**
 * Only two alternatives; typeForTag maps tag number 0 to the key identifier and everything else to
 * the first.
 */
public enum RecipientIdentifier$Type {
    ISSUER_AND_SERIAL_NUMBER,
    SUBJECT_KEY_IDENTIFIER;

    /**
     * A cloned array is returned so the shared values array cannot be altered.
     */
    public static RecipientIdentifier$Type[] copyValues() {
        return values().clone();
    }
}
