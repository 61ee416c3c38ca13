/*
 * Wraps the UTF-8 string decoder and turns its result into a PKIFreeText by casting that result to
 * a sequence.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Utf8String;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.IOException;
import java.io.InputStream;

final class TspTokenDecoder extends AbstractWrappedDecoder {

	public TspTokenDecoder() {
		super(Utf8String.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream is) throws DecodingException, IOException {
		// The delegate set in the constructor does the reading; this method only converts its
		// output.
		return new PKIFreeText((ASN1Sequence) delegate.decode(tag, is));
	}
}
