/*
 * Decodes a choice of a binary document, a BMP string or a UTF-8 string. The decoded value is
 * wrapped as NameChoice's first, second or third alternative, depending on the tag the template
 * matched.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.util.Utf8String;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.BinaryDocument;
import com.melrinia.util.BmpStringValue;
import com.melrinia.util.Asn1Assert;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;

import java.io.IOException;
import java.io.InputStream;

final class NameChoiceDecoder extends SequenceBasedParser {

	public NameChoiceDecoder() {
		template.addChoice(BinaryDocument.DECODER);
		template.addChoice(BmpStringValue.DECODER);
		template.addChoice(Utf8String.DECODER);
	}

	@Override
	public final TaggedEncodable decode(InputStream in)
			throws DecodingException, IOException {
		Asn1ChoiceValue o = (Asn1ChoiceValue) template.decode(in);
		// The first two tags are compared by reference and the UTF-8 tag with equals; the last
		// branch asserts the tag is the UTF-8 tag before it casts the value.
		if (o.getTag() == BinaryDocument.BINARY_TAG) {
			return NameChoice.ofFirst((BinaryDocument) o.getValue());
		} else if (o.getTag() == BmpStringValue.TAG) {
			return NameChoice.ofSecond((BmpStringValue) o.getValue());
		} else {
			Asn1Assert.assertTrue(o.getTag().equals(Utf8String.UTF8_TAG));
			return NameChoice.ofThird((Utf8String) o.getValue());
		}
	}
}
