/*
 * Variant of SmartCardSignerBase: the hash is sent to the card unchanged, and only the two 32-byte
 * halves of the signature go through swapByteOrder. initSign is inherited.
 */
package com.melrinia.security.scard;

import com.melrinia.security.util.Utils;

final class SmartCardSignerSwapped extends SmartCardSignerBase
{

	public SmartCardSignerSwapped(SmartCardCryptoProvider.TrustScreen cp) {
		super(cp);
	}

	@Override
	public final byte[] sign(byte[] hash) {
		MultiSoftToolkit driver = MultiSoftToolkit.getInstance(privateKey.getKsURL());
		byte[] signBlock = driver.sign(privateKey.getExternalId(), hash);
		Utils.swapByteOrder(signBlock, 0, signBlock, 0, 32, 32);
		Utils.swapByteOrder(signBlock, 32, signBlock, 32, 32, 32);
		return signBlock;
	}

}
