/*
 * Fills buffers from one SecureRandom and serves both filler interfaces, with fillBytes delegating
 * to fill.
 */
package com.melrinia.security.gost;

import com.melrinia.security.core.RandomBytesFiller;
import com.melrinia.ui.RandomFiller;

import java.security.SecureRandom;

class SecureRandomSource implements RandomFiller, RandomBytesFiller {
	private final SecureRandom random = new SecureRandom();

	public SecureRandomSource() {
	}

	@Override
	public void fill(byte[] buffer) {
		random.nextBytes(buffer);
	}

	@Override
	public void fillBytes(byte[] buffer) {
		fill(buffer);
	}
}
