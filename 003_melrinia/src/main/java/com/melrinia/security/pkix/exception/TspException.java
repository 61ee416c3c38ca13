package com.melrinia.security.pkix.exception;

/**
 * Signals a time-stamp protocol failure; adds nothing beyond the base class.
 */
public class TspException extends PKIXException {

    public TspException() {
        /* Empty */
    }

    public TspException(String message, Throwable cause) {
        super(message, cause);
    }

    public TspException(String message) {
        super(message);
    }

    public TspException(Throwable cause) {
        super(cause);
    }

}
