package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Декодер для {@link EssCertIdList}.
 */
final class CrlValsPrimitive extends AbstractPrimitiveDecoder {
	public CrlValsPrimitive() {
		// The single element is a SEQUENCE OF decoded with EssCertId.DECODER.
		builder.add(ASN1Encoder.sequenceOf(EssCertId.DECODER));
	}

	@Override
	public final ASN1Parameters decodeValue(final ASN1Tag tag, final InputStream in) {
		final ASN1Encoder sequence = decodeSequence(tag, in);

		final EssCertIdList wrapper = new EssCertIdList();
		// Element 0 is the decoded SEQUENCE OF and is stored directly as the wrapper's list.
		wrapper.certs = (ASN1Encoder) sequence.get(0);
		return wrapper;
	}
}
