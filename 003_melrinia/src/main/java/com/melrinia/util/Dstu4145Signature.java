/*
 * JCA Signature engine for DSTU 4145-2002 that gets a digest engine and a sign engine from
 * CryptoFactory. The init methods only store the key's encoded bytes. Data given to update goes
 * into the digest, and sign or verify finishes the digest and hands the hash to the sign engine
 * together with the stored key. Both engines start from the DSTU4145ParamSpec defaults. Setting a
 * parameter spec replaces both, so it must come before any update, because data already fed to the
 * old digest is dropped.
 */
package com.melrinia.util;

import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.Digest;
import com.melrinia.security.gepard.SignVerifier;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

public class Dstu4145Signature extends Signature {

	private Digest digest;
	private SignVerifier signer;
	/**
	 * Encoded key bytes from the latest init. Sign uses only the private one and verify only the
	 * public one.
	 */
	private byte[] publicKeyEncoded;
	private byte[] privateKeyEncoded;

	public Dstu4145Signature() {
		super("DSTU 4145-2002");
		CryptoFactory crf = CryptoFactory.getInstance();
		digest = crf.getDigestEngine();
		signer = crf.getSignEngine(DSTU4145ParamSpec.getDefault().getSignParams());
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException{
		if(privateKey==null || !(privateKey instanceof Dstu4145PrivateKey))
			throw new InvalidKeyException("Key is null or not instance of DSTU4145ECPrivateKey");
		privateKeyEncoded=privateKey.getEncoded();
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException{
		// The SecureRandom is ignored, and the plain init does the work.
		engineInitSign(privateKey);
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException{
		if(publicKey==null || !(publicKey instanceof Dstu4145PublicKey))
			throw new InvalidKeyException("Key is null or not instance of DSTU4145ECPublicKey");
		publicKeyEncoded=publicKey.getEncoded();
	}

	@Override
	protected void engineUpdate(byte[] bytes, int offset, int length) {
		digest.update(bytes,offset,length);
	}

	@Override
	protected void engineUpdate(byte b) {
		// A single byte is wrapped in a one-element array so it takes the same digest path as bulk
		// updates.
		byte[] bytes = new byte[1];
		bytes[0]=b;
		engineUpdate(bytes,0,1);
	}

	@Override
	public Object engineGetParameter(String param) {
		// The string-based parameter API is refused in every case. Only the AlgorithmParameterSpec
		// form is supported.
		throw new InvalidParameterException("This method deprecated and not supported");
	}

	@Override
	protected void engineSetParameter(String param, Object value) {
		throw new InvalidParameterException("This method deprecated and not supported");
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec paramSpec) throws InvalidAlgorithmParameterException {
		if(paramSpec==null) throw new InvalidAlgorithmParameterException("Signature parameter can't be null");
		if(!(paramSpec instanceof DSTU4145ParamSpec))
			throw new InvalidAlgorithmParameterException("Not instance of DSTU4145ECSignatureParam");
		CryptoFactory crf = CryptoFactory.getInstance();
		signer = crf.getSignEngine(((DSTU4145ParamSpec)paramSpec).getSignParams());
		// Here the digest gets the spec's cipher parameters, while the constructor uses the
		// factory's default digest engine.
		digest = crf.getDigestEngine(((DSTU4145ParamSpec) paramSpec).getCipherParams());
	}

	@Override
	protected byte[] engineSign() {
		// The key is loaded at sign time rather than at init, so the signer uses whichever private
		// key was stored last.
		signer.initialize(privateKeyEncoded);
		return signer.sign(digest.doFinal());
	}

	@Override
	protected boolean engineVerify(byte[] bytes) {
		// Verification loads the public key through update rather than initialize, then checks the
		// given signature bytes against the finished hash.
		signer.update(publicKeyEncoded);
		return signer.verify(digest.doFinal(),bytes);
	}
}
