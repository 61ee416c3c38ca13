package com.melrinia.security.ccom;

import com.melrinia.ui.ParamCodec;
import com.melrinia.security.provider.DigestBase;

/**
 * Streebog digest over a native context whose output length is fixed at construction, for example
 * 64 bytes by default or 32 when built with hashLength 32.
 */
final class CComStreebog extends DigestBase
{
	private long context = 0l;

	/**
	 * Package constructor, creates isntance of algorithm with default hash length
	 * of 512 bits
	 */
	public CComStreebog()
	{
		this( 512/8 );
	}

	/**
	 * Package constructor, creates isntance of algorithm with specified hash length
	 * @param hashLength incoming hash length in bytes
	 */
	public CComStreebog( int hashLength )
	{
		super(CComCryptoCombine.provider2);
		this.context = CryptoCom.GOSTH2012_new( hashLength );
		// The constructor calls init so a new instance is ready for update without any extra call.
		init( null );
	}

	/**
	 * resets the digest to initial state, invoked before first use
	 * parameter is ignored, can be null
	 */
	@Override
	public void init( byte[] iv )
	{
		reset();
	}

	/**
	 * updates the digest using the specified array of bytes
	 * 
	 * @param input the byte array
	 * @param offset the offset into input where to continue
	 * @param length the number of bytes to process
	 */
	@Override
	public void update( byte[] input, int offset, int length )
	{
		CryptoCom.GOSTH_update( context, input, offset, length );
	}

	/**
	 * completes the hash computation by performing final operations 
	 * such as padding and returns output hash value
	 * 
	 * @return the digest bytes
	 */
	@Override
	public byte[] doFinal()
	{
		byte[] hash = CryptoCom.GOSTH_final( context );
		reset();
		// The output is always block-reversed here, unlike the keyed hash, where reversal is
		// optional.
		ParamCodec.reverseBlocks( hash, 0, hash, 0, hash.length, hash.length );
		return hash;
	}

	//=============================================================================================

	/**
	 * frees the native context
	 */
	@Override
	protected void finalize()
	{
		CryptoCom.GOSTH_free( context );
	}

	private void reset()
	{
		CryptoCom.GOSTH_clean( context );
		// Reset keeps the hash length chosen in the constructor, because the length was given to
		// GOSTH2012_new and is not passed again.
		CryptoCom.GOSTH2012_init( context );
	}
}
