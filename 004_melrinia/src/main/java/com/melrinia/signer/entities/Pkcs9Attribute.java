/*
 * Immutable triple of an OID string, an integer tag and a string value, stored exactly as passed
 * with no checking.
 */
package com.melrinia.signer.entities;

public class Pkcs9Attribute {

    private final String oid;
    private final int tag;
    private final String value;

    public Pkcs9Attribute(String oid, int tag, String value) {
        this.oid = oid;
        this.tag = tag;
        this.value = value;
    }

    public String getOid() {
        return oid;
    }

    public int getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }
}
