/*
 * Decodes bits from a range-coded stream using adaptive 11-bit probabilities, as in LZMA.
 * normalize, supplied by subclasses, runs before each bit is read.
 */
package com.melrinia.support;

import java.io.IOException;

public abstract class RangeDecoder extends CoderBase {
    int range = 0;
    int code = 0;

    public abstract void normalize()
            throws IOException;

    public int decodeBit(short[] probs, int index)
            throws IOException {

        normalize();

        short prob = probs[index];
        // prob is the chance of a 0 out of 2048; with range 0x80000000 and prob 1024, newBound is
        // 0x40000000, half the range.
        int newBound = (range >>> 11) * prob;
        int symbol;

        // unsigned comparison of code and newBound
        if ((code ^ 0x80000000) < (newBound ^ 0x80000000)) {
            range = newBound;
            // After a 0 the probability moves 1/32 of the way toward 2048, so 1024 becomes 1056;
            // after a 1 it drops to 992.
            probs[index] = (short) (prob + ((2048 - prob) >>> 5));
            symbol = 0;
        } else {
            range -= newBound;
            code -= newBound;
            probs[index] = (short) (prob - (prob >>> 5));
            symbol = 1;
        }

        return symbol;
    }

    public int decodeBitTree(short[] probs)
            throws IOException {

        int m = 1;
        do {
            m = (m << 1) | decodeBit(probs, m);
        } while (m < probs.length);

        // m starts at 1 and gains one bit per step, so an 8-entry table reads three bits and
        // returns 0 to 7.
        return m - probs.length;
    }

    public int decodeReverseBitTree(short[] probs)
            throws IOException {

        int m = 1;
        int symbol = 0;
        int numBits = 0;
        do {
            int bit = decodeBit(probs, m);
            m = (m << 1) | bit;
            // The first decoded bit becomes the least significant bit of the symbol.
            symbol |= bit << (numBits++);
        } while (m < probs.length);

        return symbol;
    }

    public int decodeDirectBits(int numBits)
            throws IOException {

        int result = 0;
        do {
            normalize();
            range >>>= 1;
            // t is the sign bit of code - range, so it is 1 when code is below range. code is
            // reduced by range only when the decoded bit is 1.
            int t = (code - range) >>> 31;
            code -= range & (t - 1);
            result = (result << 1) | (1 - t);
        } while (--numBits != 0);

        return result;
    }
}
