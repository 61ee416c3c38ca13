/*
 * The decoding work is handed to a wrapped decoder built from RelativeDistinguishedName.DECODER,
 * and only the final conversion to X500Name happens here.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoder building an X500Name from a sequence of relative distinguished
 * names
 * 
 */
final class SequenceTemplate extends AbstractWrappedDecoder {

	public SequenceTemplate() {
		super(RelativeDistinguishedName.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream stream) throws DecodingException, IOException {
		// The delegate's result must be an ASN1Sequence, or the cast throws ClassCastException
		// before any X500Name is built.
		ASN1Sequence collected = (ASN1Sequence) delegate.decode(tag, stream);
		return new X500Name(collected);

	}

}
