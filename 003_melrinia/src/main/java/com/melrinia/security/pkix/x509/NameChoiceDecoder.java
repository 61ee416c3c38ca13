package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.util.Utf8String;
import com.melrinia.security.pkix.x509.TaggedChoice;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Ia5StringValue;
import com.melrinia.util.BmpStringValue;
import com.melrinia.util.Asn1Assert;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a choice among IA5, BMP and UTF8 strings into the matching NameChoice alternative.
 */
final class NameChoiceDecoder extends SequenceBasedParser {

	public NameChoiceDecoder() {
		this.decoder.add(Ia5StringValue.DECODER);
		this.decoder.add(BmpStringValue.DECODER);
		this.decoder.add(Utf8String.DECODER);
	}

	@Override
	public final TaggedEncodable decode(InputStream in)
			throws DecodingException, IOException {
		TaggedChoice o = (TaggedChoice) decoder.decode(in);
		if (o.getTag() == Ia5StringValue.IA5_TAG) {
			return NameChoice.ofFirst((Ia5StringValue) o.getInner());
		} else if (o.getTag() == BmpStringValue.BMP_TAG) {
			return NameChoice.ofSecond((BmpStringValue) o.getInner());
		} else {
			// Any tag other than the first two must be UTF8, or the assertion fails the decoding.
			Asn1Assert.assertTrue(o.getTag().equals(Utf8String.UTF8_TAG));
			return NameChoice.ofThird((Utf8String) o.getInner());
		}
	}
}
