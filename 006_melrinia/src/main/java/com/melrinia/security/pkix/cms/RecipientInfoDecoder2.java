/*
 * Lets the wrapped RecipientInfo decoder read a set of values under the given tag, then wraps that
 * set as RecipientInfos.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.IOException;
import java.io.InputStream;

final class RecipientInfoDecoder2 extends AbstractWrappedDecoder {
	public RecipientInfoDecoder2() {
		super(RecipientInfo.DECODER);
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream encoded)
			throws DecodingException, IOException {
		// The cast expects the delegate to return a TaggedValueSet; any other result type fails
		// with ClassCastException.
		TaggedValueSet set = (TaggedValueSet )delegate.decode(tag, encoded);
		return new RecipientInfos(set);
	}
}
