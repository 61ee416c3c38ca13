/*
 * Computes GOST 28147 message authentication codes. init wraps the raw key bytes in a
 * GOST28147SecretKey, update streams data into the core MAC engine, and doFinal returns its
 * result.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST28147SecretKey;
import com.melrinia.security.core.GOST28147CipherMAC;
import com.melrinia.security.provider.CryptoEngine;

final class GostMacEngine extends CryptoEngine {

    private final GOST28147CipherMAC engine;

    public GostMacEngine(GOST28147CipherParams semantic) {
        super(StandardCryptoProvider.INSTANCE);
        this.engine = new GOST28147CipherMAC(semantic);
    }

    @Override
    public final void init(byte[] key) {
        engine.init(new GOST28147SecretKey(key));
    }

    @Override
    public final void update(byte[] input, int inOff, int length) {
        engine.update(input, inOff, length);
    }

    @Override
    public final byte[] doFinal() {
        return engine.doFinal();
    }
}
