/*
 * Key generator whose private key stays on the card. The parameter-set name is fixed when the
 * generator is built, and init mixes optional bytes into a running digest. generate adds 32 fresh
 * random bytes, finishes the digest, and passes the result to the card driver along with a new key
 * file id. The card returns the public point, which is split into X and Y according to the
 * parameter type. The private key object holds only the device URL, the parameters and the key
 * file id.
 */
package com.melrinia.security.scard;

import com.melrinia.security.AlgParamSpec;
import com.melrinia.security.OIDS;
import com.melrinia.security.PrivateKey;
import com.melrinia.security.PublicKey;
import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.Digest;
import com.melrinia.security.GOST3410ECParamsWrapper;
import com.melrinia.security.GOST3410ECParamsWrapper2012;
import com.melrinia.security.GOST3410ECPublicKeyWrapper;
import com.melrinia.security.GOST3410ECPublicKeyWrapper2012;
import com.melrinia.security.KeyGen;
import com.melrinia.security.RndGen;
import com.melrinia.security.icrypto.StandardCryptoCombine;

import java.net.URL;

final class SmartCardKeyGenerator extends KeyGen
{
	private URL deviceUrl;
	private String paramName;
	private MultiSoftGOST3410ECPrivateKey privateKey;
	private PublicKey publicKey;

	/**
	 * Bytes from init and from generate accumulate in this digest until doFinal in generate.
	 */
	private Digest hashEngine =
			new StandardCryptoCombine().getDigestEngine(GOST28147CipherParams.DEFAULT_1);

	public SmartCardKeyGenerator(SmartCardCryptoProvider p, String paramName) {
		super(p);
		deviceUrl = p.getDeviceURL();
		hashEngine.init(new byte[32]);
		this.paramName = paramName;
	}

	/**
	 * Can be called more than once, and every call adds to the digest. A null argument adds
	 * nothing.
	 */
	@Override
	public final void init(byte[] paramSpec) {
		if (paramSpec != null) {
			hashEngine.update(paramSpec);
		}
	}

	@Override
	public final void generate() {
		// Both keys are cleared first, so after a failed generate the getters throw "not
		// generated".
		privateKey = null;
		publicKey = null;

		if (paramName == null) {
			throw new IllegalStateException("illegal params");
		}

		MultiSoftToolkit driver = MultiSoftToolkit.getInstance(deviceUrl);
		int keyFileId = driver.getNextKeyFileId();
		RndGen random = new StandardCryptoCombine().getRndGenerator();
		byte[] externalRandom = new byte[32];
		random.nextBytes(externalRandom);
		hashEngine.update(externalRandom);
		// The finished digest is the block sent to the card along with the key file id and the
		// parameter name.
		byte[] privateBlock = hashEngine.doFinal();

		byte[] publicBlock = driver.generateKeyPair(keyFileId, paramName, privateBlock);

		AlgParamSpec params = OIDS.getParamsByName(paramName);
		// Holds the key file id, not key material.
		this.privateKey = new MultiSoftGOST3410ECPrivateKey(deviceUrl, params, keyFileId, true);
		this.publicKey = decodePublicKey(publicBlock, params);
	}

	@Override
	public final PrivateKey getPrivate() {
		if (privateKey == null) {
			throw new IllegalStateException("not generated");
		}
		return privateKey;
	}

	@Override
	public final PublicKey getPublic() {
		if (publicKey == null) {
			throw new IllegalStateException("not generated");
		}
		return publicKey;
	}

	/**
	 * For GOST3410ECParamsWrapper the block holds a 32-byte X followed by a 32-byte Y. For the
	 * 2012 type each coordinate is NBits/8 bytes; with 512 bits, that is a 64-byte X and a 64-byte
	 * Y taken from 128 bytes. Any other type throws IllegalArgumentException, and null params
	 * throws NullPointerException at getOID.
	 */
	private PublicKey decodePublicKey(byte[] publicBlock, AlgParamSpec params) {
		if (params instanceof GOST3410ECParamsWrapper) {
			GOST3410ECParamsWrapper p = (GOST3410ECParamsWrapper) params;
			byte[] xy = publicBlock;
			byte[] x = new byte[32];
			byte[] y = new byte[32];
			System.arraycopy(xy, 0, x, 0, 32);
			System.arraycopy(xy, 32, y, 0, 32);
			return new GOST3410ECPublicKeyWrapper(p.getParams(), x, y);
		} else if (params instanceof GOST3410ECParamsWrapper2012) {
			GOST3410ECParamsWrapper2012 p = (GOST3410ECParamsWrapper2012) params;
			byte[] xy = publicBlock;
			byte[] x = new byte[p.getNBits() / 8];
			byte[] y = new byte[p.getNBits() / 8];
			System.arraycopy(xy, 0, x, 0, p.getNBits() / 8);
			System.arraycopy(xy, p.getNBits() / 8, y, 0, p.getNBits() / 8);
			return new GOST3410ECPublicKeyWrapper2012(p.getParams(), x, y);
		}
		throw new IllegalArgumentException("unknown params: " + params.getOID());
	}

	@Override
	public final PublicKey getPublic(PrivateKey privateKey) {
		if (!(privateKey instanceof MultiSoftGOST3410ECPrivateKey)) {
			throw new IllegalArgumentException("not MultiSoftGOST3410ECPrivateKey: "
					+ privateKey);
		}
		MultiSoftGOST3410ECPrivateKey key = (MultiSoftGOST3410ECPrivateKey) privateKey;
		MultiSoftToolkit driver = MultiSoftToolkit.getInstance(deviceUrl);
		// The public key is read again from the card by the key's external id, rather than kept
		// from generate.
		return decodePublicKey(driver.getPublicKey(key.getExternalId()),
				privateKey.getAlgParams());
	}

}
