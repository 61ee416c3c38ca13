package com.melrinia.util;

/**
 * The class of an ASN.1 tag, with its value in the top two bits of the identifier octet.
 */
public enum Asn1TagClass {
    UNIVERSAL(0),
    APPLICATION(1),
    CONTEXT_SPECIFIC(2),
    PRIVATE(3);

    private final int value;

    Asn1TagClass(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static Asn1TagClass fromValue(int value) {
        return values()[value & 3];
    }
}
