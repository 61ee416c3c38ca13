/*
 * Reads a sequence of an object identifier, an algorithm identifier and an optional octet string
 * under tag 0, and builds an OidAlgorithmInfo. The two required entries go to the constructor, and
 * the optional one is set afterwards.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Value;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

final class OidAlgorithmParser extends AbstractPrimitiveDecoder {

	public OidAlgorithmParser() {
		builder.add(PolicyOid.DECODER);
		builder.add(AlgorithmIdentifier.TEMPLATE);
		// The optional element is read as an octet string under tag 0.
		builder.addOptional(Asn1Tag.valueOf(0), OctetStringValue.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
		ASN1Sequence sequence = decodeSequence(tag, in);
		OidAlgorithmInfo object = new OidAlgorithmInfo(
				(PolicyOid)sequence.get(0),
				(AlgorithmIdentifier)sequence.get(1)
				);
		// Index 2 is the optional tag-0 entry; if it is absent and comes back null, null is passed
		// to setParameters.
		object.setParameters((OctetStringValue)sequence.get(2));
		return object;
	}

}
