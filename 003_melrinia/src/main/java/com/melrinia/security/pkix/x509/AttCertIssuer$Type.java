package com.melrinia.security.pkix.x509;

// enumeration of AttCertIssuer type
public enum AttCertIssuer$Type {
    /**
     * Attribute Certificate V1 form
     */
    V1_FORM,
    /**
     * Attribute certificate V2 form
     */
    V2_FORM;

    /**
     * Returns a copy of the enum values.
     *
     * @return a copy of enums' values
     */
    public static AttCertIssuer$Type[] copyValues() {
        // values() already returns a new array on each call; the clone copies it once more.
        return values().clone();
    }
}
