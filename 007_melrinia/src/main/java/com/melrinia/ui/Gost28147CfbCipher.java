package com.melrinia.ui;

/**
 * Cipher-feedback stream cipher over 8-byte blocks; state carries across processBytes calls, so
 * input may arrive in any split.
 */
public final class Gost28147CfbCipher 
{
	public static final int MODE_ENCRYPT = 0;
	public static final int MODE_DECRYPT = 1;

	private final int[][] roundKeys;
	private final IntPairCodec feedbackRegister = new IntPairCodec();
	private final IntPairCodec keystreamBlock = new IntPairCodec();
	/**
	 * Bit offset into keystreamBlock, 0..64 in steps of 8; 64 means no keystream bytes remain.
	 */
	private int keystreamPos = 64;
	private TwofishCipher engine;
	private int mode;
	private boolean initialized = false;

	public Gost28147CfbCipher(SBox sbox) {
		roundKeys = sbox.getTables();
	}

	
	public void init(int mode, TwofishCipher key, byte[] sync)
	{
		// The sync value fills one whole 64-bit feedback block, so any other length is rejected.
		if(sync.length != 8) throw new IllegalArgumentException
			("sync must be 8 byte long");	
		if(mode != MODE_ENCRYPT && mode != MODE_DECRYPT)
			throw new IllegalArgumentException("invalid mode specified");
		
		this.mode = mode;
		feedbackRegister.readFrom(sync, 0);
		// Forces the first call to fill the keystream before any byte is used.
		keystreamPos = 64;	//empty
		initialized = true;
		engine = key;
	}


	public void processBytes(byte src[], int srcOff, byte dst[], int dstOff, int count)
	{	
		if(!initialized) throw new IllegalStateException("cipher was not initialized");

		// In-place work must not write ahead of the read cursor, or unread input is overwritten.
		if(src == dst && dstOff > srcOff)
		{
			throw new IllegalArgumentException
					("src == dst, condition srcOff >= dstOff is not met");
		}

		if(mode == MODE_ENCRYPT)
		{
			// fast forward to the start of next keystream
			if(keystreamPos != 0)
			{
				// Uses up the rest of the current block. Each ciphertext byte is also ORed into
				// the feedback register at the same bit offset.
				for(; keystreamPos < 32 && count-- > 0; keystreamPos += 8)
				{
					dst[dstOff] = (byte)(src[srcOff++] ^ 
								(keystreamBlock.getFirst() >>> keystreamPos));

					feedbackRegister.setFirst(feedbackRegister.getFirst() 
							| ((dst[dstOff++] & 0xff) << keystreamPos));
				}

				for(; keystreamPos < 64 && count-- > 0; keystreamPos += 8) 
				{
					dst[dstOff] = (byte)(src[srcOff++] ^ 
								(keystreamBlock.getSecond() >>> keystreamPos));

					feedbackRegister.setSecond(feedbackRegister.getSecond() 
							| ((dst[dstOff++] & 0xff) << keystreamPos));
				}

				// Once the block is full, the gathered ciphertext becomes the next encryption
				// input.
				if(keystreamPos == 64)
				{
					engine.processBlock
						(roundKeys, feedbackRegister, keystreamBlock, false);

					// Cleared because later partial bytes are ORed in and need zero bits
					// underneath.
					feedbackRegister.reset();
					keystreamPos = 0;
				}
			}

			if(count > 0) 
			{
				// Whole 8-byte blocks only. For example, count 13 gives 8 here and 5 left for the
				// tail.
				int end = srcOff + (count & ~0x07);
				for(; srcOff < end; )
				{
					dst[dstOff++] = (byte)(keystreamBlock.getFirst() ^ src[srcOff++]);
					dst[dstOff++] = (byte)(keystreamBlock.getFirst() 
											>>> 8 ^ src[srcOff++]);
					dst[dstOff++] = (byte)(keystreamBlock.getFirst() 
											>>> 16 ^ src[srcOff++]);
					dst[dstOff++] = (byte)(keystreamBlock.getFirst() 
											>>> 24 ^ src[srcOff++]);
					dst[dstOff++] = (byte)(keystreamBlock.getSecond() ^ src[srcOff++]);
					dst[dstOff++] = (byte)(keystreamBlock.getSecond() 
											>>> 8 ^ src[srcOff++]);
					dst[dstOff++] = (byte)(keystreamBlock.getSecond() 
											>>> 16 ^ src[srcOff++]);
					dst[dstOff++] = (byte)(keystreamBlock.getSecond() 
											>>> 24 ^ src[srcOff++]);

					// Encrypting feeds back the output just written, so it has to be read after
					// the XOR.
					feedbackRegister.readFrom(dst, dstOff - 8);	
					engine.processBlock
							(roundKeys, feedbackRegister, keystreamBlock, false);
				}

				// The tail starts a fresh block; its keystream stays in keystreamBlock for the
				// next call.
				count &= 0x07;
				feedbackRegister.setFirst(0);
				feedbackRegister.setSecond(0);
				for(keystreamPos = 0; keystreamPos < 32 && count-- > 0; keystreamPos += 8)
				{
					dst[dstOff] = (byte)(src[srcOff++] ^ 
									(keystreamBlock.getFirst() >>> keystreamPos));
					
					feedbackRegister.setFirst(feedbackRegister.getFirst() 
							| ((dst[dstOff++] & 0xff) << keystreamPos));
				}

				for(; keystreamPos < 64 && count-- > 0; keystreamPos += 8)
				{
					dst[dstOff] = (byte)(src[srcOff++] ^ 
									(keystreamBlock.getSecond() >>> keystreamPos));

					feedbackRegister.setSecond(feedbackRegister.getSecond() 
							| ((dst[dstOff++] & 0xff) << keystreamPos));
				}
			}
		}
		else
		{
			// fast forward to the start of next keystream
			if(keystreamPos != 0)
			{
				for(; keystreamPos < 32 && count-- > 0; keystreamPos += 8)
				{
					// Decrypting feeds back the input ciphertext, so it is captured before dst is
					// written, which may alias src.
					feedbackRegister.setFirst(feedbackRegister.getFirst() 
							| ((src[srcOff] & 0xff) << keystreamPos));

					dst[dstOff++] = (byte)(src[srcOff++] ^ 
								(keystreamBlock.getFirst() >>> keystreamPos));
				}

				for(; keystreamPos < 64 && count-- > 0; keystreamPos += 8) 
				{
					feedbackRegister.setSecond(feedbackRegister.getSecond() 
							| ((src[srcOff] & 0xff) << keystreamPos));

					dst[dstOff++] = (byte)(src[srcOff++] ^ 
								(keystreamBlock.getSecond() >>> keystreamPos));
				}

				if(keystreamPos == 64)
				{
					engine.processBlock
						(roundKeys, feedbackRegister, keystreamBlock, false);

					feedbackRegister.reset();
					keystreamPos = 0;
				}
			}

			if(count > 0) 
			{
				int end = srcOff + (count & ~0x07);
				for(; srcOff < end; )
				{
					// Ciphertext is read before the XOR for the same aliasing reason.
					feedbackRegister.readFrom(src, srcOff);
					dst[dstOff++] = (byte)(keystreamBlock.getFirst() ^ src[srcOff++]);
					dst[dstOff++] = (byte)(keystreamBlock.getFirst() 
											>>> 8 ^ src[srcOff++]);
					dst[dstOff++] = (byte)(keystreamBlock.getFirst() 
											>>> 16 ^ src[srcOff++]);
					dst[dstOff++] = (byte)(keystreamBlock.getFirst() 
											>>> 24 ^ src[srcOff++]);
					dst[dstOff++] = (byte)(keystreamBlock.getSecond() ^ src[srcOff++]);
					dst[dstOff++] = (byte)(keystreamBlock.getSecond() 
											>>> 8 ^ src[srcOff++]);
					dst[dstOff++] = (byte)(keystreamBlock.getSecond() 
											>>> 16 ^ src[srcOff++]);
					dst[dstOff++] = (byte)(keystreamBlock.getSecond() 
											>>> 24 ^ src[srcOff++]);

					engine.processBlock
							(roundKeys, feedbackRegister, keystreamBlock, false);
				}

				count &= 0x07;
				feedbackRegister.reset();
				for(keystreamPos = 0; keystreamPos < 32 && count-- > 0; keystreamPos += 8)
				{
					feedbackRegister.setFirst(feedbackRegister.getFirst() 
							| ((src[srcOff] & 0xff) << keystreamPos));
					
					dst[dstOff++] = (byte)(src[srcOff++] ^ 
									(keystreamBlock.getFirst() >>> keystreamPos));
				}

				for(; keystreamPos < 64 && count-- > 0; keystreamPos += 8)
				{
					feedbackRegister.setSecond(feedbackRegister.getSecond() 
							| ((src[srcOff] & 0xff) << keystreamPos));
					
					dst[dstOff++] = (byte)(src[srcOff++] ^ 
									(keystreamBlock.getSecond() >>> keystreamPos));
				}
			}
		}
	}


	/**
	 * After this, init must be called again before processBytes.
	 */
	public void reset() {
		feedbackRegister.reset();
		initialized = false;
	}
}
