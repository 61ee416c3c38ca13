/*
 * Decodes a SEQUENCE of an OID followed by any value into an OidValuePair. The constructor
 * registers the two element decoders in the order the elements appear.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Value;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class ContentAndTypeDecoder extends AbstractPrimitiveDecoder {
	
	public ContentAndTypeDecoder() {
		builder.add(PolicyOid.DECODER);
		builder.add(Asn1Value.DECODER);
	}

	@Override
	public final TaggedEncodable decode(final Asn1Tag optionalTag,
			final InputStream input) {
		ASN1Sequence seq = decodeSequence(optionalTag, input);
		// Elements are read by position, so index 0 is the OID and index 1 the value, matching the
		// builder order above.
		return new OidValuePair((PolicyOid) seq.get(0), (Asn1Value) seq.get(1));
	}
}
