package com.melrinia.security.ccom;

import com.melrinia.security.PublicKey;
import com.melrinia.security.provider.SignatureEngine;
import com.melrinia.security.provider.GostParameterSpec;
import com.melrinia.security.provider.Gost1994PublicKey;
import com.melrinia.security.EncodedKeyView;

/**
 * Signature engine for the 1994 parameter sets, with a single public value instead of X and Y.
 */
final class CComGost3410_94Signature extends SignatureEngine
{
	private byte[] privateKey;
	private byte[] publicKey;
	private int param;
	private long context = 0l;
	private CComGOST3410PrivateKey signKey;

	public CComGost3410_94Signature()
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
		// The instanceof test is false for null, so null is rejected here as well.
		if ( !(key instanceof CComGOST3410PrivateKey) ) // also ckecks on null
			throw new IllegalArgumentException( "not CComGOST3410PrivateKey: "+key );
		CComGOST3410PrivateKey prvKey = (CComGOST3410PrivateKey)key;
		// get the param id
		this.privateKey = prvKey.getKey();
		this.param = CComParam.getParam( ((GostParameterSpec)prvKey.getAlgParams()).getParams() );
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
		return CryptoCom.GOSTS_sign_digest( context, param, privateKey, msgDigest );
	}

	/**
	 * Initialises engine in verification mode
	 * @param key public key object (all casts inside done internally)
	 */
	@Override
	public void initVerify( PublicKey key )
	{
		// A key that is not a Gost1994PublicKey fails with a ClassCastException; the padded form
		// of the value is the one passed to the native check.
		this.publicKey = ((Gost1994PublicKey)key).getPaddedValue();
		this.param = CComParam.getParam( ((Gost1994PublicKey)key).getCurve() );
	}

	/**
	 * Checks a primitive signature value versus provided data hash
	 * @param msgDigest hash which was previously signed
	 * @param signature signature to verify
	 * @return true only if the signature is valid for the hash
	 */
	@Override
	public boolean verify( byte[] msgDigest, byte[] signature )
	{
		return CryptoCom.GOSTS_verify_digest( param, publicKey, msgDigest, signature );
	}
}
