/*
 * Signs and checks digests with GOST 2012 keys through native CryptoCom calls. initSign or
 * initVerify must run first: each stores the key material and the curve's param id in fields, and
 * sign or verify then passes them on with 0x7DC0000 OR'd into that id. Both modes share the param
 * field, so whichever init ran last decides the curve.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.PublicKey;
import com.melrinia.security.provider.GostParameterSet;
import com.melrinia.security.provider.SignatureEngine;
import com.melrinia.security.provider.GostPublicKey;
import com.melrinia.security.EncodedKeyView;

final class CComGost3410_2012Signature extends SignatureEngine
{
	private byte[] privateKey;
	private byte[] publicKeyX;
	private byte[] publicKeyY;
	private int param;
	private long context = 0l;
	private CComGOST3410PrivateKey signKey;

	public CComGost3410_2012Signature()
	{
		super(CComCryptoCombine.provider2);
	}

	@Override
	public void initSign( EncodedKeyView key )
	{
		if ( !(key instanceof CComGOST3410PrivateKey) ) // also ckecks on null
			throw new IllegalArgumentException( "not CComGOST3410PrivateKey: "+key );
		CComGOST3410PrivateKey prvKey = (CComGOST3410PrivateKey)key;
		// get the param id
		privateKey = prvKey.getKey();
		param = CComParam.getParam( ((GostParameterSet)prvKey.getAlgParams()).getParams() );
		signKey = prvKey; // keeps the container, whose context sign uses, alive
		context = prvKey.getKeyContainer().getContext();
	}

	@Override
	public byte[] sign( byte[] msgDigest )
	{
		// Before any initSign, the native call receives a zero context and a null private key.
		return CryptoCom.ECGOST_sign_digest( context, 0x7DC0000 | param, privateKey, msgDigest );
	}

	@Override
	public void initVerify( PublicKey key )
	{
		// A key of any other class throws ClassCastException here, not the
		// IllegalArgumentException that initSign throws.
		GostPublicKey pbkKey = (GostPublicKey)key;
		publicKeyX = pbkKey.getPublicX();
		publicKeyY = pbkKey.getPublicY();
		// 2012 << 16 is OR'd in when the param is used for GOST 2012
		param = CComParam.getParam( pbkKey.getCurveParams() );
	}

	@Override
	public boolean verify( byte[] msgDigest, byte[] signature )
	{
		return CryptoCom.ECGOST_verify_digest( 0x7DC0000 | param, publicKeyX, publicKeyY, msgDigest, signature );
	}
}
