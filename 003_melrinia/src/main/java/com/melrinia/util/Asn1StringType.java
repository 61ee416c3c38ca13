/*
 * Lists ASN.1 string and value kinds; values2 returns a fresh copy of the constant array.
 */
package com.melrinia.util;

enum Asn1StringType {
    INTEGER,
    UTF8STRING,
    PRINTABLESTRING,
    BMPSTRING,
    BOOLEAN,
    IA5STRING,
    TELETEXTSTRING,
    UNIVERSALSTRING;

    public static Asn1StringType[] values2() {
        return values().clone();
    }
}
