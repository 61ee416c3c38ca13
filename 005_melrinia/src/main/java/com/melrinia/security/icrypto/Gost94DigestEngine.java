package com.melrinia.security.icrypto;

import com.melrinia.ui.ParamCodec;
import com.melrinia.ui.CipherKey;
import com.melrinia.ui.GostMac;
import com.melrinia.security.provider.DigestBase;

/**
 * The 1994 hash is computed through the MAC engine built on the given key semantic.
 */
final class Gost94DigestEngine extends DigestBase {

    private final GostMac engine;

    public Gost94DigestEngine(CipherKey semantic) {
        super(StandardCryptoProvider.INSTANCE);
        this.engine = new GostMac(semantic);
    }

    @Override
    public final void init(byte[] key) {
        // A null key means the hash starts from a 32-byte all-zero start vector.
        if (key == null)
            key = new byte[32];
        engine.init(key);
    }

    @Override
    public final void update(byte[] input, int inOff, int length) {
        engine.update(input, inOff, length);
    }

    @Override
    public final byte[] doFinal() {
        byte[] hash = engine.doFinal();
        // The result is reversed in place as one block the length of the hash, so the byte order
        // of the returned digest is flipped.
        ParamCodec.reverseBlocks(hash, 0, hash, 0, hash.length, hash.length);
        return hash;
    }
}
