/*
 * Supplies the AGAVAC set of GOST engines. selfTest accepts the backend only when
 * AgavaC.canBeUsed() returns true, and each getter then returns a new engine built from the given
 * S-box or curve parameters.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.CurveParams;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.ui.SBox;

class AgavaCryptoFactory extends CryptoFactory {

	public AgavaCryptoFactory() {
	}

	protected void selfTest() throws DefectiveCryptoFactoryException {
		// A Throwable from the probe becomes a DefectiveCryptoFactoryException carrying it as the
		// cause; a false result throws one without a cause.
		try {
			if (AgavaC.canBeUsed())
				return;
		}
		catch (Throwable th) {
			throw new DefectiveCryptoFactoryException("agava", th);
		}
		throw new DefectiveCryptoFactoryException("agava");
	}

	public String getName() {
		return "AGAVAC";
	}

	public GostCipherMode getCipherECB(SBox sbox) {
		return new Gost28147EcbCipher(sbox);
	}

	public GostCipherMode getCipherOFB(SBox sbox) {
		return new GostGammaCipher4(sbox);
	}

	public GostCipherMode getCipherCFB(SBox sbox) {
		return new GostGammaCipher3(sbox);
	}

	public MessageDigestBase getMacEngine(SBox sbox) {
		return new GostMac3(sbox);
	}

	public GostHash getDigestEngine(SBox sbox) {
		return new ReversingDigest(sbox);
	}

	public GostKeyHandler getKeyGenerator() {
		// The default generator goes through the GOST3410ECParams overload with DEFAULT_1, so the
		// CurveParams overload is not reached from here.
		return createKeyGenerator(GOST3410ECParams.DEFAULT_1);
	}

	protected GostKeyHandler createKeyGenerator(CurveParams curveParams) {
		return new CurveKeyGenerator(curveParams);
	}

	protected GostKeyHandler createKeyGenerator(GOST3410ECParams curveParams) {
		return new GostKeyPairWrapper(curveParams);
	}

	public GostSignerBase getSignEngine() {
		return new GostSignature2();
	}

	public GostSignerBase getECSignEngine() {
		return new GostSignature();
	}

	public RandomSource getRndGenerator() {
		return new AgavaRandom();
	}
}
