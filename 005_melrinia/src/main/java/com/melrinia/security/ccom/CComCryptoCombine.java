/*
 * Picks one Crypto-COM provider variant when the class loads, based on the version string from
 * CryptoCom. It then acts as a factory for cipher, MAC, digest, key-generation, signature and
 * random engines. Each factory method compares the numeric version with the constants below. When
 * the version is outside the allowed range, it throws CryptoException naming the algorithm, so the
 * allowed set matches the isSupported table of the matching CComCryptoProvider variant.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.provider.AbstractCryptoFactory;
import com.melrinia.security.provider.CryptoEngine;
import com.melrinia.security.provider.CryptoException;
import com.melrinia.security.provider.DigestBase;
import com.melrinia.security.provider.GostAlgorithm;
import com.melrinia.security.provider.GostCipher;
import com.melrinia.security.provider.KeyPairCrypto;
import com.melrinia.security.provider.SecureRandomBase;
import com.melrinia.security.provider.SignatureEngine;

public class CComCryptoCombine extends AbstractCryptoFactory {
	/**
	 * Each code is the dotted version with the dots removed, so "3.3.4" becomes 334. This keeps
	 * the codes in release order, which the < and > checks below depend on.
	 */
	public final static int V3_2=320;
	public final static int V3_3=330;
	public final static int V3_3_4=334;
	public final static int V3_4=340;
	public final static int V3_4_1=341;
	public final static int UNKNOWN_VERSION=-1;

	private static final String version = CryptoCom.getVersion();

	/**
	 * Set only by the static initializer. It is shared by every instance and read by
	 * CComCryptoProvider.getInstance.
	 */
	static CComCryptoProvider provider2;

	static private int intVersion;

	static{
		// An unrecognised version makes class initialization fail, after which neither this class
		// nor CComCryptoProvider.getInstance can supply a provider.
		switch(version){
			case("3.2"):
				provider2 = new CComCryptoProvider.V3_2();
				intVersion=320;
				break;
			case("3.3"):
				provider2 = new CComCryptoProvider.V3_3();
				intVersion=330;
				break;
			case("3.3.4"):
				provider2 = new CComCryptoProvider.V3_3_4();
				intVersion=334;
				break;
			case("3.4"):
				provider2 = new CComCryptoProvider.V3_4();
				intVersion=340;
				break;
			case("3.4.1"):
				provider2 = new CComCryptoProvider.V3_4_1();
				intVersion=341;
				break;
			default:
				provider2 = null;
				intVersion=UNKNOWN_VERSION;
				throw new RuntimeException("Unknown Crypto-COM version: "+version);
		}
	}

	public CComCryptoCombine() {
		// Every factory is bound to the single provider chosen at load time.
		super(provider2);
	}

	public int getIntVersion(){
		return intVersion;
	}

	@Override
	public GostCipher getCipherECB(GOST28147CipherParams key) throws CryptoException {
		// Only 3.2 (320) passes; for example, 3.3 gives 330 > 320 and the call throws.
		if (intVersion > V3_2)
			throw new CryptoException(GostAlgorithm.CipherECB);
		return new GostEcbCipher(key);
	}

	@Override
	public GostCipher getCipherOFB(GOST28147CipherParams key) throws CryptoException {
		if (intVersion > V3_2)
			throw new CryptoException(GostAlgorithm.CipherOFB);
		return new GostGammaCipher(key);
	}

	@Override
	public GostCipher getCipherCFB(GOST28147CipherParams key) throws CryptoException {
		if (intVersion > V3_2)
			throw new CryptoException(GostAlgorithm.CipherCFB);
		return new GostCfbCipher(key);
	}

	@Override
	public CryptoEngine getMacEngine(GOST28147CipherParams key) throws CryptoException {
		if (intVersion > V3_2)
			throw new CryptoException(GostAlgorithm.Mac);
		return new CComGost28147Mac(key);
	}

	@Override
	public DigestBase getDigestEngine(GOST28147CipherParams key) {
		// There is no version check here; the hash engine is built for every version, and the
		// boolean says whether the version is newer than 3.2.
		return new CComGostHashKeyed(key,intVersion>V3_2);
	}
	
	@Override
	public DigestBase getDigestEngine2012(int size) throws CryptoException{
		// Streebog needs 3.3.4 or later, so 3.3 (330 < 334) throws.
		if (intVersion<V3_3_4)
			throw new CryptoException(GostAlgorithm.Digest2012);
			
		return new CComStreebog(size);
	}

	@Override
	protected KeyPairCrypto createKeyGenerator1994(GOST3410Params params) throws CryptoException{
		if (intVersion > V3_2)
			throw new CryptoException(GostAlgorithm.KeyGen1994);
		return new CComGost3410_94KeyPairGenerator(params);
	}

	@Override
	protected KeyPairCrypto createKeyGenerator2001(GOST3410ECParams params) throws CryptoException{
		// Only versions above 3.4 are refused, which means only 3.4.1 (341).
		if (intVersion > V3_4)
			throw new CryptoException(GostAlgorithm.KeyGen2001);
		return new CComGost3410KeyPairGenerator(params);
	}

	@Override
	protected KeyPairCrypto createKeyGenerator2012(GOST3410ECParams2012 params) throws CryptoException{
		if (intVersion<V3_3_4)
			throw new CryptoException(GostAlgorithm.KeyGen2012);

		return new CComGost3410_2012KeyPairGenerator(params);
	}

	@Override
	protected SignatureEngine createSignEngine1994() throws CryptoException{
		if (intVersion > V3_2)
			throw new CryptoException(GostAlgorithm.Sign1994);
		return new CComGost3410_94Signature();
	}

	@Override
	protected SignatureEngine createSignEngine2001(){
		// There is no version check, which matches Sign2001 being true in every provider variant.
		return new CComGost3410Signature();
	}

	@Override
	protected SignatureEngine createSignEngine2012() throws CryptoException {
		if (intVersion<V3_3_4)
			throw new CryptoException(GostAlgorithm.Sign2012);

		return new CComGost3410_2012Signature();
	}

	@Override
	public SecureRandomBase getRndGenerator() {
		return new CComRandomGenerator();
	}
}
