/*
 * Immutable triple of object identifier, integer tag and string value, fixed at construction and
 * read through getters.
 */
package com.melrinia.signer.entities;

public class Pkc9Attribute {

    private final String oid;
    private final int tag;
    private final String value;

    public Pkc9Attribute(String oid, int tag, String value) {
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
