package com.melrinia.security;

/**
 * Exception. If some internal errors have occured or system wide resources are exausted.
 */
public class FaultyCryptoException extends Exception {
	
	private CryptoProvider provider;

	public FaultyCryptoException(CryptoProvider provider) {
		// The provider may be null; it is kept only for the caller to inspect.
		this.provider = provider;
	}
	
	public FaultyCryptoException(CryptoProvider provider, String message) {
		super(message);
		this.provider = provider;
	}
	
	public FaultyCryptoException(CryptoProvider provider, Throwable cause) {
		super(cause);
		this.provider = provider;
	}
	
	public CryptoProvider getProvider() {
		return provider;
	}
}
