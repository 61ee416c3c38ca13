/*
 * Produces pseudo-random bytes from a 40-byte seed: the first 32 bytes become a Twofish key and
 * the last 8 a sync value for a SyncCipherStream. Seeding runs the seed through a stream keyed by
 * the seed itself to derive the working key and sync. It rejects the result if it fails simple bit
 * statistics, then rekeys the stream. Output comes from encrypting zero blocks, 32 bytes at a
 * time, into a buffer that is handed out byte by byte.
 */
package com.melrinia.ui;

class GostSeededRandom implements ByteBufferCodec
{
	/**
	 * 32 key bytes plus 8 sync bytes.
	 */
	private static final int seedLength = 32+8;

	private SyncCipherStream cipher = null;
	private byte[]                 buffer = new byte[32];
	private int                    bufferPos;

	public int getLength() // implements ByteBufferCodec
	{
		return seedLength;
	}

	public void writeBytes(byte[] seed) // implements ByteBufferCodec
		throws IllegalArgumentException
	{
		// Longer seeds are accepted, but only the first 40 bytes are used.
		if( seed.length < seedLength )
			throw new IllegalArgumentException("seed must be at least "+seedLength+"b");

		byte[] Twofish_key  = new byte[32];
		byte[] Twofish_sync = new byte[8];

		System.arraycopy(seed, 0,  Twofish_key,  0, 32);
		System.arraycopy(seed, 32, Twofish_sync, 0, 8);

		// Не допустить, чтобы ошибка в seed позволила определить 256b ключ Twofish
		synchronized (this)
		{
			TwofishCipher twofish = new TwofishCipher(Twofish_key);
			cipher = new SyncCipherStream(SBox.SBOX_3);
			cipher.initialize(twofish, Twofish_sync);

			// The derived bytes overwrite the key and sync copies, so the final stream is keyed
			// from them and not from the raw seed.
			cipher.processBytes(seed, 0, Twofish_key, 0, 32);
			cipher.processBytes(seed, 32, Twofish_sync, 0, 8);
			twofish.clear();
			if( ! passesRandomTests(Twofish_key) )
				throw new IllegalArgumentException("bad seed");

			twofish = new TwofishCipher(Twofish_key);
			cipher.initialize(twofish, Twofish_sync);
		}

		// Position 32 marks the buffer as used up, so the first nextByte refills it.
		bufferPos = 32;

		ByteCodec2.clearArray(Twofish_key);
		ByteCodec2.clearArray(Twofish_sync);
	}

	public synchronized void readBytes(byte[] bytes) // implements ByteBufferCodec
	{
		if (cipher == null)
			throw new IllegalStateException("PRNG must be inited");
	}

	public void fill(byte[] target)
	{
		for(int i = 0; i < target.length; i++)
			target[i] = nextByte();
	}


	private synchronized byte nextByte()
	{
		if (cipher == null)
			throw new IllegalStateException("PRNG must be inited");

		if( bufferPos == 32 )
		{
			int i = 0;
			// Up to five blocks are tried: a pass on attempt k leaves i at k, while five failures
			// end with the test 5 < 5 still incrementing i to 6, which the check below treats as
			// failure.
			for( ; i++ < 5; )
			{
				cipher.processBytes(new byte[32], 0, buffer, 0, 32);
				if( passesRandomTests(buffer) )
					break;
			}
			if( i > 5 )
			{
				// Clearing the cipher makes every later call throw until writeBytes seeds again.
				cipher = null;
				throw new IllegalStateException("PRNG was broken");
			}
			bufferPos = 0;
		}

		byte last = buffer[bufferPos];
		// Each byte is wiped from the buffer as it is returned.
		buffer[bufferPos] = 0;
		bufferPos += 1;
		return last;
	}

	public synchronized void reset()
	{
		// затереть буфер
		if( buffer != null )
			ByteCodec2.clearArray(buffer);
		bufferPos = 32;
	}


	/**
	 * Checks 256 bits: the count of ones must lie strictly between 100 and 156, the count of
	 * changes between neighbouring bits strictly between 100 and 155, and no run of equal bits may
	 * exceed 24.
	 */
	private static boolean passesRandomTests(byte[] bytes_32)
	{
		int ones = 0, ones2bits = 0,
			max1run = 0, maxZrun = 0,
			current1run = 0, currentZrun = 0;

		for( int bit_no = 0; bit_no < 256; bit_no++ )
		{
			// Bit n is bit n%8 of byte n/8, counted from the least significant bit; for example,
			// bit 9 is bit 1 of byte 1.
			int bit = (bytes_32[bit_no>>3] >> (7 & bit_no)) & 1;
			ones += bit;
			if( bit_no < 255 )
				ones2bits += bit ^ ((bytes_32[(bit_no + 1) >> 3] >> (7 & (bit_no + 1))) & 1);

			if( bit != 0 )
			{
				// было "0"
				if( currentZrun > maxZrun )
					maxZrun = currentZrun;
				currentZrun = 0;

				current1run ++;
			} else
			{
				// было "1"
				if( current1run > max1run )
					max1run = current1run;
				current1run = 0;

				currentZrun ++;
			}
		}

		if( !( 100 < ones && ones < 156 ) )
			return false;
		if( !( 100 < ones2bits && ones2bits < 155 ) )
			return false;
		if( max1run > 24 )
			return false;
		if( maxZrun > 24 )
			return false;

		return true;
	}
}
