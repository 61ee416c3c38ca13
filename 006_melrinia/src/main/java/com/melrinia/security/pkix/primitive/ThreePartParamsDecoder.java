package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.IntegerValue;

import java.io.InputStream;

/**
 * Reads exactly three required integers, passed in order as l, j and k.
 */
final class ThreePartParamsDecoder extends AbstractPrimitiveDecoder {

	public ThreePartParamsDecoder() {
		builder.add(IntegerValue.DECODER);
		builder.add(IntegerValue.DECODER);
		builder.add(IntegerValue.DECODER);
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream input) {
		ASN1Encoder sequence = decodeSequence(tag, input);
		IntegerValue l = (IntegerValue) sequence.get(0);
		IntegerValue j = (IntegerValue) sequence.get(1);
		IntegerValue k = (IntegerValue) sequence.get(2);
		// The order of l, j and k is positional. Swapping the reads changes which value each
		// constructor argument gets.
		return new Pentanomial(l, j, k);
	}

}
