/*
 * Adapts a native gamma_fb cipher to the cipher-mode interface. The constructor gets a cached
 * parameter handle for the S-box and allocates key and cipher state. init validates its arguments,
 * then clears and re-initialises the cipher state with the key and sync. transform encrypts or
 * decrypts according to the mode stored by init. Every nonzero native return becomes a
 * RuntimeException carrying the code, and finalization clears the cipher state and frees both
 * allocated handles.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;

final class GostGammaCipher3
extends GostCipherMode {
    private long keyHandle = 0L;
    private long gammaHandle = 0L;
    private long paramSet = 0L;
    private int mode;

    public GostGammaCipher3(SBox sBox) {
        this.paramSet = AgavaParamsCache.getNativeHandle(sBox);
        this.keyHandle = AgavaRandom.createState();
        this.gammaHandle = AgavaC.agava_GOST_28147_Gamma_FB();
    }

    @Override
    public void init(int mode, byte[] key, byte[] sync) {
        int initResult;
        if (mode != 0 && mode != 1) {
            throw new IllegalArgumentException("invalid mode: " + mode);
        }
        // mode is stored before the length checks, so a call that fails on sync or key length
        // still changes the mode transform uses.
        this.mode = mode;
        if (sync.length != 8) {
            throw new IllegalArgumentException("invalid sync length: " + sync.length);
        }
        if (key.length != 32) {
            throw new IllegalArgumentException("invalid key length: " + key.length);
        }
        // Clearing first lets init be called again on the same handle to change key or sync.
        int clearResult = AgavaC.agava_GOST_28147_gamma_fb_clear(this.gammaHandle);
        if (clearResult != 0) {
            throw new RuntimeException("Agava_GOST_28147_gamma_fb_clear: " + clearResult);
        }
        if ((initResult = AgavaC.agava_GOST_28147_gamma_fb_init(this.gammaHandle, this.paramSet, this.keyHandle, key, sync)) != 0) {
            throw new RuntimeException("Agava_GOST_28147_gamma_fb_init: " + initResult);
        }
    }

    @Override
    public void transform(byte[] input, int inOff, byte[] output, int outOff, int length) {
        // Mode 0 encrypts and mode 1 decrypts; init rejects every other value.
        switch (this.mode) {
            case 0: {
                int encryptResult = AgavaC.agava_GOST_28147_gamma_fb_encrypt(this.gammaHandle, input, inOff, output, outOff, length);
                if (encryptResult == 0) break;
                throw new RuntimeException("Agava_GOST_28147_gamma_fb_encrypt: " + encryptResult);
            }
            case 1: {
                int decryptResult = AgavaC.agava_GOST_28147_gamma_fb_decrypt(this.gammaHandle, input, inOff, output, outOff, length);
                if (decryptResult == 0) break;
                throw new RuntimeException("Agava_GOST_28147_gamma_fb_decrypt: " + decryptResult);
            }
        }
    }

    @Override
    protected void finalize() {
        AgavaC.agava_GOST_28147_gamma_fb_clear(this.gammaHandle);
        AgavaC.mem_free(this.gammaHandle);
        AgavaC.mem_free(this.keyHandle);
    }
}
