package com.melrinia.security.icrypto;

import com.melrinia.ui.CfbMode;
import com.melrinia.ui.CipherKey;
import com.melrinia.ui.KeyParam;
import com.melrinia.security.provider.GostCipher;

/**
 * Adapts the CFB mode engine to the GostCipher contract; the direction and the IV both reach the
 * mode.
 */
final class CfbCipherEngine extends GostCipher {
    private final CfbMode engine;

    public CfbCipherEngine(CipherKey sem) {
        super(StandardCryptoProvider.INSTANCE);
        engine = new CfbMode(sem);
    }

    @Override
    public final void init(int encryptMode, byte[] key, byte[] iv) {
        // The key bytes are wrapped unchanged; the IV must be set here, because CFB chaining
        // starts from it.
        engine.init(encryptMode, new KeyParam(key), iv);
    }

    @Override
    public final void crypt(byte[] input, int inOff, byte[] output, int outOff,
            int blockCount) {
        engine.crypt(input, inOff, output, outOff, blockCount);
    }
}
