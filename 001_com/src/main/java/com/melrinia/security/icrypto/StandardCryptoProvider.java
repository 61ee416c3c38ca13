/*
 * Single provider instance, identified as std, that reports which GOST mechanisms it implements
 * and creates the combine that builds the engines.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.CryptoCombine;
import com.melrinia.security.CryptoProvider;
import com.melrinia.security.provider.GostAlgorithm;

public class StandardCryptoProvider extends CryptoProvider {

	public static final String ID = "std";
	public static final String NAME = "\"iCrypto\"";

	/**
	 * Created eagerly at class load; ID and NAME are compile-time constants, so they are already
	 * set when this constructor runs.
	 */
	static final StandardCryptoProvider instance = new StandardCryptoProvider();

	private StandardCryptoProvider() {
		super(ID, NAME);
	}

	public static StandardCryptoProvider getInstance() {
		return instance;
	}

	@Override
	public boolean isSupported(GostAlgorithm mechanism) {
		switch (mechanism) {
			case CipherECB:
			case CipherOFB:
			case CipherCFB:
			case Mac:
			case Digest1994:
			case Digest2012:
			case KeyGen1994:
			case KeyGen2001:
			case KeyGen2012:
			case Sign1994:
			case Sign2001:
			case Sign2012:
			case RndGen:
				return true;
			default:
				return false;
		}
	}

	@Override
	public CryptoCombine createCryptoCombine() {
		// Each call returns a new combine; nothing is cached here.
		return new StandardCryptoCombine();
	}

}
