/*
 * Decodes an attribute as a two-element sequence, an object identifier followed by a value, and
 * builds an Attribute from those two entries.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.Asn1Element;
import com.melrinia.security.asn1.Asn1PrimitiveType;
import com.melrinia.security.asn1.Asn1Value;

import java.io.InputStream;

final class AttributeDecoder extends AbstractPrimitiveDecoder {

	public AttributeDecoder() {
		builder.add(PolicyOid.DECODER);
		// Registration order sets the indices read in decode: index 0 is the identifier and index
		// 1 is the value.
		builder.add(new Asn1Element(Asn1PrimitiveType.DECODER));
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		ASN1Sequence sequence = decodeSequence(tag, input);
		return new Attribute((PolicyOid) sequence.get(0),
				(Asn1Value) sequence.get(1));
	}

}
