/*
 * Hands SignaturePolicy.DECODER to AbstractWrappedDecoder as its delegate, then decodes through it
 * and wraps the result, cast to ASN1Sequence, in a CertIdsSequence.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import com.melrinia.util.DecodingException;
import java.io.IOException;
import java.io.InputStream;

final class EsfWrapperDecoder extends AbstractWrappedDecoder {
	
	public EsfWrapperDecoder() {
		super(SignaturePolicy.DECODER);
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream stream) throws DecodingException, IOException {
		// A result of any other type makes this cast throw ClassCastException.
		ASN1Sequence val = (ASN1Sequence) delegate.decode(tag, stream);
		return new CertIdsSequence(val);
	}

}
