/*
 * Runs GOST 28147 in ECB mode through native Agava handles. The constructor takes shared
 * parameters from AgavaParamsCache and allocates its own context and cipher objects. init
 * validates the mode and key and re-initialises the cipher. transform then encrypts or decrypts
 * according to the stored mode. finalize releases only the context and cipher, because the
 * parameter handle belongs to the cache and may be shared.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;

final class Gost28147EcbCipher extends GostCipherMode {

    private long paramsHandle;
    private long contextHandle;
    private long cipherHandle;
    /**
     * The mode is 0 for encrypt and 1 for decrypt. It stays at its default of 0 until init
     * succeeds past the mode check.
     */
    private int mode;

    public Gost28147EcbCipher(SBox sBox) {
        paramsHandle = 0L;
        contextHandle = 0L;
        cipherHandle = 0L;
        paramsHandle = AgavaParamsCache.getNativeHandle(sBox);
        contextHandle = AgavaRandom.createState();
        cipherHandle = AgavaC.agava_GOST_28147_ECB();
    }

    public void init(int mode, byte key[]) {
        if (mode != 0 && mode != 1) {
            throw new IllegalArgumentException("invalid mode: " + mode);
        }
        // The mode is stored before the key length is checked, so a call with a valid mode and a
        // bad key still changes the mode.
        this.mode = mode;
        if (key.length != 32) {
            throw new IllegalArgumentException("invalid key length: " + key.length);
        }
        // Clearing the cipher first lets init be called again with a new key on the same handle.
        int err = AgavaC.agava_GOST_28147_ecb_clear(cipherHandle);
        if (err != 0) {
            throw new RuntimeException("Agava_GOST_28147_ecb_clear: " + err);
        }
        err = AgavaC.agava_GOST_28147_ecb_init(cipherHandle, paramsHandle, contextHandle, key);
        if (err != 0) {
            throw new RuntimeException("Agava_GOST_28147_ecb_init: " + err);
        } else {
            return;
        }
    }

    @Override
    public void init(int mode, byte key[], byte key2[]) {
        // This delegates to the two-argument init, so key2 has no effect.
        init(mode, key);
    }

    @Override
    public void transform(byte input[], int inOff, byte output[], int outOff, int len) {
        // Any mode value other than 0 or 1 falls through the switch and leaves the output
        // untouched. init prevents such values from being stored.
        switch (mode) {
            case 0:
                int err = AgavaC.agava_GOST_28147_ecb_encrypt(cipherHandle, input, inOff, output, outOff, len);
                if (err != 0) throw new RuntimeException("Agava_GOST_28147_ecb_encrypt: " + err);
                break;

            case 1:
                err = AgavaC.agava_GOST_28147_ecb_decrypt(cipherHandle, input, inOff, output, outOff, len);
                if (err != 0) throw new RuntimeException("Agava_GOST_28147_ecb_decrypt: " + err);
                break;
        }
    }

    @Override
    protected void finalize() {
        // The cipher is cleared before its memory is freed. paramsHandle is deliberately not freed
        // here.
        AgavaC.agava_GOST_28147_ecb_clear(cipherHandle);
        AgavaC.mem_free(cipherHandle);
        AgavaC.mem_free(contextHandle);
    }
}
