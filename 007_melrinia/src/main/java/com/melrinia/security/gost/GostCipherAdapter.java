package com.melrinia.security.gost;

import com.melrinia.ui.SBox;
import com.melrinia.ui.SyncCipherStream;

/**
 * Pure-Java GOST 28147-89 output feedback (gamma) mode of the standard factory; encryption and
 * decryption are the same operation.
 */
class GostCipherAdapter extends GostCipherMode {
    protected SyncCipherStream keyWrapper;

    public GostCipherAdapter(SBox sbox) {
        this.keyWrapper = new SyncCipherStream(sbox);
    }

    public void wrapKey(byte[] key, byte[] sync) {
        keyWrapper.initialize(new KeyBlob(key).getKey(), sync);
    }

    @Override
    public void init(int mode, byte[] key, byte[] sync) {
        if (mode != MODE_ENCRYPT && mode != MODE_DECRYPT)
            throw new IllegalArgumentException("invalid mode: " + mode);
        wrapKey(key, sync);
    }

    @Override
    public void transform(byte[] in, int inOffset, byte[] out, int outOffset, int length) {
        keyWrapper.processBytes(in, inOffset, out, outOffset, length);
    }
}
