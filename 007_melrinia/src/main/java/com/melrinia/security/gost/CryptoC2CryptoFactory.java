/*
 * Supplies the CRYPTOC2 set of GOST engines. selfTest accepts the backend only when
 * CryptoC2.canBeUsed() returns true, and each getter then returns a new engine for the given S-box
 * or curve parameters.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;
import com.melrinia.ui.CurveParams;
import com.melrinia.security.core.GOST3410ECParams;

class CryptoC2CryptoFactory extends CryptoFactory {

	public CryptoC2CryptoFactory() {
	}

	protected void selfTest() throws DefectiveCryptoFactoryException {
		try {
			if (CryptoC2.canBeUsed())
				return;
		}
		catch (Throwable th) {
			// Unlike the other factories shown, this one prints the probe's Throwable before
			// wrapping it, so the trace reaches the log even if the caller discards the exception.
			th.printStackTrace();
			throw new DefectiveCryptoFactoryException("crc2", th);
		}
		throw new DefectiveCryptoFactoryException("crc2");
	}

	public String getName() {
		return "CRYPTOC2";
	}

	public GostCipherMode getCipherECB(SBox sbox) {
		return new Gost28147Cipher2(sbox);
	}

	public GostCipherMode getCipherOFB(SBox sbox) {
		return new GostGammaCipher(sbox);
	}

	public GostCipherMode getCipherCFB(SBox sbox) {
		return new GostCfbCipher(sbox);
	}

	public MessageDigestBase getMacEngine(SBox sbox) {
		return new GostMac2(sbox);
	}

	public GostHash getDigestEngine(SBox sbox) {
		return new ReversingDigest(sbox);
	}

	public GostKeyHandler getKeyGenerator() {
		// The default goes through the GOST3410ECParams overload with DEFAULT_1; the CurveParams
		// overload builds a different generator class.
		return createKeyGenerator(GOST3410ECParams.DEFAULT_1);
	}

	protected GostKeyHandler createKeyGenerator(CurveParams curveParams) {
		return new CurveKeyGenerator(curveParams);
	}

	protected GostKeyHandler createKeyGenerator(GOST3410ECParams curveParams) {
		return new GostKeyPairGenerator(curveParams);
	}

	public GostSignerBase getSignEngine() {
		return new GostSignature2();
	}

	public GostSignerBase getECSignEngine() {
		return new GostEcSigner();
	}

	public RandomSource getRndGenerator() {
		return new CryptoRandom();
	}
}
