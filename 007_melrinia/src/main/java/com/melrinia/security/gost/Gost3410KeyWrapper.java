/*
 * Provides key wrapping for a GOST cipher adapter. wrapKey parses the key into a KeyBlob and
 * initializes its own cipher engine with mode 1 and that key. It then initializes the inherited
 * keyWrapper with the key and the kek.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.CipherEngine;
import com.melrinia.security.gost.KeyBlob;
import com.melrinia.ui.SBox;

class Gost3410KeyWrapper extends GostCipherAdapter {
    private CipherEngine cipherHelper;

    public Gost3410KeyWrapper(SBox sbox) {
        super(sbox);
        cipherHelper = new CipherEngine(sbox);
    }

    @Override
    public void wrapKey(byte[] key, byte[] kek) {
        KeyBlob blob = new KeyBlob(key);
        cipherHelper.init(1, blob.getKey());

        keyWrapper.initialize(blob.getKey(), kek);
    }

}
