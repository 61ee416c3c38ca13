/*
 * Reads a required algorithm identifier followed by a required octet string and hands both to
 * MessageImprint's two-argument constructor.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

final class MessageImprintDecoder extends AbstractPrimitiveDecoder {

	public MessageImprintDecoder() {
		super();
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(OctetStringValue.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream is) {
		// Both slots are added without a default, so indices 0 and 1 follow registration order;
		// the constructor then passes both parts to verifyNotNull.
		ASN1Sequence sequence = (ASN1Sequence) builder.decode(tag, is);
		AlgorithmIdentifier hashAlgorithm = (AlgorithmIdentifier) sequence.get(0);
		OctetStringValue hashedMessage = (OctetStringValue) sequence.get(1);

		return new MessageImprint(hashAlgorithm, hashedMessage);
	}
}
