/*
 * Covers GOST R 34.10-1994 key pairs over the same native interface, but every path throws
 * RuntimeException. The constructor binds nine CFunc handles to the 1994 routines in "crypto-c"
 * and then throws, so construction never completes and no instance can be obtained. Each
 * overridden method also throws, with the operation named in the message.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.CurveParams;
import com.melrinia.jni.CFunc;
import com.melrinia.jni.CMalloc;
import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;

import java.math.BigInteger;

final class Gost94KeyPairGenerator extends GostKeyHandler {
	private CFunc clearFunc;
	private CFunc setParmsFunc;
	private CFunc clearSecretKeyFunc;
	private CFunc genSecretKeyFunc;
	private CFunc getSecretKeyFunc;
	private CFunc setSecretKeyFunc;
	private CFunc clearPublicKeyFunc;
	private CFunc genPublicKeyFunc;
	private CFunc getPublicKeyFunc;

	private CMalloc context;
	private CMalloc parmsBuffer;

	private CurveParams params = null;
	private GostKeyBase privateKey;
	private PublicKey publicKey;
	private BigInteger order = null;

	/**
	 * unsupported
	 */
	public Gost94KeyPairGenerator(CurveParams params) {
		super();
		this.clearFunc = new CFunc("crypto-c", "CrypC_LR34_10_1994_clear");
		this.setParmsFunc = new CFunc("crypto-c", "CrypC_LR34_10_1994_set_parms");
		this.clearSecretKeyFunc = new CFunc("crypto-c", "CrypC_LR34_10_1994_clear_secret_key");
		this.genSecretKeyFunc = new CFunc("crypto-c", "CrypC_LR34_10_1994_gen_secret_key");
		this.getSecretKeyFunc = new CFunc("crypto-c", "CrypC_LR34_10_1994_get_secret_key");
		this.setSecretKeyFunc = new CFunc("crypto-c", "CrypC_LR34_10_1994_set_secret_key");
		this.clearPublicKeyFunc = new CFunc("crypto-c", "CrypC_LR34_10_1994_clear_public_key");
		this.genPublicKeyFunc = new CFunc("crypto-c", "CrypC_LR34_10_1994_gen_public_key");
		this.getPublicKeyFunc = new CFunc("crypto-c", "CrypC_LR34_10_1994_get_public_key");
		// This throw comes after the handles are bound, so any failure inside a CFunc constructor
		// surfaces first, with its own exception.
		throw new RuntimeException("operation not supported: gost3410-initkeygen");
	}

	/**
	 * unsupported
	 */
	@Override
	public void setEntropy(byte[] array) {
		throw new RuntimeException("operation not supported: gost3410-initkeygen");
	}

	/**
	 * unsupported
	 */
	@Override
	public void wipe() {
		// The message names the generate operation rather than wipe.
		throw new RuntimeException("operation not supported: gost3410-generate");
	}

	/**
	 * unsupported
	 */
	@Override
	public GostKeyBase getPrivateKey() {
		throw new RuntimeException("operation not supported: gost3410-getPrivate");
	}

	/**
	 * unsupported
	 */
	@Override
	public PublicKey getPublicKey() {
		throw new RuntimeException("operation not supported: gost3410-getPublic");
	}

	/**
	 * unsupported
	 */
	@Override
	public PublicKey derivePublicKey(GostKeyBase privateKeyParam) {
		// The message repeats the one from getPublicKey, so a caller cannot tell the two failures
		// apart by message alone.
		throw new RuntimeException("operation not supported: gost3410-getPublic");
	}

}
