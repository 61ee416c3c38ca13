/*
 * Supplies the concrete cipher, MAC, digest, key-generation, signing and random engines for the
 * standard provider, creating a new instance on every call except getName. Which key generator is
 * built depends on the parameter type passed to createKeyGenerator.
 */
package com.melrinia.security.gost;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.ui.CurveParams;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.ui.SBox;

class STDCryptoFactory extends CryptoFactory {
	public STDCryptoFactory() {
	}

	/**
	 * Does nothing, so no engine check runs for this factory.
	 */
	@Override
	protected void selfTest() {
	}

	@Override
	public String getName() {
		return "STANDARD WITH 'GOST R 34.10-2001/GOST R 34.10-2012'";
	}

	@Override
	public GostCipherMode getCipherECB(SBox sbox) {
		return new GostCipher(sbox);
	}

	@Override
	public GostCipherMode getCipherOFB(SBox sbox) {
		return new GostCipherAdapter(sbox);
	}

	@Override
	public GostCipherMode getCipherCFB(SBox sbox) {
		return new Gost28147Cipher(sbox);
	}

	@Override
	public MessageDigestBase getMacEngine(SBox sbox) {
		return new GostHashAdapter(sbox);
	}

	@Override
	public GostHash getDigestEngine(SBox sbox) {
		return new ReversingDigest(sbox);
	}

	/**
	 * digestSize is passed straight to StreebogDigest with no check here.
	 */
	@Override
	public GostHash getDigestEngine2012(int digestSize) {
		return new StreebogDigest(digestSize);
	}

	/**
	 * Uses the parameter set named "id-tc26-gost-3410-12-512-paramSetA" when the caller gives
	 * none.
	 */
	@Override
	public GostKeyHandler getKeyGenerator() {
		return this.getKeyGenerator(com.melrinia.security.OIDS.getParamsByName("id-tc26-gost-3410-12-512-paramSetA"));
	}

	@Override
	protected GostKeyHandler createKeyGenerator(CurveParams args) {
		return new CurveKeyGenerator(args);
	}

	@Override
	protected GostKeyHandler createKeyGenerator(GOST3410ECParams args) {
		// GOST3410ECParams curves get GostKeyPairWrapper; the other two parameter types get their
		// own generators.
		return new GostKeyPairWrapper(args);
	}

	@Override
	protected GostKeyHandler createKeyGenerator(GOST3410ECParams2012 args) {
		return new DomainKeyGenerator(args);
	}

	@Override
	public GostSignerBase getSignEngine() {
		return new GostSignature2();
	}

	@Override
	public GostSignerBase getECSignEngine() {
		return new EcSignEngine();
	}

	@Override
	public GostSignerBase getECSignEngine2012() {
		return new Gost2012Signer();
	}

	@Override
	public RandomSource getRndGenerator() {
		return new PrngSecureRandom();
	}
}
