package com.melrinia.security.pkix.tsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.UTF8String;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

/**
 * Reads a UTF8String through the wrapped decoder and turns the result into a PKIFreeText.
 */
final class TspTokenDecoder extends AbstractWrappedDecoder {

	public TspTokenDecoder() {
		super(UTF8String.TEMPLATE);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream is) {
		return new PKIFreeText((ASN1Sequence) delegate.decode(tag, is));
	}
}
