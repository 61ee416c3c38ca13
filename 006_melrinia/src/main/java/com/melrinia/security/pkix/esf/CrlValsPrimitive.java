/*
 * Decodes a sequence whose only element is a SEQUENCE OF items read with EssCertId.DECODER. It
 * wraps that inner sequence in a new EssCertIdList.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Декодер для {@link EssCertIdList}.
 */
final class CrlValsPrimitive extends AbstractPrimitiveDecoder {
	public CrlValsPrimitive() {
		builder.add(ASN1Sequence.newParser(EssCertId.DECODER));
	}

	@Override
	public final TaggedEncodable decode(final Asn1Tag tag, final InputStream in) {
		final ASN1Sequence sequence = decodeSequence(tag, in);

		final EssCertIdList wrapper = new EssCertIdList();
		// Index 0 is the only element the constructor registered, so it holds the inner list.
		wrapper.certs = (ASN1Sequence) sequence.get(0);
		return wrapper;
	}
}
