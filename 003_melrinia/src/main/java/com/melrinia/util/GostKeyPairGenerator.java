/*
 * Adapts a SignEngine2 key generator to the KeyPairGenerator API under the name GOST. The
 * constructor and each initialize call draw 32 random bytes and pass them, with sign parameters,
 * to initKeys, which fetches a fresh engine from CryptoFactory. generateKeyPair then prepares that
 * engine and wraps its outputs in a KeyPair.
 */
package com.melrinia.util;

import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.SignEngine2;
import com.melrinia.security.gepard.SignParam;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class GostKeyPairGenerator extends KeyPairGenerator{
	private SignEngine2 keyGenerator;

	/**
	 * The generator is ready to use without initialize, with default sign parameters and a seed
	 * from a new SecureRandom.
	 */
	public GostKeyPairGenerator(){
		super("GOST");
		byte[] keyGenSeed = new byte[32];
		new SecureRandom().nextBytes(keyGenSeed);
		initKeys(SignParam.getDefault(), keyGenSeed);
	}

	public void initialize(int keySize, SecureRandom random){
		byte[] keyGenSeed = new byte[32];
		random.nextBytes(keyGenSeed);
		initKeys(SignParam.getDefault(), keyGenSeed);
	}

	/**
	 * A null spec gives IllegalArgumentException, and any spec other than GostParamSpec gives
	 * InvalidAlgorithmParameterException; otherwise the spec's sign parameters are used.
	 */
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException{
		if (params == null)
			throw new IllegalArgumentException("Algorithm param can't be null");
		if (!(params instanceof GostParamSpec))
			throw new InvalidAlgorithmParameterException("Not instance of GOSTSignatureParam");
		GostParamSpec gostParams = (GostParamSpec) params;
        byte[] privateKey = new byte[32];
		random.nextBytes(privateKey);
        initKeys(gostParams.getSignParam(), privateKey);
    }

	private void initKeys(SignParam param, byte[] privateKey){
		CryptoFactory factory = CryptoFactory.getInstance();
		keyGenerator = factory.getKeyGenerator(param);
		keyGenerator.setKey(privateKey);
	}

	public KeyPair generateKeyPair(){
		keyGenerator.prepare();
		return new KeyPair(new GostPublicKey(keyGenerator.getSignature()),new GostPrivateKey(keyGenerator.getPublicKey()));
	}
}
