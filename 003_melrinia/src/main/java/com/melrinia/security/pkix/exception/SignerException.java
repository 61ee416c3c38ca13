package com.melrinia.security.pkix.exception;

/**
 * Signals a signer failure; adds nothing beyond the base class.
 */
public class SignerException extends PKIXException {

    public SignerException() {
        /* Empty */
    }

    public SignerException(String message, Throwable cause) {
        super(message, cause);
    }

    public SignerException(String message) {
        super(message);
    }

    public SignerException(Throwable cause) {
        super(cause);
    }
}
