/*
 * Produces a 64-byte hash from the 64-bit-word digest core in LongDigestBase with its own eight
 * starting words. writeHashTo checks initialization and buffer room, pads, writes all eight state
 * words big-endian and resets.
 */
package com.melrinia.security.core;

public final class Sha512Digest extends LongDigestBase {
    public Sha512Digest() {
        super(
                new long[]{
                        0x6a09e667f3bcc908L, 0xbb67ae8584caa73bL, 0x3c6ef372fe94f82bL, 0xa54ff53a5f1d36f1L,
                        0x510e527fade682d1L, 0x9b05688c2b3e6c1fL, 0x1f83d9abfb41bd6bL, 0x5be0cd19137e2179L
                }
        );
    }

    @Override
    public final void reset() {
        // Adds nothing to the base reset; it only delegates.
        super.reset();
    }

    public final void writeHashTo(byte[] digest, int offset) {
        if (!isInitialized()) {
            throw new IllegalStateException("digest was not initialized");
        }

        // Needs 64 bytes past offset; for example, offset 16 requires a buffer of at least 80.
        if (digest.length < offset + DIGEST_LENGTH) {
            throw new IllegalArgumentException("output buffer too short");
        }

        padAndFinish();

        long[] h = processFinal();

        // produce output
        for (int i = 7; i >= 0; i--) {
            // Word i fills bytes 8i to 8i+7, most significant byte first.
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

    private final static int DIGEST_LENGTH = 64;
}
