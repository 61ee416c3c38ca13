/*
 * Builds on a fixed engine over CipherCore and takes key bytes from a KeyBytesSource, always
 * through the init overload that passes no sync.
 */
package com.melrinia.security.core;

public final class DefaultCipher extends AbstractCipherMode {

    public DefaultCipher() {
        super(new CipherEngine(new CipherCore()));
    }

    public final void init(int mode, KeyBytesSource raw_ks) {
        init(mode, raw_ks.getKey(), PADDING_0);
    }

    public final void init(int mode, KeyBytesSource raw_ks, int padding) {
        init(mode, raw_ks.getKey(), padding);
    }

}
