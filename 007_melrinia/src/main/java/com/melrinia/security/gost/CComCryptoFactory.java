/*
 * Chooses between two families of GOST engines by library version. selfTest probes availability
 * and records in isNotVersion32 whether the version string lacks "3.2", and each version-sensitive
 * getter branches on that flag. Because the flag starts false, getters called before selfTest
 * return the 3.2 variants. It also adds GOST 2012 digest, key-generator and signer entry points
 * that the other factories shown do not have.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;
import com.melrinia.ui.CurveParams;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.GOST3410ECParams;

class CComCryptoFactory extends CryptoFactory {
	/**
	 * True when the library version does not contain "3.2"; only selfTest writes it.
	 */
	boolean isNotVersion32 = false;

	public CComCryptoFactory() {
		// nothing to do
	}

	protected void selfTest() throws DefectiveCryptoFactoryException {
		try {
			if (CryptoCom.canBeUsed()) {
				// This is a substring test: "3.2.1" sets the flag false, while "3.3" sets it true.
				isNotVersion32 = CryptoCom.getVersion().indexOf("3.2") == -1;
				return;
			}
		}
		catch (Throwable th) {
			throw new DefectiveCryptoFactoryException("ccom33", th);
		}
		throw new DefectiveCryptoFactoryException("ccom33");
	}

	public String getName() {
		// The name embeds the live version string, e.g. "CRYPTO-COM 3.3".
		return "CRYPTO-COM " + CryptoCom.getVersion();
	}

	public GostCipherMode getCipherECB(SBox sbox) {
		if (isNotVersion32)
			return new GostCipher(sbox);
		else
			return new GostEcbCipher(sbox);
	}

	public GostCipherMode getCipherOFB(SBox sbox) {
		if (isNotVersion32)
			return new GostCipherAdapter(sbox);
		else
			return new GostECipher(sbox);
	}

	public GostCipherMode getCipherCFB(SBox sbox) {
		if (isNotVersion32)
			return new Gost28147Cipher(sbox);
		else
			return new GostIvCipher(sbox);
	}

	public MessageDigestBase getMacEngine(SBox sbox) {
		if (isNotVersion32)
			return new GostHashAdapter(sbox);
		else
			return new GostMac(sbox);
	}

	public GostHash getDigestEngine(SBox sbox) {
		// The digest takes the version flag as a constructor argument instead of switching to
		// another class.
		return new GostHash2(sbox, isNotVersion32);
	}

	public GostHash getDigestEngine2012(int digestSize) {
		return new Gost2012Digest(digestSize);
	}

	public GostKeyHandler getKeyGenerator() {
		return createKeyGenerator(GOST3410ECParams.DEFAULT_1);
	}

	protected GostKeyHandler createKeyGenerator(CurveParams curveParams) {
		// Key generation from CurveParams is rejected with IllegalArgumentException, so only the
		// GOST3410ECParams and GOST3410ECParams2012 overloads yield generators.
		throw new IllegalArgumentException("Not supported");
	}

	protected GostKeyHandler createKeyGenerator(GOST3410ECParams curveParams) {
		return new GostKeyPairGenerator4(curveParams);
	}
	
	protected GostKeyHandler createKeyGenerator(GOST3410ECParams2012 domainSource) {
		return new CurveDomainKeyGenerator(domainSource);
	}

	public GostSignerBase getSignEngine() {
		if (isNotVersion32)
			return new GostSignature2();
		else
			return new GostSignatureSigner();
	}

	public GostSignerBase getECSignEngine2012() {
		return new GostSignature2012();
	}
	
	public GostSignerBase getECSignEngine() {
		return new GostSigner();
	}

	public RandomSource getRndGenerator() {
		return new GostRandomGenerator();
	}
}
