package com.melrinia.security.gepard;

/**
 * Native sign engine for {@link SignParam} settings.
 */
class GostSignerEngine extends SignEngine2 {
	
	private final long nativeContext;
	private final long signContext;
	
	private final SignParam signParam;
	
	private byte [] publicKey;
	private byte [] signature;
	
	/**
	 * Number of random bytes used to seed the native signing context.
	 */
	private static final int SEED_LENGTH = 40;
	
	/**
	 * Initializes a new generator with specified {@link SignParam}
	 * @param signParam Elliptic Curve setting to use
	 */
	public GostSignerEngine(SignParam signParam) {
		this.signParam = signParam;
		
		// The native context is checked before it is seeded, so a failed allocation is reported
		// before any use.
		nativeContext = GostNative.newSignContext();
		GostNative.checkNotNull(nativeContext);
		
		SecureRandomGenerator rnd = new SecureRandomGenerator();
		byte [] seed = new byte[SEED_LENGTH];
		rnd.nextBytes(seed);
		
		GostNative.checkError(GostNative.initSignContext(nativeContext, seed));
		signContext = SignUtils.createSignHandle(signParam);
	}

	/**
	 * Imports key to perform signing.
	 * @param key encoded signing key
	 */
	@Override
	public void setKey(byte[] key) {
		// Buffers from an earlier prepare belong to the old key, so they are dropped and getters
		// return null until prepare runs again.
		GostNative.checkError(GostNative.setSignKey(nativeContext, key));
		publicKey = null;
		signature = null;
	}

	/**
	 * Precomputes elliptic curve signature and allocates corresponding buffers.
	 */
	@Override
	public void prepare() {
		// Buffers are allocated fresh on every call, so arrays returned earlier are not
		// overwritten.
		publicKey = new byte[32];
		signature = new byte[128];
		GostNative.checkError(GostNative.prepareSignature(signContext, nativeContext, publicKey, signature));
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
		return signParam;
	}

	/**
	 * Computes resulting signature from specified vector.
	 * @param  data Vector to compute.
	 * @return Signature of the vector with the corresponding signature scheme.
	 */
	@Override
	public byte[] computeSignature(byte[] data) {
		// A new array replaces the field, so the signature returned by getSignature after this
		// call is the computed one, not the precomputed part.
		signature = new byte[128];
		
		GostNative.checkError(GostNative.computeSignatureNative(signContext, 
				SignUtils.reduceScalar(data, signContext), 
				signature));
		return signature;
	}

}
