package com.melrinia.security.pkix.cms;

/**
 * typeForTag maps tag number 1 to OTHER and any other tag to CRL.
 */
public enum RevocationInfoChoice$Type {
    CRL, OTHER;

    /**
     * Returns a clone so callers cannot alter the shared values array.
     */
    public static RevocationInfoChoice$Type[] copyValues() {
        return values().clone();
    }
}
