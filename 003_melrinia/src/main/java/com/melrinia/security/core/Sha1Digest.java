/*
 * Computes a 20-byte SHA-1 hash by overriding the per-word, length and compression hooks of
 * BlockDigest. processBlock receives one 4-byte group at a time and packs it big-endian into the
 * message schedule. Once 16 words are present, the compression step runs and clears the schedule.
 * processLength places the 64-bit length in words 14 and 15, and doFinal pads, writes the five
 * state words big-endian and resets.
 */
package com.melrinia.security.core;

public final class Sha1Digest extends BlockDigest {
    public static final int DIGEST_LENGTH = 20;

    /**
     * Five 32-bit chaining words, set by reset and added to after every compression.
     */
    private int[] hashState = new int[5];
    /**
     * Slots 0-15 hold the block words; slots 16-79 are expanded from them inside processFinal.
     */
    private int[] messageSchedule = new int[80];
    private int wordIndex;

    public Sha1Digest() {
    }

    @Override
    public final void reset() {
        super.reset();
        // Sets the starting chaining values; reset also zeroes the schedule and word count so a
        // fresh message can begin.
        hashState[0] = 0x67452301;
        hashState[1] = 0xEFCDAB89;
        hashState[2] = 0x98BADCFE;
        hashState[3] = 0x10325476;
        hashState[4] = 0xC3D2E1F0;

        clearSchedule();
    }

    @Override
    protected final void processBlock(byte[] messageBlock, int start) {
        // Bytes are packed big-endian, so bytes 0x01, 0x02, 0x03, 0x04 become the word 0x01020304.
        messageSchedule[wordIndex] = (messageBlock[start] & 0xff) << 24;
        messageSchedule[wordIndex] |= (messageBlock[start + 1] & 0xff) << 16;
        messageSchedule[wordIndex] |= (messageBlock[start + 2] & 0xff) << 8;
        messageSchedule[wordIndex] |= messageBlock[start + 3] & 0xff;

        wordIndex++;

        if (wordIndex == 16) {
            processFinal();
        }
    }

    @Override
    protected final void processLength(long length) {
        // Words 14 and 15 carry the length. If more than 14 words are already filled, the partial
        // block is compressed first and the length goes into a fresh, zeroed schedule.
        if (wordIndex > 14) {
            processFinal();
        }

        messageSchedule[14] = (int) (length >>> 32);
        messageSchedule[15] = (int) (length);
    }

    @Override
    protected final void processFinal() {
        int a;
        int b;
        int c;
        int d;
        int e;

        // Each new word is the XOR of the words 3, 8, 14 and 16 positions back, rotated left by
        // one bit.
        for (int index = 16; index < 80; index++) {
            int t = messageSchedule[index - 3] ^ messageSchedule[index - 8] ^ messageSchedule[index - 14] ^ messageSchedule[index - 16];
            messageSchedule[index] = t << 1 | t >>> 31;
        }

        a = hashState[0];
        b = hashState[1];
        c = hashState[2];
        d = hashState[3];
        e = hashState[4];

        // A local counter that walks all 80 schedule words, shadowing the field.
        int wordIndex = 0;

        // There are four stages of 20 steps each. Every loop pass runs 5 steps and rotates the
        // roles of a to e so no swaps are needed; 4 passes give the 20 steps of a stage.
        for (int round = 0; round < 4; round++) {
            e += (a << 5 | a >>> 27) + ch(b, c, d) + messageSchedule[wordIndex++] + 0x5a827999;
            b = b << 30 | b >>> 2;

            d += (e << 5 | e >>> 27) + ch(a, b, c) + messageSchedule[wordIndex++] + 0x5a827999;
            a = a << 30 | a >>> 2;

            c += (d << 5 | d >>> 27) + ch(e, a, b) + messageSchedule[wordIndex++] + 0x5a827999;
            e = e << 30 | e >>> 2;

            b += (c << 5 | c >>> 27) + ch(d, e, a) + messageSchedule[wordIndex++] + 0x5a827999;
            d = d << 30 | d >>> 2;

            a += (b << 5 | b >>> 27) + ch(c, d, e) + messageSchedule[wordIndex++] + 0x5a827999;
            c = c << 30 | c >>> 2;
        }

        // The second and fourth stages use the parity function b ^ c ^ d.
        for (int round = 0; round < 4; round++) {
            e += (a << 5 | a >>> 27) + (b ^ c ^ d) + messageSchedule[wordIndex++] + 0x6ed9eba1;
            b = b << 30 | b >>> 2;

            d += (e << 5 | e >>> 27) + (a ^ b ^ c) + messageSchedule[wordIndex++] + 0x6ed9eba1;
            a = a << 30 | a >>> 2;

            c += (d << 5 | d >>> 27) + (e ^ a ^ b) + messageSchedule[wordIndex++] + 0x6ed9eba1;
            e = e << 30 | e >>> 2;

            b += (c << 5 | c >>> 27) + (d ^ e ^ a) + messageSchedule[wordIndex++] + 0x6ed9eba1;
            d = d << 30 | d >>> 2;

            a += (b << 5 | b >>> 27) + (c ^ d ^ e) + messageSchedule[wordIndex++] + 0x6ed9eba1;
            c = c << 30 | c >>> 2;
        }

        // The third stage uses the majority function maj with its own round constant.
        for (int round = 0; round < 4; round++) {
            e += (a << 5 | a >>> 27) + maj(b, c, d) + messageSchedule[wordIndex++] - 0x70e44324;
            b = b << 30 | b >>> 2;

            d += (e << 5 | e >>> 27) + maj(a, b, c) + messageSchedule[wordIndex++] - 0x70e44324;
            a = a << 30 | a >>> 2;

            c += (d << 5 | d >>> 27) + maj(e, a, b) + messageSchedule[wordIndex++] - 0x70e44324;
            e = e << 30 | e >>> 2;

            b += (c << 5 | c >>> 27) + maj(d, e, a) + messageSchedule[wordIndex++] - 0x70e44324;
            d = d << 30 | d >>> 2;

            a += (b << 5 | b >>> 27) + maj(c, d, e) + messageSchedule[wordIndex++] - 0x70e44324;
            c = c << 30 | c >>> 2;
        }

        for (int round = 0; round < 4; round++) {
            e += (a << 5 | a >>> 27) + (b ^ c ^ d) + messageSchedule[wordIndex++] - 0x359d3e2a;
            b = b << 30 | b >>> 2;

            d += (e << 5 | e >>> 27) + (a ^ b ^ c) + messageSchedule[wordIndex++] - 0x359d3e2a;
            a = a << 30 | a >>> 2;

            c += (d << 5 | d >>> 27) + (e ^ a ^ b) + messageSchedule[wordIndex++] - 0x359d3e2a;
            e = e << 30 | e >>> 2;

            b += (c << 5 | c >>> 27) + (d ^ e ^ a) + messageSchedule[wordIndex++] - 0x359d3e2a;
            d = d << 30 | d >>> 2;

            a += (b << 5 | b >>> 27) + (c ^ d ^ e) + messageSchedule[wordIndex++] - 0x359d3e2a;
            c = c << 30 | c >>> 2;
        }

        // The results are added into the chaining state, then the schedule is cleared for the next
        // block.
        hashState[0] += a;
        hashState[1] += b;
        hashState[2] += c;
        hashState[3] += d;
        hashState[4] += e;

        clearSchedule();
    }

    public final void doFinal(byte[] digestBytes, int offset) {
        if (!isInitialized()) {
            throw new IllegalStateException("digest was not initialized");
        }

        // Needs 20 bytes from offset; for example, offset 4 needs a buffer length of at least 24.
        if (digestBytes.length < offset + DIGEST_LENGTH) {
            throw new IllegalArgumentException("output buffer too short");
        }

        padAndFinish();

        // get digest
        for (int i = 4; i >= 0; i--) {
            // Word i goes to bytes 4i to 4i+3, most significant byte first.
            digestBytes[offset + (i << 2)] = (byte) (hashState[i] >> 24);
            digestBytes[offset + (i << 2) + 1] = (byte) (hashState[i] >>> 16);
            digestBytes[offset + (i << 2) + 2] = (byte) (hashState[i] >>> 8);
            digestBytes[offset + (i << 2) + 3] = (byte) (hashState[i]);
        }

        reset();
    }

    public final int getDigestSize() {
        return DIGEST_LENGTH;
    }

    private void clearSchedule() {
        wordIndex = 0;

        for (int i = messageSchedule.length - 1; i >= 0; i--) {
            messageSchedule[i] = 0;
        }
    }

    /**
     * Choose: takes the bits of y where x is 1 and the bits of z where x is 0.
     */
    private static int ch(int x, int y, int z) {
        return (x & y) | (~x & z);
    }

    /**
     * Majority: each result bit is set when at least two of the inputs have it set.
     */
    private static int maj(int x, int y, int z) {
        return (x & y) | (x & z) | (y & z);
    }
}
