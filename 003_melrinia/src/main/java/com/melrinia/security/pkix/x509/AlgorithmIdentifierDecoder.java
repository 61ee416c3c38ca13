/*
 * Reads an algorithm identifier from a required OID followed by an optional value of any type, and
 * builds an AlgorithmIdentifier from them.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Asn1Value;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class AlgorithmIdentifierDecoder extends BaseDecoder {
	public AlgorithmIdentifierDecoder() {
		schema.add(PolicyOid.DECODER);
		schema.addOptional(Asn1Value.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
		ASN1Sequence seq = parseElements(tag, in);

		PolicyOid algorithm = (PolicyOid) seq.get(0);
		// Index 1 holds the optional parameters and may be null when they are absent;
		// setParameters receives it as is.
		TaggedEncodable parameters = seq.get(1);

		AlgorithmIdentifier instance = new AlgorithmIdentifier(algorithm);
		instance.setParameters(parameters);
		return instance;
	}
}
