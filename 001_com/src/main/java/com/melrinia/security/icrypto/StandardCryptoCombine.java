/*
 * Factory that answers each engine request with a new instance of this package's matching class,
 * so callers never share engine state. Every engine it builds is tied to the
 * StandardCryptoProvider singleton. Key generators are picked by overloading on the parameter
 * type, which is resolved at compile time. As a result, 1994 parameters, elliptic-curve parameters
 * and 2012 elliptic-curve parameters each get their own class.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.Cipher;
import com.melrinia.security.CryptoCombine;
import com.melrinia.security.Digest;
import com.melrinia.security.KeyGen;
import com.melrinia.security.Mac;
import com.melrinia.security.RndGen;
import com.melrinia.security.Sign;

public class StandardCryptoCombine extends CryptoCombine {
	public StandardCryptoCombine() {
		super(StandardCryptoProvider.getInstance());
	}

	@Override
	public Cipher getCipherECB(GOST28147CipherParams params) {
		return new EcbCipher(params);
	}

	@Override
	public Cipher getCipherOFB(GOST28147CipherParams params) {
		// The OFB request is answered with the counter-mode CtrCipher.
		return new CtrCipher(params);
	}

	@Override
	public Cipher getCipherCFB(GOST28147CipherParams params) {
		return new CfbCipher(params);
	}

	@Override
	public Mac getMacEngine(GOST28147CipherParams params) {
		return new MacEngine(params);
	}

	@Override
	public Digest getDigestEngine(GOST28147CipherParams params) {
		return new Gost94Digest(params);
	}

	@Override
	public Digest getDigestEngine2012(int outputLen) {
		// The output length is in bytes; any value other than 32 or 64 makes the Gost2012Digest
		// constructor throw.
		return new Gost2012Digest(outputLen);
	}

	@Override
	protected KeyGen getKeyGenerator(GOST3410Params params) {
		return new KeyGen1994(params);
	}

	@Override
	protected KeyGen getKeyGenerator(GOST3410ECParams params) {
		return new EcKeyGen(params);
	}

	@Override
	protected KeyGen getKeyGenerator(GOST3410ECParams2012 params) {
		return new EcKeyGen2012(params);
	}

	@Override
	protected Sign getSignEngine() {
		return new SignEngine();
	}

	@Override
	protected Sign getECSignEngine() {
		return new EcSignEngine();
	}

	@Override
	protected Sign getECSignEngine2012() {
		return new EcSignEngine2012();
	}

	@Override
	public RndGen getRndGenerator() {
		return new RndGenerator();
	}

}
