/*
 * Transforms data whose length is a multiple of 8 bytes using an SBox's lookup tables and a key
 * object, reading and writing little-endian 32-bit words. init must run before processBytes, and
 * the mode it stores picks which key method handles each block. Input goes first in 16-byte chunks
 * through the four-word Quad, then the rest in 8-byte chunks through the IntPair. Both scratch
 * objects are fields reused on every call.
 */
package com.melrinia.security.core;

public final class GostEngine {
	public static final int ENCRYPT = 0;
	public static final int DECRYPT = 1;
	private IntPair block = new IntPair();
	private Quad wideBlock = new Quad();
	private int[][] subkeys;		
	private ContentEncryptionInfo key;
	private boolean initialized = false;
	private int mode;	
	
	public GostEngine(SBox salgSBox) {		
		// The SBox caches its tables, so engines built from one SBox instance share one array.
		subkeys = salgSBox.buildLookupTables();
	}
	
	public final void init(int mode, ContentEncryptionInfo key) {		
		if ((mode != ENCRYPT) && (mode != DECRYPT)) {		
			throw new IllegalArgumentException("invalid mode specified");
		}		
		
		this.key = key;
		this.mode = mode;	
		initialized = true;
	}
	
	public final void processBytes(byte[] in, int from, byte[] out, 
			int to, int size) {
		
		if (!initialized) {		
			throw new IllegalStateException("cipher was not initialized");
		}
		
		// Rejects lengths that are not a multiple of 8, e.g. 12 (12 & 7 = 4); a size of 0 writes
		// nothing.
		if ((size & 0x07) != 0) {		
			throw new IllegalArgumentException("wrong length specified");
		}
		
		// Within one array, output placed ahead of the input would overwrite bytes not yet read.
		// Equal offsets work because each block is read fully before it is written.
		if(in == out && to > from) {
			throw new IllegalArgumentException(
					"src == dst, condition srcOff >= dstOff is not met");
		}
		
		int end = from + size;
		
		// The test is strictly more than 16 bytes left. A size of 32 runs this loop once and
		// leaves 16 bytes, which the loop below handles as two 8-byte blocks; a size of 16 skips
		// this loop.
		while (end - from > 16) {
			// Bytes 01 02 03 04 give 0x04030201. The top byte needs no mask because shifting it by
			// 24 drops its sign-extension bits.
			wideBlock.setFirst(in[from++] & 0xff | (in[from++] & 0xff) << 8
					| (in[from++]& 0xff) << 16 | (in[from++]) << 24 );
			wideBlock.setSecond(in[from++] & 0xff | (in[from++] & 0xff) << 8
					| (in[from++]& 0xff) << 16 | (in[from++]) << 24 );
			wideBlock.setThird(in[from++] & 0xff | (in[from++] & 0xff) << 8
					| (in[from++]& 0xff) << 16 | (in[from++]) << 24 );
			wideBlock.setFourth(in[from++] & 0xff | (in[from++] & 0xff) << 8
					| (in[from++]& 0xff) << 16 | (in[from++]) << 24 );

			if (mode == ENCRYPT) {
				key.processBlock(subkeys, wideBlock, wideBlock, false);
			} else {			
				key.encryptBlock(subkeys, wideBlock, wideBlock);
			}
			
			out[to++] = (byte) wideBlock.getFirst();
			out[to++] = (byte) (wideBlock.getFirst() >> 8);
			out[to++] = (byte) (wideBlock.getFirst() >> 16);
			out[to++] = (byte) (wideBlock.getFirst() >> 24);
			out[to++] = (byte) wideBlock.getSecond();
			out[to++] = (byte) (wideBlock.getSecond() >> 8);
			out[to++] = (byte) (wideBlock.getSecond() >> 16);
			out[to++] = (byte) (wideBlock.getSecond() >> 24);
			out[to++] = (byte) wideBlock.getThird();
			out[to++] = (byte) (wideBlock.getThird() >> 8);
			out[to++] = (byte) (wideBlock.getThird() >> 16);
			out[to++] = (byte) (wideBlock.getThird() >> 24);
			out[to++] = (byte) wideBlock.getFourth();
			out[to++] = (byte) (wideBlock.getFourth() >> 8);
			out[to++] = (byte) (wideBlock.getFourth() >> 16);
			out[to++] = (byte) (wideBlock.getFourth() >> 24);				
		}		
		
		while (from < end) {			 
			block.setLow(in[from++] & 0xff | (in[from++] & 0xff) << 8
					| (in[from++]& 0xff) << 16 | (in[from++]) << 24 );
			block.setHigh(in[from++] & 0xff | (in[from++] & 0xff) << 8
					| (in[from++]& 0xff) << 16 | (in[from++]) << 24 );			
			if (mode == ENCRYPT) {			
				key.processHalfBlock(subkeys, block, block, false);
			} else {			
				key.encryptHalfBlock(subkeys, block, block);
			}
			
			out[to++] = (byte) block.getLow();
			out[to++] = (byte) (block.getLow() >> 8);
			out[to++] = (byte) (block.getLow() >> 16);
			out[to++] = (byte) (block.getLow() >> 24);
			out[to++] = (byte) block.getHigh();
			out[to++] = (byte) (block.getHigh() >> 8);
			out[to++] = (byte) (block.getHigh() >> 16);
			out[to++] = (byte) (block.getHigh() >> 24);
		}
	}
}
