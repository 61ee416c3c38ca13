package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.IntegerValue;

import java.io.InputStream;

/**
 * Reads two required integers and one optional integer into CurveCoefficients.
 */
final class ParameterTripleDecoder extends AbstractPrimitiveDecoder {

	public ParameterTripleDecoder() {
		builder.add(IntegerValue.DECODER);
		builder.add(IntegerValue.DECODER);
		builder.addOptional(IntegerValue.DECODER);
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream input) {
		ASN1Encoder sequence = decodeSequence(tag, input);
		// Index 2 is null when the optional third integer is missing.
		return new CurveCoefficients((IntegerValue) sequence.get(0),
				(IntegerValue) sequence.get(1), (IntegerValue) sequence.get(2));
	}

}
