/*
 * Signs with a card-held key when the hash length matches the key's parameter size. It copies the
 * hash and applies swapByteOrder across its whole length. The driver's signature is returned
 * without changes. Verification is not supported.
 */
package com.melrinia.security.scard;

import com.melrinia.security.AlgParamSpec;
import com.melrinia.security.PrivateKey;
import com.melrinia.security.PublicKey;
import com.melrinia.security.Sign;
import com.melrinia.security.util.Utils;

final class SmartCardSignerFixed extends Sign
{

	private MultiSoftGOST3410ECPrivateKey privateKey;
	private int hashLength;


	public SmartCardSignerFixed(SmartCardCryptoProvider p) {
		super(p);
	}

	@Override
	public final void initSign(PrivateKey privateKey) {
		if (!(privateKey instanceof MultiSoftGOST3410ECPrivateKey)) {
			throw new IllegalArgumentException("not MultiSoftGOST3410ECPrivateKey: "
					+ privateKey);
		}
		this.privateKey = (MultiSoftGOST3410ECPrivateKey) privateKey;
		AlgParamSpec params = privateKey.getAlgParams();
		// The required hash length in bytes. For example, 256-bit parameters give 32 and 512-bit
		// parameters give 64.
		hashLength = params.getNBits() / 8;
	}

	@Override
	public final void initVerify(PublicKey publicKey) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final byte[] sign(byte[] hash) {
		// Rejects any hash that is not exactly hashLength bytes. If initSign has not run,
		// hashLength is 0, so only an empty hash gets past this check.
		if (hash.length != hashLength) {
			throw new IllegalArgumentException("hash length");
		}
		byte[] hashBlock = new byte[hash.length];
		System.arraycopy(hash, 0, hashBlock, 0, hash.length);
		Utils.swapByteOrder(hashBlock, 0, hashBlock, 0, hashLength, hashLength);

		MultiSoftToolkit driver = MultiSoftToolkit.getInstance(privateKey.getKsURL());
		// Unlike SmartCardSignerBase, the signature is not passed through swapByteOrder.
		return driver.sign(privateKey.getExternalId(), hashBlock);
	}

	@Override
	public final boolean verify(byte[] hash, byte[] sign) {
		throw new UnsupportedOperationException();
	}

}
