/*
 * Encrypts or decrypts with the GOST block cipher in counter (gamma) mode through native CryptoC2
 * calls. The constructor builds the expanded substitution table, and initKeyIv masks the key and
 * encrypts the IV to seed a two-word counter. transform steps that counter once per 8 bytes and
 * XORs the encrypted counter into the data. The keystream position carries over between transform
 * calls.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;

final class GostGammaCipher extends GostCipherMode {
    //                   0x01010101
    private static final int COUNTER_STEP_LO = 16843009;
    //                   0x01010104
    private static final int COUNTER_STEP_HI = 16843012;

    /** substitution block */
    private byte[] sbox = new byte[4096];

    /** expanded key */
    private byte expandedKey[];

    /** pCtx to mask expanded key */
    private long maskHandle = 0;

    /** counter as integers */
    private int counter[] = new int[2];

    /** counter as bytes */
    private byte counterBlock[] = new byte[8];
    /** keystream counter as bytes */
    private byte keystream[] = new byte[8];
    private int keystreamPos = 8;

    /** init flag */
    boolean initialized = false;

    public GostGammaCipher(SBox sbox) {
        // init masking
        maskHandle = CryptoRandom.getSeed();
        // init s-box
        byte[] vecTable = new byte[128];
        int nOffset = 0;

        byte[][] sboxes;
        sboxes = sbox.getCells();

        // Rows go in reverse order, row 7 first, 16 bytes each, filling all 128 bytes.
        for(int i = 7; i >= 0; i--) {
            System.arraycopy(sboxes[i], 0, vecTable, nOffset, 16);
            nOffset += 16;
        }

        CryptoC2.cryptoc2__InitGost(vecTable, this.sbox);
    }

    public void initKeyIv(byte[] key, byte[] iv) {
        if(key.length != 32)
            throw new IllegalArgumentException("invalid key length: " + key.length);
        if(iv.length != 8)
            throw new IllegalArgumentException("invalid sync length: " + iv.length);

        // mask key
        expandedKey = new byte[64];
        System.arraycopy(key, 0, expandedKey, 0, 32);
        // The key fills the first 32 bytes of a 64-byte buffer that the native call masks using
        // maskHandle; a nonzero status aborts init.
        int nStatus = CryptoC2.cryptoc2_Mask_SecretKey_(maskHandle, expandedKey);
        if(nStatus != 0)
            throw new RuntimeException("cryptoc2_Mask_SecretKey_: " + nStatus);

        resetState();
        // The IV is encrypted once, and the result, read as two little-endian ints, becomes the
        // starting counter.
        CryptoC2.cryptoc2__GOSTE(sbox, expandedKey, iv, counterBlock);
        for(int i = 0; i < 2; i++)
            counter[i] = ByteUtils.readIntLE(counterBlock, i << 2);

        initialized = true;
    }

    @Override
    public void init(int mode, byte[] key, byte[] iv) {
        initKeyIv(key, iv);
    }

    @Override
    public void transform(byte[] src, int srcOffset, byte[] dest, int destOffset,
        int length) {
        if(!initialized)
            throw new IllegalStateException("not initialized");

        int nSrcOff = srcOffset, nDstOff = destOffset;
        for(int i = 0; i < length; i++) {
            // Position 8 means the block is used up, also right after a reset. E.g. transforming 3
            // bytes and then 6 uses bytes 0-2, then 3-7, then a new block for the last byte.
            if(keystreamPos == 8) {
                counter[0] += 0x01010101;
                counter[1] += 0x01010104;
                // A signed result between 0 and the step arises only when the add wrapped past
                // 2^32; adding 1 then makes the high word add modulo 2^32 - 1.
                if(counter[1] < 0x01010104 && counter[1] > 0)
                    counter[1]++;

                ByteUtils.writeIntLE(counter[0], counterBlock, 0);
                ByteUtils.writeIntLE(counter[1], counterBlock, 4);
                CryptoC2.cryptoc2__GOSTE(sbox, expandedKey, counterBlock, keystream);
                keystreamPos = 0;
            }

            // enc
            dest[nDstOff] = (byte) (src[nSrcOff] ^ keystream[keystreamPos++]);
            nSrcOff++; nDstOff++;
        }
    }

    private void resetState() {
        keystreamPos = 8;
        for(int i = 0; i < 2; i++) counter[i] = 0;
        for(int i = 0; i < 2; i++) counterBlock[i] = 0;
        for(int i = 0; i < 8; i++) keystream[i] = 0;
    }

    @Override
    protected void finalize() {
        // zero expanded key
        for(int i = 0; i < 64; i++) expandedKey[i] = 0;
    }
}
