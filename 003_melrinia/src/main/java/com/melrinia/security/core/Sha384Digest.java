/*
 * Produces a 48-byte hash from the 64-bit-word digest core in LongDigestBase, seeded with its own
 * eight starting words. writeHashTo pads, takes the state from processFinal, writes only the first
 * six of the eight words big-endian, then resets.
 */
package com.melrinia.security.core;

public final class Sha384Digest extends LongDigestBase {
    public Sha384Digest() {
        super(
                new long[]{
                        0xcbbb9d5dc1059ed8L, 0x629a292a367cd507L, 0x9159015a3070dd17L, 0x152fecd8f70e5939L,
                        0x67332667ffc00b31L, 0x8eb44a8768581511L, 0xdb0c2e0d64f98fa7L, 0x47b5481dbefa4fa4L
                }
        );
    }

    public final void writeHashTo(byte[] digest, int offset) {
        if (!isInitialized()) {
            throw new IllegalStateException("digest was not initialized");
        }

        if (digest.length < offset + DIGEST_LENGTH) {
            throw new IllegalArgumentException("output buffer too short");
        }

        padAndFinish();

        long[] h = processFinal();

        // produce output
        for (int i = 5; i >= 0; i--) {
            // Only words 0 to 5 are written; word i fills bytes 8i to 8i+7, most significant byte
            // first, so the last two state words are dropped.
            digest[offset + (i << 3)] = (byte) (h[i] >>> 56);
            digest[offset + (i << 3) + 1] = (byte) (h[i] >>> 48);
            digest[offset + (i << 3) + 2] = (byte) (h[i] >>> 40);
            digest[offset + (i << 3) + 3] = (byte) (h[i] >>> 32);
            digest[offset + (i << 3) + 4] = (byte) (h[i] >>> 24);
            digest[offset + (i << 3) + 5] = (byte) (h[i] >>> 16);
            digest[offset + (i << 3) + 6] = (byte) (h[i] >>> 8);
            digest[offset + (i << 3) + 7] = (byte) h[i];
        }

        reset();
    }

    public final int getDigestLength() {
        return DIGEST_LENGTH;
    }

    private final static int DIGEST_LENGTH = 48;
}
