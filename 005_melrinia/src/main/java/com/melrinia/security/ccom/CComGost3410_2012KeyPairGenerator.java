package com.melrinia.security.ccom;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.PublicKey;
import com.melrinia.security.provider.GostParameterSet;
import com.melrinia.security.provider.GostPublicKey;
import com.melrinia.security.provider.KeyPairCrypto;
import com.melrinia.security.EncodedKeyView;

/**
 * Generates GOST key pairs through CryptoCom
 */
final class CComGost3410_2012KeyPairGenerator extends KeyPairCrypto
{
	private final int keyLength;
	private final GOST3410ECParams2012 curve;
	private final int paramId;
	private EncodedKeyView privateKey = null;
	private PublicKey publicKey = null;

	/**
	 * Package constructor, creates params object and initializes it using
	 * specified args
	 * 
	 * @param curve ASN curve data
	 */
	public CComGost3410_2012KeyPairGenerator( GOST3410ECParams2012 curve )
	{
		super(CComCryptoCombine.provider2);
		this.curve = curve;
		this.paramId = CComParam.getParam( this.curve );
		// these parameter sets use 64-byte keys
		this.keyLength = (curve.equals(GOST3410ECParams2012.DEFAULT_2) || curve.equals(GOST3410ECParams2012.DEFAULT_3)) ? 64 : 32;
	}

	/**
	 * Does nothing
	 * 
	 * @param seed parameter is ignored, can be null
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
		// The private buffer has 4 extra leading bytes, for example 4 + 64 = 68 bytes for a
		// 512-bit set.
		final byte[] prvKey = new byte[ 4 + keyLength ];
		final byte[] pbkX = new byte[ keyLength ];
		final byte[] pbkY = new byte[ keyLength ];
		// create keys via CryptoCom, 2012 << 16 is OR'd in for GOST 2012
		CryptoCom.ECGOST_generate_key( container.getContext(), 0x7DC0000 | paramId, prvKey, pbkX, pbkY );
		privateKey = new CComGOST3410PrivateKey( curve, prvKey, container );
		publicKey = new GostPublicKey( curve, pbkX, pbkY );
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
		final GOST3410ECParams2012 keyCurve = ((GostParameterSet)prvKey.getAlgParams()).getParams();
		final int param = CComParam.getParam( keyCurve );
		final byte[] privkey = prvKey.getKey();
		// The coordinate sizes come from the key's own curve.
		final int keyLen = (keyCurve.equals(GOST3410ECParams2012.DEFAULT_2) || keyCurve.equals(GOST3410ECParams2012.DEFAULT_3)) ? 64 : 32;
		final byte[] pbkX = new byte[ keyLen ];
		final byte[] pbkY = new byte[ keyLen ];
		// create keys via CryptoCom
		CryptoCom.ECGOST_generate_public_key( prvKey.getKeyContainer().getContext(), 0x7DC0000 | param, privkey, pbkX, pbkY );
		return new GostPublicKey( keyCurve, pbkX, pbkY );
	}
}
