package com.melrinia.security.pkix.esf;

import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

/**
 * Reads an ObjectIdentifierAttribute: the identifier, then its value of any type.
 */
final class ObjectIdentifierAttributeParser extends AbstractPrimitiveDecoder {

	public ObjectIdentifierAttributeParser() {
		builder.add(PolicyOid.DECODER);
		builder.add(Asn1Value.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
		ASN1Sequence sequence = decodeSequence(tag, in);
		return new ObjectIdentifierAttribute((PolicyOid) sequence.get(0), sequence.get(1));
	}
}
