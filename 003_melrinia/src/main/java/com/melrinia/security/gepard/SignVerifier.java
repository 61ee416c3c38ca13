package com.melrinia.security.gepard;

/**
 * Base class of signature verifier using public keys;
 * algorithm is just operate as an online hash (Init-->Update*-->Finish)
 */
public abstract class SignVerifier {

	/**
	 * Inits verifier with specified public key
	 * @param key Public key to use
	 */
	public abstract void initialize(byte[] key);
	
	/**
	 * 'Feeds' specified data to the signature verifier
	 * @param data Data to put in signature calculation
	 */
	public abstract void update(byte[] data);
	
	/**
	 * Ends signature computation
	 * @param firstPart  First signature part to verify
	 * @param secondPart Second signature part to verify
	 * @return true if signature is verified and false otherwise
	 */
	public abstract boolean verify(byte[] firstPart, byte[] secondPart);
	
	/**
	 * Signs specified data
	 * @param data Data to sign
	 * @return signature part
	 */
	public abstract byte[] sign(byte[] data);

}
