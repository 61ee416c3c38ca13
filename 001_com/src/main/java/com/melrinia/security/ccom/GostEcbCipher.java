/*
 * Runs GOST 28147 in ECB mode over a native GOSTE context that the constructor allocates and
 * finalize frees. init chooses the direction and checks the key before passing it on.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.Cipher;

final class GostEcbCipher extends Cipher
{
    private long context = 0;
    private int paramSet;

    public GostEcbCipher(GOST28147CipherParams param)
    {
        super(CComCryptoCombine.provider);

        paramSet = CComParam.getParam(param);
        context = CryptoCom.GOSTE_new();
    }

    @Override
    public final void init(int mode, byte[] key, byte[] sync)
    {
        int inputMode = CryptoCom.GOSTE_MODE_ECB;
        int dir;
        switch (mode) {
        // Mode 0 selects encryption and mode 1 selects decryption; other values throw
        // IllegalArgumentException.
        case 0:
            dir = CryptoCom.GOSTE_ENCRYPT;
            break;
        case 1:
            dir = CryptoCom.GOSTE_DECRYPT;
            break;
        default:
            throw new IllegalArgumentException("invalid mode: " + mode);
        }
        if (key.length != CryptoCom.GOSTE_KEY_LENGTH)
        {
            throw new IllegalArgumentException("invalid key length: " + key.length);
        }
        // ECB takes no sync: the sync argument is neither checked nor used, and null goes to the
        // native call as the IV.
        CryptoCom.GOSTE_init(context, inputMode, dir, key, null, paramSet);
    }

    @Override
    public final void crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length)
    {
        CryptoCom.GOSTE_update(context, input, inputOffset, output, outputOffset, length);
    }

    @Override
    protected final void finalize ()
    {
        CryptoCom.GOSTE_free(context);
    }
}
