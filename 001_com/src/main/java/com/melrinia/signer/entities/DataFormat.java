package com.melrinia.signer.entities;

/**
 * Format of data for signing.
 */
public enum DataFormat {

    /**
     * Hex format.
     */

    HEX("hex"),

    /**
     * Base64 format.
     */

    BASE64("base64"),

    /**
     * Base64 url safe format.
     */
    BASE64_URL_SAFE("base64UrlSafe");

    private final String value;

    /**
     * The string is what toString returns, so it is the form sent outward, not the constant name.
     */
    private DataFormat(String value){ this.value = value;}

    @Override
    public String toString() {
        return value;
    }
}
