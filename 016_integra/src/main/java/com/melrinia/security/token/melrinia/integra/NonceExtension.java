/*
 * Keeps the value bytes of a nonce extension exactly as given, and compares, hashes and prints
 * instances by their content.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.PolicyOid;

import java.util.Arrays;

//     id-pkix-ocsp-nonce OBJECT IDENTIFIER ::= { id-pkix-ocsp 2 }
//
//     <any-defined-by-extension-name>  EXTENSION ::= {
//           SYNTAX Nonce IDENTIFIED BY id-pkix-ocsp-nonce
//           ... }
//
//     Nonce ::= OCTET STRING

public class NonceExtension extends Asn1Extension {

	private final byte[] data;

	public static final PolicyOid oid	= new PolicyOid("1.3.6.1.5.5.7.48.1.2");

	/**
	 * No decoding is done here. The array from getValueBytes is stored as returned, so this
	 * constructor declares no DecodingException.
	 */
	public NonceExtension(Extension ext) {
		super(ext, NonceExtension.class, oid);
		//decode
		this.data = ext.getValueBytes();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Arrays.hashCode and Arrays.equals work on content, so two nonces holding the same bytes
		// in separate arrays match. A null array hashes to 0 and equals only another null array.
		result = prime * result + Arrays.hashCode(this.data);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (this.getClass() != obj.getClass()) return false;
		NonceExtension other = (NonceExtension)obj;
		if (!Arrays.equals(this.data, other.data))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return	new StringBuilder()
			.append("Nonce [")
			.append("data=").append(Arrays.toString(this.data))
			.append("]")
			.toString();
	}

}
