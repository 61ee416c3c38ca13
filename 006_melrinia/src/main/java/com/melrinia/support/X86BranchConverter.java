/*
 * Rewrites, in place, the 4-byte little-endian operand after each 0xE8 or 0xE9 byte, adding the
 * stream position when encoding and subtracting it when decoding. nowPos and prevMask persist
 * across calls, so a stream can be processed in consecutive chunks. An operand whose top byte is
 * neither 0x00 nor 0xFF is left unchanged. prevMask, built from recent candidate bytes, can cause
 * a match to be skipped or its result to be transformed again.
 */
package com.melrinia.support;

public final class X86BranchConverter
implements com.melrinia.util.ByteProcessor
{
	private static final boolean[] MASK_TO_ALLOWED = {true, true, true, false, true, false, false, false};

	private static final int[] MASK_TO_BIT_NUMBER = {0, 1, 2, 2, 3, 3, 3, 3};

	private final boolean encoding;
	private int nowPos;
	private int prevMask = 0;

	private static boolean isZeroOrAllOnes(byte b) {
		int v = b & 0xff;
		return v == 0 || v == 0xff;
	}

	public X86BranchConverter(boolean encoding, int startPos) {
		this.encoding = encoding;
		// Starting five bytes past startPos makes nowPos + i - dataOfs the position just after a
		// 5-byte match at index i.
		this.nowPos = startPos + 5;
	}

	@Override
	public int process(byte[] data, int dataOfs, int dataSize) {
		int bufferPos = dataOfs - 1;
		// The last four bytes are not scanned because a match needs four operand bytes after it;
		// the returned count can be smaller than dataSize, leaving that tail for the next call.
		int limit = dataOfs + dataSize - 5;
		int i = dataOfs;
		while (i <= limit) {
			if ((data[i] & 0xfe) == 0xe8) {
				int offset = i - bufferPos;
				if ((offset & ~3) != 0) {
					prevMask = 0;
				} else {
					prevMask = (prevMask << (offset - 1)) & 7;
					if (prevMask != 0) {
						if (!MASK_TO_ALLOWED[prevMask] ||
						    isZeroOrAllOnes(data[i + 4 - MASK_TO_BIT_NUMBER[prevMask]])) {
							bufferPos = i;
							prevMask = (prevMask << 1) | 1;
							++i;
							continue;
						}
					}
				}
				bufferPos = i;
				if (isZeroOrAllOnes(data[i + 4])) {
					int src = ((data[i + 1] & 0xff) |
							((data[i + 2] & 0xff) << 8) |
							((data[i + 3] & 0xff) << 16) |
							((data[i + 4] & 0xff) << 24));
					int dest;
					while (true) {
						if (encoding) {
							dest = src + (nowPos + i - dataOfs);
						} else {
							dest = src - (nowPos + i - dataOfs);
						}
						if (prevMask == 0) {
							break;
						}
						int index = MASK_TO_BIT_NUMBER[prevMask] * 8;
						if (!isZeroOrAllOnes((byte)(dest >>> (24 - index)))) {
							break;
						}
						src = dest ^ ((1 << (32 - index)) - 1);
					}
					data[i + 1] = (byte)dest;
					data[i + 2] = (byte)(dest >>> 8);
					data[i + 3] = (byte)(dest >>> 16);
					// The top byte is rebuilt from bit 24 of the result: bit set gives 0xFF and
					// bit clear gives 0x00, so dest 0x01234567 writes 0xFF.
					data[i + 4] = (byte)(~(((dest >>> 24) & 1) - 1));
					i += 4;
				} else {
					prevMask = (prevMask << 1) | 1;
				}
			}
			++i;
		}
		int offset = i - bufferPos;
		// The mask carries into the next call only when the last candidate lies one to three bytes
		// before the stop point.
		prevMask = ((offset & ~3) != 0) ? 0 : (prevMask << (offset - 1));
		offset = i - dataOfs;
		nowPos += offset;
		return offset;
	}

}  // X86BranchConverter
