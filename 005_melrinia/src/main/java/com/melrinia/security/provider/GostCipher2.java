package com.melrinia.security.provider;

import com.melrinia.security.core.GOST28147CipherCTR;
import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST28147SecretKey;
import com.melrinia.security.icrypto.StandardCryptoProvider;

/**
 * GOST 28147-89 counter-mode cipher of the older key stores (CryptoFactory.getCipherOFB18): built
 * directly on the pure-Java engine, without a provider lookup.
 */
final class GostCipher2 extends GostCipher {

    private final GOST28147CipherCTR engine;

    GostCipher2(GOST28147CipherParams params) {
        super(StandardCryptoProvider.getInstance());
        this.engine = new GOST28147CipherCTR(params);
    }

    @Override
    public void init(int cryptFlag, byte[] keyData, byte[] iv) {
        // Both directions apply the same keystream.
        engine.init(new GOST28147SecretKey(keyData), iv);
    }

    @Override
    public void crypt(byte[] data, int offs, byte[] dst, int dstOffs, int len) {
        engine.crypt(data, offs, dst, dstOffs, len);
    }
}
