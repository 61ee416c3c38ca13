package com.melrinia.security.gost.server;

import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.GOST3410ECParamsWrapper2012;
import com.melrinia.security.GOST3410ECPublicKeyWrapper2012;
import com.melrinia.security.provider.KeyPairCrypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Generates GOST3410EC keys.
 */
public class GOST3410ECKeyPairGenerator2012 extends KeyPairGenerator {

	private KeyPairCrypto keyGen;
	
	public GOST3410ECKeyPairGenerator2012() {
		super("GOST R 34.10-2012");
		// The constructor self-initializes with defaults, so generateKeyPair works without an
		// explicit initialize call.
		initialize(0, null);
	}
	
	@Override
	public void initialize(int keysize, SecureRandom random) {
		// keysize is ignored; the parameter set is always fixed by the OID below.
		if (random == null)
			random = new SecureRandom();
		// The 32 random bytes seed the key generator.
		final byte[] init = new byte[32];
		random.nextBytes(init);
		initKeyGen(new GOST3410ECParamsWrapper2012("1.2.643.7.1.2.1.2.1"), init);
	}

	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		if (params == null)
			throw new IllegalArgumentException("Algorithm param can't be null");
		
		if (!(params instanceof GOST3410ECParamsWrapper2012))
			throw new InvalidAlgorithmParameterException("Not instance of GOST3410ECSignatureParam2012");
				
		GOST3410ECParamsWrapper2012 ecParams = (GOST3410ECParamsWrapper2012) params;
		final byte[] init = new byte[32];
		// Unlike the other overload, a null random is not replaced, so it throws
		// NullPointerException here.
		random.nextBytes(init);
		initKeyGen(ecParams, init);
	}

	private void initKeyGen(GOST3410ECParamsWrapper2012 ecParams, byte[] init) {
		// Each initialize call replaces the generator, discarding any earlier state.
		keyGen = CryptoFactory.getFaultlessInstance().getKeyGenerator(ecParams);
		keyGen.init(init);
	}

	
	@Override
	public KeyPair generateKeyPair() {
		// generate must run before getPublic and getPrivate so that the pair reflects fresh keys.
		keyGen.generate();
		return new KeyPair(new GOST3410ECPublicKey2012((GOST3410ECPublicKeyWrapper2012) keyGen.getPublic()), 
				new GOST3410ECPrivateKey2012(keyGen.getPrivate()));
	}
	
}
