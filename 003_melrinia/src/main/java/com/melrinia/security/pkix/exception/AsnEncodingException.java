/*
 * Checked PKIXException subtype that adds no state; its constructors pass message and cause
 * straight to the parent.
 */
package com.melrinia.security.pkix.exception;

public class AsnEncodingException extends PKIXException {

    public AsnEncodingException() {
        /* Empty */
    }

    /**
     * Of these constructors, only this one leaves the cause in PKIXException's own field, where
     * toString and printStackTrace use it.
     */
    public AsnEncodingException(String message, Throwable cause) {
        super(message, cause);
    }

    public AsnEncodingException(String message) {
        super(message);
    }

    public AsnEncodingException(Throwable cause) {
        super(cause);
    }

}
