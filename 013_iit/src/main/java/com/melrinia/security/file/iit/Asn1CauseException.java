/*
 * Final Asn1Exception subtype built either empty or around a cause.
 */
package com.melrinia.security.file.iit;

public final class Asn1CauseException extends Asn1Exception {
    public Asn1CauseException() {
        super();
    }

    public Asn1CauseException(Throwable exception) {
        super(exception);
    }
}
