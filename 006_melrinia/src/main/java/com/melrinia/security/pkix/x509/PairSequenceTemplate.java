/*
 * Decodes a sequence of a TaggedChoice followed by a nested sequence read with AsnInteger.DECODER,
 * and returns both parts wrapped in a PairSequence.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.IOException;
import java.io.InputStream;

final class PairSequenceTemplate extends AbstractPrimitiveDecoder {

	public PairSequenceTemplate() {
		builder.add(TaggedChoice.DECODER);
		// The second field uses a sequence parser built over AsnInteger.DECODER rather than a
		// single INTEGER decoder.
		builder.add(ASN1Sequence.newParser(AsnInteger.DECODER));
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream stream)
			throws IOException {
		ASN1Sequence collected = decodeSequence(tag, stream);
		return new PairSequence((TaggedChoice) collected.get(0),
				(ASN1Sequence) collected.get(1));
	}

}
