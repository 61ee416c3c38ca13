package com.melrinia.security.ccom;

import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.PublicKey;
import com.melrinia.security.provider.GostParameterSpec;
import com.melrinia.security.provider.KeyPairCrypto;
import com.melrinia.security.provider.Gost1994PublicKey;
import com.melrinia.security.EncodedKeyView;

/**
 * Generates GOST key pairs through CryptoCom
 */
final class CComGost3410_94KeyPairGenerator extends KeyPairCrypto
{
	private final GOST3410Params curve;
	private final int param;
	private EncodedKeyView privateKey = null;
	private PublicKey publicKey = null;

	/**
	 * Package constructor, creates params object and initializes it using
	 * specified args
	 * 
	 * @param curve ASN curve data
	 */
	public CComGost3410_94KeyPairGenerator( GOST3410Params curve )
	{
		super(CComCryptoCombine.provider2);
		this.curve = curve;
		this.param = CComParam.getParam( this.curve );
	}

	/**
	 * Does nothing
	 * 
	 * @param someExtraData parameter is ignored, can be null
	 */
	@Override
	public void init( byte[] seed )
	{
	}

	/**
	 * generates new keypair pair by CryptoCom call
	 */
	@Override
	public void generate()
	{
		final CComKeyContainer container = new CComKeyContainer();
		// The private buffer is 4 bytes followed by 32 bytes, matching the 2001 layout.
		final byte[] key = new byte[ 4+32 ];
		// The whole public value goes in one 128-byte array; there is no second coordinate.
		final byte[] pbkX = new byte[ 128 ];
		// create keys via CryptoCom
		CryptoCom.GOSTS_generate_key( container.getContext(), param, key, pbkX );
		privateKey = new CComGOST3410PrivateKey( curve, key, container );
		publicKey = new Gost1994PublicKey( curve, pbkX );
	}

	/**
	 * returns private key object
	 * 
	 * @throws IllegalStateException if no key pair was generated
	 */
	@Override
	public EncodedKeyView getPrivate()
	{
		if ( privateKey == null )
			throw new IllegalStateException( "not generated" );
		return privateKey;
	}

	/**
	 * returns public key object of the generated pair
	 * 
	 * @throws IllegalStateException if no key pair was generated
	 */
	@Override
	public PublicKey getPublic()
	{
		if ( publicKey == null )
			throw new IllegalStateException( "not generated" );
		return publicKey;
	}

	/**
	 * returns public key object, which is internally derived from incoming private object
	 * 
	 * @throws IllegalArgumentException if the key is not a CComGOST3410PrivateKey
	 */
	@Override
	public PublicKey getPublic( EncodedKeyView key )
	{
		if ( !(key instanceof CComGOST3410PrivateKey) )
			throw new IllegalArgumentException( "not CComGOST3410PrivateKey: "+key );
		CComGOST3410PrivateKey prvKey = (CComGOST3410PrivateKey)key;
		final byte[] privkey = prvKey.getKey();
		// get the param id
		final int param = CComParam.getParam( ((GostParameterSpec)prvKey.getAlgParams()).getParams() );
		final byte[] pbkX = new byte[ 128 ];
		// create keys via CryptoCom
		CryptoCom.GOSTS_generate_public_key( prvKey.getKeyContainer().getContext(), param, privkey, pbkX );
		// The result is labelled with this generator's curve, so the key passed in should use the
		// same parameter set.
		return new Gost1994PublicKey( curve, pbkX );
	}
}
