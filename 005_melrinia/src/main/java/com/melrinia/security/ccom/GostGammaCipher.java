/*
 * Wraps the native GOST cipher in gamma mode behind GostCipher, with one native context per object
 * that the constructor allocates, init configures, crypt uses and finalization frees.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.provider.GostCipher;

final class GostGammaCipher extends GostCipher {
    
    private int algorithmParam;
    private long contextHandle = 0;
    
    public GostGammaCipher (GOST28147CipherParams key) {
        super (CComCryptoCombine.provider2);
        algorithmParam = CComParam.getParam(key);
        contextHandle = CryptoCom.GOSTE_new();
    }
    
    @Override
    public final void init(int mode, byte[] key, byte[] iv) {
        // The mode argument is never read: every init passes GOSTE_DECRYPT, so encryption and
        // decryption set up the context alike; iv must be 8 bytes and key 32.
        if (iv.length != CryptoCom.GOSTE_IV_LENGTH) {
            throw new IllegalArgumentException("invalid sync length: " +
                    iv.length);
        }
        if (key.length != CryptoCom.GOSTE_KEY_LENGTH) {
            throw new IllegalArgumentException("invalid key length: " +
                    key.length);
        }
        CryptoCom.GOSTE_init (contextHandle, CryptoCom.GOSTE_MODE_GAMMA,
                CryptoCom.GOSTE_DECRYPT, key, iv, algorithmParam);
    }

    @Override
    public final void crypt(byte[] message, int offset, byte[] result,
            int resultOffset, int length) {
        // Transforms length bytes from message at offset into result at resultOffset; init must
        // come first.
        CryptoCom.GOSTE_update (contextHandle, message, offset, result, 
                resultOffset, length);
    }

    @Override
    protected final void finalize() {
        CryptoCom.GOSTE_free (contextHandle);
    }
}
