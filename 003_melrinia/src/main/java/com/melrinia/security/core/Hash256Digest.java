/*
 * Computes a 256-bit hash over a byte stream, starting from a 32-byte sync value that serves as
 * the initial chaining state. setSync (or reset) must run before update or digest, which otherwise
 * throw. update packs bytes into a 256-bit block buffer and, once a full block is followed by more
 * input, compresses it into hashState while keeping a 256-bit running bit count and a 256-bit sum
 * of all blocks. digest pads the last block, folds it, the bit count and the block sum into the
 * state through three more compressions, writes the state out in reverse byte order and resets to
 * the sync value. compressBlock builds four cipher keys from the state and block, encrypts the
 * state's four 64-bit quarters with the s-box tables, and mixes the results back into the state.
 */
package com.melrinia.security.core;

import com.melrinia.security.gost.ByteUtils;

public final class Hash256Digest implements Digest2 {
    /**
     * Size of every hash written by digest, in bytes.
     */
    public static final int DIGEST_LENGTH = 32;
    /**
     * Required sync size in bytes; it also equals the 32-byte block that messageWords holds, and
     * getByteLength returns it.
     */
    public static final int SYNC_LENGTH = 32;

    /**
     * One full 32-byte block is 256 bits, so this vector, added per block with carry, keeps
     * tempState as the total message length in bits.
     */
    private static final int[] ONE_VECTOR = new int[]{256, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Never written; it serves only as a source of zeros for clearing the work arrays with
     * arraycopy.
     */
    private static final int[] ZERO_VECTOR = new int[8];
    private final int[][] sBoxes;
    /**
     * Kept apart from hashState so resetState can restore the starting chaining value after each
     * digest.
     */
    private final int[] syncWords = new int[8];
    private final int[] messageWords = new int[8];
    /**
     * Bits currently held in messageWords, from 0 to 256 in steps of 8; a full buffer is
     * compressed only when the next byte arrives or digest runs.
     */
    private int bitCount;
    private final int[] hashState = new int[8];
    /**
     * Scratch array with two uses: compressBlock stores the encrypted quarters here, and digest
     * reuses it to hold the final block's bit count.
     */
    private final int[] finalBlock = new int[8];
    private final IntPair wordCounter = new IntPair();
    /**
     * Running sum of every block, modulo 2^256, compressed as the last step of digest.
     */
    private final int[] checksumState = new int[8];
    /**
     * Total number of message bits processed so far, as a 256-bit number.
     */
    private final int[] tempState = new int[8];
    /**
     * One key schedule for each 64-bit quarter of the state; compressBlock overwrites all eight
     * key words of each before every use.
     */
    private ContentEncryptionInfo roundA = new ContentEncryptionInfo();
    private ContentEncryptionInfo roundB = new ContentEncryptionInfo();
    private ContentEncryptionInfo roundC = new ContentEncryptionInfo();
    private ContentEncryptionInfo roundD = new ContentEncryptionInfo();
    private boolean initialized = false;

    public Hash256Digest(SBox sboxSource) {
        // The s-box lookup tables are built once here and shared by all four key schedules in
        // every compression.
        this.sBoxes = sboxSource.buildLookupTables();
    }

    public final void setSync(byte[] sync) {
        // A wrong length throws before any state is touched, so a previously set sync and partial
        // message survive the failed call.
        if (sync.length != SYNC_LENGTH)
            throw new IllegalArgumentException("sync must be 32 byte long");

        for (int offset = 0; offset < SYNC_LENGTH; offset += 4)
            this.syncWords[offset >>> 2] = ByteUtils.readIntLE(sync, offset);
        // Setting a sync discards any buffered input and totals, so a new hash always starts from
        // the new chaining value.
        resetState();
        initialized = true;
    }

    /**
     * Clears the buffer, bit count, checksum, length total and scratch block, resets the four
     * keys, and reloads hashState from the sync; initialized is left unchanged.
     */
    private void resetState() {
        this.bitCount = 0;
        System.arraycopy(ZERO_VECTOR, 0, messageWords, 0, 8);
        System.arraycopy(ZERO_VECTOR, 0, checksumState, 0, 8);
        System.arraycopy(ZERO_VECTOR, 0, tempState, 0, 8);
        System.arraycopy(ZERO_VECTOR, 0, finalBlock, 0, 8);
        roundA.resetKey();
        roundB.resetKey();
        roundC.resetKey();
        roundD.resetKey();
        System.arraycopy(syncWords, 0, hashState, 0, 8);
    }

    /**
     * Buffers bytes in order; a length of zero changes nothing, and offset and length are not
     * checked, so an out-of-range slice raises the array's own index exception partway through.
     */
    @Override
    public final void update(byte[] input, int offset, int length) {
        if (!initialized) {
            throw new IllegalStateException("digest was not initialized");
        }
        for (int index = 0; index < length; ++index) {
            // The full block is processed lazily here, so the last block of input always stays
            // buffered for digest to finish.
            if (this.bitCount == 256) {
                compressBlock(this.hashState, this.messageWords);
                // Length must be added per compressed block; with 70 input bytes two blocks are
                // compressed here (512 bits) and digest adds the remaining 48.
                addModulo(this.tempState, ONE_VECTOR);
                // The checksum uses the block before it is cleared, so this must stay ahead of the
                // arraycopy.
                addModulo(this.checksumState, this.messageWords);
                System.arraycopy(ZERO_VECTOR, 0, messageWords, 0, 8);
                this.bitCount = 0;
            }

            // Bytes fill each word from its low end; at bitCount 40 the byte goes to word 1
            // shifted left by 8, i.e. byte 1 of the second word.
            this.messageWords[this.bitCount >>> 5] |= (input[offset++] & 255) << (this.bitCount & 31);
            this.bitCount += 8;
        }

    }

    // Derives four keys from the state and block bytes, encrypts the state with them
    // and mixes the encrypted words back into the state in 16-bit halves.
    private void compressBlock(int[] state, int[] block) {
        // Splits every state word and block word into its four bytes; the key setters below
        // combine these bytes.
        int h0b1 = state[0] >>> 8 & 255;
        int h0b2 = state[0] >>> 16 & 255;
        int h0b3 = state[0] >>> 24;
        int h0b0 = state[0] & 255;
        int h1b1 = state[1] >>> 8 & 255;
        int h1b2 = state[1] >>> 16 & 255;
        int h1b3 = state[1] >>> 24;
        int h1b0 = state[1] & 255;
        int h2b1 = state[2] >>> 8 & 255;
        int h2b2 = state[2] >>> 16 & 255;
        int h2b3 = state[2] >>> 24;
        int h2b0 = state[2] & 255;
        int h3b1 = state[3] >>> 8 & 255;
        int h3b2 = state[3] >>> 16 & 255;
        int h3b3 = state[3] >>> 24;
        int h3b0 = state[3] & 255;
        int h4b1 = state[4] >>> 8 & 255;
        int h4b2 = state[4] >>> 16 & 255;
        int h4b3 = state[4] >>> 24;
        int h4b0 = state[4] & 255;
        int h5b1 = state[5] >>> 8 & 255;
        int h5b2 = state[5] >>> 16 & 255;
        int h5b3 = state[5] >>> 24;
        int h5b0 = state[5] & 255;
        int h6b1 = state[6] >>> 8 & 255;
        int h6b2 = state[6] >>> 16 & 255;
        int h6b3 = state[6] >>> 24;
        int h6b0 = state[6] & 255;
        int h7b1 = state[7] >>> 8 & 255;
        int h7b2 = state[7] >>> 16 & 255;
        int h7b3 = state[7] >>> 24;
        int h7b0 = state[7] & 255;
        int m0b1 = block[0] >>> 8 & 255;
        int m0b2 = block[0] >>> 16 & 255;
        int m0b3 = block[0] >>> 24;
        int m0b0 = block[0] & 255;
        int m1b1 = block[1] >>> 8 & 255;
        int m1b2 = block[1] >>> 16 & 255;
        int m1b3 = block[1] >>> 24;
        int m1b0 = block[1] & 255;
        int m2b1 = block[2] >>> 8 & 255;
        int m2b2 = block[2] >>> 16 & 255;
        int m2b3 = block[2] >>> 24;
        int m2b0 = block[2] & 255;
        int m3b1 = block[3] >>> 8 & 255;
        int m3b2 = block[3] >>> 16 & 255;
        int m3b3 = block[3] >>> 24;
        int m3b0 = block[3] & 255;
        int m4b1 = block[4] >>> 8 & 255;
        int m4b2 = block[4] >>> 16 & 255;
        int m4b3 = block[4] >>> 24;
        int m4b0 = block[4] & 255;
        int m5b1 = block[5] >>> 8 & 255;
        int m5b2 = block[5] >>> 16 & 255;
        int m5b3 = block[5] >>> 24;
        int m5b0 = block[5] & 255;
        int m6b1 = block[6] >>> 8 & 255;
        int m6b2 = block[6] >>> 16 & 255;
        int m6b3 = block[6] >>> 24;
        int m6b0 = block[6] & 255;
        int m7b1 = block[7] >>> 8 & 255;
        int m7b2 = block[7] >>> 16 & 255;
        int m7b3 = block[7] >>> 24;
        int m7b0 = block[7] & 255;
        // Key A is the state XOR the block, regrouped: key words 0 to 3 gather byte 0 to 3 of
        // words 0, 2, 4 and 6, and key words 4 to 7 do the same for words 1, 3, 5 and 7.
        this.roundA.setKeyWord0(h0b0 ^ m0b0 | (h2b0 ^ m2b0) << 8 | (h4b0 ^ m4b0) << 16 | (h6b0 ^ m6b0) << 24);
        this.roundA.setKeyWord1(h0b1 ^ m0b1 | (h2b1 ^ m2b1) << 8 | (h4b1 ^ m4b1) << 16 | (h6b1 ^ m6b1) << 24);
        this.roundA.setKeyWord2(h0b2 ^ m0b2 | (h2b2 ^ m2b2) << 8 | (h4b2 ^ m4b2) << 16 | (h6b2 ^ m6b2) << 24);
        this.roundA.setKeyWord3(h0b3 ^ m0b3 | (h2b3 ^ m2b3) << 8 | (h4b3 ^ m4b3) << 16 | (h6b3 ^ m6b3) << 24);
        this.roundA.setKeyWord4(h1b0 ^ m1b0 | (h3b0 ^ m3b0) << 8 | (h5b0 ^ m5b0) << 16 | (h7b0 ^ m7b0) << 24);
        this.roundA.setKeyWord5(h1b1 ^ m1b1 | (h3b1 ^ m3b1) << 8 | (h5b1 ^ m5b1) << 16 | (h7b1 ^ m7b1) << 24);
        this.roundA.setKeyWord6(h1b2 ^ m1b2 | (h3b2 ^ m3b2) << 8 | (h5b2 ^ m5b2) << 16 | (h7b2 ^ m7b2) << 24);
        this.roundA.setKeyWord7(h1b3 ^ m1b3 | (h3b3 ^ m3b3) << 8 | (h5b3 ^ m5b3) << 16 | (h7b3 ^ m7b3) << 24);
        // Keys B, C and D use the same byte regrouping, with each byte combining further XORs of
        // state and block bytes.
        this.roundB.setKeyWord0(h2b0 ^ m4b0 | (h4b0 ^ m6b0) << 8 | (h6b0 ^ m0b0 ^ m2b0) << 16 | (h0b0 ^ h2b0 ^ m2b0 ^ m4b0) << 24);
        this.roundB.setKeyWord1(h2b1 ^ m4b1 | (h4b1 ^ m6b1) << 8 | (h6b1 ^ m0b1 ^ m2b1) << 16 | (h0b1 ^ h2b1 ^ m2b1 ^ m4b1) << 24);
        this.roundB.setKeyWord2(h2b2 ^ m4b2 | (h4b2 ^ m6b2) << 8 | (h6b2 ^ m0b2 ^ m2b2) << 16 | (h0b2 ^ h2b2 ^ m2b2 ^ m4b2) << 24);
        this.roundB.setKeyWord3(h2b3 ^ m4b3 | (h4b3 ^ m6b3) << 8 | (h6b3 ^ m0b3 ^ m2b3) << 16 | (h0b3 ^ h2b3 ^ m2b3 ^ m4b3) << 24);
        this.roundB.setKeyWord4(h3b0 ^ m5b0 | (h5b0 ^ m7b0) << 8 | (h7b0 ^ m1b0 ^ m3b0) << 16 | (h1b0 ^ h3b0 ^ m3b0 ^ m5b0) << 24);
        this.roundB.setKeyWord5(h3b1 ^ m5b1 | (h5b1 ^ m7b1) << 8 | (h7b1 ^ m1b1 ^ m3b1) << 16 | (h1b1 ^ h3b1 ^ m3b1 ^ m5b1) << 24);
        this.roundB.setKeyWord6(h3b2 ^ m5b2 | (h5b2 ^ m7b2) << 8 | (h7b2 ^ m1b2 ^ m3b2) << 16 | (h1b2 ^ h3b2 ^ m3b2 ^ m5b2) << 24);
        this.roundB.setKeyWord7(h3b3 ^ m5b3 | (h5b3 ^ m7b3) << 8 | (h7b3 ^ m1b3 ^ m3b3) << 16 | (h1b3 ^ h3b3 ^ m3b3 ^ m5b3) << 24);
        // Some bytes of keys C and D are complemented by XOR with 255, and which bytes varies from
        // word to word, so each expression must be kept exactly as written.
        this.roundC.setKeyWord0(h4b0 ^ m0b0 ^ m2b0 | (255 ^ h6b0 ^ m2b0 ^ m4b0) << 8 | (h0b0 ^ h2b0 ^ m4b0 ^ m6b0) << 16
                | (255 ^ h2b0 ^ h4b0 ^ m0b0 ^ m2b0 ^ m6b0) << 24);
        this.roundC.setKeyWord1(255 ^ h4b1 ^ m0b1 ^ m2b1 | (h6b1 ^ m2b1 ^ m4b1) << 8 | (255 ^ h0b1 ^ h2b1 ^ m4b1 ^ m6b1) << 16
                | (h2b1 ^ h4b1 ^ m0b1 ^ m2b1 ^ m6b1) << 24);
        this.roundC.setKeyWord2(h4b2 ^ m0b2 ^ m2b2 | (255 ^ h6b2 ^ m2b2 ^ m4b2) << 8 | (255 ^ h0b2 ^ h2b2 ^ m4b2 ^ m6b2) << 16
                | (h2b2 ^ h4b2 ^ m0b2 ^ m2b2 ^ m6b2) << 24);
        this.roundC.setKeyWord3(255 ^ h4b3 ^ m0b3 ^ m2b3 | (h6b3 ^ m2b3 ^ m4b3) << 8 | (h0b3 ^ h2b3 ^ m4b3 ^ m6b3) << 16
                | (h2b3 ^ h4b3 ^ m0b3 ^ m2b3 ^ m6b3) << 24);
        this.roundC.setKeyWord4(h5b0 ^ m1b0 ^ m3b0 | (255 ^ h7b0 ^ m3b0 ^ m5b0) << 8 | (255 ^ h1b0 ^ h3b0 ^ m5b0 ^ m7b0) << 16
                | (255 ^ h3b0 ^ h5b0 ^ m1b0 ^ m3b0 ^ m7b0) << 24);
        this.roundC.setKeyWord5(255 ^ h5b1 ^ m1b1 ^ m3b1 | (h7b1 ^ m3b1 ^ m5b1) << 8 | (h1b1 ^ h3b1 ^ m5b1 ^ m7b1) << 16
                | (255 ^ h3b1 ^ h5b1 ^ m1b1 ^ m3b1 ^ m7b1) << 24);
        this.roundC.setKeyWord6(h5b2 ^ m1b2 ^ m3b2 | (255 ^ h7b2 ^ m3b2 ^ m5b2) << 8 | (h1b2 ^ h3b2 ^ m5b2 ^ m7b2) << 16
                | (h3b2 ^ h5b2 ^ m1b2 ^ m3b2 ^ m7b2) << 24);
        this.roundC.setKeyWord7(255 ^ h5b3 ^ m1b3 ^ m3b3 | (h7b3 ^ m3b3 ^ m5b3) << 8 | (255 ^ h1b3 ^ h3b3 ^ m5b3 ^ m7b3) << 16
                | (255 ^ h3b3 ^ h5b3 ^ m1b3 ^ m3b3 ^ m7b3) << 24);
        this.roundD.setKeyWord0(255 ^ h6b0 ^ m4b0 ^ m6b0 | (h0b0 ^ h2b0 ^ m0b0 ^ m2b0 ^ m6b0) << 8
                | (255 ^ h2b0 ^ h4b0 ^ m0b0 ^ m4b0) << 16 | (255 ^ h4b0 ^ h6b0 ^ m2b0 ^ m6b0) << 24);
        this.roundD.setKeyWord1(h6b1 ^ m4b1 ^ m6b1 | (255 ^ h0b1 ^ h2b1 ^ m0b1 ^ m2b1 ^ m6b1) << 8
                | (h2b1 ^ h4b1 ^ m0b1 ^ m4b1) << 16 | (255 ^ h4b1 ^ h6b1 ^ m2b1 ^ m6b1) << 24);
        this.roundD.setKeyWord2(255 ^ h6b2 ^ m4b2 ^ m6b2 | (255 ^ h0b2 ^ h2b2 ^ m0b2 ^ m2b2 ^ m6b2) << 8
                | (h2b2 ^ h4b2 ^ m0b2 ^ m4b2) << 16 | (255 ^ h4b2 ^ h6b2 ^ m2b2 ^ m6b2) << 24);
        this.roundD.setKeyWord3(h6b3 ^ m4b3 ^ m6b3 | (h0b3 ^ h2b3 ^ m0b3 ^ m2b3 ^ m6b3) << 8 | (h2b3 ^ h4b3 ^ m0b3 ^ m4b3) << 16
                | (255 ^ h4b3 ^ h6b3 ^ m2b3 ^ m6b3) << 24);
        this.roundD.setKeyWord4(255 ^ h7b0 ^ m5b0 ^ m7b0 | (255 ^ h1b0 ^ h3b0 ^ m1b0 ^ m3b0 ^ m7b0) << 8
                | (255 ^ h3b0 ^ h5b0 ^ m1b0 ^ m5b0) << 16 | (255 ^ h5b0 ^ h7b0 ^ m3b0 ^ m7b0) << 24);
        this.roundD.setKeyWord5(h7b1 ^ m5b1 ^ m7b1 | (h1b1 ^ h3b1 ^ m1b1 ^ m3b1 ^ m7b1) << 8
                | (255 ^ h3b1 ^ h5b1 ^ m1b1 ^ m5b1) << 16 | (255 ^ h5b1 ^ h7b1 ^ m3b1 ^ m7b1) << 24);
        this.roundD.setKeyWord6(255 ^ h7b2 ^ m5b2 ^ m7b2 | (h1b2 ^ h3b2 ^ m1b2 ^ m3b2 ^ m7b2) << 8
                | (h3b2 ^ h5b2 ^ m1b2 ^ m5b2) << 16 | (255 ^ h5b2 ^ h7b2 ^ m3b2 ^ m7b2) << 24);
        this.roundD.setKeyWord7(h7b3 ^ m5b3 ^ m7b3 | (255 ^ h1b3 ^ h3b3 ^ m1b3 ^ m3b3 ^ m7b3) << 8
                | (255 ^ h3b3 ^ h5b3 ^ m1b3 ^ m5b3) << 16 | (255 ^ h5b3 ^ h7b3 ^ m3b3 ^ m7b3) << 24);
        // Each quarter of the state is loaded into the shared pair, encrypted in place with its
        // own key (the same pair is passed as input and output), and copied out to finalBlock;
        // state itself is not changed by these steps.
        wordCounter.setLow(state[0]);
        wordCounter.setHigh(state[1]);
        roundA.processHalfBlock(sBoxes, wordCounter, wordCounter, false);
        finalBlock[0] = wordCounter.getLow();
        finalBlock[1] = wordCounter.getHigh();
        wordCounter.setLow(state[2]);
        wordCounter.setHigh(state[3]);
        roundB.processHalfBlock(sBoxes, wordCounter, wordCounter, false);
        finalBlock[2] = wordCounter.getLow();
        finalBlock[3] = wordCounter.getHigh();
        wordCounter.setLow(state[4]);
        wordCounter.setHigh(state[5]);
        roundC.processHalfBlock(sBoxes, wordCounter, wordCounter, false);
        finalBlock[4] = wordCounter.getLow();
        finalBlock[5] = wordCounter.getHigh();
        wordCounter.setLow(state[6]);
        wordCounter.setHigh(state[7]);
        roundD.processHalfBlock(sBoxes, wordCounter, wordCounter, false);
        finalBlock[6] = wordCounter.getLow();
        finalBlock[7] = wordCounter.getHigh();
        // The 16-bit halves of the old state are taken before any state word is overwritten below,
        // since every new word depends on several old ones.
        int h0hi = state[0] >>> 16;
        int h0lo = state[0] & 0xffff;
        int h1hi = state[1] >>> 16;
        int h1lo = state[1] & 0xffff;
        int h2hi = state[2] >>> 16;
        int h2lo = state[2] & 0xffff;
        int h3hi = state[3] >>> 16;
        int h3lo = state[3] & 0xffff;
        int h4hi = state[4] >>> 16;
        int h4lo = state[4] & 0xffff;
        int h5hi = state[5] >>> 16;
        int h5lo = state[5] & 0xffff;
        int h6hi = state[6] >>> 16;
        int h6lo = state[6] & 0xffff;
        int h7hi = state[7] >>> 16;
        int h7lo = state[7] & 0xffff;
        int m0hi = block[0] >>> 16;
        int m0lo = block[0] & 0xffff;
        int m1hi = block[1] >>> 16;
        int m1lo = block[1] & 0xffff;
        int m2hi = block[2] >>> 16;
        int m2lo = block[2] & 0xffff;
        int m3hi = block[3] >>> 16;
        int m3lo = block[3] & 0xffff;
        int m4hi = block[4] >>> 16;
        int m4lo = block[4] & 0xffff;
        int m5hi = block[5] >>> 16;
        int m5lo = block[5] & 0xffff;
        int m6hi = block[6] >>> 16;
        int m6lo = block[6] & 0xffff;
        int m7hi = block[7] >>> 16;
        int m7lo = block[7] & 0xffff;
        int e0hi = finalBlock[0] >>> 16;
        int e0lo = finalBlock[0] & 0xffff;
        int e1hi = finalBlock[1] >>> 16;
        int e1lo = finalBlock[1] & 0xffff;
        int e2hi = finalBlock[2] >>> 16;
        int e2lo = finalBlock[2] & 0xffff;
        int e3hi = finalBlock[3] >>> 16;
        int e3lo = finalBlock[3] & 0xffff;
        int e4hi = finalBlock[4] >>> 16;
        int e4lo = finalBlock[4] & 0xffff;
        int e5hi = finalBlock[5] >>> 16;
        int e5lo = finalBlock[5] & 0xffff;
        int e6hi = finalBlock[6] >>> 16;
        int e6lo = finalBlock[6] & 0xffff;
        int e7hi = finalBlock[7] >>> 16;
        int e7lo = finalBlock[7] & 0xffff;
        // The t values are shared XOR terms of 16-bit halves from the old state, the block and the
        // encrypted quarters, reused across the eight output words.
        int t0 = m2hi ^ h2lo;
        int t1 = m0lo ^ m1hi ^ m3hi ^ m6hi ^ h3lo ^ h6lo ^ h7hi;
        int t2 = t0 ^ e7hi ^ m5lo ^ m6lo ^ h4hi;
        int t3 = e6hi ^ m4lo ^ h3hi ^ h5hi ^ h7lo;
        int t4 = t2 ^ e1hi ^ e3lo ^ m3lo ^ m4hi ^ m5hi ^ m6hi ^ m7lo ^ h0lo ^ h2hi ^ h4lo ^ h5lo ^ h6lo ^ h6hi ^ h7lo;
        int t5 = t3 ^ e0hi ^ e2hi ^ e3lo ^ e4hi ^ e6lo ^ e7lo ^ m0hi ^ m2lo ^ m5hi ^ m7lo ^ h0hi ^ h1hi ^ h5lo ^ h6hi;
        int t6 = t1 ^ e0lo ^ e2hi ^ e4lo ^ e6hi ^ m3lo ^ m5hi ^ m7lo ^ h0hi ^ h2hi ^ h5lo ^ h6hi;
        int t7 = t2 ^ e0hi ^ e1lo ^ e2lo ^ e4lo ^ e5hi ^ m0lo ^ m0hi ^ m3lo ^ h0hi ^ h2hi ^ h7hi;
        int t8 = t1 ^ e1lo ^ e7lo ^ m1lo ^ m2lo ^ m4lo ^ m7lo ^ h1hi ^ h3hi ^ h6hi;
        int t9 = t0 ^ e1hi ^ e3hi ^ e5lo ^ e5hi ^ m0hi ^ m2lo ^ m4hi ^ m7hi ^ h0lo ^ h1hi ^ h4lo ^ h7lo;
        int t10 = t0 ^ e0lo ^ m1lo ^ m3lo ^ m3hi ^ m5hi ^ h0hi ^ h2hi ^ h3lo ^ h5lo;
        int t11 = t3 ^ e3hi ^ m4hi ^ m6hi ^ h1lo ^ h4lo ^ h6lo;
        int t12 = m0hi ^ m5lo ^ h4hi;
        int t13 = e1lo ^ e6lo ^ m1hi ^ m4lo ^ m7lo ^ h1lo ^ h3hi ^ h6hi;
        int t14 = t12 ^ e4hi ^ e7lo ^ e7hi;
        int t15 = e0hi ^ e2lo ^ m3hi ^ m7hi ^ h3lo;
        int t16 = t12 ^ e2lo ^ e6lo;
        int t17 = e0hi ^ e4hi ^ e5lo ^ h0lo;
        int t18 = e4lo ^ m1lo ^ m6lo;
        int t19 = e6hi ^ m2lo ^ h1hi;
        int t20 = e5lo ^ m0lo ^ h7hi;
        int t21 = e0lo ^ e7lo ^ h5hi;
        int t22 = e5hi ^ h5hi ^ h7lo;
        int t23 = m4hi ^ m7hi ^ h4lo;
        int t24 = m6hi ^ h6lo;
        int t25 = e1hi ^ m6lo;
        int t26 = e5hi ^ m1hi;
        int t27 = e3lo ^ h0hi;
        int t28 = e4hi ^ h1lo;
        int t29 = e3hi ^ e6lo;
        int t30 = m2lo ^ h1hi;
        int t31 = m4lo ^ h3hi;
        // Each half is an XOR of values below 65536, so the low part never exceeds 16 bits and the
        // OR with the shifted high part cannot collide.
        state[0] = t5 ^ t20 ^ t26 ^ e3hi ^ e7hi | (t9 ^ t18 ^ t21 ^ t27 ^ e0hi ^ e6hi) << 16;
        state[1] = t7 ^ t24 ^ t28 ^ t29 ^ e7lo ^ m7hi | (t6 ^ t17 ^ m6lo ^ m7hi) << 16;
        state[2] = t8 ^ t17 ^ t22 ^ e3lo | (t9 ^ t13 ^ e7hi) << 16;
        state[3] = t7 ^ t19 ^ e0lo ^ m1hi ^ m4hi ^ h4lo ^ h7lo | (t10 ^ t14 ^ t24 ^ t30 ^ e2hi ^ h0lo) << 16;
        state[4] = t10 ^ t13 ^ t25 ^ e3lo ^ e5lo ^ h5hi | (t11 ^ t15 ^ t25 ^ t26 ^ t30 ^ m3lo ^ h2hi) << 16;
        state[5] = t8 ^ t16 ^ t23 ^ t0 ^ e2hi ^ e4lo ^ m6lo
                | (t4 ^ t19 ^ t28 ^ t31 ^ e2hi ^ m0lo ^ h0hi ^ h7hi) << 16;
        state[6] = t4 ^ t15 ^ t21 ^ t29 ^ e1lo ^ e5lo ^ m0hi | (t6 ^ t16 ^ t22 ^ t31 ^ e3hi) << 16;
        state[7] = t5 ^ t18 ^ t23 ^ m3hi ^ h0lo ^ h3lo | (t11 ^ t14 ^ t20 ^ t27 ^ t0 ^ e1lo) << 16;
    }

    /**
     * Allocates a fresh 32-byte array and fills it through digest(out, offset), which also resets
     * the state.
     */
    @Override
    public final byte[] digest() {
        if (!initialized) {
            throw new IllegalStateException("digest was not initialized");
        }
        byte[] result = new byte[DIGEST_LENGTH];
        this.digest(result, 0);
        return result;
    }

    /**
     * Finishes the hash into out at offset and resets to the sync, so the object is ready for a
     * new message with the same starting value.
     */
    @Override
    public final void digest(byte[] out, int offset) {
        if (!initialized) {
            throw new IllegalStateException("digest was not initialized");
        }
        // The check runs before any state changes, so a too-small array leaves the buffered
        // message intact.
        if (out.length < offset + DIGEST_LENGTH) {
            throw new IllegalArgumentException("invalid mode specified");
        } else {
            // Clearing first makes finalBlock a 256-bit number equal to bitCount; with 70 bytes
            // hashed, 48 is added and tempState becomes 560, the total bit count.
            System.arraycopy(ZERO_VECTOR, 0, this.finalBlock, 0, 8);
            this.finalBlock[0] = this.bitCount;
            addModulo(this.tempState, this.finalBlock);
            // The last block, possibly partial and zero-filled beyond bitCount, is added to the
            // checksum and compressed even when it is empty.
            addModulo(this.checksumState, this.messageWords);
            // The order is fixed: the last block first, then the bit length, then the checksum,
            // each changing hashState for the next.
            compressBlock(this.hashState, this.messageWords);
            compressBlock(this.hashState, this.tempState);
            compressBlock(this.hashState, this.checksumState);
            int bitIndex = 0;

            // Bytes of the state are written in reverse order.
            for (int byteIndex = DIGEST_LENGTH - 1; bitIndex < 256; --byteIndex) {
                // Java masks an int shift to 5 bits, so bitIndex 40 selects word 1 shifted by 8,
                // i.e. its byte 1, stored at out[offset + 26]; byte 0 of word 0 ends up at
                // out[offset + 31].
                out[byteIndex + offset] = (byte) (this.hashState[bitIndex >>> 5] >>> bitIndex);
                bitIndex += 8;
            }
            resetState();
        }
    }

    // Adds two 256-bit numbers stored as eight words, least significant word first, modulo 2^256.
    private static void addModulo(int[] target, int[] addend) {
        long sum = 0L;

        for (int index = 0; index < 8; ++index) {
            // The top 32 bits of sum carry into the next word, and the carry out of word 7 is
            // dropped; for example 0xFFFFFFFF plus 1 leaves 0 in that word and carries 1 upward.
            sum = (sum >>> 32) + ((long) target[index] & 4294967295L) + ((long) addend[index] & 4294967295L);
            target[index] = (int) sum;
        }
    }

    @Override
    public final void reset() {
        // Replaces any previously set sync with 32 zero bytes and clears all message state.
        setSync(new byte[SYNC_LENGTH]);
    }

    @Override
    public final int getDigestSize() {
        return DIGEST_LENGTH;
    }

    @Override
    public final int getByteLength() {
        // Reports the 32-byte block size, which is the same value as the sync length.
        return SYNC_LENGTH;
    }

}
