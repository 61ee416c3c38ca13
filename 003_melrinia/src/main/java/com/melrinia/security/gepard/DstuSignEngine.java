/*
 * Signs and verifies digests with DSTU 4145 curve parameters through native handles. The
 * constructor seeds a context and builds the params and key handles. initialize loads the
 * field-truncated cert bytes into the engine. update turns a document into the sign handle. sign
 * and verify both pass the hash byte-reversed. verify relies on update having run first, since
 * signHandle stays 0 until then.
 */
package com.melrinia.security.gepard;

public class DstuSignEngine extends SignVerifier
{
    private final long contextHandle = GostNative.createContext();
    private final long paramsHandle;
    private final long engineHandle = GostNative.createDstuEngine();
    private long keyHandle;
    private long signHandle;
    private boolean flag;

    public DstuSignEngine(DSTU4145ECSignParams params)
    {
        GostNative.checkNotNull(contextHandle);
        GostNative.checkNotNull(engineHandle);

        SecureRandomGenerator rnd = new SecureRandomGenerator();
        byte[] seed = new byte[40];
        rnd.nextBytes(seed);
        GostNative.checkError(GostNative.seedContext(contextHandle, seed));

        paramsHandle = SignUtils.createParamsHandle(params);
        keyHandle = 0;
        signHandle = 0;

        long[] handleOut = new long[1];
        // flag keeps its default false in the shown code, so this cache call and hashToField in
        // initialize see the same value.
        OptimizationCache.getInstance().optimizeLongsFlag(handleOut, paramsHandle, flag);
        keyHandle = handleOut[0];
        GostNative.checkNotNull(keyHandle);
    }

    @Override
    public void initialize(byte[] cert)
    {
        // With flag false, hashToField takes the expanded branch and truncates the cert bytes to
        // one bit fewer than the bit length of the curve value pa, then justifies them to 64
        // bytes.
        cert = SignUtils.hashToField(cert, paramsHandle, flag);
        GostNative.checkError(GostNative.initDstuEngine(engineHandle, paramsHandle, cert, contextHandle));
    }

    @Override
    public byte[] sign(byte[] hash)
    {
        byte[] signature;
        byte[] reversed = new byte[32];

        // This reverses the first 32 bytes, so hash[31] becomes reversed[0]; a hash shorter than
        // 32 bytes throws ArrayIndexOutOfBoundsException.
        for (int i=0; i<32; i++)
        {
            reversed[i] = hash[31-i];
        }

        int[] len = new int[1];
        // The signature buffer is sized by the native length reported for these params, not by a
        // fixed constant.
        GostNative.checkError(GostNative.getSignLength(paramsHandle, len));
        signature = new byte[len[0]];
        GostNative.checkError(GostNative.signDigest(engineHandle, keyHandle, reversed, signature));
        return signature;
    }

    @Override
    public void update(byte[] document)
    {
        byte[] degEl = new byte[64];
        byte[] sign = new byte[64];
        byte[] hashable = Utils.justifyArray(document, 64);

        GostNative.checkError(GostNative.prepareDigest(paramsHandle, hashable, degEl, sign));

        GostNative.checkError(GostNative.updateDigest(engineHandle, paramsHandle, degEl, sign));

        long[] handleOut = new long[1];
        // Each call replaces signHandle with the handle derived from this document's buffers, and
        // verify uses the latest one.
        OptimizationCache.getInstance().optimizeLongs(handleOut, paramsHandle, hashable, degEl, sign);
        signHandle = handleOut[0];
        GostNative.checkNotNull(signHandle);
    }

    @Override
    public boolean verify(byte[] hash, byte[] sign)
    {
        byte[] reversed;

        reversed = new byte[32];
        // This is the same 32-byte reversal as in sign, so a hash is checked in the byte order in
        // which it was signed.
        for (int i=0; i<32; i++)
        {
            reversed[i] = hash[31-i];
        }

        int error = GostNative.verifyDigest(engineHandle, keyHandle, signHandle, reversed, sign);
        // 8 means the signature does not match
        if (error == 8)
        {
            return false;
        }
        if (error == 0)
        {
            return true;
        }
        // error has occurred
        GostNative.checkError(error);
        return false;
    }

    @Override
    protected void finalize()
    {
        GostNative.freeContext(contextHandle);
        GostNative.freeParams(paramsHandle);
        GostNative.freeDstuEngine(engineHandle);

        // keyHandle and signHandle start at 0, so only handles that were actually obtained are
        // released.
        if (keyHandle != 0)
        {
            GostNative.releaseDstuHandle(keyHandle);
        }

        if (signHandle != 0)
        {
            GostNative.releaseDstuHandle(signHandle);
        }
    }
}
