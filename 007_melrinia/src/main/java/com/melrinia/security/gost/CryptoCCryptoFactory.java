/*
 * Makes the CRYPTOC engines available once two native libraries load through Utils.loadLibrary.
 * After selfTest passes, each getter returns a new GOST engine for the given S-box or curve
 * parameters.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;
import com.melrinia.ui.CurveParams;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.jni.Utils;

class CryptoCCryptoFactory extends CryptoFactory {

	protected void selfTest() throws DefectiveCryptoFactoryException {
		try {
			// "bjnidisp" loads before "crypto-c". There is no boolean probe here, so selfTest
			// passes whenever both calls return, and any Throwable is wrapped with code "crc".
			Utils.loadLibrary("bjnidisp");
			Utils.loadLibrary("crypto-c");
		}
		catch (Throwable th) {
			throw new DefectiveCryptoFactoryException("crc", th);
		}
	}

	public String getName() {
		return "CRYPTOC";
	}

	public GostCipherMode getCipherECB(SBox sbox) {
		return new Gost28147BlockCipher(sbox);
	}

	public GostCipherMode getCipherOFB(SBox sbox) {
		return new GostGammaCipher2(sbox);
	}

	public GostCipherMode getCipherCFB(SBox sbox) {
		return new Gost28147OfbCipher(sbox);
	}

	public MessageDigestBase getMacEngine(SBox sbox) {
		return new Gost28147Mac(sbox);
	}

	public GostHash getDigestEngine(SBox sbox) {
		return new ReversingDigest(sbox);
	}

	public GostKeyHandler getKeyGenerator() {
		// Uses the GOST3410ECParams overload with DEFAULT_1; the CurveParams overload builds a
		// different generator class and is not reached from here.
		return createKeyGenerator(GOST3410ECParams.DEFAULT_1);
	}

	protected GostKeyHandler createKeyGenerator(CurveParams curveParams) {
		return new Gost94KeyPairGenerator(curveParams);
	}

	protected GostKeyHandler createKeyGenerator(GOST3410ECParams curveParams) {
		return new Gost2001KeyPairGenerator(curveParams);
	}

	public GostSignerBase getSignEngine() {
		return new Gost3410Signer();
	}

	public GostSignerBase getECSignEngine() {
		return new CryptoProGostSigner();
	}

	public RandomSource getRndGenerator() {
		return new PrngSecureRandom();
	}
}
