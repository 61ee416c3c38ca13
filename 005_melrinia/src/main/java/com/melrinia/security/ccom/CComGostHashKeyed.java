package com.melrinia.security.ccom;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.ui.ParamCodec;
import com.melrinia.security.provider.DigestBase;

/**
 * Digest over a native context; the context is allocated once in the constructor and only released
 * in finalize, so one instance must not be shared between threads.
 */
final class CComGostHashKeyed extends DigestBase
{
	private long context = 0l;
	private int param;
	private byte[] sync = new byte[32];
	private boolean reverseOutput = false;

	static
	{
		byte[] emptySync = new byte[32];
	}

	/**
	 * Package constructor
	 * 
	 * @param param incoming cipher alg params
	 * @param keepByteOrder if false, calculated hash is returned in reverse form
	 */
	public CComGostHashKeyed(GOST28147CipherParams param, boolean keepByteOrder)
	{
		super(CComCryptoCombine.provider2);
		this.param = CComParam.getParam(param);
		this.context = CryptoCom.GOSTH_new();
		this.reverseOutput = !keepByteOrder;
	}

	/**
	 * resets the digest to initial state using the given 32 bytes sync value,
	 * null means a zero sync value
	 */
	@Override
	public void init( byte[] sync )
	{
		if ( sync == null )
			sync = new byte[32]; // reset sync array
		// Only exactly 32 bytes are accepted; a null sync is replaced by 32 zero bytes before this
		// check.
		if ( sync.length != 32 )
			throw new IllegalArgumentException( "invalid sync length: "+sync.length );
		// init
		System.arraycopy( sync, 0, this.sync, 0, sync.length );
		// The sync is copied into the field first because reset re-initialises the native state
		// from this.sync and param.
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
		// The context is re-initialised with the same sync, so the instance can hash the next
		// message without calling init again.
		reset();
		if ( reverseOutput ) ParamCodec.reverseBlocks( hash, 0, hash, 0, hash.length, hash.length );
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
		// The clean call comes before init so no state from an earlier message carries over.
		CryptoCom.GOSTH_init( context, sync, param );
	}
}
