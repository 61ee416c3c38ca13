/*
 * Runs GOST 28147 in gamma mode over a native GOSTE context that the constructor allocates and
 * finalize frees, with crypt passing data straight to GOSTE_update.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.Cipher;

final class GostGammaCipher extends Cipher
{
    private long context = 0;
    private int paramSet;

    public GostGammaCipher(GOST28147CipherParams param)
    {
        super(CComCryptoCombine.provider);

        paramSet = CComParam.getParam (param);
        context = CryptoCom.GOSTE_new();
    }

    @Override
    public final void init(int mode, byte[] key, byte[] sync)
    {
        // The sync must be 8 bytes and the key 32 bytes; both checks run before any native call.
        if (sync.length != CryptoCom.GOSTE_IV_LENGTH)
        {
            throw new IllegalArgumentException("invalid sync length: " + sync.length);
        }

        if (key.length != CryptoCom.GOSTE_KEY_LENGTH)
        {
            throw new IllegalArgumentException ("invalid key length: " + key.length);
        }

        // The direction is fixed at GOSTE_DECRYPT and the mode argument is not read, so every mode
        // value produces the same setup.
        CryptoCom.GOSTE_init(context, CryptoCom.GOSTE_MODE_GAMMA, CryptoCom.GOSTE_DECRYPT, key, sync, paramSet);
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
