/*
 * Decodes one literal byte through the range coder, bit by bit, and appends it to the shared
 * window.
 */
package com.melrinia.util;

import java.io.IOException;

class LzmaLiteralDecoder extends RangeCoderBase {
	final PosStateLenDecoder decoder;

	LzmaLiteralDecoder(PosStateLenDecoder decoder) {
		super(decoder);
		this.decoder = decoder;
	}

	void decodeByte() throws IOException {
		int symbol = 1;

		// A plain literal shifts eight decoded bits into symbol, which starts at 1, so the loop
		// stops once symbol is at least 0x100.
		if (!this.decoder.decoder.rangeDecoder.isAfterMatch()) {
			do {
				final int bit = this.decoder.decoder.bitDecoder.decodeBit(this.rangeDecoder, symbol);
				symbol = (symbol << 1) | bit;
			} while (symbol < 0x100);
		} else {
			int matchByte = this.decoder.decoder.window.getByte(this.decoder.decoder.probs[0]);
			int matchBit = 0x100;

			do {
				matchByte <<= 1;
				final int matched = matchByte & matchBit;
				final int bit = this.decoder.decoder.bitDecoder.decodeBit(this.rangeDecoder, matchBit + matched + symbol);
				symbol = (symbol << 1) | bit;
				// When the decoded bit equals the match bit, this keeps matchBit at 0x100; when
				// they differ, matchBit becomes 0, so later bits use symbol alone as their
				// context.
				matchBit &= (0 - bit) ^ ~matched;
			} while (symbol < 0x100);
		}

		// The cast keeps only the low eight bits, which drops the leading marker bit.
		this.decoder.decoder.window.putByte((byte) symbol);
		this.decoder.decoder.rangeDecoder.finish();
	}
}
