package com.melrinia.security.ccom;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST28147SecretKey;
import com.melrinia.security.core.GOST28147CipherMAC;
import com.melrinia.security.provider.CryptoEngine;

/**
 * MAC engine that keeps a copy of up to 8 input bytes next to the native state, because doFinal
 * handles short input in Java.
 */
final class CComGost28147Mac extends CryptoEngine
{
	private long context = 0l;
	private int paramId;
	private byte[] key = new byte[ CryptoCom.GOSTE_KEY_LENGTH ];
	private byte[] buffer = new byte[8];
	private int bufferLength;
	private GOST28147CipherParams cipher;
	
	/**
	 * Package constructor, creates instance of the MAC using provided cipher alg params
	 * 
	 * @param cipherKey incoming cipher alg params
	 */
	public CComGost28147Mac( GOST28147CipherParams cipherKey )
	{
		super(CComCryptoCombine.provider2);
		this.paramId = CComParam.getParam( cipherKey );
		this.context = CryptoCom.GOSTE_new();
		this.cipher = cipherKey;
	}

	/**
	 * initializes the algorithm with given 32 bytes key to calculate MAC from it
	 * 
	 * @param keyValue key value
	 */
	@Override
	public void init( byte[] keyValue )
	{
		// This checks the 32-byte field and not the argument; an argument shorter than 32 bytes
		// fails in arraycopy instead.
		if ( key.length != CryptoCom.GOSTE_KEY_LENGTH )
			throw new IllegalArgumentException( "invalid key length: "+key.length );
		System.arraycopy( keyValue, 0, key, 0, key.length );
		reset();
	}

	/**
	 * updates the MAC using the specified array of bytes
	 * 
	 * @param input the byte array to process
	 * @param offset the offset into input where to continue
	 * @param length the number of bytes to process
	 */
	@Override
	public void update( byte[] input, int offset, int length )
	{
		// Every byte always goes to the native MAC, even when it is also kept in the buffer.
		CryptoCom.GOSTE_mac_update( context, input, offset, length );
		// inputs of up to 8 bytes are also kept for a MAC computed in Java
		if ( (bufferLength + length) <= buffer.length )
		{
			// For example, two updates of 3 bytes leave bufferLength at 6, and a further update of
			// 4 bytes would go past 8.
			System.arraycopy( input, offset, buffer, bufferLength, length );
			bufferLength += length;
		}
		else bufferLength = 9;
	}

	/**
	 * completes calculations by doing final tasks and returns output MAC value
	 * 
	 * @return the MAC bytes
	 */
	@Override
	public byte[] doFinal()
	{
		// Once bufferLength is 9 it stays above 8 until reset, so all later updates skip the
		// buffer.
		byte[] mac = null;
		if ( bufferLength <= buffer.length )
		{
			// short input: MAC is computed in Java from the buffered block
			GOST28147CipherMAC cipherEngine = new GOST28147CipherMAC(cipher);
			cipherEngine.init( new GOST28147SecretKey( key ) );
			// The whole 8-byte buffer is passed in, so short input is padded with the zeros left
			// there by reset.
			cipherEngine.update( buffer, 0, buffer.length );
			mac = cipherEngine.doFinal();
		}
		else mac = CryptoCom.GOSTE_mac_final( context );
		reset();
		return mac;
	}

	//=============================================================================================

	/**
	 * frees the native context and wipes the key
	 */
	@Override
	protected void finalize()
	{
		// The native context is freed before the key bytes are overwritten with zeros.
		CryptoCom.GOSTE_free( context );
		// wipe the key
		for ( int i=0; i<key.length; i++ ) key[i] = 0;
	}

	/**
	 * internal call to reset the MAC to initial state
	 */
	private void reset()
	{
		// The length is cleared and the buffer is zeroed so that the next short message is padded
		// with zeros.
		bufferLength = 0;
		for ( int i=0; i<buffer.length; i++ ) buffer[i] = 0;
		CryptoCom.GOSTE_clean( context );
		CryptoCom.GOSTE_init( context, 0x3, 0, key, null, paramId );
	}
}
