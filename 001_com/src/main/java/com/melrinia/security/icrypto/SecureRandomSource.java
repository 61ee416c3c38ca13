/*
 * Lets core code that takes a RandomSource, such as the SecurePRNG in EcKeyGen, fill byte arrays
 * from a per-object java.security.SecureRandom.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.core.RandomSource;

import java.security.SecureRandom;

/**
 * Обертка java.security.SecureRandom для интерфейса RandomSource
 */
final class SecureRandomSource implements RandomSource {
	private final SecureRandom random = new SecureRandom();

	public SecureRandomSource() {
	}

	public final void nextBytes(byte[] a) {
		random.nextBytes(a);
	}
}
