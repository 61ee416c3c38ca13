/*
 * Decodes a CHOICE among an issuer-and-serial, a HashValue under tag 0 and an originator public
 * key under tag 1. The chosen value is then wrapped in an OriginatorIdentifierOrKey.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.crl.Asn1Value;
import com.melrinia.crl.BasicResponseException;
import com.melrinia.crl.HashValue;
import com.melrinia.crl.Tag;
import com.melrinia.crl.TaggedObject;
import com.melrinia.security.pkix.primitive.AbstractChoiceDecoder;

import java.io.IOException;
import java.io.InputStream;

final class OriginatorIdentifierDecoder extends AbstractChoiceDecoder {

	public OriginatorIdentifierDecoder() {
		template.add(IssuerAndSerialDecoder.decoder);
		template.add(Tag.tagged(0L), HashValue.decoder);
		template.add(Tag.tagged(1L), OriginatorPublicKeyDecoder.decoder);
	}
	
	@Override
	public final Asn1Value decodeValue(InputStream input) throws BasicResponseException,
			IOException {
		TaggedObject choice = (TaggedObject) template.decodeValue(input);
		// byLongValue maps the tag of the matched alternative to an
		// OriginatorIdentifierOrKey.Type, so the tag numbers registered above must agree with that
		// mapping.
		OriginatorIdentifierOrKey.Type type = OriginatorIdentifierOrKey.byLongValue(choice.getTag());
		return new OriginatorIdentifierOrKey(type, choice.getValue());
	}
}
