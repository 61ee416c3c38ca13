/*
 * Wraps a cipher mode built over a CipherCore-based engine. Both entry points only forward the
 * mode, the key source's bytes and the buffer position to init.
 */
package com.melrinia.security.core;

public final class Dstu4145Signer extends AbstractCipherMode {

    public Dstu4145Signer() {
        super(new CipherEngine(new BlockCipherAdapter(new CipherCore())));
    }

    public final void sign(int mode, KeyBytesSource keySource, byte[] data) {
        signAt(mode, keySource, data, 0);
    }

    public final void signAt(int mode, KeyBytesSource keySource, byte[] buffer, int offset) {
        init(mode, keySource.getKeyBytes(), buffer, offset);
    }
}
