/*
 * Reads a four-entry sequence of an integer, an algorithm identifier, a content value and an octet
 * string, and builds a RecipientKeyInfo from them in that order. The constructor registers the
 * element decoders, and decode picks each entry back out by its position, so the two lists must
 * stay aligned.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

final class KeyAgreeInfoParser extends AbstractPrimitiveDecoder {

	public KeyAgreeInfoParser() {
		builder.add(AsnInteger.DECODER);
		builder.add(AlgorithmIdentifier.TEMPLATE);
		// Decoded with ContentInfo2.PARSER but cast to ContentInfo below, so that decoder must
		// produce a ContentInfo.
		builder.add(ContentInfo2.PARSER);
		builder.add(OctetStringValue.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
		ASN1Sequence sequence = decodeSequence(tag, in);
		// Each index matches the position of its decoder in the constructor; reordering either
		// side makes the casts fail.
		return new RecipientKeyInfo(
				(AsnInteger)sequence.get(0),
				(AlgorithmIdentifier)sequence.get(1),
				(ContentInfo)sequence.get(2),
				(OctetStringValue)sequence.get(3)
				);
	}

}
