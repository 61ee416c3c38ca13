package com.melrinia.security.ccom;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.PublicKey;
import com.melrinia.security.provider.GostCurveParams;
import com.melrinia.security.provider.KeyPairCrypto;
import com.melrinia.security.provider.Gost2001PublicKey;
import com.melrinia.security.EncodedKeyView;

/**
 * Generates GOST key pairs through CryptoCom
 */
final class CComGost3410KeyPairGenerator extends KeyPairCrypto
{
	private final GOST3410ECParams domain;
	private final int param;
	private EncodedKeyView privateKey = null;
	private PublicKey publicKey = null;

	/**
	 * Package constructor, creates params object and initializes it using
	 * specified param
	 * 
	 * @param domain incoming ASN data
	 */
	public CComGost3410KeyPairGenerator( GOST3410ECParams domain )
	{
		super(CComCryptoCombine.provider2);
		this.domain = domain;
		this.param = CComParam.getParam( this.domain );
	}

	/**
	 * Does nothing, the parameter is ignored and can be null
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
		// The buffer holds 4 bytes ahead of the 32-byte private value, so its length is 36.
		final byte[] key = new byte[ 4+32 ];
		final byte[] pbkX = new byte[ 32 ];
		final byte[] pbkY = new byte[ 32 ];
		// create keys via CryptoCom
		CryptoCom.ECGOST_generate_key( container.getContext(), param, key, pbkX, pbkY );
		// The private key keeps the container, so the native context stays reachable for later
		// signing or public key derivation.
		privateKey = new CComGOST3410PrivateKey( domain, key, container );
		publicKey = new Gost2001PublicKey( domain, pbkX, pbkY );
	}

	/**
	 * returns private key object
	 * 
	 * @throws IllegalStateException if no key pair was generated
	 */
	@Override
	public EncodedKeyView getPrivate()
	{
		// The private key is null until generate has run at least once; each later call to
		// generate replaces both keys.
		if ( privateKey == null )
			throw new IllegalStateException("not generated");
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
			throw new IllegalStateException("not generated");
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
		// get the param id
		final int param = CComParam.getParam( ((GostCurveParams)prvKey.getAlgParams()).getCurve() );
		final byte[] privkey = prvKey.getKey();
		final byte[] pbkX = new byte[ 32 ];
		final byte[] pbkY = new byte[ 32 ];
		CryptoCom.ECGOST_generate_public_key( prvKey.getKeyContainer().getContext(), param, privkey, pbkX, pbkY );
		// The incoming key is expected to use the same domain as this generator, because the
		// result is labelled with domain rather than with the key's curve.
		return new Gost2001PublicKey( domain, pbkX, pbkY );
	}
}
