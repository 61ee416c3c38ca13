/*
 * Hands the stream to a wrapped decoder set up with Extension.DECODER and wraps the resulting
 * ASN1Sequence in an Extensions object.
 */
package com.melrinia.security.pkix.x509;

import java.io.IOException;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

final class ExtensionsTemplate extends AbstractWrappedDecoder {

	public ExtensionsTemplate() {
		super(Extension.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream stream) throws DecodingException, IOException {
		// The cast requires the delegate to return an ASN1Sequence.
		return new Extensions((ASN1Sequence) delegate.decode(tag, stream));
	}

}
