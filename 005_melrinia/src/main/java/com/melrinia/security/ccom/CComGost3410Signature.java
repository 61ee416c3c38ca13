package com.melrinia.security.ccom;

import com.melrinia.security.PublicKey;
import com.melrinia.security.provider.GostCurveParams;
import com.melrinia.security.provider.SignatureEngine;
import com.melrinia.security.provider.Gost2001PublicKey;
import com.melrinia.security.EncodedKeyView;

/**
 * Signature engine for the 2001 curves; signing and verification each keep their own key fields,
 * and both share the param field.
 */
final class CComGost3410Signature extends SignatureEngine
{
	private byte[] privateKey;
	private byte[] publicKeyX;
	private byte[] publicKeyY;
	private int param;
	private long context = 0l;
	private CComGOST3410PrivateKey signKey;

	public CComGost3410Signature()
	{
		super(CComCryptoCombine.provider2);
	}

	/**
	 * Initialises engine in signing mode
	 * @param key private key object (all casts inside done internally)
	 */
	@Override
	public void initSign( EncodedKeyView key )
	{
		// The instanceof test also fails for null, so null is rejected here with the same
		// exception.
		if ( !(key instanceof CComGOST3410PrivateKey) ) // also ckecks on null
			throw new IllegalArgumentException( "not CComGOST3410PrivateKey: "+key );
		CComGOST3410PrivateKey prvKey = (CComGOST3410PrivateKey)key;
		// get the param id
		this.privateKey = prvKey.getKey();
		this.param = CComParam.getParam( ((GostCurveParams)prvKey.getAlgParams()).getCurve() );
		// Sign relies on this native context, so it is only valid after initSign.
		signKey = prvKey; // keeps the container, whose context sign uses, alive
		this.context = prvKey.getKeyContainer().getContext();
	}

	/**
	 * Singns provided tbsHash
	 * @param msgDigest incoming data hash to sign
	 * @return produced signature
	 */
	@Override
	public byte[] sign( byte[] msgDigest )
	{
		return CryptoCom.ECGOST_sign_digest( context, param, privateKey, msgDigest );
	}

	/**
	 * Initialises engine in verification mode
	 * @param key public key object (all casts inside done internally)
	 */
	@Override
	public void initVerify( PublicKey key )
	{
		// A key of another type fails here with a ClassCastException rather than an
		// IllegalArgumentException.
		Gost2001PublicKey pbkKey = (Gost2001PublicKey)key;
		this.publicKeyX = pbkKey.getX();
		this.publicKeyY = pbkKey.getY();
		// This overwrites the param set by initSign, so whichever init ran last decides the curve.
		this.param = CComParam.getParam( pbkKey.getCurve() );
	}

	/**
	 * Checks a primitive signature value versus provided data hash
	 * @param msgDigest data hash which was previously signed
	 * @param signature signature to verify
	 * @return true only if the signature is valid for the hash
	 */
	@Override
	public boolean verify( byte[] msgDigest, byte[] signature )
	{
		return CryptoCom.ECGOST_verify_digest( param, publicKeyX, publicKeyY, msgDigest, signature );
	}
}
