/*
 * Runs a 64-bit block transform over a byte array, 32 rounds per block, using eight 32-bit round
 * keys and the default S-box rows from CipherParam. setKey must be called before process, because
 * it turns the key bytes into round keys and sets the round order. process packs the bytes into
 * big-endian words, sends each pair of words through encryptBlock, and unpacks the words again.
 * encryptBlock hands its result back through the shared block field.
 */
package com.melrinia.security.file.melrinia;

import com.melrinia.security.gepard.CipherParam;

class GostCipherEngine {

    final FileKeyStore owner;

    private final byte[][] sBox;

    private final byte[] keyOrder;

    private int[] roundKeys;

    private byte[] activeKeyOrder;

    private final int[] block;

    public GostCipherEngine(FileKeyStore owner) {
        this.owner = owner;
        this.sBox = CipherParam.getDefault().getSBox();
        // Round-key schedule: indices 7 down to 0 once, then 0 up to 7 three times, 32 rounds in
        // all.
        this.keyOrder = new byte[] { 7, 6, 5, 4, 3, 2, 1, 0, 0, 1, 2, 3, 4, 5,
                6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7 };
        this.block = new int[2];
    }

    /**
     * Rounds read round-key indices up to 7, so the key must fill at least eight words, that is,
     * at least 25 bytes.
     */
    public final void setKey(final byte[] key) {
        this.roundKeys = bytesToWords(key, 0, key.length);
        this.activeKeyOrder = this.keyOrder;
    }

    public final byte[] process(final byte[] data) {
        return process(data, 0, data.length);
    }

    /**
     * The output is the input length rounded up to a multiple of 8, because the zero padding is
     * transformed too; for example, 10 bytes come back as 16.
     */
    public final byte[] process(final byte[] data, final int offset,
            final int length) {
        int[] iData = bytesToWords(data, offset, length);
        this.encryptBlocks(iData);
        return wordsToBytes(iData, 0, iData.length);
    }

    private void encryptBlocks(final int[] iData) {
        final int blocks = iData.length >>> 1;

        int i = 0;
        final int iData_len = blocks;
        int k;
        for (k = 0; k < iData_len; k++, i += 2) {
            // The second word of each pair goes in as the right half; the result's r lands in the
            // first word and l in the second.
            this.encryptBlock(iData[i + 1], iData[i]);
            iData[i] = this.block[0];
            iData[i + 1] = this.block[1];
        }
    }

    private void encryptBlock(final int iHi, final int iLo) {
        int r = iHi;
        int l = iLo;

        int i = 0;
        final int roundKeys_len = this.activeKeyOrder.length;
        int j;
        for (j = 0; j < roundKeys_len; j++, i++) {
            int tmp = l;
            l = r;
            int sum = this.roundKeys[this.activeKeyOrder[i]] + r;

            // Each of the eight 4-bit nibbles of sum is replaced through its own S-box row, nibble
            // 0 through row 0 and so on up to nibble 7 through row 7.
            int i1 = this.sBox[0][sum & 0x0000000f]
                    | this.sBox[1][(sum & 0x000000f0) >>> 4] << 4
                    | this.sBox[2][(sum & 0x00000f00) >>> 8] << 8
                    | this.sBox[3][(sum & 0x0000f000) >>> 12] << 12
                    | this.sBox[4][(sum & 0x000f0000) >>> 16] << 16
                    | this.sBox[5][(sum & 0x00f00000) >>> 20] << 20
                    | this.sBox[6][(sum & 0x0f000000) >>> 24] << 24
                    | this.sBox[7][(sum & 0xf0000000) >>> 28] << 28;
            // Rotates the substituted word left by 11 bits and mixes it with the previous left
            // half.
            r = ((i1 << 11) | (i1 >>> 21)) ^ tmp;
        }

        this.block[0] = r;
        this.block[1] = l;
    }

    private int[] bytesToWords(final byte[] bData, final int offset,
            final int length) {
        // The word count is rounded up to an even number so each block has two words: length 10
        // gives (1+1)*2 = 4 words, with the last six bytes zero.
        final int pad = length % 8 == 0 ? 0 : 1;
        final int[] nData = new int[((length >>> 3) + pad) << 1];
        int j = 0;
        int i = 0;
        // Byte k goes into word k/4 at shift 24, 16, 8 or 0, so the first byte of each group of
        // four is the most significant.
        for (int k = 0; k < length; k++, j = k >>> 2, i = k % 4)
            nData[j] = (nData[j] & 0xFFFFFFFF)
                    | (0x000000FF & bData[offset + k]) << (24 - (i << 3));

        return nData;
    }

    private byte[] wordsToBytes(final int[] iData, final int offset,
            final int length) {
        int j = 0, i = 0;
        final byte[] nData = new byte[length << 2];
        for (int k = 0; k < length; k++, j = k << 2) {
            nData[j] = (byte) ((iData[offset + k] & 0xFF000000) >>> 24);
            nData[j + 1] = (byte) ((iData[offset + k] & 0x00FF0000) >>> 16);
            nData[j + 2] = (byte) ((iData[offset + k] & 0x0000FF00) >>> 8);
            nData[j + 3] = (byte) (iData[offset + k] & 0x000000FF);
        }
        return nData;
    }

}
