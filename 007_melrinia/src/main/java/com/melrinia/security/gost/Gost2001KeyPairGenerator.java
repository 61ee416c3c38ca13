/*
 * Generates GOST R 34.10-2001 key pairs and derives public keys by calling routines in the native
 * "crypto-c" library through CFunc handles. Both key paths share one native context. Each first
 * calls loadParams to reset the context and load the domain parameters, then generates or sets a
 * secret key, generates the public key and copies 64 coordinate bytes out of a temporary native
 * buffer. Temporary buffers are freed in finally blocks, while the context and parameter buffer
 * live as long as the object and are released in finalize. Every call rewrites the shared context,
 * so calls on one instance must not overlap.
 */
package com.melrinia.security.gost;

import com.melrinia.security.GostKeyBase;
import com.melrinia.ui.ByteUtils;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.jni.CFunc;
import com.melrinia.jni.CMalloc;
import com.melrinia.security.PublicKey;

import java.math.BigInteger;

final class Gost2001KeyPairGenerator extends GostKeyHandler {
	private CFunc clearFunc;
	private CFunc setParmsFunc;
	private CFunc clearSecretKeyFunc;
	private CFunc genSecretKeyFunc;
	private CFunc getSecretKeyFunc;
	private CFunc setSecretKeyFunc;
	private CFunc clearPublicKeyFunc;
	private CFunc genPublicKeyFunc;
	private CFunc getPublicKeyFunc;

	/**
	 * Native memory owned by this object, with sizes fixed by CryptoBuffers. It is passed to every
	 * native call and freed only in finalize.
	 */
	private CMalloc context;
	private CMalloc parmsBuffer;

	/**
	 * Domain used by wipe; derivePublicKey loads the domain of the given key instead.
	 */
	private GOST3410ECParams params = null;
	private GostKeyBase privateKey = null;
	private PublicKey publicKey = null;
	/**
	 * Group order q as an unsigned BigInteger, computed once; it is the exclusive upper bound for
	 * the secret scalar d.
	 */
	private BigInteger order = null;

	public Gost2001KeyPairGenerator(GOST3410ECParams params) {
		super();
		this.clearFunc = new CFunc("crypto-c", "CrypC_LR34_10_2001_clear");
		this.setParmsFunc = new CFunc("crypto-c", "CrypC_LR34_10_2001_set_parms");
		this.clearSecretKeyFunc = new CFunc("crypto-c", "CrypC_LR34_10_2001_clear_secret_key");
		this.genSecretKeyFunc = new CFunc("crypto-c", "CrypC_LR34_10_2001_gen_secret_key");
		this.getSecretKeyFunc = new CFunc("crypto-c", "CrypC_LR34_10_2001_get_secret_key");
		this.setSecretKeyFunc = new CFunc("crypto-c", "CrypC_LR34_10_2001_set_secret_key");
		this.clearPublicKeyFunc = new CFunc("crypto-c", "CrypC_LR34_10_2001_clear_public_key");
		this.genPublicKeyFunc = new CFunc("crypto-c", "CrypC_LR34_10_2001_gen_public_key");
		this.getPublicKeyFunc = new CFunc("crypto-c", "CrypC_LR34_10_2001_get_public_key");
		this.params = params;
		this.context = CryptoBuffers.allocateBuffer4413();
		this.parmsBuffer = CryptoBuffers.allocateBuffer748();
		// Signum 1 reads the bytes as unsigned big-endian, so a set top bit in q cannot make the
		// order negative.
		this.order = new BigInteger(1, params.getQ());
	}

	@Override
	public void setEntropy(byte[] seed) {
	}

	/**
	 * Reloads this.params, draws a secret key natively and stores the new pair in privateKey and
	 * publicKey, replacing any earlier pair; both getters throw until this has completed once.
	 */
	@Override
	public void wipe() {
		loadParams(this.params);

		CMalloc secretKey = null;
		CMalloc publicKey = null;
		CMalloc sizeBuffer = null;

		try {
			/* generate the secret key */
			secretKey = new CMalloc(32);
			publicKey = new CMalloc(100);
			sizeBuffer = new CMalloc(4);
			BigInteger d = null;
			// The loop repeats while d <= ByteUtils.ONE or d >= order, so a draw that reduces to d
			// = 0 is discarded and the native generator is called again.
			do {
				int result = genSecretKeyFunc.callInt(new Object[] { context });
				if (result != 0)
					throw new RuntimeException("CrypC_LR34_10_2001_gen_secret_key: " + result);
				result = getSecretKeyFunc.callInt(new Object[] { context, secretKey, sizeBuffer });
				if (result != 0)
					throw new RuntimeException("CrypC_LR34_10_2001_get_secret_key: " + result);
				byte[] dBytes = new byte[32];
				secretKey.copyOut(0, dBytes, 0, 32);
				// The 32 native bytes are read as unsigned big-endian and reduced modulo q, which
				// is the same value as this.order.
				d = new BigInteger(1, dBytes).mod(new BigInteger(1, params.getQ()));
			} while (d.compareTo(ByteUtils.ONE) != 1 || d.compareTo(this.order) != -1);
			// toByteArray gives the minimal two's-complement form, which can be shorter than 32
			// bytes or carry a leading zero byte; derivePublicKey pads key bytes with
			// ByteUtils.padTo before loading them.
			this.privateKey = new GostPrivateKey(this.params, d.toByteArray());

			/* generate public key */
			int result = genPublicKeyFunc.callInt(new Object[] { context });
			if (result != 0)
				throw new RuntimeException("CrypC_LR34_10_2001_gen_public_key: " + result);
			result = getPublicKeyFunc.callInt(new Object[] { context, publicKey, sizeBuffer });
			if (result != 0)
				throw new RuntimeException("CrypC_LR34_10_2001_get_public_key: " + result);

			/* marshal public key */
			byte[] x = new byte[32];
			// The native buffer holds x at offsets 0-31 and y at 32-63; the value written to
			// sizeBuffer is not read here.
			publicKey.copyOut(0, x, 0, 32);
			byte[] y = new byte[32];
			publicKey.copyOut(32, y, 0, 32);
			this.publicKey = new GostPublicKey(this.params, x, y);
		} finally {
			// Each check guards against an allocation that threw after earlier ones succeeded, so
			// only buffers that were allocated get freed.
			if (sizeBuffer != null)
				sizeBuffer.free();
			if (publicKey != null)
				publicKey.free();
			if (secretKey != null)
				secretKey.free();
		}
	}

	@Override
	public GostKeyBase getPrivateKey() {
		if (this.privateKey == null)
			throw new IllegalStateException("not generated");
		return this.privateKey;
	}

	@Override
	public PublicKey getPublicKey() {
		if (this.publicKey == null)
			throw new IllegalStateException("not generated");
		return this.publicKey;
	}

	/**
	 * Loads the key's own domain into the shared context and leaves the stored privateKey and
	 * publicKey fields untouched; anything other than a GostPrivateKey is rejected with
	 * IllegalArgumentException.
	 */
	@Override
	public PublicKey derivePublicKey(GostKeyBase privateKey) {
		if (!(privateKey instanceof GostPrivateKey))
			throw new IllegalArgumentException("not GOST3410ECPrivateKeyWrapper: " + privateKey);
		GostPrivateKey unwrappedPrivateKey = (GostPrivateKey) privateKey;
		GOST3410ECParams params = unwrappedPrivateKey.getDomain();
		loadParams(params);

		CMalloc secretKey = null;
		CMalloc publicKey = null;
		CMalloc sizeBuffer = null;

		try {
			/* init secret key */
			secretKey = new CMalloc(32);
			publicKey = new CMalloc(100);
			sizeBuffer = new CMalloc(4);
			byte[] d = unwrappedPrivateKey.getKeyBytes();
			// The native secretKey buffer is 32 bytes, so the key bytes are brought to that length
			// before copyIn.
			d = ByteUtils.padTo(d, 32);
			secretKey.copyIn(0, d, 0, d.length);
			int result = setSecretKeyFunc.callInt(new Object[] { context, secretKey });
			if (result != 0)
				throw new RuntimeException("CrypC_LR34_10_2001_set_secret_key: " + result);

			/* generate public key */
			result = genPublicKeyFunc.callInt(new Object[] { context });
			if (result != 0)
				throw new RuntimeException("CrypC_LR34_10_2001_gen_public_key: " + result);
			result = getPublicKeyFunc.callInt(new Object[] { context, publicKey, sizeBuffer });
			if (result != 0)
				throw new RuntimeException("CrypC_LR34_10_2001_get_public_key: " + result);

			/* marshal public key */
			byte[] x = new byte[32];
			publicKey.copyOut(0, x, 0, 32);
			byte[] y = new byte[32];
			publicKey.copyOut(32, y, 0, 32);
			return new GostPublicKey(params, x, y);
		} finally {
			if (sizeBuffer != null)
				sizeBuffer.free();
			if (secretKey != null)
				secretKey.free();
			if (publicKey != null)
				publicKey.free();
		}
	}

	/**
	 * Resets the native context, loads the given domain parameters into it and
	 * clears both keys.
	 */
	private void loadParams(GOST3410ECParams params) {
		int result = clearFunc.callInt(new Object[] { context });
		if (result != 0)
			throw new RuntimeException("CrypC_LR34_10_2001_clear: " + result);
		// CryptoParamBlock supplies native copies of the S-box, parameters, key, UKM and curve;
		// only the first two are passed with explicit sizes.
		CryptoParamBlock paramBlock = CryptoParamBlock.forParams(params);
		CMalloc sBoxMalloc = paramBlock.getSBoxMalloc();
		CMalloc paramMalloc = paramBlock.getParamMalloc();
		CMalloc keyMalloc = paramBlock.getKeyMalloc();
		CMalloc ukmMalloc = paramBlock.getUkmMalloc();
		CMalloc curveMalloc = paramBlock.getCurveMalloc();

		result = setParmsFunc.callInt(new Object[] { context, parmsBuffer, sBoxMalloc, new Integer(sBoxMalloc.getSize()),
				paramMalloc, new Integer(paramMalloc.getSize()), keyMalloc, ukmMalloc, curveMalloc });
		if (result != 0)
			throw new RuntimeException("CrypC_LR34_10_2001_set_parms: " + result);

		// Clearing both keys after set_parms means that no key from a previous call carries over
		// into the next generation or derivation.
		result = clearSecretKeyFunc.callInt(new Object[] { context });
		if (result != 0)
			throw new RuntimeException("CrypC_LR34_10_2001_clear_secret_key: " + result);

		result = clearPublicKeyFunc.callInt(new Object[] { context });
		if (result != 0)
			throw new RuntimeException("CrypC_LR34_10_2001_clear_public_key: " + result);
	}

	@Override
	protected void finalize() {
		// The native clear runs on the context before its memory is released; its result is
		// ignored because nothing can usefully report it during finalization.
		clearFunc.callInt(new Object[] { context });
		this.parmsBuffer.free();
		this.context.free();
	}

}
