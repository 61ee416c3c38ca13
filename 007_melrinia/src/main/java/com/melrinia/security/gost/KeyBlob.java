package com.melrinia.security.gost;

import com.melrinia.ui.TwofishCipher;

/**
 * Raw 32-byte GOST 28147-89 key turned into the key object the pure-Java engines take.
 */
final class KeyBlob {
    private final TwofishCipher key;

    public KeyBlob(byte[] raw) {
        this.key = new TwofishCipher(raw);
    }

    public TwofishCipher getKey() {
        return key;
    }

    public TwofishCipher getValue() {
        return key;
    }
}
