/*
 * Adapts a CipherEngine built from an S-box to the GostCipherMode interface, unwrapping the raw
 * key through KeyBlob before it reaches the engine.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.CipherEngine;
import com.melrinia.security.gost.KeyBlob;
import com.melrinia.ui.SBox;

final class GostCipher
extends GostCipherMode {
    private CipherEngine engine;

    public GostCipher(SBox sbox) {
        this.engine = new CipherEngine(sbox);
    }

    public void setKey(int mode, byte[] key) {
        this.engine.setKey(mode, new KeyBlob(key).getKey());
    }

    @Override
    public void init(int mode, byte[] key, byte[] iv) {
        this.setKey(mode, key);
    }

    @Override
    public void transform(byte[] in, int offset1, byte[] out, int offset2, int length) {
        this.engine.transform(in, offset1, out, offset2, length);
    }
}
