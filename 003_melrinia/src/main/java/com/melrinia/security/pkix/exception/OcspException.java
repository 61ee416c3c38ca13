/*
 * Checked PKIXException subtype adding no state; each constructor forwards to the same-shaped
 * parent constructor.
 */
package com.melrinia.security.pkix.exception;

public class OcspException extends PKIXException {

    public OcspException() {
        /* Empty */
    }

    /**
     * Only this form stores the cause in PKIXException's field read by toString and
     * printStackTrace.
     */
    public OcspException(String message, Throwable cause) {
        super(message, cause);
    }

    public OcspException(String message) {
        super(message);
    }

    public OcspException(Throwable cause) {
        super(cause);
    }

}
