/*
 * Decodes an outer sequence made of a nested three-integer sequence and an optional octet string.
 * DSTU4145Parameters is built from the integers, and the octet string is attached through setDke.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.AsnInteger;

import java.io.InputStream;

final class NestedParamsDecoder extends AbstractPrimitiveDecoder {

	public NestedParamsDecoder() {
		// The three integers sit in a nested sequence, so index 0 of the outer result is itself an
		// ASN1Sequence.
		TagTypeMap template = ASN1Sequence.newBuilder();
		template.add(AsnInteger.DECODER);
		template.add(AsnInteger.DECODER);
		template.add(AsnInteger.DECODER);
		builder.add(template);
		builder.addOptional(OctetStringValue.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		ASN1Sequence sequence = decodeSequence(tag, input);
		// Each integer is read from the inner sequence at index 0 of the outer result, in the
		// order p, q, a.
		AsnInteger p = (AsnInteger) ((ASN1Sequence) sequence.get(0)).get(0);
		AsnInteger q = (AsnInteger) ((ASN1Sequence) sequence.get(0)).get(1);
		AsnInteger a = (AsnInteger) ((ASN1Sequence) sequence.get(0)).get(2);
		OctetStringValue dke = (OctetStringValue) sequence.get(1);
		DSTU4145Parameters parameters = new DSTU4145Parameters(p, q, a);
		// The octet string is set after construction rather than passed to the constructor, which
		// takes only the three integers.
		parameters.setDke(dke);
		return parameters;
	}

}
