/*
 * Decodes LZMA match lengths through the range decoder of the given LzmaDecoder, using the choice
 * probabilities and coder trees it inherits from AbstractLengthDecoder.
 */
package com.melrinia.util;

import java.io.IOException;

class LengthDecoder extends AbstractLengthDecoder {

	final LzmaDecoder currentDecoder;

	LengthDecoder(LzmaDecoder currentDecoder) {
		super(currentDecoder);
		this.currentDecoder = currentDecoder;
	}

	// Lengths start at 2; the low and mid ranges hold 8 values each.
	int decodeLength(int posState) throws IOException {
		if (currentDecoder.probDecoder.decodeBit(choice, 0) == 0) {
			
			return 2+currentDecoder.probDecoder.decodeTree(lowCoder[posState]);
		} else {
			if (currentDecoder.probDecoder.decodeBit(choice, 1) == 0) {

				return 2+ 8 +currentDecoder.probDecoder.decodeTree(midCoder[posState]);
			} else {
				// The high tree is shared by all posStates, and its result is offset by 18, so a
				// decoded 0 gives length 18.
				return 2+ 8 + 8 + currentDecoder.probDecoder.decodeTree(highCoder);
			}
		}
	}

}
