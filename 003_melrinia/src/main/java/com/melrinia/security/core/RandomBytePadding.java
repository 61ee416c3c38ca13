/*
 * Pads a block so that its last byte holds the pad length and the bytes from the offset up to that
 * last byte get random values; finish reads the length back.
 */
package com.melrinia.security.core;

import java.security.SecureRandom;

final class RandomBytePadding implements DigestFinalizer {

    public final int finishInto(byte[] output, int ofs) {
        SecureRandom random = new SecureRandom();
        // Example: output length 16 and ofs 12 give a pad of 4 in output[15], random bytes at
        // indexes 14, 13 and 12, and a return of 0.
        byte padAmount = (byte) (output.length - ofs);
        output[output.length - 1] = padAmount;
        // fill the bytes before the length byte with random values, from the end backwards
        while (true) {
            byte current = padAmount;
            padAmount--;
            if (current <= 1)
                return padAmount;
            output[ofs + padAmount - 1] = (byte) random.nextInt();
        }
    }

    public final int finish(byte[] block) {
        byte padAmount;
        // A stored length larger than the block is rejected as corruption.
        if ((padAmount = block[block.length - 1]) > block.length)
            throw new IllegalStateException("pad block corrupted");
        return padAmount;
    }

}
