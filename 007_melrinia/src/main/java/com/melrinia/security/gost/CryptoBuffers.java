/*
 * Static helpers around CMalloc native memory: fixed-size allocators that all go through
 * allocateZeroed, so every buffer handed out starts with each byte set to 0, plus an in-place swap
 * of byte order within 4-byte words. The class keeps no state between calls, and callers own the
 * buffers they get back.
 */
package com.melrinia.security.gost;

import com.melrinia.jni.CMalloc;

class CryptoBuffers {

	public static final String LIBRARY_NAME = "crypto-c";
	
	public static final int DEFAULT_OFFSET = 0;
	public static final int ALIGNMENT = 5;
	
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private CryptoBuffers() {
	}

    public static CMalloc allocateBuffer76() {
		return allocateZeroed(76);
	}
	
	public static CMalloc allocateBuffer4225() {
		return allocateZeroed(4225);
	}

	public static CMalloc allocateBuffer4413() {
		return allocateZeroed(4413);
	}

	public static CMalloc allocateBuffer1220() {
		return allocateZeroed(1220);
	}

    public static CMalloc allocateBuffer748() {
        return allocateZeroed(748);
    }
	
	public static CMalloc allocateBuffer4373() {
		return allocateZeroed(4373);
	}

	public static CMalloc allocateWorkBuffer() {
		return allocateZeroed(4393);
	}

	public static CMalloc allocateOutBuffer() {
		return allocateZeroed(4393);
	}

	public static CMalloc allocateTempBuffer() {
		return allocateZeroed(4393);
	}

	public static CMalloc allocateZeroed(int size) {
		CMalloc buffer = new CMalloc(size);
		// Clears byte by byte through setByte rather than relying on how CMalloc leaves fresh
		// memory; cost grows with size, 4393 calls for the largest buffers here.
		for (int i = 0; i < size; i++)
			buffer.setByte(i, (byte)0);

		return buffer;
	}

	// Reverses the byte order inside each complete 4-byte word of the range
	public static void reverseBlocks(CMalloc b, int start, int length) {
		int offset1 = start;
		// end drops a trailing partial word: start 0 and length 10 give end 8, so bytes 8 and 9
		// stay as they are.
		int end = start + length - length % 4;
		// offset2 starts on the last byte of the first word; each pass swaps the outer pair then
		// the inner pair, so a,b,c,d becomes d,c,b,a, and the +6 after two decrements moves
		// offset2 four bytes on, in step with offset1.
		for (int offset2 = offset1 + 3;
             offset2 < end;
             offset2 += 6) {
			byte tmp = b.getByte(offset1);
			b.setByte(offset1, b.getByte(offset2));
			b.setByte(offset2, tmp);

			offset1++;
			offset2--;
			tmp = b.getByte(offset1);
			b.setByte(offset1, b.getByte(offset2));
			b.setByte(offset2, tmp);

			offset1++;
			offset2--;

			// offset1 has already moved 2 inside the word, so 2 more lands it on the next word's
			// first byte.
			offset1 += 2;
		}
	}
	
}
