/*
 * Computes 2012-variant GOST hashes over a native context created with the requested digest
 * length, 64 bytes by default. Each doFinal resets the context, so one object can hash successive
 * messages.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.Digest;
import com.melrinia.security.util.Utils;

final class GostHash2012Digest extends Digest
{
    private long context = 0;

    public GostHash2012Digest()
    {
        this(64);
    }

    public GostHash2012Digest(int digestLength)
    {
        super(CComCryptoCombine.provider2);

        context = CryptoCom.GOSTH2012_new(digestLength);
        // Calling init here resets the native context, so update works right after construction;
        // the sync argument is ignored.
        init (null);
    }

    @Override
    public final void init(byte[] sync)
    {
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
        // The result is passed through Utils.swapByteOrder over its whole length, in place, before
        // it is returned.
        Utils.swapByteOrder (out, 0, out, 0, out.length, out.length);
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
        CryptoCom.GOSTH2012_init(context);
    }
}
