package com.melrinia.security.core;

/**
 * An ECDSA private key: the scalar d, 0 < d < n, with its domain parameters.
 */
public final class EcPrivateKey {
	private final EcDomainParams domainParams;
	private final int[] keyWords;

	EcPrivateKey(EcDomainParams domainParams, int[] keyWords) {
		this.domainParams = domainParams;
		this.keyWords = keyWords;
	}

	public final EcDomainParams getDomainParams() {
		return domainParams;
	}

	final int[] getKeyWords() {
		return keyWords;
	}
}
