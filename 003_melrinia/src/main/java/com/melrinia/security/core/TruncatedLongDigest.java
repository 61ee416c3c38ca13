package com.melrinia.security.core;

/**
 * SHA-512/256: the SHA-512 rounds from its own initial values, the hash cut to its first four
 * words.
 */
public final class TruncatedLongDigest extends LongDigestBase {
    public TruncatedLongDigest() {
        super(
                new long[]{
                        0x22312194fc2bf72cL, 0x9f555fa3c84c64c2L, 0x2393b86b6f53b151L, 0x963877195940eabdL,
                        0x96283ee2a88effe3L, 0xbe5e1e2553863992L, 0x2b0199fc2c85b8aaL, 0x0eb72ddc81c52ca2L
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

        for (int i = 3; i >= 0; i--) {
            for (int j = 0; j < 8; j++) {
                digest[offset + (i << 3) + j] = (byte) (h[i] >>> (56 - (j << 3)));
            }
        }

        reset();
    }

    public final int getDigestLength() {
        return DIGEST_LENGTH;
    }

    private final static int DIGEST_LENGTH = 32;
}
