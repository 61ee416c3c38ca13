package com.melrinia.security.core;

/**
 * Base of the ECDSA public keys: the domain parameters the key's point lies on.
 */
public class PublicKeyBase {
	private final EcDomainParams domainParams;

	PublicKeyBase(EcDomainParams domainParams) {
		this.domainParams = domainParams;
	}

	public final EcDomainParams getDomainParams() {
		return domainParams;
	}
}
