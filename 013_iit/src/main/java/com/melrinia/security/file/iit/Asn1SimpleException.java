/*
 * Final Asn1Exception subtype created empty or with just a message.
 */
package com.melrinia.security.file.iit;

public final class Asn1SimpleException extends Asn1Exception {
    public Asn1SimpleException() {
        super();
    }

    public Asn1SimpleException(String s) {
        super(s);
    }
}
