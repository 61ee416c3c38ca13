package com.melrinia.security.pkix.tsp;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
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
	public final ASN1Parameters decode(ASN1Tag tag, InputStream is) {
		return new PKIFreeText((ASN1Encoder) delegate.decode(tag, is));
	}
}
