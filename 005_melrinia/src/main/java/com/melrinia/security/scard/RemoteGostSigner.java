/*
 * Signs a hash with a token-held GOST key through MultiSoftToolkit and refuses verification.
 * initSign must come first, since sign reads privateKey without a null check.
 */
package com.melrinia.security.scard;

import com.melrinia.ui.ParamCodec;
import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.PublicKey;
import com.melrinia.security.provider.SignatureEngine;

class RemoteGostSigner extends SignatureEngine {
	
	MultiSoftGOST3410ECPrivateKey privateKey;
	
	public RemoteGostSigner(SmartCardCryptoProvider provider) {
		super(provider);
	}

	@Override
	public void initVerify(PublicKey publicKey) {
		
		throw new UnsupportedOperationException();
	}

	@Override
	public void initSign(EncodedKeyView privateKey) {
		
		if (!(privateKey instanceof MultiSoftGOST3410ECPrivateKey)) {
			throw new IllegalArgumentException("not MultiSoftGOST3410ECPrivateKey: " 
				+ privateKey);
		}
		
		this.privateKey = (MultiSoftGOST3410ECPrivateKey) privateKey;
	}
	
	@Override
	public boolean verify(byte[] data, byte[] signature) {
		
		throw new UnsupportedOperationException();
	}
	
	@Override
	public byte[] sign(byte[] hash) {

		// The hash is copied so the caller's array is not reordered.
		byte[] localData = new byte[hash.length];
		System.arraycopy(
			hash, 
			0, 
			localData, 
			0, 
			hash.length);
		
		ParamCodec.reverseBlocks(
			localData, 
			0, 
			localData, 
			0, 
			32, 
			32);
		
		// The token is found by the key's URL and the key by its external id. The two 32-byte
		// halves of the result are then reordered separately.
		byte[] sigArray = MultiSoftToolkit.getInstance(privateKey.getKsURL())
			.sign(privateKey.getExternalId(), localData);

		ParamCodec.reverseBlocks(
			sigArray, //in
			0, //offset 
			sigArray, //out
			0, //outOffset
			32, 
			32); //length
		
		ParamCodec.reverseBlocks(
			sigArray, //in
			32, //offset 
			sigArray, //out
			32, //outOffset
			32, 
			32); //length
		
		return sigArray;
	}	
}
