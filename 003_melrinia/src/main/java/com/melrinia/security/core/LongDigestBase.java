package com.melrinia.security.core;

/**
 * Base of the SHA-384 and SHA-512 digests: 128-byte blocks of 64-bit words, a 128-bit length, and
 * eight chaining words started from the subclass's initial values. As with BlockDigest, the digest
 * refuses use until reset is called.
 */
abstract class LongDigestBase implements HashDigest
{
    public static final int BYTE_LENGTH = 128;

    private static final long[] K = {
            0x428a2f98d728ae22L, 0x7137449123ef65cdL, 0xb5c0fbcfec4d3b2fL, 0xe9b5dba58189dbbcL,
            0x3956c25bf348b538L, 0x59f111f1b605d019L, 0x923f82a4af194f9bL, 0xab1c5ed5da6d8118L,
            0xd807aa98a3030242L, 0x12835b0145706fbeL, 0x243185be4ee4b28cL, 0x550c7dc3d5ffb4e2L,
            0x72be5d74f27b896fL, 0x80deb1fe3b1696b1L, 0x9bdc06a725c71235L, 0xc19bf174cf692694L,
            0xe49b69c19ef14ad2L, 0xefbe4786384f25e3L, 0x0fc19dc68b8cd5b5L, 0x240ca1cc77ac9c65L,
            0x2de92c6f592b0275L, 0x4a7484aa6ea6e483L, 0x5cb0a9dcbd41fbd4L, 0x76f988da831153b5L,
            0x983e5152ee66dfabL, 0xa831c66d2db43210L, 0xb00327c898fb213fL, 0xbf597fc7beef0ee4L,
            0xc6e00bf33da88fc2L, 0xd5a79147930aa725L, 0x06ca6351e003826fL, 0x142929670a0e6e70L,
            0x27b70a8546d22ffcL, 0x2e1b21385c26c926L, 0x4d2c6dfc5ac42aedL, 0x53380d139d95b3dfL,
            0x650a73548baf63deL, 0x766a0abb3c77b2a8L, 0x81c2c92e47edaee6L, 0x92722c851482353bL,
            0xa2bfe8a14cf10364L, 0xa81a664bbc423001L, 0xc24b8b70d0f89791L, 0xc76c51a30654be30L,
            0xd192e819d6ef5218L, 0xd69906245565a910L, 0xf40e35855771202aL, 0x106aa07032bbd1b8L,
            0x19a4c116b8d2d0c8L, 0x1e376c085141ab53L, 0x2748774cdf8eeb99L, 0x34b0bcb5e19b48a8L,
            0x391c0cb3c5c95a63L, 0x4ed8aa4ae3418acbL, 0x5b9cca4f7763e373L, 0x682e6ff3d6b2b8a3L,
            0x748f82ee5defb2fcL, 0x78a5636f43172f60L, 0x84c87814a1f0ab72L, 0x8cc702081a6439ecL,
            0x90befffa23631e28L, 0xa4506cebde82bde9L, 0xbef9a3f7b2c67915L, 0xc67178f2e372532bL,
            0xca273eceea26619cL, 0xd186b8c721c0c207L, 0xeada7dd6cde0eb1eL, 0xf57d4f7fee6ed178L,
            0x06f067aa72176fbaL, 0x0a637dc5a2c898a6L, 0x113f9804bef90daeL, 0x1b710b35131c471bL,
            0x28db77f523047d84L, 0x32caab7b40c72493L, 0x3c9ebe0a15c9bebcL, 0x431d67c49c100d4cL,
            0x4cc5d4becb3e42b6L, 0x597f299cfc657e2aL, 0x5fcb6fab3ad6faecL, 0x6c44198c4a475817L
    };

    private final long[] initialValues;
    private final long[] h = new long[8];
    private final long[] w = new long[80];
    private final byte[] buffer = new byte[BYTE_LENGTH];
    private int bufferOffset = 0;
    private long byteCount = 0;
    private boolean initialized = false;

    LongDigestBase(long[] initialValues)
    {
        this.initialValues = initialValues;
    }

    public void reset()
    {
        byteCount = 0;
        bufferOffset = 0;
        for (int i = buffer.length - 1; i >= 0; --i) {
            buffer[i] = 0;
        }
        System.arraycopy(initialValues, 0, h, 0, 8);
        initialized = true;
    }

    public void update(byte[] data, int off, int len)
    {
        if (!initialized) {
            throw new IllegalStateException("digest was not initialized");
        }
        while (len > 0) {
            buffer[bufferOffset++] = data[off++];
            --len;
            byteCount++;
            if (bufferOffset == BYTE_LENGTH) {
                processBlock();
            }
        }
    }

    public byte[] digest()
    {
        if (!initialized) {
            throw new IllegalStateException("digest was not initialized");
        }
        byte[] out = new byte[getDigestSize()];
        doFinal(out, 0);
        return out;
    }

    public void doFinal(byte[] out, int outOff)
    {
        writeHashTo(out, outOff);
    }

    public int getDigestSize()
    {
        return getDigestLength();
    }

    public final int getByteLength()
    {
        return BYTE_LENGTH;
    }

    protected final boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Appends the 0x80 marker, the zero bytes and the 128-bit message length in bits, leaving the
     * last block in the buffer for processFinal.
     */
    protected final void padAndFinish()
    {
        long lowBits = byteCount << 3;
        long highBits = byteCount >>> 61;
        buffer[bufferOffset++] = (byte) 0x80;
        if (bufferOffset > BYTE_LENGTH - 16) {
            while (bufferOffset < BYTE_LENGTH) {
                buffer[bufferOffset++] = 0;
            }
            processBlock();
        }
        while (bufferOffset < BYTE_LENGTH - 16) {
            buffer[bufferOffset++] = 0;
        }
        for (int i = 0; i < 8; i++) {
            buffer[BYTE_LENGTH - 16 + i] = (byte) (highBits >>> (56 - 8 * i));
            buffer[BYTE_LENGTH - 8 + i] = (byte) (lowBits >>> (56 - 8 * i));
        }
        bufferOffset = BYTE_LENGTH;
    }

    /**
     * Processes the padded last block and returns the chaining words.
     */
    protected final long[] processFinal()
    {
        processBlock();
        return h;
    }

    private void processBlock()
    {
        for (int t = 0; t < 16; t++) {
            long v = 0;
            for (int i = 0; i < 8; i++) {
                v = (v << 8) | (buffer[(t << 3) + i] & 0xff);
            }
            w[t] = v;
        }
        for (int t = 16; t < 80; t++) {
            long s0 = Long.rotateRight(w[t - 15], 1) ^ Long.rotateRight(w[t - 15], 8) ^ (w[t - 15] >>> 7);
            long s1 = Long.rotateRight(w[t - 2], 19) ^ Long.rotateRight(w[t - 2], 61) ^ (w[t - 2] >>> 6);
            w[t] = w[t - 16] + s0 + w[t - 7] + s1;
        }
        long a = h[0], b = h[1], c = h[2], d = h[3], e = h[4], f = h[5], g = h[6], hh = h[7];
        for (int t = 0; t < 80; t++) {
            long t1 = hh + (Long.rotateRight(e, 14) ^ Long.rotateRight(e, 18) ^ Long.rotateRight(e, 41))
                    + ((e & f) ^ (~e & g)) + K[t] + w[t];
            long t2 = (Long.rotateRight(a, 28) ^ Long.rotateRight(a, 34) ^ Long.rotateRight(a, 39))
                    + ((a & b) ^ (a & c) ^ (b & c));
            hh = g;
            g = f;
            f = e;
            e = d + t1;
            d = c;
            c = b;
            b = a;
            a = t1 + t2;
        }
        h[0] += a;
        h[1] += b;
        h[2] += c;
        h[3] += d;
        h[4] += e;
        h[5] += f;
        h[6] += g;
        h[7] += hh;
        bufferOffset = 0;
    }

    public abstract void writeHashTo(byte[] digest, int offset);

    public abstract int getDigestLength();
}
