package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

/**
 * Декодер для {@link HashAlgAndValue}.
 */
final class CertIdPrimitive extends AbstractPrimitiveDecoder {
	public CertIdPrimitive() {
		// The order is AlgorithmIdentifier then OCTET STRING; decode reads the elements by
		// these indexes.
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(OctetStringValue.DECODER);
	}

	@Override
	public final TaggedEncodable decode(final Asn1Tag tag, final InputStream in) {
		final ASN1Sequence sequence = decodeSequence(tag, in);

		// Element 0 is the hash algorithm and element 1 is the hash value.
		return new HashAlgAndValue((AlgorithmIdentifier) sequence.get(0),
				(OctetStringValue) sequence.get(1));
	}
}
