package com.melrinia.security.gepard;

/**
 * Native sign engine for DSTU 4145-2002 signatures
 */
public class Dstu4145NativeSigner extends SignEngine2 {
	
	/**
	 * Seeded native context holding the signing key; released in finalize.
	 */
	private final long randomContext;
	private final long signContext;
	
	private final DSTU4145ECSignParams params;
	
	private byte [] publicKey = null;
	private byte [] buffer1   = null;
	private byte [] buffer2   = null;
	private byte [] signature = null;
	
	/**
	 * Never assigned, so it is always false when passed to hashToField.
	 */
	private boolean useHash;
	
	/**
	 * Initializes a new signer with specified {@link DSTU4145ECSignParams}
	 * @param params Elliptic Curve setting to use
	 */
	public Dstu4145NativeSigner(DSTU4145ECSignParams params) {
		this.params = params;
		
		randomContext = GostNative.newSignContext();
		GostNative.checkNotNull(randomContext);
		
		SecureRandomGenerator rnd = new SecureRandomGenerator();
		byte [] seed = new byte[SEED_LENGTH];
		rnd.nextBytes(seed);
		
		GostNative.checkError(GostNative.initSignContext(randomContext, seed));
		signContext = SignUtils.createParamsHandle(params);
	}

	/**
	 * Imports key to perform signing.
	 * @param key encoded signing key
	 */
	@Override
	public void setKey(byte[] key) {
		// Buffers from an earlier prepare belong to the old key, so they are dropped until prepare
		// runs again.
		GostNative.checkError(GostNative.setSignKey(randomContext, key));
		publicKey = null;
		buffer1   = null;
		buffer2   = null;
		signature = null;
	}

	/**
	 * Precomputes elliptic curve signature and allocates corresponding buffers.
	 */
	@Override
	public void prepare() {
		publicKey = new byte[64];
		buffer1 = new byte[64];
		buffer2 = new byte[64];
		signature = new byte[64];
		// Preparation fills publicKey and both halves; finishSignature then combines the halves
		// into signature.
		GostNative.checkError(GostNative.prepareNativeSigner(signContext, randomContext, publicKey, buffer1, buffer2));
		GostNative.checkError(GostNative.finishSignature(signContext, buffer1, buffer2, signature));
	}

	/**
	 * @return Public key, corresponding to precomputed signature
	 */
	@Override
	public byte[] getPublicKey() {
		return publicKey;
	}

	/**
	 * @return Precomputed part of the signature
	 */
	@Override
	public byte[] getSignature() {
		return signature;
	}

	/**
	 * @return Elliptic Curve setting
	 */
	@Override
	public SignParamsSpec getSignParams() {
		return params;
	}

	/**
	 * Computes resulting signature from specified byte array.
	 * @param  data Vector to compute.
	 * @return Signature of the vector.
	 */
	@Override
	public byte[] computeSignature(byte[] data) {
		// The hash is computed before the buffers are replaced, so a failure here leaves the
		// previous arrays in place.
		byte[] hash = SignUtils.hashToField(data, signContext, useHash);
		buffer1 = new byte[64];
		buffer2 = new byte[64];
		signature = new byte[64];
		GostNative.checkError(GostNative.signHashNative(signContext, hash, buffer1, buffer2));
		GostNative.checkError(GostNative.finishSignature(signContext, buffer1, buffer2, signature));
		return signature;
	}
	
	public byte[] signRaw(byte[] data) {
		// Reads buffer1 before reassigning it, so prepare or computeSignature must have run first
		// or this throws NullPointerException. With 64-byte buffers the result is 128 bytes.
		byte[] signature_joined = new byte[2 * buffer1.length];
		buffer1 = new byte[64];
		buffer2 = new byte[64];
		signature = new byte[64];
		byte[] hash = SignUtils.hashToField(data, signContext, useHash);
		GostNative.checkError(GostNative.signHashNative(signContext, hash, buffer1, buffer2));
		System.arraycopy(buffer1, 0, signature_joined, 0, buffer1.length);
		// Buffer2 is copied using buffer1's length; both are 64 bytes here.
		System.arraycopy(buffer2, 0, signature_joined, buffer1.length, buffer1.length);
		return signature_joined;
	}
	
	@Override
	protected void finalize() {
		GostNative.freeRandomContext(randomContext);
		GostNative.freeSignContext(signContext);
	}

	/**
	 * Number of random bytes used to seed the native context.
	 */
	private static final int SEED_LENGTH = 40;
}
