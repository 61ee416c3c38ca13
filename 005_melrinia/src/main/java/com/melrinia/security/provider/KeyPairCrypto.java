package com.melrinia.security.provider;

import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.PublicKey;

/**
 * Генератор пары ключей ЭП; открытый ключ выводится и из готового секретного.
 */
public abstract class KeyPairCrypto {

    protected CryptoProvider provider;

    protected KeyPairCrypto(CryptoProvider provider) {
        if (provider == null)
            throw new IllegalArgumentException("null");
        this.provider = provider;
    }

    public CryptoProvider getProvider() {
        return provider;
    }

    public abstract void init(byte[] seed);

    public abstract void generate();

    public abstract EncodedKeyView getPrivate();

    public abstract PublicKey getPublic();

    public abstract PublicKey getPublic(EncodedKeyView privateKey);
}
