/*
 * Defines an abstract keyed processing engine: a caller initializes it with a key, feeds data
 * through update, and collects the result from doFinal. The single-byte and whole-array update
 * overloads both forward to the ranged abstract update.
 */
package com.melrinia.security.provider;

/**
 * Базовый класс алгоритмов, обрабатывающих данные через update/doFinal.
 */
public abstract class CryptoEngine {

    protected CryptoProvider provider;

    protected CryptoEngine(CryptoProvider provider) {
        // A null provider is rejected here, so getProvider returns non-null unless a subclass
        // reassigns the protected field.
        if (provider == null)
            throw new IllegalArgumentException("null");
        this.provider = provider;
    }

    public CryptoProvider getProvider() {
        return provider;
    }

    public abstract void init(byte[] key);

    public void update(byte b) {
        byte[] input = new byte[1];
        input[0] = b;
        update(input, 0, input.length);
    }

    public void update(byte[] input) {
        this.update(input, 0, input.length);
    }

    public abstract void update(byte[] input, int inOff, int len);

    public abstract byte[] doFinal();
}
