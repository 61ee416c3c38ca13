/*
 * Decodes a PKIFreeText: Utf8String.DECODER is given to the base template as its element decoder,
 * and decode wraps the delegate's result, cast to ASN1Sequence, in a PKIFreeText.
 */
package com.melrinia.security.pkix.tsp;

import java.io.IOException;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.primitive.AbstractTaggedTemplate;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Utf8String;

import java.io.InputStream;

final class PKIFreeTextParser extends AbstractTaggedTemplate {

	/**
	 * Ctor.
	 */
	public PKIFreeTextParser() {
		super(Utf8String.DECODER);
	}

	@Override
	public TaggedEncodable decode(Asn1Tag tagFromParent,
			InputStream in)  throws DecodingException, IOException {
		// The cast throws ClassCastException if the delegate returns anything other than an
		// ASN1Sequence.
		return new PKIFreeText((ASN1Sequence) delegate.decode(tagFromParent,
				in));
	}

}
