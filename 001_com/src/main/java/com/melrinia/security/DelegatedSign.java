/*
 * Routes signing and verification to a Sign engine found through CryptoFactory for the key's
 * parameter type, and records in state whether the object is in signing or verifying mode. The
 * constructor picks a default engine, each init call replaces it with one chosen for the key, and
 * sign or verify forward to it only in the matching mode.
 */
package com.melrinia.security;

import com.melrinia.security.provider.CryptoException;
import com.melrinia.security.provider.GostAlgorithm;
import com.melrinia.security.ccom.CComGOST3410PrivateKey;
import com.melrinia.security.scard.MultiSoftGOST3410ECPrivateKey;
import com.melrinia.security.scard.SmartCardCryptoProvider;

/**
 * Base wrapper class for unimplemented sign engine delegation.
 */
public class DelegatedSign extends Sign {

	/**
	 * Mode values held in state; it stays UNINITIALIZED until an init call completes.
	 */
	protected static final int UNINITIALIZED = 0;
	protected static final int SIGN = 1;
	protected static final int VERIFY = 2;

	protected int state;
	protected Sign signEngine;

	DelegatedSign(AlgParamSpec paramsSpec) throws CryptoException {
		// Sign needs a non-null provider before any engine is known, so the Null provider fills in
		// until the engine's provider replaces it below.
		super(CryptoProvider.Null.INSTANCE);

		CryptoFactory cf = CryptoFactory.getInstance();
		GostAlgorithm mech = CryptoFactory.signMechanism(paramsSpec);
		CryptoCombine cc = cf.findCombine(mech);
		signEngine = cc.getSignEngine(paramsSpec);
		provider = signEngine.provider;
		state = UNINITIALIZED;
	}
	
	@Override
	public void initSign(PrivateKey key) {
		CryptoFactory cf = CryptoFactory.getInstance();
		AlgParamSpec paramsSpec = key.getAlgParams();
		GostAlgorithm mech = CryptoFactory.signMechanism(paramsSpec);
		try {
			CryptoCombine cc;
			// The key class decides the combine: CCom keys are limited to the three COM crypto
			// types, MultiSoft keys use the smart-card provider at their ksURL, and any other key
			// uses STANDARD.
			if (key instanceof CComGOST3410PrivateKey) {
				cc = cf.findCombineByTypes(mech,
						CryptoFactory.CryptoType.CRYPTO_COM,
						CryptoFactory.CryptoType.CRYPTO_COM33,
						CryptoFactory.CryptoType.CRYPTO_COM34);
			}
			else if (key instanceof MultiSoftGOST3410ECPrivateKey) {
				String ksUrl = ((MultiSoftGOST3410ECPrivateKey)key).getKsURL(); 
				cc = SmartCardCryptoProvider.getInstance(ksUrl)
						.createCryptoCombine();
			}
			else
				cc = cf.findCombineByTypes(mech, CryptoFactory.CryptoType.STANDARD);

			signEngine = cc.getSignEngine(paramsSpec);
		}
		catch (CryptoException | FaultyCryptoException ex) {
			throw new RuntimeException(ex);
		}

		signEngine.initSign(key);
		// The provider is taken from the engine only after it has accepted the key.
		provider = signEngine.provider;
		state = SIGN;
	}

	@Override
	public byte[] sign(byte[] hash) {
		if (state != SIGN)
			throw new IllegalStateException("not in signing mode");
		return signEngine.sign(hash);
	}

	@Override
	public void initVerify(PublicKey key) {
		CryptoFactory cf = CryptoFactory.getInstance();
		AlgParamSpec paramsSpec = key.getAlgParams();
		GostAlgorithm mech = CryptoFactory.signMechanism(paramsSpec);
		try {
			// Verification is not restricted by key class; whichever combine findCombine returns
			// for the mechanism is used.
			CryptoCombine cc = cf.findCombine(mech);
			signEngine = cc.getSignEngine(paramsSpec);
		}
		catch (CryptoException ex) {
			throw new RuntimeException(ex);
		}

		signEngine.initVerify(key);
		state = VERIFY;
	}

	@Override
	public boolean verify(byte[] hash, byte[] signature) {
		if (state != VERIFY)
			throw new IllegalStateException("not in verifying mode");
		return signEngine.verify(hash, signature);
	}
}
