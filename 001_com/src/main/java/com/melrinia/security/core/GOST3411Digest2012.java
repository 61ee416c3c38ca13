package com.melrinia.security.core;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_512Digest;

/** GOST R 34.11-2012 (Streebog), 256- or 512-bit, done by Bouncy Castle's digests. */
public final class GOST3411Digest2012 {
    public enum HashType {
        DIGEST256(32), DIGEST512(64);

        private final int length;

        HashType(int length) {
            this.length = length;
        }

        /** Output length in bytes. */
        public int getLength() {
            return length;
        }
    }

    private Digest digest = new GOST3411_2012_512Digest();

    /** Restarts the digest with the given output size. */
    public void init(HashType type) {
        digest = type == HashType.DIGEST256 ? new GOST3411_2012_256Digest() : new GOST3411_2012_512Digest();
    }

    public void update(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
    }

    public byte[] doFinal() {
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
