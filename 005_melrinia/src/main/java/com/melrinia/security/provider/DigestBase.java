package com.melrinia.security.provider;

/**
 * Функция хэширования провайдера.
 */
public abstract class DigestBase {

    public static final int DIGEST_LENGTH = 32;

    protected CryptoProvider provider;

    protected DigestBase(CryptoProvider provider) {
        if (provider == null)
            throw new IllegalArgumentException("null");
        this.provider = provider;
    }

    public CryptoProvider getProvider() {
        return provider;
    }

    public abstract void init(byte[] key);

    public void update(byte b) {
        update(new byte[] {b}, 0, 1);
    }

    public void update(byte[] input) {
        update(input, 0, input.length);
    }

    public abstract void update(byte[] input, int inOff, int len);

    public abstract byte[] doFinal();

    public int getLength() {
        return DIGEST_LENGTH;
    }
}
