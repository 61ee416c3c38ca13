/*
 * Adapts GOST28147CipherCTR to the provider's GostCipher interface for the OFB entry of the
 * factory. init passes the wrapped key and IV, and crypt forwards buffers and the block count.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.core.GOST28147CipherCTR;
import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST28147SecretKey;
import com.melrinia.security.provider.GostCipher;

final class OfbCipherEngine extends GostCipher {

    private final GOST28147CipherCTR engine;

    public OfbCipherEngine(GOST28147CipherParams sem) {
        super(StandardCryptoProvider.INSTANCE);
        this.engine = new GOST28147CipherCTR(sem);
    }

    @Override
    public final void init(int encryptMode, byte[] key, byte[] iv) {
        // The encryptMode flag is not passed on; the engine is initialised from key and IV only.
        engine.init(new GOST28147SecretKey(key), iv);
    }

    @Override
    public final void crypt(byte[] input, int inOff, byte[] output, int outOff,
            int blockCount) {
        engine.crypt(input, inOff, output, outOff, blockCount);
    }
}
