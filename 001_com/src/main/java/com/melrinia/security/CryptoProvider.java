package com.melrinia.security;

import com.melrinia.security.provider.GostAlgorithm;
import java.util.Objects;

/**
 * Cryptography provider.
 */
public abstract class CryptoProvider {
	
	private String providerId;
	private String providerName;

	/**
	 * @param id A provider literal identifier.
	 * @param name A provider literal name.
	 */
	protected CryptoProvider(String id, String name) {
		// Both id and name are required, so equals, hashCode and toString never see a null.
		if (id == null)
			throw new NullPointerException("id");
		if (name == null)
			throw new NullPointerException("name");
		
		this.providerId = id;
		this.providerName = name;
	}
	
	/**
	 * Provider id.
	 */
	public String getId() {
		return providerId;
	}
	
	/**
	 * Human-readable provider name.
	 */
	public String getName() {
		return providerName;
	}
	
	/*
	 * Providers are uniqued by id.
	 */
	@Override
	public boolean equals(Object obj) {
		// Providers of the same class are equal when their ids are equal; the name is ignored.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CryptoProvider other = (CryptoProvider) obj;
		if (!Objects.equals(providerId, other.providerId))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// The hash depends only on the id, in step with equals.
		return 0xcb + Objects.hashCode(providerId);
	}

	@Override
	public String toString() {
		return providerName;
	}

	/**
	 * Check mechanism support.
	 */
	public abstract boolean isSupported(GostAlgorithm mech);

	/**
	 * Creates a basic package combine 
	 * that provides a set of cryptographic mechanisms.
	 */
	public abstract CryptoCombine createCryptoCombine() throws FaultyCryptoException;
	
	/**
	 * The Null crypto provider.
	 * Supports no mechanisms.
	 */
	public static class Null extends CryptoProvider {
		/**
		 * Shared placeholder used before a real provider is known.
		 */
		public static CryptoProvider INSTANCE = new Null();
		
		private Null() {
			super("null", "Null");
		}

		@Override
		public boolean isSupported(GostAlgorithm mech) {
			return false;
		}

		@Override
		public CryptoCombine createCryptoCombine() throws FaultyCryptoException {
			// Always throws, since this provider offers no mechanisms.
			throw new FaultyCryptoException(this, "provider has no cryptocombine");
		}
	}
}
