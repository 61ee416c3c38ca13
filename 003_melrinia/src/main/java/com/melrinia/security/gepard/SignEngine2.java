package com.melrinia.security.gepard;

/**
 * Base class of signing engines.
 */
public abstract class SignEngine2 {

	/**
	 * Imports key to perform signing.
	 * @param key encoded signing key
	 */
	public abstract void setKey(byte[] key);
	
	/**
	 * Precomputes elliptic curve signature and allocates corresponding buffers.
	 */
	public abstract void prepare();
	
	/**
	 * @return Public key, corresponding to precomputed signature
	 */
	public abstract byte[] getPublicKey();
	
	/**
	 * @return Precomputed part of the signature
	 */
	public abstract byte[] getSignature();
	
	/**
	 * @return Elliptic Curve setting
	 */
	public abstract SignParamsSpec getSignParams();
	
	/**
	 * Computes resulting signature from specified vector.
	 * @param  vector Vector to compute.
	 * @return Signature of the vector with the corresponding signature scheme.
	 */
	public abstract byte [] computeSignature(byte [] vector);
	
}
