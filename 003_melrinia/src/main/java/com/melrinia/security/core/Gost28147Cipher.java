package com.melrinia.security.core;

/**
 * Stand-alone implementation of the GOST 28147-89 block cipher
 * in Cipher Feedback (CFB) mode of operation.
 * Usage:
 * <ul>
 *  <li>{@link Gost28147Cipher#init(int, ContentEncryptionInfo, byte[])}: to initialize the cipher in
 *      either encryption or decryption mode using the supplied key and synchro;
 *  <li>{@link Gost28147Cipher#process(byte[], int, byte[], int, int)}: to
 *      encrypt/decrypt the supplied data;
 *  <li>{@link Gost28147Cipher#reset()}: to clear the feedback register and mark the cipher uninitialized.
 * </ul>
 */
public final class Gost28147Cipher
{
    public static final int ENCRYPT_MODE = 0;
    public static final int DECRYPT_MODE = 1;

    /**
     * The lookup tables are built once from the S-box and passed to the block cipher for every
     * block.
     */
    private int[][] keyTable;
    private ContentEncryptionInfo blockCipher;
    private int mode;
    private IntPair shiftRegister = new IntPair();
    private IntPair encryptedRegister = new IntPair();
    /**
     * This is the offset in bits into the current 64-bit keystream block. A value of 64 means no
     * block has been produced yet, and 0 means a fresh block is ready. Bytes consume it 8 bits at
     * a time.
     */
    private int bitPosition = 64;
    private boolean initialized = false;

    /**
     * Constructs a new {@code Gost28147Cipher} instance with the specified substitution box,
     * from which the lookup tables of the cipher are built.
     *
     * @param params block cipher parameters
     */
    public Gost28147Cipher(SBox params) {
        keyTable = params.buildLookupTables();
    }

    /**
     * Initializes the block cipher for either encrypting (if {@code mode} is equal to
     * {@link #ENCRYPT_MODE}) or decrypting (if {@code mode} is equal to {@link #DECRYPT_MODE})
     * the content of the buffers.
     * 
     * @param mode this should be either of ENCRYPT_MODE or DECRYPT_MODE
     * @param key instance of valid key
     * @param sync the synchronization data
     * @throws IllegalArgumentException if the length of the synchro is not equal to 8 bytes
     * @throws IllegalArgumentException if an invalid mode has been specified
     */
    public final void init(int mode, ContentEncryptionInfo key, byte[] sync) {
        if (sync.length != 8)
            throw new IllegalArgumentException("sync must be 8 byte long");

        if (mode != ENCRYPT_MODE && mode != DECRYPT_MODE)
            throw new IllegalArgumentException("invalid mode specified");

        this.mode = mode;
        // The sync value fills the feedback register, and bitPosition 64 forces it to be encrypted
        // before the first byte is used. A later init replaces the key and restarts the stream
        // without touching the lookup tables.
        shiftRegister.readFrom(sync, 0);
        bitPosition = 64;
        initialized = true;
        blockCipher = key;
    }

    /**
     * Applies the block cipher encryption/decryption algorithm to {@code len} bytes of
     * data at {@code in} starting at offset {@code inOff}, and stores the result in the
     * specified output buffer at {@code out} starting from offset {@code outOff}.
     *
     * @param in buffer holding data to encrypt/decrypt
     * @param inOff offset into the buffer with the data
     * @param out output buffer
     * @param outOff offset into the output buffer
     * @param len length of the data to process
     * @throws IllegalStateException if the cipher was not initialized
     * @throws IllegalArgumentException if {@code in == out} and {@code outOff > inOff}
     */
    public final void process(byte[] in, int inOff, byte[] out, int outOff, int len) {
        if (!initialized)
            throw new IllegalStateException("cipher was not initialized");

        // Output written at or before the input position never overwrites bytes that are still
        // unread. A higher output offset in the same array would do that, so it is rejected.
        if (in == out && outOff > inOff)
            throw new IllegalArgumentException("src == dst, condition srcOff >= dstOff is not met");

        // Data need not come in whole blocks. A call may start mid-block, left over from an
        // earlier call, and may end mid-block, with the partial block kept for the next call.
        if (mode == ENCRYPT_MODE) {
            // 1. Процедура зашифрования
            if (bitPosition != 0) {
                // This finishes a partly used block. Bytes 0 to 3 come from the low word and bytes
                // 4 to 7 from the high word. For example, with bitPosition 40, the next byte uses
                // high word bits 8 to 15.
                while (bitPosition < 32 && len-- > 0) {
                    out[outOff] = (byte) (in[inOff++] ^ encryptedRegister.getLow() >>> bitPosition);
                    // In CFB the ciphertext byte is fed back into the register at the same bit
                    // offset. A full register of ciphertext is the input for the next keystream
                    // block.
                    shiftRegister.setLow(shiftRegister.getLow() | ((out[outOff++] & 0xFF) << bitPosition));
                    bitPosition += 8;
                }
                while (bitPosition < 64 && len-- > 0) {
                    out[outOff] = (byte) (in[inOff++] ^ encryptedRegister.getHigh() >>> bitPosition);
                    shiftRegister.setHigh(shiftRegister.getHigh() | ((out[outOff++] & 0xFF) << bitPosition));
                    bitPosition += 8;
                }
                // The block is only finished here once all 8 bytes have been consumed. Otherwise
                // len has run out and the state is kept for the next call.
                if (bitPosition == 64) {
                    blockCipher.processHalfBlock(keyTable, shiftRegister, encryptedRegister, false);
                    shiftRegister.clear();
                    bitPosition = 0;
                }
            }

            if (len > 0) {
                // Whole blocks are handled 8 bytes at a time. For example, len 21 gives 16 bytes
                // here and leaves 5 for the tail.
                int blockEnd = inOff + (len & (~7));    // len rounded down to a multiple of 8
                while (inOff < blockEnd) {
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getLow());
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getLow() >>> 8);
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getLow() >>> 16);
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getLow() >>> 24);
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getHigh());
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getHigh() >>> 8);
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getHigh() >>> 16);
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getHigh() >>> 24);
                    // The 8 ciphertext bytes just written become the next register. This is why
                    // out must not overlap ahead of in.
                    shiftRegister.readFrom(out, outOff - 8);
                    blockCipher.processHalfBlock(keyTable, shiftRegister, encryptedRegister, false);
                }

                len &= 7;
                // The tail starts from an empty register at bitPosition 0, and its ciphertext
                // bytes are collected for a later call.
                shiftRegister.setLow(0);
                shiftRegister.setHigh(0);
                while (bitPosition < 32 && len-- > 0) {
                    out[outOff] = (byte) (in[inOff++] ^ encryptedRegister.getLow() >>> bitPosition);
                    shiftRegister.setLow(shiftRegister.getLow() | ((out[outOff++] & 0xFF) << bitPosition));
                    bitPosition += 8;
                }
                while (bitPosition < 64 && len-- > 0) {
                    out[outOff] = (byte) (in[inOff++] ^ encryptedRegister.getHigh() >>> bitPosition);
                    shiftRegister.setHigh(shiftRegister.getHigh() | ((out[outOff++] & 0xFF) << bitPosition));
                    bitPosition += 8;
                }
            }
        }
        else {
            // 2. Процедура расшифрования
            if (bitPosition != 0) {
                while (bitPosition < 32 && len-- > 0) {
                    // On decryption the feedback is the incoming ciphertext. It is captured before
                    // the output is written, so in-place use with in == out still works.
                    shiftRegister.setLow(shiftRegister.getLow() | ((in[inOff] & 0xFF) << bitPosition));
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getLow() >>> bitPosition);
                    bitPosition += 8;
                }
                while (bitPosition < 64 && len-- > 0) {
                    shiftRegister.setHigh(shiftRegister.getHigh() | ((in[inOff] & 0xFF) << bitPosition));
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getHigh() >>> bitPosition);
                    bitPosition += 8;
                }
                if (bitPosition == 64) {
                    blockCipher.processHalfBlock(keyTable, shiftRegister, encryptedRegister, false);
                    shiftRegister.clear();
                    bitPosition = 0;
                }
            }

            if (len > 0) {
                int blockEnds = inOff + (len & (~7));    // len rounded down to a multiple of 8
                while (inOff < blockEnds) {
                    // The register is loaded from the ciphertext before the loop writes over it,
                    // which keeps equal in and out offsets correct.
                    shiftRegister.readFrom(in, inOff);
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getLow());
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getLow() >>> 8);
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getLow() >>> 16);
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getLow() >>> 24);
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getHigh());
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getHigh() >>> 8);
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getHigh() >>> 16);
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getHigh() >>> 24);
                    blockCipher.processHalfBlock(keyTable, shiftRegister, encryptedRegister, false);
                }

                len &= 7;
                // As with encryption, the tail starts with a cleared register so that partial
                // bytes can be merged in with OR.
                shiftRegister.clear();
                while (bitPosition < 32 && len-- > 0) {
                    shiftRegister.setLow(shiftRegister.getLow() | ((in[inOff] & 0xFF) << bitPosition));
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getLow() >>> bitPosition);
                    bitPosition += 8;
                }
                while (bitPosition < 64 && len-- > 0) {
                    shiftRegister.setHigh(shiftRegister.getHigh() | ((in[inOff] & 0xFF) << bitPosition));
                    out[outOff++] = (byte) (in[inOff++] ^ encryptedRegister.getHigh() >>> bitPosition);
                    bitPosition += 8;
                }
            }
        }
    }

    /**
     * Clears the feedback register and marks the cipher as not initialized.
     */
    public final void reset() {
        // Only the feedback register is cleared. The keystream block and the key stay in place
        // until the next init.
        shiftRegister.clear();
        initialized = false;
    }
}
