/*
 * Checked PKIXException subtype with no fields of its own; every constructor delegates unchanged
 * to the same-shaped parent constructor.
 */
package com.melrinia.security.pkix.exception;

public class CertificateProcessException extends PKIXException {

    public CertificateProcessException() {
        /* Empty */
    }

    /**
     * Only this form stores the cause in PKIXException's private field, which changes toString and
     * printStackTrace.
     */
    public CertificateProcessException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificateProcessException(String message) {
        super(message);
    }

    public CertificateProcessException(Throwable cause) {
        super(cause);
    }

}
