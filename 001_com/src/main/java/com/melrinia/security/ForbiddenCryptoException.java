/*
 * Checked exception that records which CryptoFactory.CryptoType it concerns; the second
 * constructor also stores a message readable through getMessage.
 */
package com.melrinia.security;

public class ForbiddenCryptoException extends Exception {
	
	private final CryptoFactory.CryptoType cryptoType;

	public ForbiddenCryptoException(CryptoFactory.CryptoType cryptoType) {
		this.cryptoType = cryptoType;
	}
	
	public ForbiddenCryptoException(CryptoFactory.CryptoType cryptoType, String message) {
		super(message);
		this.cryptoType = cryptoType;
	}
	
	public CryptoFactory.CryptoType getCryptoType() {
		return cryptoType;
	}
}
