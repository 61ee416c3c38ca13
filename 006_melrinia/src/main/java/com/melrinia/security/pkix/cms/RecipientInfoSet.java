/*
 * A sequence-based type that is built empty or from already parsed elements, and parsed from bytes
 * through the shared static decoder.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.security.asn1.ASN1Utils;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.AbstractSequence;

public class RecipientInfoSet extends AbstractSequence {
	/* Decoders */
	public static final Decoder2 decoder = new EncapsulatedContentDecoder();
	
	public RecipientInfoSet() {
		super(RecipientInfoSet.class);
	}
	
	/**
	 * Constructs instance from parsed ASN1 elements.
	 * @param asn1Elements parsed ASN1 elements.
	 */
	RecipientInfoSet(ASN1Sequence asn1Elements) {
		// Package-private, so only code within this package can build an instance from a parsed
		// sequence.
		super(asn1Elements, RecipientInfoSet.class);
	}
	
	/**
	 * Any DecodingException is rethrown as PKIXException with code 2, the same code
	 * AttributeSet2.decode uses.
	 */
	public static RecipientInfoSet decode(byte[] encoded) throws PKIXException {
		try {
			return (RecipientInfoSet) ASN1Utils.decode(decoder, encoded);
		} catch (DecodingException ex) {
			throw new PKIXException(2, ex);
		}
	}
}
