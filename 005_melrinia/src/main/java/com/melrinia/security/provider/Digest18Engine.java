package com.melrinia.security.provider;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST3411Digest;
import com.melrinia.security.icrypto.StandardCryptoProvider;

/**
 * GOST R 34.11-94 hash of the older key stores (CryptoFactory.getDigest18): default S-box, the
 * result in the engine's own byte order.
 */
final class Digest18Engine extends DigestBase {

    private final GOST3411Digest engine = new GOST3411Digest(GOST28147CipherParams.DEFAULT_1);

    Digest18Engine() {
        super(StandardCryptoProvider.getInstance());
        engine.init(new byte[DIGEST_LENGTH]);
    }

    @Override
    public void init(byte[] key) {
        engine.init(key == null ? new byte[DIGEST_LENGTH] : key);
    }

    @Override
    public void update(byte[] input, int inOff, int len) {
        engine.update(input, inOff, len);
    }

    @Override
    public byte[] doFinal() {
        return engine.doFinal();
    }
}
