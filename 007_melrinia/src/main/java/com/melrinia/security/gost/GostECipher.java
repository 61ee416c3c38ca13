/*
 * Wraps a native GOST encryption context. The constructor resolves a parameter-set id from the
 * S-box and allocates the context. init checks key and sync sizes and configures the context,
 * transform streams bytes through it, and finalization releases it.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;

final class GostECipher
extends GostCipherMode {
    private long handle = 0L;
    private int paramSet;

    public GostECipher(SBox sBox) {
        this.paramSet = GostParamIds.getParamId(sBox);
        this.handle = CryptoCom.GOSTE_new();
    }

    @Override
    public void init(int mode, byte[] key, byte[] sync) {
        if (sync.length != 8) {
            throw new IllegalArgumentException("invalid sync length: " + sync.length);
        }
        if (key.length != 32) {
            throw new IllegalArgumentException("invalid key length: " + key.length);
        }
        // The mode argument is not passed on; the context is set up with the fixed values 1 and 0.
        CryptoCom.GOSTE_init(this.handle, 1, 0, key, sync, this.paramSet);
    }

    @Override
    public void transform(byte[] input, int inOff, byte[] output, int outOff, int length) {
        CryptoCom.GOSTE_update(this.handle, input, inOff, output, outOff, length);
    }

    @Override
    protected void finalize() {
        CryptoCom.GOSTE_free(this.handle);
    }
}
