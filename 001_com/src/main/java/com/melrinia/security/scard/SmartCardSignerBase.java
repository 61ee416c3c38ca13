/*
 * Signs with a key held on the card. It copies the hash, applies swapByteOrder to its first 32
 * bytes, and asks the driver for the key's device to sign it. It then applies swapByteOrder to
 * each 32-byte half of the signature. Verification is not supported.
 */
package com.melrinia.security.scard;

import com.melrinia.security.PrivateKey;
import com.melrinia.security.PublicKey;
import com.melrinia.security.Sign;
import com.melrinia.security.util.Utils;

class SmartCardSignerBase extends Sign
{

	/**
	 * Package-visible so that subclasses sign with it. It is null until initSign, and sign throws
	 * NullPointerException before that.
	 */
	MultiSoftGOST3410ECPrivateKey privateKey;

	public SmartCardSignerBase(SmartCardCryptoProvider cp) {
		super(cp);
	}

	@Override
	public void initSign(PrivateKey privateKey) {
		if (!(privateKey instanceof MultiSoftGOST3410ECPrivateKey)) {
			throw new IllegalArgumentException("not MultiSoftGOST3410ECPrivateKey: "
					+ privateKey);
		}
		this.privateKey = (MultiSoftGOST3410ECPrivateKey) privateKey;
	}

	@Override
	public void initVerify(PublicKey publicKey) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] sign(byte[] hash) {

		// The copy leaves the caller's array untouched. The hash must be at least 32 bytes long.
		byte[] hashBlock = new byte[hash.length];
		System.arraycopy(hash, 0, hashBlock, 0, hash.length);
		Utils.swapByteOrder(hashBlock, 0, hashBlock, 0, 32, 32);

		MultiSoftToolkit driver = MultiSoftToolkit.getInstance(privateKey.getKsURL());
		byte[] signBlock = driver.sign(privateKey.getExternalId(), hashBlock);

		// Each 32-byte half is handled separately, so the signature must be at least 64 bytes.
		Utils.swapByteOrder(signBlock, 0, signBlock, 0, 32, 32);
		Utils.swapByteOrder(signBlock, 32, signBlock, 32, 32, 32);

		return signBlock;
	}

	@Override
	public boolean verify(byte[] hash, byte[] sign) {
		throw new UnsupportedOperationException();
	}

}
