/*
 * Keeps one literal sub-decoder for each combination of position and low bits and resets them all
 * together. On decode, it picks the one whose index getSubcoderIndex derives from the range
 * decoder's byte and position.
 */
package com.melrinia.util;

import java.io.IOException;

class PosStateLenDecoder extends LenDecoderBase {
  LzmaLiteralDecoder[] lowCoders;

  final LzmaDecoder decoder;

  PosStateLenDecoder(LzmaDecoder decoder, int posBits, int lowBits) {
    super(decoder, posBits, lowBits);
    this.decoder = decoder;
    // The shift binds after the addition, so posBits 2 and lowBits 3 give 1 << 5, which is 32
    // sub-decoders.
    this.lowCoders = new LzmaLiteralDecoder[1 << posBits + lowBits];
    for (int i = 0; i < this.lowCoders.length; i++)
      this.lowCoders[i] = new LzmaLiteralDecoder(this); 
  }

  void reset() {
    for (int i = 0; i < this.lowCoders.length; i++)
      this.lowCoders[i].reset(); 
  }

  void decode() throws IOException {
    int posState = getSubcoderIndex(this.decoder.rangeDecoder
        .getByte(0), this.decoder
        .rangeDecoder
        .getPos());
    this.lowCoders[posState].decodeByte();
  }
}
