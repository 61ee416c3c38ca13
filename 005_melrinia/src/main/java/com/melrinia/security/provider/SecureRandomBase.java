package com.melrinia.security.provider;

import com.melrinia.security.RandomCallback;

/**
 * Датчик случайных чисел провайдера.
 */
public abstract class SecureRandomBase {

    protected CryptoProvider provider;

    protected SecureRandomBase(CryptoProvider provider) {
        if (provider == null)
            throw new IllegalArgumentException("null");
        this.provider = provider;
    }

    public CryptoProvider getProvider() {
        return provider;
    }

    public abstract void init(RandomCallback key);

    public abstract void setSeed(byte[] seed);

    public abstract void nextBytes(byte[] bytes);
}
