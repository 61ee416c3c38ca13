package com.melrinia.security.provider;

/**
 * Thrown when a key storage needs a provider type that is not in the allowed list. The type may be
 * null when the card reported an unknown id.
 */
public class ForbiddenCryptoException extends Exception {

    private final CryptoProviderType cryptoType;

    public ForbiddenCryptoException(CryptoProviderType cryptoType) {
        this.cryptoType = cryptoType;
    }

    public ForbiddenCryptoException(CryptoProviderType cryptoType, String message) {
        super(message);
        this.cryptoType = cryptoType;
    }

    public CryptoProviderType getCryptoType() {
        return cryptoType;
    }
}
