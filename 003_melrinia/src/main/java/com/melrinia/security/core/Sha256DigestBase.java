/*
 * Implements the SHA-256 compression function over blocks of sixteen big-endian words. Each
 * processBlock call packs four bytes into the message schedule and compresses the block once
 * sixteen words are present. processLength puts the 64-bit length into the last two words,
 * compressing first if they are taken. processFinal expands the schedule, runs 64 rounds, adds the
 * result into hashState, then zeroes the schedule so unfilled words act as zero padding.
 */
package com.melrinia.security.core;

abstract class Sha256DigestBase extends BlockDigest {
    /**
     * Round constants, read at indices 0 to 63 by the round counter in processFinal.
     */
    private static final int[] ROUND_CONSTANTS = new int[]{1116352408, 1899447441, -1245643825, -373957723, 961987163, 1508970993, -1841331548, -1424204075, -670586216, 310598401, 607225278, 1426881987, 1925078388, -2132889090, -1680079193, -1046744716, -459576895, -272742522, 264347078, 604807628, 770255983, 1249150122, 1555081692, 1996064986, -1740746414, -1473132947, -1341970488, -1084653625, -958395405, -710438585, 113926993, 338241895, 666307205, 773529912, 1294757372, 1396182291, 1695183700, 1986661051, -2117940946, -1838011259, -1564481375, -1474664885, -1035236496, -949202525, -778901479, -694614492, -200395387, 275423344, 430227734, 506948616, 659060556, 883997877, 958139571, 1322822218, 1537002063, 1747873779, 1955562222, 2024104815, -2067236844, -1933114872, -1866530822, -1538233109, -1090935817, -965641998};
    private final int[] hashState = new int[8];
    private final int[] initialState;
    private final int[] messageSchedule = new int[64];
    /**
     * Count of message words filled in the current block, 0 to 15 between calls.
     */
    private int bufferOffset2;

    Sha256DigestBase(int[] initialVector) {
        this.initialState = initialVector;
    }

    @Override
    public void reset() {
        super.reset();
        // Restores the working state from the initial vector given to the constructor, which was
        // stored without copying.
        System.arraycopy(this.initialState, 0, this.hashState, 0, this.hashState.length);
    }

    protected final int[] getState() {
        return this.hashState;
    }

    @Override
    protected final void processBlock(byte[] input, int offset) {
        // Bytes 0x01 0x02 0x03 0x04 become the word 0x01020304, with the first byte in the high
        // bits.
        this.messageSchedule[this.bufferOffset2] = (input[offset] & 0xff) << 24;
        this.messageSchedule[this.bufferOffset2] |= (input[offset + 1] & 0xff) << 16;
        this.messageSchedule[this.bufferOffset2] |= (input[offset + 2] & 0xff) << 8;
        this.messageSchedule[this.bufferOffset2] |= input[offset + 3] & 0xff;
        if (++this.bufferOffset2 == 16) {
            this.processFinal();
        }
    }

    @Override
    protected final void processLength(long msgLength) {
        // With fifteen words filled, word 14 is already used, so the block is compressed and the
        // length goes into a freshly zeroed block.
        if (this.bufferOffset2 > 14) {
            this.processFinal();
        }

        this.messageSchedule[14] = (int)(msgLength >>> 32);
        this.messageSchedule[15] = (int)msgLength;
    }

    @Override
    protected final void processFinal() {
        // expand the 16 message words into the full schedule
        for (int t = 16; t <= 63; t++) {
            int x = this.messageSchedule[t - 2];
            int y = this.messageSchedule[t - 15];
            // The small sigma functions: on x, rotations by 17 and 19 plus a shift by 10; on y,
            // rotations by 7 and 18 plus a shift by 3. Int addition wraps modulo 2^32.
            this.messageSchedule[t] = ((x >>> 17 | x << 15) ^ (x >>> 19 | x << 13) ^ x >>> 10)
                + this.messageSchedule[t - 7]
                + ((y >>> 7 | y << 25) ^ (y >>> 18 | y << 14) ^ y >>> 3)
                + this.messageSchedule[t - 16];
        }

        int a = this.hashState[0];
        int b = this.hashState[1];
        int c = this.hashState[2];
        int d = this.hashState[3];
        int e = this.hashState[4];
        int f = this.hashState[5];
        int g = this.hashState[6];
        int h = this.hashState[7];
        int t = 0;

        // eight rounds per pass, rotating the roles of the working variables
        for (int pass = 0; pass < 8; pass++) {
            // Each round adds into whichever variable plays h and updates the one playing d. After
            // eight rounds every variable is back in its starting role, so eight passes make all
            // 64 rounds without moving values.
            h += bigSigma1(e) + ch(e, f, g) + ROUND_CONSTANTS[t] + this.messageSchedule[t];
            d += h;
            h += bigSigma0(a) + maj(a, b, c);
            t++;

            g += bigSigma1(d) + ch(d, e, f) + ROUND_CONSTANTS[t] + this.messageSchedule[t];
            c += g;
            g += bigSigma0(h) + maj(h, a, b);
            t++;

            f += bigSigma1(c) + ch(c, d, e) + ROUND_CONSTANTS[t] + this.messageSchedule[t];
            b += f;
            f += bigSigma0(g) + maj(g, h, a);
            t++;

            e += bigSigma1(b) + ch(b, c, d) + ROUND_CONSTANTS[t] + this.messageSchedule[t];
            a += e;
            e += bigSigma0(f) + maj(f, g, h);
            t++;

            d += bigSigma1(a) + ch(a, b, c) + ROUND_CONSTANTS[t] + this.messageSchedule[t];
            h += d;
            d += bigSigma0(e) + maj(e, f, g);
            t++;

            c += bigSigma1(h) + ch(h, a, b) + ROUND_CONSTANTS[t] + this.messageSchedule[t];
            g += c;
            c += bigSigma0(d) + maj(d, e, f);
            t++;

            b += bigSigma1(g) + ch(g, h, a) + ROUND_CONSTANTS[t] + this.messageSchedule[t];
            f += b;
            b += bigSigma0(c) + maj(c, d, e);
            t++;

            a += bigSigma1(f) + ch(f, g, h) + ROUND_CONSTANTS[t] + this.messageSchedule[t];
            e += a;
            a += bigSigma0(b) + maj(b, c, d);
            t++;
        }

        // Feed-forward step: the working variables are added into the previous state, wrapping
        // modulo 2^32.
        this.hashState[0] += a;
        this.hashState[1] += b;
        this.hashState[2] += c;
        this.hashState[3] += d;
        this.hashState[4] += e;
        this.hashState[5] += f;
        this.hashState[6] += g;
        this.hashState[7] += h;
        this.resetBuffer();
    }

    protected final void resetBuffer() {
        this.bufferOffset2 = 0;

        // Clears all 64 words, so any words left unfilled before processLength are compressed as
        // zero.
        for (int i = 0; i < this.messageSchedule.length; ++i) {
            this.messageSchedule[i] = 0;
        }
    }

    private static int ch(int x, int y, int z) {
        // Each result bit comes from y where x is 1 and from z where x is 0.
        return x & y ^ ~x & z;
    }

    private static int maj(int x, int y, int z) {
        // Each result bit is the majority of the three input bits.
        return x & y ^ x & z ^ y & z;
    }

    private static int bigSigma0(int x) {
        // Right rotations by 2, 13 and 22, each written as an unsigned right shift ORed with the
        // complementary left shift.
        return (x >>> 2 | x << 30) ^ (x >>> 13 | x << 19) ^ (x >>> 22 | x << 10);
    }

    private static int bigSigma1(int x) {
        // Right rotations by 6, 11 and 25.
        return (x >>> 6 | x << 26) ^ (x >>> 11 | x << 21) ^ (x >>> 25 | x << 7);
    }
}
