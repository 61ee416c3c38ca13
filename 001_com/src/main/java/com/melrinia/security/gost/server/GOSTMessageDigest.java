package com.melrinia.security.gost.server;

import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.DigestBase;

import java.security.MessageDigest;

/**
 * GOST R 34.11-94 message digest (the factory's default S-boxes, zero start vector), registered by the
 * providers as "GOST_R_34.11-94" and used by GOSTSignature.
 */
public final class GOSTMessageDigest extends MessageDigest {
	private DigestBase digest = CryptoFactory.getFaultlessInstance().getDigestEngine();

	public GOSTMessageDigest() {
		super("GOST");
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
