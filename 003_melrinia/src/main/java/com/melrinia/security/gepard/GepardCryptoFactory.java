/*
 * Maps the CryptoFactory interface onto the Gepard 2.0 classes: each method returns a new engine
 * built from the given parameters, and DSTU4145ECSignParams.DEFAULT_7 is reported as the default
 * signing setting.
 */
package com.melrinia.security.gepard;

/**
 * Cryptocore interface for Gepard 2.0.
 */
class GepardCryptoFactory extends CryptoFactory {

	private static final String GEPARD_NAME = "Gepard 2.0";

	/**
	 * Default constructor.
	 */
	public GepardCryptoFactory() {
		super();
	}

	@Override
	public String getName() {
		return GEPARD_NAME;
	}

	@Override
	public SignParamsSpec getSignParamSpec() {
		return DSTU4145ECSignParams.DEFAULT_7;
	}

	@Override
	public Cipher getCipherECB(CipherParam param) {
		return new GostCipher2(param);
	}

	@Override
	public Cipher getCipherOFB(CipherParam param) {
		return new GostCipherEngine(param);
	}

	@Override
	public Cipher getCipherCFB(CipherParam param) {
		return new GostCipher3(param);
	}

	@Override
	public Mac getMacEngine(CipherParam spec) {
		return new SBoxMac(spec);
	}

	@Override
	public Digest getDigestEngine(DigestParamsSpec spec) {
		return new HashEngineDigest(spec);
	}

	/**
	 * The two createKeyGenerator overloads, like the two createSignEngine ones, are chosen at
	 * compile time by the declared type of spec: SignParam yields the GOST engines,
	 * DSTU4145ECSignParams the DSTU 4145 ones.
	 */
	@Override
	protected SignEngine2 createKeyGenerator(SignParam spec) {
		return new GostSignature(spec);
	}

	@Override
	protected SignEngine2 createKeyGenerator(DSTU4145ECSignParams spec) {
		return new Dstu4145EcSigner(spec);
	}

	@Override
	protected SignVerifier createSignEngine(SignParam spec) {
		return new GostSigner(spec);
	}

	@Override
	protected SignVerifier createSignEngine(DSTU4145ECSignParams spec) {
		return new DSTU4145Signer(spec);
	}

	@Override
	public RndGen getRndGenerator() {
		return new SecureRandomGenerator();
	}

}
