/*
 * Decodes an ASN.1 SEQUENCE of an algorithm identifier followed by an octet string, and wraps the
 * two decoded elements in an ESSCertIDv2.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class AlgorithmPairParser extends BaseDecoder {

	public AlgorithmPairParser() {
		schema.add(AlgorithmIdentifier.TEMPLATE);
		schema.add(OctetStringValue.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		// Both schema entries are required, so the casts expect index 0 and index 1 in the order
		// the constructor added them.
		ASN1Sequence seq = parseElements(tag, input);
		return new ESSCertIDv2((AlgorithmIdentifier)seq.get(0), (OctetStringValue)seq.get(1));
	}

}
