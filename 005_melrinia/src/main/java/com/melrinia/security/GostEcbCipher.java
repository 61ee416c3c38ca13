/*
 * Block cipher on 8-byte blocks: the key is split into 32-bit subkeys, and each block runs through
 * 32 Feistel rounds that add a subkey, substitute each 4-bit nibble through the default S-box
 * tables and rotate left by 11. init must run before any crypt call, because it sets the subkeys
 * and the round order. Input is padded with zero bytes to a whole number of blocks, and words map
 * to bytes big-endian in both directions.
 */
package com.melrinia.security;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.icrypto.StandardCryptoProvider;

final class GostEcbCipher extends com.melrinia.security.provider.GostCipher {
    private byte[][] sBoxes = GOST28147CipherParams.DEFAULT_1.getSBox();
    private int[] subkeys;
    /**
     * Subkey index for each of the 32 rounds: 7 down to 0, then 0 up to 7 three times.
     */
    private byte[] subkeyOrder = new byte[]{7, 6, 5, 4, 3, 2, 1, 0, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7};
    private byte[] roundOrder;
    private int[] blockHalves = new int[2];

    public GostEcbCipher(CipherParams2 params) {
        super(StandardCryptoProvider.getInstance());
    }

    @Override
    public final void init(int mode, byte[] key, byte[] iv) {
        byte[] keyBytes = key;
        // Key bytes become big-endian words; a 32-byte key gives exactly the eight subkeys that
        // roundOrder indexes.
        this.subkeys = bytesToWords(keyBytes, 0, key.length);
        this.roundOrder = this.subkeyOrder;
    }

    @Override
    public final byte[] crypt(byte[] data) {
        return this.crypt(data, 0, data.length);
    }

    @Override
    public final void crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
        byte[] result = this.crypt(input, inputOffset, length);
        // Only length bytes are copied, so zero padding added to a partial last block is left out
        // of output.
        System.arraycopy(result, 0, output, outputOffset, length);
    }

    @Override
    public final byte[] crypt(byte[] data, int offset, int length) {
        int[] words = bytesToWords(data, offset, length);
        GostEcbCipher cipher = this;
        int blockCount = words.length >>> 1;

        for(int block = 0; block < blockCount; ++block) {
            int base = block << 1;
            int right = words[base + 1];
            int left = words[base];
            int roundCount = cipher.roundOrder.length;

            // Feistel round: S-box substitution of (right half + subkey), rotated left by 11 and xored into the left half
            for(int round = 0; round < roundCount; ++round) {
                int previousLeft = left;
                left = right;
                // int addition wraps, giving the sum of subkey and right half modulo 2^32.
                int sum = cipher.subkeys[cipher.roundOrder[round]] + right;
                int substituted = cipher.sBoxes[0][sum & 15] | cipher.sBoxes[1][(sum & 240) >>> 4] << 4 | cipher.sBoxes[2][(sum & 3840) >>> 8] << 8 | cipher.sBoxes[3][(sum & '\uf000') >>> 12] << 12 | cipher.sBoxes[4][(sum & 983040) >>> 16] << 16 | cipher.sBoxes[5][(sum & 15728640) >>> 20] << 20 | cipher.sBoxes[6][(sum & 251658240) >>> 24] << 24 | cipher.sBoxes[7][(sum & -268435456) >>> 28] << 28;
                right = (substituted << 11 | substituted >>> 21) ^ previousLeft;
            }

            // The halves are stored swapped, undoing the exchange made by the last round.
            cipher.blockHalves[0] = right;
            cipher.blockHalves[1] = left;
            words[base] = cipher.blockHalves[0];
            words[base + 1] = cipher.blockHalves[1];
        }

        int wordCount = words.length;
        byte[] output = new byte[wordCount << 2];

        for(int index = 0; index < wordCount; ++index) {
            int position = index << 2;
            output[position + 0] = (byte)((words[index + 0] & -16777216) >> 24);
            output[position + 1] = (byte)(words[index + 0] >>> 16 & 255);
            output[position + 2] = (byte)(words[index + 0] >>> 8 & 255);
            output[position + 3] = (byte)words[index + 0];
        }

        return output;
    }

    private static int[] bytesToWords(byte[] data, int offset, int length) {
        // The word count is the byte length rounded up to whole 8-byte blocks, two words per
        // block: 10 bytes give 4 words, and bytes 10 to 15 stay zero.
        int[] words = new int[(length % 8 == 0 ? length >>> 3 : (length >>> 3) + 1) << 1];

        for(int index = 0; index < length; ++index) {
            int wordIndex = index >>> 2;
            int byteIndex = index % 4;
            words[wordIndex] |= (data[offset + index] & 255) << 24 - (byteIndex << 3);
        }

        return words;
    }
}
