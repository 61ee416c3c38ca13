package com.melrinia.security.icrypto;

import com.melrinia.ui.CipherKey;
import com.melrinia.ui.EcbMode;
import com.melrinia.ui.KeyParam;
import com.melrinia.security.provider.GostCipher;

/**
 * ECB variant: blocks are processed independently, so the IV is not used.
 */
final class EcbCipherEngine extends GostCipher {

    private final EcbMode engine;

    public EcbCipherEngine(CipherKey semantic) {
        super(StandardCryptoProvider.INSTANCE);
        this.engine = new EcbMode(semantic);
    }

    @Override
    public final void init(int encryptMode, byte[] key, byte[] iv) {
        // The iv argument is ignored, so identical plaintext blocks give identical ciphertext
        // blocks.
        engine.init(encryptMode, new KeyParam(key));
    }

    @Override
    public final void crypt(byte[] input, int inOff, byte[] output, int outOff,
            int blockCount) {
        engine.crypt(input, inOff, output, outOff, blockCount);
    }
}
