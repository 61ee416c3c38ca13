package com.melrinia.security.icrypto;

import com.melrinia.ui.CipherKey;
import com.melrinia.ui.KeyParam;
import com.melrinia.ui.OfbMode;
import com.melrinia.security.provider.GostCipher;

/**
 * OFB variant: encryption and decryption are the same keystream XOR.
 */
final class OfbCipherEngine extends GostCipher {

    private final OfbMode engine;

    public OfbCipherEngine(CipherKey sem) {
        super(StandardCryptoProvider.INSTANCE);
        this.engine = new OfbMode(sem);
    }

    @Override
    public final void init(int encryptMode, byte[] key, byte[] iv) {
        // encryptMode is not passed on, because in OFB both directions apply the same keystream.
        engine.init(new KeyParam(key), iv);
    }

    @Override
    public final void crypt(byte[] input, int inOff, byte[] output, int outOff,
            int blockCount) {
        engine.crypt(input, inOff, output, outOff, blockCount);
    }
}
