package com.melrinia.security.provider;

import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.PublicKey;

/**
 * Представляет подпись общего вида.
 */
public abstract class SignatureEngine {

    protected CryptoProvider provider;

    protected SignatureEngine(CryptoProvider provider) {
        if (provider == null)
            throw new IllegalArgumentException("null");

        this.provider = provider;
    }

    public CryptoProvider getProvider() {
        return provider;
    }

    /**
     * Приготовиться к подписи.
     * @param key закрытый ключ
     */
    public abstract void initSign(EncodedKeyView key);

    /**
     * Подписать хеш-значение.
     */
    public abstract byte []sign(byte []hashValue);

    /**
     * Приготовиться к проверке подписи.
     */
    public abstract void initVerify(PublicKey key);

    /**
     * Проверить подпись.
     */
    public abstract boolean verify(byte []hashValue, byte []signValue);
}
