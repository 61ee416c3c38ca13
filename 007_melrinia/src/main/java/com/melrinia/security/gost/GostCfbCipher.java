/*
 * Runs a byte-at-a-time cipher-feedback stream over a native GOST block function. The constructor
 * loads the S-box into a native key schedule. init masks the key and loads the 8-byte sync into
 * the feedback register. transform XORs each byte with a keystream block that is regenerated every
 * eight bytes. Mode 0 feeds the output byte back into the register and mode 1 feeds the input byte
 * back, matching CFB encryption and decryption. State carries over between transform calls, so
 * data may be split across calls.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;

final class GostCfbCipher
extends GostCipherMode {
    private long handle = 0L;
    private byte[] key;
    private byte[] keySchedule = new byte[4096];
    private byte[] feedback = new byte[8];
    private byte[] keystream = new byte[8];
    /**
     * Starts at 8 so that the first transform call generates a fresh keystream block before it
     * uses any byte.
     */
    private int keystreamPos = 8;
    private int mode;
    boolean ready = false;

    public GostCfbCipher(SBox sBox) {
        this.handle = CryptoRandom.getSeed();
        byte[] sboxBytes = new byte[128];
        byte[][] cells = sBox.getCells();
        int offset = 0;
        // the native layout expects the S-box rows in reverse order
        for (int i = 7; i >= 0; --i) {
            // Each of the eight rows adds 16 bytes to the 128-byte buffer, so row 7 lands at
            // offset 0 and row 0 at offset 112.
            System.arraycopy(cells[i], 0, sboxBytes, offset, 16);
            offset += 16;
        }
        CryptoC2.cryptoc2__InitGost(sboxBytes, this.keySchedule);
    }

    @Override
    public void init(int mode, byte[] key, byte[] sync) {
        if (mode != 0 && mode != 1) {
            throw new IllegalArgumentException("invalid mode: " + mode);
        }
        this.mode = mode;
        if (key.length != 32) {
            throw new IllegalArgumentException("invalid key length: " + key.length);
        }
        if (sync.length != 8) {
            throw new IllegalArgumentException("invalid sync length: " + sync.length);
        }
        // The 32-byte key fills the front half of a 64-byte buffer, and the native masking call
        // receives the whole buffer. transform later passes this masked buffer to the block
        // function.
        this.key = new byte[64];
        System.arraycopy(key, 0, this.key, 0, 32);
        int result = CryptoC2.cryptoc2_Mask_SecretKey_(this.handle, this.key);
        if (result != 0) {
            throw new RuntimeException("cryptoc2_Mask_SecretKey_: " + result);
        }
        // Resetting before the sync is copied forces the next transform to encrypt the new
        // feedback register instead of reusing a leftover keystream block.
        this.resetFeedback();
        System.arraycopy(sync, 0, this.feedback, 0, 8);
        this.ready = true;
    }

    @Override
    public void transform(byte[] input, int inOff, byte[] output, int outOff, int length) {
        if (!this.ready) {
            throw new IllegalStateException("not initialized");
        }
        int processed = 0;
        int inPos = inOff;
        int outPos = outOff;
        while (processed < length) {
            if (this.keystreamPos == 8) {
                CryptoC2.cryptoc2__GOSTE(this.keySchedule, this.key, this.feedback, this.keystream);
                this.keystreamPos = 0;
            }
            // Example: with keystreamPos 3, the byte is XORed with keystream[3] and feedback[3]
            // receives the resulting output byte. After eight bytes, feedback holds the last block
            // for the next block-function call.
            if (this.mode == 0) {
                output[outPos] = (byte)(input[inPos] ^ this.keystream[this.keystreamPos]);
                this.feedback[this.keystreamPos++] = output[outPos];
            } else {
                // The input byte is saved before the output is written, so feedback gets the
                // incoming byte even when input and output are the same array at the same
                // position.
                this.feedback[this.keystreamPos] = input[inPos];
                output[outPos] = (byte)(input[inPos] ^ this.keystream[this.keystreamPos++]);
            }
            ++processed;
            ++outPos;
            ++inPos;
        }
    }

    private void resetFeedback() {
        this.keystreamPos = 8;
        for (int i = 0; i < 2; ++i) {
            this.feedback[i] = 0;
        }
        for (int i = 0; i < 8; ++i) {
            this.keystream[i] = 0;
        }
    }

    @Override
    protected void finalize() {
        for (int i = 0; i < 64; ++i) {
            this.key[i] = 0;
        }
    }
}
