/*
 * Signs and verifies hashes with GOST signature parameters through native handles. The constructor
 * builds the context, params and key handles, and initialize loads the cert scalar reduced modulo
 * q. update justifies the document to 128 bytes and stores the resulting sign handle, and sign and
 * verify then work on the hash as given. verify relies on the sign handle set by the latest
 * update.
 */
package com.melrinia.security.gepard;

class SignParamSignEngine extends SignVerifier
{
    private final long contextHandle = GostNative.createContext();
    private final long paramsHandle;
    private final long engineHandle = GostNative.createGostEngine();
    private long keyHandle;
    private long signHandle;

    public SignParamSignEngine(SignParam params)
    {
        GostNative.checkNotNull(contextHandle);
        GostNative.checkNotNull(engineHandle);

        SecureRandomGenerator rnd = new SecureRandomGenerator();
        byte[] seed = new byte[40];
        rnd.nextBytes(seed);
        // A native context is seeded with 40 bytes from SecureRandomGenerator; a nonzero status throws.
        GostNative.checkError(GostNative.seedContext(contextHandle, seed));

        // DEFAULT_1 and DEFAULT_3 map to standard types 0 and 1; any other SignParam is loaded as
        // custom p, q and a arrays.
        paramsHandle = SignUtils.createSignHandle(params);
        keyHandle = 0;
        signHandle = 0;

        long[] handleOut = new long[1];
        OptimizationCache.getInstance().optimizeLongs(handleOut, paramsHandle);
        keyHandle = handleOut[0];
        GostNative.checkNotNull(keyHandle);
    }

    @Override
    public void initialize(byte[] cert)
    {
        // reduceScalar returns a copy of cert when it is at most q, and otherwise cert mod q as a
        // minimal big-endian array.
        byte[] key = SignUtils.reduceScalar(cert, paramsHandle);

        GostNative.checkError(GostNative.initGostEngine(engineHandle, paramsHandle, key, contextHandle));
    }

    @Override
    public byte[] sign(byte[] hash)
    {
        byte[] reversed;

        // The signature buffer is fixed at 64 bytes, and the hash is passed without the byte
        // reversal used by the DSTU engine.
        reversed = new byte[64];
        GostNative.checkError(GostNative.signHash(engineHandle, keyHandle, hash, reversed));
        return reversed;
    }

    @Override
    public void update(byte[] document)
    {
        // 128 bytes matches the width of the p and a buffers used for these params.
        byte[] hashable = Utils.justifyArray(document, 128);

        GostNative.checkError(GostNative.updateHash(engineHandle, paramsHandle, hashable));

        long[] handleOut = new long[1];
        OptimizationCache.getInstance().optimizeLongs(handleOut, paramsHandle, hashable);
        // Each update replaces signHandle, so verify checks against the most recent document.
        signHandle = handleOut[0];
        GostNative.checkNotNull(signHandle);
    }

    @Override
    public boolean verify(byte[] hash, byte[] sign)
    {
        int error = GostNative.verifySignature(engineHandle, keyHandle, signHandle, hash, sign);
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
        GostNative.freeSignParams(paramsHandle);
        GostNative.freeGostEngine(engineHandle);

        // A zero key or sign handle means none was obtained, so nothing is released for it.
        if (keyHandle != 0)
        {
            GostNative.releaseGostHandle(keyHandle);
        }

        if (signHandle != 0)
        {
            GostNative.releaseGostHandle(signHandle);
        }
    }
}
