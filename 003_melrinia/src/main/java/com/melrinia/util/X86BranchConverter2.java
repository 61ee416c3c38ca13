/*
 * Reversible in-place byte filter: each 0xE8 or 0xE9 byte followed by a little-endian 32-bit
 * operand whose top byte is 0x00 or 0xFF gets that operand shifted by its stream offset, added
 * when encoding and subtracted when decoding. position and prevMask carry over between process
 * calls, so blocks must be passed in stream order.
 */
package com.melrinia.util;

public final class X86BranchConverter2 implements ByteProcessor{

	private static final boolean[] allowedMasks = {true,true,true,false,true,false,false,false};
	private static final int[] maskBitIndex = {0,1,2,2,3,3,3,3};
		
	private static boolean isZeroOrFF(byte b){
		int i = b & 0xFF;
		return i == 0 || i == 255;
	}
	
	private final boolean encoding;
	private int position;
	private int prevMask = 0;
	
	public X86BranchConverter2(boolean encoding, int startPos){
		this.encoding = encoding;
		// Offset just past a five-byte sequence starting at startPos, so at start with position 5,
		// encoding 0x10 gives 0x15.
		this.position = startPos + 5;
	}

	public int process(final byte[] data, final int start, final int length){
		// The last four bytes are not examined, since an operand there would run past the block;
		// the returned count excludes them, so the caller must pass them again.
		final int limit = start + length - 5;
		int nextToProcess = start - 1;
		int i = start;
		while (i <= limit){
			if ((data[i] & 0xFE) == 0xE8 ) {
				final int relativeOffset = i - nextToProcess;
				nextToProcess = i;
				if ((relativeOffset & ~3) != 0){
					prevMask = 0;
				} else {
					// prevMask marks which of the previous three bytes were unconverted markers;
					// shifting by the gap ages those bits.
					prevMask = (prevMask << (relativeOffset - 1)) & 7;
					if (prevMask != 0) {
						if (!allowedMasks[prevMask] || isZeroOrFF(data[i + 4 - maskBitIndex[prevMask]])) {
							prevMask = prevMask << 1 | 1;
							i++;
							continue;
						} 
					}
				}
				if (isZeroOrFF(data[i + 4]) ) {
					int src = data[i + 1] & 0xFF|
						(data[i + 2] & 0xFF) << 8 |
						(data[i + 3] & 0xFF) << 16 |
						(data[i + 4] & 0xFF) << 24;
					int dst;
					while (true) {
						if (encoding) {
							dst = src + (position + (i - start));
						} else {
							dst = src - (position + (i - start));
						}
						if (prevMask == 0) {
							break;
						}
						int index = maskBitIndex[prevMask] * 8;
						if (isZeroOrFF((byte) (dst >>> (24 - index)))) {
							src = dst ^ ((1 << (32 - index)) - 1);
						} else {
							break;
						}
					}
					data[i + 1] = (byte) dst;
					data[i + 2] = (byte) (dst >>> 8);
					data[i + 3] = (byte) (dst >>> 16);
					// The top byte is sign-extended from bit 24: 0x01000000 gives 0xFF, 0x00FFFFFF
					// gives 0x00.
					data[i + 4] = (byte) ~(((dst >>> 24) & 1) - 1);
					i += 4;
				} else {
					prevMask = (prevMask << 1) | 1;
					i++;
					continue;
				}
			}
			i++;
		}
		final int relativeOffset = i - nextToProcess;
		// Keeps the marker history for the next block.
		prevMask = ((relativeOffset & ~3) != 0) ? 0: (prevMask << (relativeOffset - 1));	
		final int processed = i - start;
		position += processed;
		return processed;
	}
}
