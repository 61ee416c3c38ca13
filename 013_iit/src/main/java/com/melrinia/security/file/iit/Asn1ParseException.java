/*
 * Final Asn1Exception subtype built empty, from a message, or from a cause; none of these fills
 * the stored-cause field.
 */
package com.melrinia.security.file.iit;

public final class Asn1ParseException extends Asn1Exception {
    public Asn1ParseException() {
        super();
    }

    public Asn1ParseException(String s) {
        super(s);
    }

    public Asn1ParseException(Throwable exception) {
        super(exception);
    }
}
