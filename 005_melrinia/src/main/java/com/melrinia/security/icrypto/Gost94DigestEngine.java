/*
 * Computes GOST R 34.11-94 digests with the core engine, built from the given cipher parameters.
 * init starts a computation, update feeds data and doFinal returns the hash.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST3411Digest;
import com.melrinia.ui.ParamCodec;
import com.melrinia.security.provider.DigestBase;

final class Gost94DigestEngine extends DigestBase {

    private final GOST3411Digest engine;

    public Gost94DigestEngine(GOST28147CipherParams semantic) {
        super(StandardCryptoProvider.INSTANCE);
        this.engine = new GOST3411Digest(semantic);
    }

    @Override
    public final void init(byte[] key) {
        // A null key is replaced by a new 32-byte array, so the engine always receives a 32-byte
        // starting value.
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
        // The hash array is both source and destination, and its length is given as both the
        // length and the block size. The reordering therefore happens in place, in the same array
        // that is returned.
        ParamCodec.reverseBlocks(hash, 0, hash, 0, hash.length, hash.length);
        return hash;
    }
}
