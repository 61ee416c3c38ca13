package com.melrinia.security;

/**
 * Public key representation
 *
 */
public interface PublicKey {
	/**
	 * Same two methods as EncodedKeyView, which this interface does not extend.
	 */
	byte[] getEncoded();
	GostAlgParams getAlgParams();
}
