/*
 * Decodes a three-field sequence made of an ASN.1 value, an AlgorithmIdentifier and a BIT STRING,
 * in the order they are registered on the builder.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.Asn1Value;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class AlgorithmAttributeTemplate extends AbstractPrimitiveDecoder {

	public AlgorithmAttributeTemplate() {
		builder.add(Asn1Value.DECODER);
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(BitString.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream stream) {

		// Returned as the raw ASN1Sequence, so callers pick fields by position 0, 1 and 2.
		ASN1Sequence collected = decodeSequence(tag, stream);

		return collected;
	}

}
