/*
 * Produces a 28-byte digest on Sha256DigestBase, seeded with its own eight initial state words.
 * After padAndFinish it writes the first seven state words big-endian. doFinal then calls reset,
 * clearing the state for the next message.
 */
package com.melrinia.security.core;

public final class Hash224Digest extends Sha256DigestBase
{
    public static final int DIGEST_LENGTH = 28;

    public Hash224Digest()
    {
        super(new int[] {
           0xC1059ED8,
           0x367CD507,
           0x3070DD17,
           0xF70E5939,
           0xFFC00B31,
           0x68581511,
           0x64F98FA7,
           0xBEFA4FA4
        });
    }

    @Override
    public final void reset()
    {
        super.reset();
        resetBuffer();
    }

    public final void doFinal(byte[] out, int outOff)
    {
        if (!isInitialized()) {
            throw new IllegalStateException("digest was not initialized");
        }
        if (out.length < outOff + DIGEST_LENGTH) {
            throw new IllegalArgumentException("output buffer too short");
        }

        padAndFinish();
        int[] hStates = getState();
        // Word i fills bytes 4i to 4i+3, so i = 6 writes bytes 24 to 27.
        for (int i=6; i>=0; --i) {
            out[outOff + (i << 2)] = (byte)(hStates[i] >> 24);
            out[outOff + (i << 2) + 1] = (byte)(hStates[i] >>> 16);
            out[outOff + (i << 2) + 2] = (byte)(hStates[i] >>> 8);
            out[outOff + (i << 2) + 3] = (byte)hStates[i];
        }
        reset();
    }

    public final int getDigestSize()
    {
        return DIGEST_LENGTH;
    }
}
