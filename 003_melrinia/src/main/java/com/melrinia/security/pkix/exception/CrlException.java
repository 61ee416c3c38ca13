/*
 * Checked PKIXException subtype without extra state; its constructors delegate to the matching
 * parent ones.
 */
package com.melrinia.security.pkix.exception;

public class CrlException extends PKIXException {

    public CrlException() {
        /* Empty */
    }

    /**
     * Only this form records the cause in PKIXException's field used by toString and
     * printStackTrace.
     */
    public CrlException(String message, Throwable cause) {
        super(message, cause);
    }

    public CrlException(String message) {
        super(message);
    }

    public CrlException(Throwable cause) {
        super(cause);
    }

}
