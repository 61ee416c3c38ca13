/*
 * Wraps the native GOST cipher in simple (ECB) mode behind GostCipher: the constructor allocates a
 * native context, init sets direction and key, crypt passes data through, and finalization frees
 * the context.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.provider.GostCipher;

final class GostEcbCipher extends GostCipher {
    
    private int algorithmParam;
    private long contextHandle = 0;
    
    public GostEcbCipher (GOST28147CipherParams key) {
        super (CComCryptoCombine.provider2);
        algorithmParam = CComParam.getParam(key);
        contextHandle = CryptoCom.GOSTE_new();
    }
    
    @Override
    public final void init(int mode, byte[] key, byte[] iv) {
        int cryptoComMode;
        // 0 selects encryption and 1 decryption, the reverse of the native flag values.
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
        if (key.length != CryptoCom.GOSTE_KEY_LENGTH) {
            throw new IllegalArgumentException("invalid key length: " +
                    key.length);
        }
        // iv is never read and null goes in as the synchro, so any iv, even null, is accepted;
        // only the key length is checked.
        CryptoCom.GOSTE_init (contextHandle, CryptoCom.GOSTE_MODE_ECB,
                cryptoComMode, key, null, algorithmParam);
    }

    @Override
    public final void crypt(byte[] message, int offset, byte[] result,
            int resultOffset, int length) {
        CryptoCom.GOSTE_update (contextHandle, message, offset, result, 
                resultOffset, length);
    }

    @Override
    protected final void finalize() {
        CryptoCom.GOSTE_free (contextHandle);
    }
}
