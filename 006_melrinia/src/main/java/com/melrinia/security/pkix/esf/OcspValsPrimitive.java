/*
 * Decodes a sequence whose only element is a SEQUENCE OF items read with SigningCertRefs.DECODER.
 * It stores that inner sequence directly in the sequence field of a new SignaturePolicyQualifiers.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Декодер для {@link SignaturePolicyQualifiers}.
 */
final class OcspValsPrimitive extends AbstractPrimitiveDecoder {
	public OcspValsPrimitive() {
		builder.add(ASN1Sequence.newParser(SigningCertRefs.DECODER));
	}

	@Override
	public final TaggedEncodable decode(final Asn1Tag tag, final InputStream in) {
		final ASN1Sequence sequence = decodeSequence(tag, in);

		final SignaturePolicyQualifiers wrapper = new SignaturePolicyQualifiers();
		// Index 0 matches the one parser added in the constructor.
		wrapper.sequence = (ASN1Sequence) sequence.get(0);
		return wrapper;
	}
}
