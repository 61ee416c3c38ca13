/*
 * Implements range decoding for LZMA data. It holds the 32-bit range and code registers, refills
 * them one byte at a time from a buffered input stream, and decodes single bits against adaptive
 * probabilities. The higher-level helpers build on decodeBit to read bit-tree symbols, plain and
 * match-guided literal bytes, and lengths, each indexing into a caller-supplied probability array
 * at a base offset. The constructor primes code before any decoding, and probabilities adapt in
 * place in the array the caller passes.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;

class LzmaRangeDecoder2 {

    InputStream input;

    int range;
    int code;

    /**
     * Input is read in 16 KiB chunks, and bufferPos and bufferLength mark the unread part.
     */
    byte[] buffer = new byte[16384];
    int bufferLength;
    int bufferPos;

    final static int TOP_SHIFT_BITS      = 24;
    /**
     * This is the normalization threshold: once range falls below 2^24, a new byte is shifted in
     * so range keeps at least 24 significant bits.
     */
    final static int TOP_VALUE           = 1 << TOP_SHIFT_BITS;
    final static int TOP_MASK            = ~(TOP_VALUE - 1);

    final static int BIT_MODEL_TOTAL_BITS  = 11;
    /**
     * Probabilities are 11-bit fixed-point values out of 2048, and each update moves a probability
     * 1/32 (MOVE_BITS) of the way toward its target.
     */
    final static int BIT_MODEL_TOTAL       = 1 << BIT_MODEL_TOTAL_BITS;
    final static int MOVE_BITS             = 5;


    final static int POS_BITS_MAX        = 4;
    final static int ALIGN_BITS          = 16;

    final static int LEN_LOW_BITS        = 3;
    final static int LEN_MID_BITS        = 8;
    final static int POS_SLOT_BITS       = 3;
    final static int LEN_HIGH_BITS       = 8;

    final static int STATE_COUNT_BITS    = 8;

    final static int SYMBOL_COUNT        = 256;
    final static int STATE_LITERAL       = 0;
    final static int STATE_MATCH         = 1;
    final static int STATE_REP           = 2;

    final static int POS_LEN_OFFSET      = 130;
    final static int REP_LEN_OFFSET      = 258;
    final static int DIST_OFFSET         = 514;


    LzmaRangeDecoder2(InputStream input) throws IOException {
        this.input = input;
        code = 0;
        // A range of -1 sets all 32 bits. Five bytes are shifted into code, and the first is
        // pushed past bit 31, so only the last four remain.
        range = -1;
        for(int i = 0; i < 5; i++) {
            code = (code << 8) | readByte();
        }
    }

    int readByte() throws IOException {
        if (bufferLength == bufferPos) {
            bufferLength = input.read(buffer);
            bufferPos = 0;
            // A read that returns 0 or -1 is treated as corrupt data, not as a normal end of
            // input.
            if (bufferLength < 1) {
                throw new LzmaException("LZMA : Data Error");
            }
        }
        return buffer[bufferPos++] & 0xFF;
    }

    int decodeDirectBits(int count) throws IOException {
        int result = 0;
        for (int i = count; i > 0; i--) {
            range >>>= 1;
            // t is the sign bit of code minus range. When t is 0, code is at least range, so range
            // is subtracted (t-1 is an all-ones mask) and the emitted bit is 1.
            int t = (code - range) >>> 31;
            code -= range & (t - 1);
            result = (result << 1) | (1 - t);

            if (range < TOP_VALUE) {
                code = (code << 8) | readByte();
                range <<= 8;
            }
        }
        return result;
    }

    int decodeBit(int[] probs, int index) throws IOException {
        int bound = (range >>> BIT_MODEL_TOTAL_BITS) * probs[index];
        // The values are masked to long so the comparison is unsigned, because both can use bit
        // 31.
        if ((code & 0xFFFFFFFFL) < (bound & 0xFFFFFFFFL)) {
            range = bound;
            // For example, a probability of 1024 becomes 1024 + 32 = 1056 after a 0 bit, and 1024
            // - 32 = 992 after a 1 bit.
            probs[index] += (BIT_MODEL_TOTAL - probs[index]) >>> MOVE_BITS;
            if ((range & TOP_MASK) == 0) {
                code = (code << 8) | readByte();
                range <<= 8;
            }
            return 0;
        } else {
            range -= bound;
            code -= bound;
            probs[index] -= (probs[index]) >>> MOVE_BITS;
            if ((range & TOP_MASK) == 0) {
                code = (code << 8) | readByte();
                range <<= 8;
            }
            return 1;
        }
    }

    int bitTreeDecode(int[] probs, int index, int bitCount) throws IOException {
        int m = 1;
        for (int i = bitCount; i > 0; i--) {
            // m walks the tree from node 1 and ends in [2^bitCount, 2^(bitCount+1)), so
            // subtracting 2^bitCount yields the symbol. With bitCount 3 and bits 1,0,1, m goes 3,
            // 6, 13, and the result is 5.
            m = (m + m) + decodeBit(probs, index + m);
        }
        return m - (1 << bitCount);
    }

    int bitTreeReverseDecode(int[] probs, int index, int bitCount) throws IOException {
        int m = 1;
        int symbol = 0;
        for (int i = 0; i < bitCount; i++) {
            int bit = decodeBit(probs, index + m);
            m = (m + m) + bit;
            // Bits fill the symbol from the least significant end, so bits 1,1,0 give 3.
            symbol |= bit << i;
        }
        return symbol;
    }

    byte decodeLiteral(int[] probs, int index) throws IOException {
        int symbol = 1;
        do {
            // The loop ends once the leading marker 1 reaches bit 8, and the byte cast drops that
            // marker, leaving the eight decoded bits.
            symbol = (symbol + symbol) | decodeBit(probs, index + symbol);
        } while (symbol < SYMBOL_COUNT); // 0x100

        return (byte) symbol;
    }

    byte decodeMatchedLiteral(int[] probs, int index, byte matchByte) throws IOException {
        int symbol = 1;
        while (true) {
            int matchBit = (matchByte >> 7) & 1;
            matchByte <<= 1;
            // While the decoded bits agree with matchByte's bits, probabilities come from the
            // sub-table that the match bit selects (offset 0x100 or 0x200). After the first
            // disagreement, the plain literal tree decodes the remaining bits.
            int bit = decodeBit(probs, index + ((1 + matchBit) << 8) + symbol);
            symbol = (symbol << 1) | bit;
            if (matchBit != bit) {
                while(symbol < SYMBOL_COUNT) { // 0x100
                    symbol = (symbol + symbol) | decodeBit(probs, index + symbol);
                }
                break;
            }
            if (symbol >= SYMBOL_COUNT) { // 0x100 
                break;
            }
        }

        return (byte) symbol;
    }

    int decodeLength(int[] probs, int index, int posState) throws IOException {
        // Two choice bits pick the length range. A first bit of 0 gives 0-7 from the low tree for
        // this posState, then 8-15 from the mid tree, and otherwise 16-271 from the 8-bit high
        // tree.
        if (decodeBit(probs, index + 0) == 0) {
            return bitTreeDecode(probs, index + 2 + (posState << LEN_LOW_BITS), LEN_LOW_BITS);
        } else if (decodeBit(probs, index + 1) == 0) {
            return 8 + bitTreeDecode(probs, index + POS_LEN_OFFSET + (posState << LEN_LOW_BITS), LEN_LOW_BITS);
        } else {
            return 16 + bitTreeDecode(probs, index + REP_LEN_OFFSET, LEN_HIGH_BITS);
        }
    }

}
