/*
 * Maps each certificate status choice to a context tag number and the decoder for its body, so a
 * decoder can pick the body parser from the tag it reads.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Null;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;

public enum CSType {
	GOOD(0, ASN1Null.DECODER), 
	REVOKED(1, RevokedInfo.DECODER), 
	UNKNOWN(2, ASN1Null.DECODER);

	private Asn1Tag tag;
	
	private Decoder2 coder;

	public static CSType[] copyValues() {
		return (values().clone());
	}

	private CSType(int tag, Decoder2 coder) {
		this.tag = Asn1Tag.valueOf(tag);
		this.coder = coder;
	}

	final Asn1Tag getTag() {
		return tag;
	}

	final Decoder2 getCoder() {
		return coder;
	}

	/**
	 * Scans copies of the constants in declaration order and returns the first whose tag equals
	 * the given one; any other tag throws DecodingException instead of returning null.
	 */
	static CSType fromTag(Asn1Tag tag) throws DecodingException {
		for (CSType val: copyValues()) {
			if (val.tag.equals(tag)) return val;
		}
		
		throw new DecodingException("Unknown Tag "+tag);
	}

}
