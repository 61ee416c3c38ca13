/*
 * Decodes a ResponseBytes sequence made of a type OID followed by an octet string holding the
 * response.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/** Decodes the ResponseBytes sequence. */
final class ResponseBytesDecoder extends AbstractPrimitiveDecoder {

	public ResponseBytesDecoder() {
		super();
		builder.add(PolicyOid.DECODER);
		builder.add(OctetStringValue.DECODER);
	}

	@Override
	public final TaggedEncodable decode(final Asn1Tag tag, final InputStream in) {
		// Elements come back in the order they were registered in the constructor: index 0 is the
		// OID and index 1 the octet string. Reordering the builder calls would break these casts.
		ASN1Sequence sequence = readSequence(tag, in);
		PolicyOid type = (PolicyOid) sequence.get(0);
		OctetStringValue response = (OctetStringValue) sequence.get(1);
		return new ResponseBytes(type, response);
	}
}
