/*
 * Runs a 64-bit block, held as two 32-bit halves, through 32 keyed rounds using a 256-bit key
 * stored as eight int words and four lookup tables that the caller passes on each call. The key
 * gets in one of two ways: whole, as 32 bytes through loadKey, or word by word through the setters
 * after allocate has cleared the words and set the ready flag. processBlock refuses to run until
 * one of those paths has set that flag. Each call reads both halves of an IntPair into locals,
 * mixes them, and writes them swapped into the output IntPair.
 */
package com.melrinia.security.token.melrinia.ibank2key10;

public final class BlockCipherCore {
	
	/**
	 * Key word n holds key bytes 4n to 4n+3 in little-endian order, so key[0] becomes the lowest
	 * byte of keyWord0.
	 */
	private int keyWord0;
	private int keyWord1;
	private int keyWord2;
	private int keyWord3;
	private int keyWord4;
	private int keyWord5;
	private int keyWord6;
	private int keyWord7;
	/**
	 * False from construction until loadKey or allocate runs; processBlock checks it before
	 * touching any key word.
	 */
	private boolean ready;
	
	final void loadKey(byte[] key) {
        // Only a key of exactly 32 bytes passes; a null key fails here with a NullPointerException
        // from key.length.
        if (key.length != 32) throw new IllegalArgumentException("key must be 32 byte long");

        // Resets the flag to false first, so it only becomes true again once all eight words have
        // been rebuilt below.
        deallocate();

        // Each byte is masked with 0xFF to stop sign extension, except the top one, whose extra
        // sign bits fall off in the << 24; for example, bytes 01 02 03 84 give 0x84030201.
        keyWord0 = (key[0] & 0xFF) | ((key[1] & 0xFF) << 8) | ((key[2] & 0xFF) << 16) | (key[3] << 24);
        keyWord1 = (key[4] & 0xFF) | ((key[5] & 0xFF) << 8) | ((key[6] & 0xFF) << 16) | (key[7] << 24);
        keyWord2 = (key[8] & 0xFF) | ((key[9] & 0xFF) << 8) | ((key[10] & 0xFF) << 16) | (key[11] << 24);
        keyWord3 = (key[12] & 0xFF) | ((key[13] & 0xFF) << 8) | ((key[14] & 0xFF) << 16) | (key[15] << 24);

        keyWord4 = (key[16] & 0xFF) | ((key[17] & 0xFF) << 8) | ((key[18] & 0xFF) << 16) | (key[19] << 24);
        keyWord5 = (key[20] & 0xFF) | ((key[21] & 0xFF) << 8) | ((key[22] & 0xFF) << 16) | (key[23] << 24);
        keyWord6 = (key[24] & 0xFF) | ((key[25] & 0xFF) << 8) | ((key[26] & 0xFF) << 16) | (key[27] << 24);
        keyWord7 = (key[28] & 0xFF) | ((key[29] & 0xFF) << 8) | ((key[30] & 0xFF) << 16) | (key[31] << 24);

        ready = true;
    }
	
	/**
	 * The ready flag starts false, so processBlock throws until loadKey or allocate has been
	 * called.
	 */
	BlockCipherCore() {
    }

	/**
	 * Zeroes all eight words but still marks the key ready, so the words must be filled through
	 * the setters after this call; any word set before it is wiped.
	 */
	final void allocate() {
        deallocate();
        ready = true;
    }

	private void deallocate() {
		keyWord0 = 0;
		keyWord1 = 0;
		keyWord2 = 0;
		keyWord3 = 0;
		keyWord4 = 0;
		keyWord5 = 0;
		keyWord6 = 0;
		keyWord7 = 0;
		ready = false;
	}
	
	/**
	 * Each round adds a key word to one half modulo 2^32, splits the sum into four bytes, looks
	 * each byte up in its own table, ORs the four results and XORs that into the other half. This
	 * means tables 0 to 3 each need at least 256 entries.
	 */
	final void processBlock(int[][] substitutionBoxes, IntPair in, IntPair out, boolean isEncryption) {

        if (!ready)
            throw new IllegalStateException("key was deallocated");
		
		int l = in.getLow(), h = in.getHigh(), temp, inner;
		int t0[] = substitutionBoxes[0];
		int t1[] = substitutionBoxes[1];
		int t2[] = substitutionBoxes[2];
		int t3[] = substitutionBoxes[3];

		// three passes with the key words in forward order
		inner = l + keyWord0;
		// For example, inner = 0x12345678 reads t3[0x12], t2[0x34], t1[0x56] and t0[0x78]; the >>>
		// 24 needs no mask because the unsigned shift leaves only the values 0 to 255.
		h ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = h + keyWord1;
		l ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = l + keyWord2;
		h ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = h + keyWord3;
		l ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = l + keyWord4;
		h ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = h + keyWord5;
		l ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = l + keyWord6;
		h ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = h + keyWord7;
		l ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		
		// After eight rounds each half has been updated four times, and the second forward pass
		// starts again from keyWord0.
		inner = l + keyWord0;
		h ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = h + keyWord1;
		l ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = l + keyWord2;
		h ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = h + keyWord3;
		l ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = l + keyWord4;
		h ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		

		inner = h + keyWord5;
		l ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
	
		inner = l + keyWord6;
		h ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = h + keyWord7;
		l ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
                	
		// This third forward pass brings the forward rounds to 24.
		inner = l + keyWord0;
		h ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = h + keyWord1;
		l ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = l + keyWord2;
		h ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = h + keyWord3;
		l ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = l + keyWord4;	
		h ^= t3[inner >>> (24)] |  t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = h + keyWord5;
		l ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = l + keyWord6;
		h ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];

		inner = h + keyWord7;
		l ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];

		// final pass with the key words in reverse order
		inner = l + keyWord7;
		// The last eight rounds use words 7 down to 0, bringing the total to 32 rounds.
		h ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = h + keyWord6;
		l ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = l + keyWord5;
		h ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = h + keyWord4;
		l ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = l + keyWord3;
		h ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = h + keyWord2;
		l ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = l + keyWord1;
		h ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];
		
		inner = h + keyWord0;
		l ^= t3[inner >>> (24)] | t2[(inner >>> (16)) & 0xFF] | t1[(inner >>> (8)) & 0xFF] | t0[inner & 0xFF];

		// halves are swapped on output
		out.setLow(h);
		out.setHigh(l);
	}
	
	/**
	 * Stores one word without touching the ready flag; call allocate first, since allocate zeroes
	 * all eight words and loadKey overwrites them.
	 */
	final void setKeyWord0(int keyWord0) {
		this.keyWord0 = keyWord0;
	}

	final void setKeyWord1(int keyWord1) {
		this.keyWord1 = keyWord1;
	}

	final void setKeyWord2(int keyWord2) {
		this.keyWord2 = keyWord2;
	}

	final void setKeyWord3(int keyWord3) {
		this.keyWord3 = keyWord3;
	}

	final void setKeyWord4(int keyWord4) {
		this.keyWord4 = keyWord4;
	}

	final void setKeyWord5(int keyWord5) {
		this.keyWord5 = keyWord5;
	}

	final void setKeyWord6(int keyWord6) {
		this.keyWord6 = keyWord6;
	}

	final void setKeyWord7(int keyWord7) {
		this.keyWord7 = keyWord7;
	}

}
