/*
 * Decodes a sequence of a NameChoice followed by a nested sequence of integers, and returns the
 * two as a NoticeReference.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.IOException;
import java.io.InputStream;

final class AttributeTypeAndValueDecoder extends BaseDecoder {
	public AttributeTypeAndValueDecoder() {
		schema.add(NameChoice.DECODER);
		schema.add(ASN1Sequence.newParser(AsnInteger.DECODER));
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
			throws IOException {
		ASN1Sequence seq = parseElements(tag, in);

		NameChoice organization = (NameChoice) seq.get(0);
		// The inner integer sequence is handed over whole rather than unpacked into numbers.
		ASN1Sequence noticeNumbers = (ASN1Sequence) seq.get(1);

		return new NoticeReference(organization, noticeNumbers);
	}
}
