/*
 * Checked PKIXException subtype with no state of its own; each constructor forwards its message
 * and cause to the matching parent constructor.
 */
package com.melrinia.security.pkix.exception;

public class AsnDecodingException extends PKIXException {

    public AsnDecodingException() {
        /* Empty */
    }

    /**
     * Only this form makes PKIXException keep the cause for its toString and printStackTrace.
     */
    public AsnDecodingException(String message, Throwable cause) {
        super(message, cause);
    }

    public AsnDecodingException(String message) {
        super(message);
    }

    public AsnDecodingException(Throwable cause) {
        super(cause);
    }
}
