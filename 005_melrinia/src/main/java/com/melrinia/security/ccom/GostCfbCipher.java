/*
 * Adapts the native GOST cipher in CFB mode to GostCipher: the constructor resolves the parameter
 * id and allocates a native context, init checks arguments and configures it, crypt streams data
 * through it, and finalization frees it.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.provider.GostCipher;

final class GostCfbCipher extends GostCipher {
    
    private int algorithmParam;
    /**
     * Native context owned by this object, allocated once and reused by each init.
     */
    private long contextHandle = 0;
    
    public GostCfbCipher (GOST28147CipherParams key) {
        super (CComCryptoCombine.provider2);
        algorithmParam = CComParam.getParam(key);
        contextHandle = CryptoCom.GOSTE_new();
    }
    
    @Override
    public final void init(int mode, byte[] key, byte[] iv) {
        int cryptoComMode;
        // Maps 0 to GOSTE_ENCRYPT (1) and 1 to GOSTE_DECRYPT (0); for example init(1, ...) sets up
        // decryption.
        switch (mode) {
        case 0:
            cryptoComMode = CryptoCom.GOSTE_ENCRYPT;
            break;
        case 1:
            cryptoComMode = CryptoCom.GOSTE_DECRYPT;
            break;
        default:
            throw new IllegalArgumentException("invalid mode: " + mode);
        }
        // Lengths are checked before the native call: iv must be 8 bytes and key 32; a null iv or
        // key throws NullPointerException here.
        if (iv.length != CryptoCom.GOSTE_IV_LENGTH) {
            throw new IllegalArgumentException("invalid sync length: " +
                    iv.length);
        }
        if (key.length != CryptoCom.GOSTE_KEY_LENGTH) {
            throw new IllegalArgumentException("invalid key length: " +
                    key.length);
        }
        CryptoCom.GOSTE_init (contextHandle, CryptoCom.GOSTE_MODE_CFB,
                cryptoComMode, key, iv, algorithmParam);
    }

    @Override
    public final void crypt(byte[] message, int offset, byte[] result,
            int resultOffset, int length) {
        // Processes length bytes from message at offset into result at resultOffset; init must
        // have run first.
        CryptoCom.GOSTE_update (contextHandle, message, offset, result, 
                resultOffset, length);
    }

    @Override
    protected final void finalize() {
        CryptoCom.GOSTE_free (contextHandle);
    }
}
