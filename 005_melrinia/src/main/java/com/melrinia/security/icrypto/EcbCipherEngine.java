/*
 * Adapts the core ECB-mode GOST 28147 cipher to the provider's GostCipher interface by building
 * the engine from the given parameters and forwarding init and crypt to it.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.core.GOST28147CipherECB;
import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST28147SecretKey;
import com.melrinia.security.provider.GostCipher;

final class EcbCipherEngine extends GostCipher {

    private final GOST28147CipherECB engine;

    public EcbCipherEngine(GOST28147CipherParams semantic) {
        super(StandardCryptoProvider.INSTANCE);
        this.engine = new GOST28147CipherECB(semantic);
    }

    @Override
    public final void init(int encryptMode, byte[] key, byte[] iv) {
        // The iv argument is accepted to satisfy the GostCipher signature but is not passed on,
        // because the ECB engine is initialised from the key and mode flag alone.
        engine.init(encryptMode, new GOST28147SecretKey(key));
    }

    @Override
    public final void crypt(byte[] input, int inOff, byte[] output, int outOff,
            int blockCount) {
        engine.crypt(input, inOff, output, outOff, blockCount);
    }
}
