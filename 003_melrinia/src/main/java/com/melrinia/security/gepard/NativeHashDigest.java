/*
 * Computes a GOST hash through two native handles. The constructor converts the S-box, loads it
 * into the state handle and starts the table handle with a zero IV of DIGEST_LENGTH bytes. update
 * feeds bytes to the table, doFinal reads the digest and passes it through Utils.swapByteOrder,
 * and finalize frees both handles.
 */
package com.melrinia.security.gepard;

final class NativeHashDigest extends Digest
{
    private long stateHandle;
    private long tableHandle;

    public NativeHashDigest()
    {
        this(CipherParam.getDefault());
    }

    public NativeHashDigest(CipherParam param)
    {
        byte[] sbox = Utils.convertSBox(param.getSBox());

        stateHandle = GostNative.createHashState();
        tableHandle = GostNative.createHashTable();
        GostNative.checkNotNull(stateHandle);
        GostNative.checkNotNull(tableHandle);

        GostNative.checkError(GostNative.initHashSBox(stateHandle, sbox));

        byte[] hash = new byte[DIGEST_LENGTH];
        GostNative.checkError(GostNative.hashInit(tableHandle, stateHandle, hash));
    }

    @Override
    public void init(byte[] iv)
    {
        // This restarts hashing from the given iv while keeping the S-box already loaded into the
        // state handle.
        GostNative.checkError(GostNative.hashInit(tableHandle, stateHandle, iv));
    }

    @Override
    public void update(byte[] input, int inOff, int inLen)
    {
        GostNative.checkError(GostNative.hashUpdate(tableHandle, input, inOff, inLen));
    }

    @Override
    public byte[] doFinal()
    {
        byte[] hash;

        // The output buffer is fixed at DIGEST_LENGTH bytes for the native call to fill.
        hash = new byte[DIGEST_LENGTH];
        GostNative.checkError(GostNative.hashFinal(tableHandle, hash));

        Utils.swapByteOrder(hash, 0, hash, 0, hash.length, hash.length);
        return hash;
    }

    @Override
    protected void finalize()
    {
        GostNative.freeHashState(stateHandle);
        GostNative.freeHashTable(tableHandle);
    }
}
