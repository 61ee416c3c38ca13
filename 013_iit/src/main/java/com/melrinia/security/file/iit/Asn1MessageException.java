/*
 * Final Asn1Exception subtype; its message-and-cause constructor also stores the cause that
 * printStackTrace and toString use.
 */
package com.melrinia.security.file.iit;

public final class Asn1MessageException extends Asn1Exception {
    public Asn1MessageException() {
        super();
    }

    public Asn1MessageException(String s, Throwable exception) {
        super(s, exception);
    }
}
