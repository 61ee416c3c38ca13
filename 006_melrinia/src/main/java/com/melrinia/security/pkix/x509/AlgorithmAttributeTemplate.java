package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1BitString;
import com.melrinia.security.asn1.AttributeValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Reads a three-element sequence: an attribute value, an algorithm identifier, then a bit string.
 */
final class AlgorithmAttributeTemplate extends AbstractPrimitiveDecoder {

	public AlgorithmAttributeTemplate() {
		builder.add(AttributeValue.DECODER);
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(Asn1BitString.DECODER);
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream stream) {

		// The decoded elements are returned as a generic collector in that order, not wrapped in a
		// dedicated type.
		ASN1Encoder collected = decodeSequence(tag, stream);

		return collected;
	}

}
