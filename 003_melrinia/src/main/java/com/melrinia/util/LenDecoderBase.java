/*
 * Keeps a shared range decoder and combines a previous byte with a position state into one table
 * index.
 */
package com.melrinia.util;

abstract class LenDecoderBase {
    private final int posBits;
    private final int posMask;
    final RangeDecoder rangeDecoder;

    LenDecoderBase(final RangeDecoder rangeDecoder,
                                   final int posBits, final int numPosBits) {
        this.rangeDecoder = rangeDecoder;
        this.posBits = posBits;
        this.posMask = (1 << numPosBits) - 1;
    }

    final int getIndex(final int prevByte, final int posState) {
        // With posBits 3 and numPosBits 2, prevByte 180 gives 180>>5 = 5 and posState 6 gives
        // (6&3)<<3 = 16, so the index is 21.
        return (prevByte >> (8 - posBits)) + ((posState & posMask) << posBits);
    }
}
