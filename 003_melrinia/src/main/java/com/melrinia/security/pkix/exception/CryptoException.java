package com.melrinia.security.pkix.exception;

/**
 * Signals a failure of a cryptographic operation (signing, verifying, key parameters).
 */
public class CryptoException extends PKIXException {

    public CryptoException() {
        /* Empty */
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }

}
