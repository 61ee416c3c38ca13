package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Декодер для {@link SignaturePolicyQualifiers}.
 */
final class OcspValsPrimitive extends AbstractPrimitiveDecoder {
	public OcspValsPrimitive() {
		// The single element is a SEQUENCE OF decoded with SigningCertRefs.DECODER.
		builder.add(ASN1Encoder.sequenceOf(SigningCertRefs.DECODER));
	}

	@Override
	public final ASN1Parameters decodeValue(final ASN1Tag tag, final InputStream in) {
		final ASN1Encoder sequence = decodeSequence(tag, in);

		final SignaturePolicyQualifiers wrapper = new SignaturePolicyQualifiers();
		// Element 0, the decoded SEQUENCE OF, becomes the wrapper's values.
		wrapper.values = (ASN1Encoder) sequence.get(0);
		return wrapper;
	}
}
