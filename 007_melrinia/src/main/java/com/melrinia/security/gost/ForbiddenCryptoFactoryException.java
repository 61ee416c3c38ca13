package com.melrinia.security.gost;

/**
 * Crypto factory type that is not in the allowed list (the message is the type).
 */
public class ForbiddenCryptoFactoryException extends RuntimeException {
    public ForbiddenCryptoFactoryException(String type) {
        super(type);
    }
}
