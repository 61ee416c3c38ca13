package com.melrinia.security;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.ui.ParamCodec;

/**
 * GOST R encryption in counter (CTR) mode. 
 */
final class GostCtrCipher {
	// underlying block cipher engine
	private BlockCipher engine;
	
	// current counter values
	private int[] counter = new int[2];
	
	// additional buffers for keystream generation
	private int[] keystream = new int[2];
	private byte[] keystreamBytes = new byte[8];
	
	// pointer to keystream unused byte 
	private int keystreamPos = 8;
	
	// true if engine initialized
	private boolean initialized = false;
	
	/**
	 * Creates ctr-mode gost block cipher
	 * @param info token configuration
	 */
	public GostCtrCipher(GOST28147CipherParams info) {
		// constructs underlying engine
		this.engine = new BlockCipher(info);
	}

	/**
	 * Initializes engine for encrypting bytes
	 * @param key encryption key
	 * @param sync 64-bit synchroserie
	 */
	public final void init(byte[] key, byte[] sync) {
		// check for sync length
		if (sync.length != 8) throw new IllegalArgumentException(
				"invalid sync length: " + sync.length);

		// fill counter field with incoming 
		for (int i = 0; i < 2; ++i) counter[i] = ParamCodec.readIntLE(sync, i << 2);
		
		// set key
		engine.setKey(0, key);
		
		// init position
		keystreamPos = 8;
		
		// mark initialized
		initialized = true;
	}

	/**
	 * Encrypt bytes
	 * @param src array with bytes
	 * @param from offset of src from where bytes should be encrypted
	 * @param dest array of resulting bytes, written from index 0
	 * @param to offset of dest (not used)
	 * @param len count of bytes to process
	 */
	public final void processBytes(byte[] src, int from, byte[] dest, int to, int len) {
		// check if cipher initialized
		if (!initialized) throw new IllegalStateException("not initialized");
		
		// init byte position
		int dpos = from, opos = 0;
		
		// generate keystream
		for (int i = 0; i < len; ++i) {
			// check and increase keystream if needed
			if (keystreamPos == 8) {
				// calculate next counters
				counter[0] += 0x01010101;
				// The counter steps before each block, so the sync value itself is never
				// encrypted. Word 0 gets 0x01010101 modulo 2^32, and word 1 gets 0x01010104 with
				// end-around carry.
				counter[1] += 0x01010104;
				// An unsigned result below the addend means the sum wrapped past 2^32; the lost
				// carry is added back.
				if (Integer.compareUnsigned(counter[1], 0x01010104) < 0) {
					counter[1]++;
				}

				// skip the all-ones value of the second counter word
				if (counter[1] == -1) {
					counter[1]--;
				}

				// calculate keystream
				engine.encryptBlock(counter, keystream);
				
				// fill byte buffer
				ParamCodec.writeIntLE(keystream[0], keystreamBytes, 0);
				// Keystream bytes are little-endian, with word 0 in bytes 0..3.
				ParamCodec.writeIntLE(keystream[1], keystreamBytes, 4);
				
				// reset pointer
				keystreamPos = 0;
			}	
			
			// Output always starts at dest[0], whatever the value of to. keystreamPos persists
			// between calls, so splitting the input over several calls gives the same bytes as one
			// call.
			dest[opos] = (byte) (src[dpos] ^ (keystreamBytes[keystreamPos++]));
			
			++dpos; ++opos;
		}
	}
}
