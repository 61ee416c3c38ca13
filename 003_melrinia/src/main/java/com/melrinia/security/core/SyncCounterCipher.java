/*
 * Encrypts or decrypts bytes by XORing them with 16-byte gamma blocks, each made by advancing a
 * four-word counter and passing it through cipherCore.processBlock with lookup tables built once
 * from the S-box. initCipher must come first, since it turns the 8-byte sync into the counter's
 * third and fourth words. processBytes may then be called with any lengths, because gammaPos
 * records how many bits of the current gamma are used. finishSync yields the next 8-byte sync from
 * the counter.
 */
package com.melrinia.security.core;

/**
 * Counter-mode cipher: the counter starts from the encrypted sync value and
 * each encrypted counter value gives 128 bits of gamma.
 */

public final class SyncCounterCipher {

    private int[][] keyTable;
    private ContentEncryptionInfo cipherCore;
    private Quad counter = new Quad();
    private Quad gamma = new Quad();
    /**
     * 128 bits used marks the gamma as spent, so the first processBytes makes a fresh block before
     * it XORs anything.
     */
    private int gammaPos = 512 >>> 2;
    private boolean initialized = false;

    public SyncCounterCipher(SBox sBox) {
        this.keyTable = sBox.buildLookupTables();
    }

    public final void initCipher(ContentEncryptionInfo cipherCore, byte[] synchro) {
        if (synchro.length != 8)
            throw new IllegalArgumentException("sync must be 8 byte long");

        IntPair syncBlock = new IntPair();

        syncBlock.readFrom(synchro, 0);
        gammaPos = 512 >>> 2;

        this.cipherCore = cipherCore;
        // The sync is encrypted in place and becomes the third and fourth words, the pair that the
        // first counter advance adds to.
        cipherCore.processHalfBlock(keyTable, syncBlock, syncBlock, false);
        counter.setThird(syncBlock.getLow());
        counter.setFourth(syncBlock.getHigh());
        initialized = true;
    }

    public final void processBytes(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        if (!initialized)
            throw new IllegalStateException("cipher was not initialized");

        // Bytes are written front to back, so in one array a destination ahead of the source would
        // overwrite input before it is read.
        if (src == dst && dstOff > srcOff)
            throw new IllegalArgumentException("src == dst, condition srcOff >= dstOff is not met");

        // Use up the rest of the current gamma block first.
        if (gammaPos != 0) {
            // Java masks an int shift to its low 5 bits, so gammaPos 40 shifts the second word by
            // 8. gammaPos is tested first, so len only drops when a byte is written; once input
            // runs out len goes negative, and the later len > 0 test skips the rest.
            while (gammaPos < 32 && len-- > 0) {
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getFirst() >>> gammaPos));
                gammaPos += 8;
            }

            while (gammaPos < 64 && len-- > 0) {
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getSecond() >>> gammaPos));
                gammaPos += 8;
            }

            while (gammaPos < 96 && len-- > 0) {
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getThird() >>> gammaPos));
                gammaPos += 8;
            }

            while (gammaPos < 128 && len-- > 0) {
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getFourth() >>> gammaPos));
                gammaPos += 8;
            }

            if (gammaPos == 128) {
                // The first word is added modulo 2^32. The second word gets its carry back as +1,
                // which is addition modulo 2^32 − 1: fourth 0xFFFFFFFF wraps to 0x01010103, and
                // since that is below 0x01010104 it becomes 0x01010104.
                counter.setFirst(counter.getThird() + 0x01010101);
                counter.setSecond(counter.getFourth() + 0x01010104);

                if (counter.getSecond() < 0x01010104 && counter.getSecond() >= 0) counter.setSecond(counter.getSecond() + 1);

                // Third and fourth move one step past first and second, so each gamma covers two
                // successive counter values and the next advance starts from the latest one.
                counter.setThird(counter.getFirst() + 0x01010101);
                counter.setFourth(counter.getSecond() + 0x01010104);

                if (counter.getFourth() < 0x01010104 && counter.getFourth() >= 0) counter.setFourth(counter.getFourth() + 1);

                cipherCore.processBlock(keyTable, counter, gamma, false);
                gammaPos = 0;
            }
        }

        if (len > 0) {
            // Reaching here with input left means gammaPos is 0, so each pass uses one whole gamma
            // and makes the next one; a len of 37 gives two passes and leaves 5 bytes.
            final int stop = srcOff + (len & ~0xF);

            while (srcOff < stop) {
                dst[dstOff++] = (byte) (src[srcOff++] ^ gamma.getFirst());
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getFirst() >>> 8));
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getFirst() >>> 16));
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getFirst() >>> 24));
                dst[dstOff++] = (byte) (src[srcOff++] ^ gamma.getSecond());
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getSecond() >>> 8));
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getSecond() >>> 16));
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getSecond() >>> 24));
                dst[dstOff++] = (byte) (src[srcOff++] ^ gamma.getThird());
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getThird() >>> 8));
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getThird() >>> 16));
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getThird() >>> 24));
                dst[dstOff++] = (byte) (src[srcOff++] ^ gamma.getFourth());
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getFourth() >>> 8));
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getFourth() >>> 16));
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getFourth() >>> 24));
                counter.setFirst(counter.getThird() + 0x01010101);
                counter.setSecond(counter.getFourth() + 0x01010104);

                if (counter.getSecond() < 0x01010104 && counter.getSecond() >= 0) counter.setSecond(counter.getSecond() + 1);

                counter.setThird(counter.getFirst() + 0x01010101);
                counter.setFourth(counter.getSecond() + 0x01010104);

                if (counter.getFourth() < 0x01010104 && counter.getFourth() >= 0) counter.setFourth(counter.getFourth() + 1);

                cipherCore.processBlock(keyTable, counter, gamma, false);
            }

            // The tail is under 16 bytes and starts on a fresh gamma, so gammaPos ends at 8 per
            // byte; 5 bytes leave 40, and the next call resumes there.
            int gammaCount = len & 0xF;

            while (gammaPos < 32 && gammaCount-- > 0) {
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getFirst() >>> gammaPos));
                gammaPos += 8;
            }

            while (gammaPos < 64 && gammaCount-- > 0) {
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getSecond() >>> gammaPos));
                gammaPos += 8;
            }

            while (gammaPos < 96 && gammaCount-- > 0) {
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getThird() >>> gammaPos));
                gammaPos += 8;
            }

            while (gammaCount-- > 0) {
                dst[dstOff++] = (byte) (src[srcOff++] ^ (gamma.getFourth() >>> gammaPos));
                gammaPos += 8;
            }
        }
    }

    public final byte[] finishSync() {
        if (!initialized)
            throw new IllegalStateException("cipher was not initialized");

        IntPair syncBlock = new IntPair();

        // When under 64 bits of the gamma are used, the first and second words give the sync. For
        // example, after 5 bytes gammaPos is 40, so that pair is chosen over the third and fourth
        // words.
        if (gammaPos < 64) {
            counter.setThird(counter.getFirst());
            counter.setFourth(counter.getSecond());
        }

        syncBlock.setLow(counter.getThird());
        syncBlock.setHigh(counter.getFourth());
        gammaPos = 512 >>> 2;

        cipherCore.encryptHalfBlock(keyTable, syncBlock, syncBlock);

        byte[] sync = new byte[8];

        syncBlock.writeTo(sync, 0);
        return sync;
    }
}
