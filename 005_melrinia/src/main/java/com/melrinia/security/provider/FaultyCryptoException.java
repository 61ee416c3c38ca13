package com.melrinia.security.provider;

/**
 * Исключительная ситуация. Ошибка, возникшая при выполнении с помощью некорректно
 * работающего провайдера {@link #provider}.
 *
 */
public class FaultyCryptoException extends Exception {

    /**
     * May be null; none of the constructors check it.
     */
    private CryptoProvider provider;

    /**
     * No message or cause; the provider is the only detail carried.
     */
    public FaultyCryptoException(CryptoProvider provider) {
        this.provider = provider;
    }

    public FaultyCryptoException(CryptoProvider provider, String message) {
        super(message);
        this.provider = provider;
    }

    public FaultyCryptoException(CryptoProvider provider, Throwable cause) {
        super(cause);
        this.provider = provider;
    }

    /**
     * Неправильно работающее СКЗИ.
     * @return reference of CryptoProvider.
     */
    public CryptoProvider getProvider() {
        return provider;
    }
}
