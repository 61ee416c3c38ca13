/*
 * Runs GOST 28147 encryption in CFB mode over a native GOSTE context. The constructor resolves the
 * parameter set and allocates the context, init checks its inputs and configures the context,
 * crypt streams data through it, and finalize frees it.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.Cipher;

final class GostCfbCipher extends Cipher
{
    private long context = 0;
    private int paramSet;

    public GostCfbCipher(GOST28147CipherParams param)
    {
        super(CComCryptoCombine.provider);

        paramSet = CComParam.getParam(param);
        context = CryptoCom.GOSTE_new();
    }

    @Override
    public final void init(int mode, byte[] key, byte[] sync)
    {
        // Mode 0 encrypts and mode 1 decrypts; any other value, for example 2, throws before the
        // key or sync is examined.
        int inputMode, dir;
        switch (mode)
        {
            case 0:
                dir = CryptoCom.GOSTE_ENCRYPT;
                inputMode = CryptoCom.GOSTE_MODE_CFB;
                break;
            case 1:
                dir = CryptoCom.GOSTE_DECRYPT;
                inputMode = CryptoCom.GOSTE_MODE_CFB;
                break;
            default:
                throw new IllegalArgumentException("invalid mode: " + mode);
        }

        // The sync must be exactly 8 bytes and the key exactly 32, so a 16-byte key is rejected
        // here rather than by the native call.
        if (sync.length != CryptoCom.GOSTE_IV_LENGTH)
        {
            throw new IllegalArgumentException("invalid sync length: " + sync.length);
        }

        if (key.length != CryptoCom.GOSTE_KEY_LENGTH)
        {
            throw new IllegalArgumentException ("invalid key length: " + key.length);
        }

        CryptoCom.GOSTE_init(context, inputMode, dir, key, sync, paramSet);
    }

    @Override
    public final void crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length)
    {
        // Works on the native context set up by init, writing length bytes into output starting at
        // outputOffset.
        CryptoCom.GOSTE_update(context, input, inputOffset, output, outputOffset, length);
    }

    @Override
    protected final void finalize (){
        CryptoCom.GOSTE_free(context);
    }
}
