/*
 * Decodes two required integers and an optional third integer, and builds CurveCoefficients from
 * the three entries.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;

import java.io.InputStream;

final class ParameterTripleDecoder extends AbstractPrimitiveDecoder {

	public ParameterTripleDecoder() {
		builder.add(AsnInteger.DECODER);
		builder.add(AsnInteger.DECODER);
		// Because it comes last, the optional integer is read at index 2 in decode.
		builder.addOptional(AsnInteger.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		ASN1Sequence sequence = decodeSequence(tag, input);
		return new CurveCoefficients((AsnInteger) sequence.get(0),
				(AsnInteger) sequence.get(1), (AsnInteger) sequence.get(2));
	}

}
