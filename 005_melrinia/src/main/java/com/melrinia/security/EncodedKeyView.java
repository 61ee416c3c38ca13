package com.melrinia.security;

/**
 * Intermediate interface for serialized keys
 */
public interface EncodedKeyView {
	
	/**
	 * Returns internal bytes of key 
	 * @return internal bytes of key
	 */
	byte[] getEncoded();
	
	/**
	 * Returns key algorithm info
	 * @return key algorithm info
	 */
	GostAlgParams getAlgParams();
}
