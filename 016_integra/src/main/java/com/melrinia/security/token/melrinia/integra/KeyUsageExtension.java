/*
 * Reads a key usage BIT STRING into a BitSet, and compares, hashes and prints instances by the
 * bits that are set. The no-argument constructor gives an empty set that has no extension behind
 * it.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.BerUtil;

import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;

import java.util.BitSet;

//        KeyUsage ::=
//                BIT STRING {
//                    digitalSignature        (0),
//                    nonRepudiation          (1),
//                    keyEncipherment         (2),
//                    dataEncipherment        (3),
//                    keyAgreement            (4),
//                    keyCertSign             (5),
//                    cRLSign                 (6),
//                    encipherOnly            (7),
//                    decipherOnly            (8) }

public class KeyUsageExtension extends Asn1Extension {

	private final BitSet bits;

	public static final PolicyOid oid	= new PolicyOid("2.5.29.15");

	public KeyUsageExtension(Extension ext) throws DecodingException {
		super(ext, KeyUsageExtension.class, oid);
		// Decoding goes through BerUtil with the BitStringValue parser, and the result is cast
		// before toBitSet is called. A malformed value throws DecodingException from the
		// constructor.
		this.bits	= ((BitStringValue) BerUtil.decode(BitStringValue.parser, ext.getValueBytes())).toBitSet();
	}

	/**
	 * Starts with no usage bits set. The capacity of 9 covers the named positions 0 to 8.
	 */
	public KeyUsageExtension() {
		super(KeyUsageExtension.class);
		this.bits	= new BitSet(9);
		this.bits.clear();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.bits == null) ? 0 : this.bits.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (this.getClass() != obj.getClass()) return false;
		KeyUsageExtension other = (KeyUsageExtension)obj;
		if (this.bits == null) {
			if (other.bits != null)
				return false;
		} else if (!this.bits.equals(other.bits))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return	new StringBuilder()
			.append("KeyUsage [")
			.append("bitset=").append(this.bits)
			.append("]")
			.toString();
	}
}
