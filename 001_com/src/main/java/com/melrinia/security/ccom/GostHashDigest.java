/*
 * Computes GOST hash digests over a native GOSTH context, set up from a 32-byte sync and a
 * parameter set. init stores the sync and resets the context, update feeds data, and doFinal
 * returns the digest and resets again using the stored sync.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.Digest;
import com.melrinia.security.util.Utils;

final class GostHashDigest extends Digest
{
    private long context = 0;
    private byte[] syncBuffer = new byte[32];
    private int paramSet;

    private static final byte[] zeroSync = { 0, 0, 0, 0, 0, 0, 0, 0,
                                             0, 0, 0, 0, 0, 0, 0, 0,
                                             0, 0, 0, 0, 0, 0, 0, 0,
                                             0, 0, 0, 0, 0, 0, 0, 0 };
                                                                                            
    private boolean reverseOutput = false;

    public GostHashDigest (GOST28147CipherParams param, boolean reversed)
    {
        super(CComCryptoCombine.provider2);

        paramSet = CComParam.getParam(param);
        // The constructor does not call init, so the native context is first configured when init
        // runs.
        context = CryptoCom.GOSTH_new();
        // reverseOutput is the negation of reversed: passing false makes doFinal apply
        // Utils.swapByteOrder, while passing true returns the native bytes unchanged.
        reverseOutput = !reversed;
    }

    @Override
    public final void init(byte[] sync)
    {
        // Null selects the built-in default sync, and any non-null sync must be exactly 32 bytes.
        // The bytes are copied, so later changes to the caller's array do not affect later resets.
        if (sync == null)
            sync = zeroSync;
        if (sync.length != 32)
            throw new IllegalArgumentException ("invalid sync length: " + sync.length);
        System.arraycopy (sync, 0, syncBuffer, 0, sync.length);
        reset();
    }

    @Override
    public final void update(byte[] input, int off, int len)
    {
        CryptoCom.GOSTH_update(context, input, off, len);
    }

    @Override
    public final byte[] doFinal()
    {
        byte[] out = CryptoCom.GOSTH_final(context);
        reset();
        if (reverseOutput) Utils.swapByteOrder (out, 0, out, 0, out.length, out.length);
        return out;
    }

    @Override
    protected final void finalize()
    {
        CryptoCom.GOSTH_free(context);
    }

    private void reset()
    {
        CryptoCom.GOSTH_clean(context);
        CryptoCom.GOSTH_init(context, syncBuffer, paramSet);
    }
}
