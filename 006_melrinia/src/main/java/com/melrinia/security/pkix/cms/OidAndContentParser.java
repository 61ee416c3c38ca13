/*
 * Reads a two-entry sequence of an object identifier and an arbitrary ASN.1 value, and builds an
 * Attribute2 from them in that order.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Value;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class OidAndContentParser extends AbstractPrimitiveDecoder {

	public OidAndContentParser() {
		builder.add(PolicyOid.DECODER);
		// The second entry is decoded generically, so any value type is accepted here.
		builder.add(Asn1Value.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
		ASN1Sequence sequence = decodeSequence(tag, in);
		return new Attribute2(
				(PolicyOid)sequence.get(0),
				(Asn1Value)sequence.get(1)
				);
	}

}
