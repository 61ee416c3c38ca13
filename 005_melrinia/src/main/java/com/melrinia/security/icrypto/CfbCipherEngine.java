/*
 * Adapts the core CFB-mode GOST 28147 cipher to the provider's GostCipher interface. The engine is
 * built once from the given parameters. init wraps the raw key bytes in a GOST28147SecretKey and
 * passes the mode flag and IV through; crypt forwards its buffers and block count unchanged.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.core.GOST28147CipherCFB;
import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST28147SecretKey;
import com.melrinia.security.provider.GostCipher;

final class CfbCipherEngine extends GostCipher {
    private final GOST28147CipherCFB engine;

    public CfbCipherEngine(GOST28147CipherParams sem) {
        super(StandardCryptoProvider.INSTANCE);
        engine = new GOST28147CipherCFB(sem);
    }

    @Override
    public final void init(int encryptMode, byte[] key, byte[] iv) {
        engine.init(encryptMode, new GOST28147SecretKey(key), iv);
    }

    @Override
    public final void crypt(byte[] input, int inOff, byte[] output, int outOff,
            int blockCount) {
        engine.crypt(input, inOff, output, outOff, blockCount);
    }
}
