package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a sequence of a tagged choice followed by a sequence of integers.
 */
final class PairSequenceTemplate extends AbstractPrimitiveDecoder {

	public PairSequenceTemplate() {
		builder.add(TaggedChoice.DECODER);
		builder.add(ASN1Encoder.of(IntegerValue.DECODER));
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream stream)
			throws IOException {
		ASN1Encoder collected = decodeSequence(tag, stream);
		// Casts rely on the element order set in the constructor; reordering builder entries
		// breaks them.
		return new PairSequence((TaggedChoice) collected.get(0),
				(ASN1Encoder) collected.get(1));
	}

}
