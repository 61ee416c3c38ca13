/*
 * Provides a MessageDigest named GOST-2012-512, backed by a DigestBase engine that CryptoFactory
 * returns for the argument 64. The field initializer creates the engine before the constructor
 * body runs, and the body then resets it. Update, digest and length queries each go straight to
 * that engine.
 */
package com.melrinia.security.gost.server;

import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.DigestBase;

import java.security.MessageDigest;

public final class GOSTMessageDigest2012_512 extends MessageDigest {
	private DigestBase digest = CryptoFactory.getFaultlessInstance().getDigestEngine2012(64);

	public GOSTMessageDigest2012_512() {
		super("GOST-2012-512");
		this.engineReset();
	}

	protected final void engineReset() {
		this.digest.init(null);
	}

	protected final void engineUpdate(byte b) {
		byte[] buffer = new byte[1];
		buffer[0] = b;
		engineUpdate(buffer, 0, 1);
	}

	protected final void engineUpdate(byte[] input, int offset, int len) {
		this.digest.update(input, offset, len);
	}

	protected final byte[] engineDigest() {
		return this.digest.doFinal();
	}

	protected final int engineGetDigestLength() {
		return this.digest.getLength();
	}
}
