package com.melrinia.security.gost;

import com.melrinia.ui.Gost28147CfbCipher;
import com.melrinia.ui.SBox;

/**
 * Pure-Java GOST 28147-89 cipher feedback mode of the standard factory.
 */
final class Gost28147Cipher extends GostCipherMode {
    private Gost28147CfbCipher cipher;

    public Gost28147Cipher(SBox sbox) {
        this.cipher = new Gost28147CfbCipher(sbox);
    }

    @Override
    public void init(int mode, byte[] key, byte[] sync) {
        cipher.init(mode, new KeyBlob(key).getKey(), sync);
    }

    @Override
    public void transform(byte[] in, int inOffset, byte[] out, int outOffset, int length) {
        cipher.processBytes(in, inOffset, out, outOffset, length);
    }
}
