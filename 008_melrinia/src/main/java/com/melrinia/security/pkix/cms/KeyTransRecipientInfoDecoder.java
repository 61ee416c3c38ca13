/*
 * Decodes a SEQUENCE of an algorithm identifier, an octet string and an issuer-and-serial into a
 * KeyTransRecipientInfo, reading each element at the position that the builder order fixes.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.IssuerAndSerial;

import java.io.InputStream;

final class KeyTransRecipientInfoDecoder extends AbstractPrimitiveDecoder {

	public KeyTransRecipientInfoDecoder() {
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(OctetStringValue.DECODER);
		builder.add(IssuerAndSerial.decoder);
	}

	@Override
	public final TaggedEncodable decode(final Asn1Tag optionalTag,
			final InputStream input) {
		ASN1Sequence seq = decodeSequence(optionalTag, input);
		// Going through the three-argument constructor means its verifyNotNull check rejects any
		// null element.
		return new KeyTransRecipientInfo(seq.<AlgorithmIdentifier> get(0),
				seq.<OctetStringValue> get(1), seq.<IssuerAndSerial> get(2));
	}
}
