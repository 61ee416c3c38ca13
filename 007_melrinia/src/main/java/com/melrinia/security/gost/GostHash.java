package com.melrinia.security.gost;

/**
 * Base of the digest engines the crypto factories hand out (GOST R 34.11-94, Streebog):
 * init with the starting parameters, feed data, then doFinal.
 */
public abstract class GostHash {

    public abstract void init(byte[] params);

    public abstract void update(byte[] in, int inOffset, int inLen);

    public void update(byte[] in) {
        update(in, 0, in.length);
    }

    public abstract byte[] doFinal();

    /** Digest length in bytes: 32 unless the engine says otherwise. */
    public int getDigestSize() {
        return 32;
    }
}
