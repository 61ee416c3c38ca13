/*
 * Wraps a DsaPrivateKey as a GostKeyBase key, given either directly or derived from raw bytes
 * reduced into the domain's order, and treats two keys as equal when their curve parameters and
 * key bytes match.
 */
package com.melrinia.ui;

import com.melrinia.security.core.MultiPrecisionMath;

import com.melrinia.security.GostKeyBase;

import java.math.BigInteger;

public abstract class AbstractCipherKey implements GostKeyBase {

	private DsaPrivateKey keyValue;

	public AbstractCipherKey(DsaPrivateKey key){
		this.keyValue = key;
	}

	public AbstractCipherKey(CurveParams domain, byte[] encoded) {
		// Both the encoded value and the order are read as unsigned big-endian numbers; e.g. order
		// 7 and encoded 0x0A give 10 mod 7 = 3, so the stored value lies in [0, order).
		BigInteger value = new BigInteger(1, encoded);
		BigInteger maxCipher = new BigInteger(1, domain.getOrder());
		value = value.mod(maxCipher);
		keyValue = new DsaPrivateKey(domain,value.toByteArray());
	}

	public DsaPrivateKey getKeyValue() {
		return keyValue;
	}

	public byte[] getKeyBytes() {
		return keyValue.toBytes();
	}

	public CurveParams getDomain() {
		return keyValue.getParams();
	}

	public byte[] getEncodedKey() {
		return keyValue.toBytes();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AbstractCipherKey)) {
			return false;
		}
		DsaPrivateKey other = ((AbstractCipherKey) o).getKeyValue();
		return other.getParams().equals(keyValue.getParams()) && MultiPrecisionMath.equals(other.toBytes(), keyValue.toBytes());
	}
}
