package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Content;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Reads an object identifier followed by its content as a pair; both are mandatory.
 */
final class OidAndContentParser extends AbstractPrimitiveDecoder {

	public OidAndContentParser() {
		builder.add(ASN1ObjectIdentifier.TEMPLATE);
		builder.add(ASN1Content.TEMPLATE);
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream in) {
		ASN1Encoder encoder = decodeSequence(tag, in);
		// Element 0 is the identifier and element 1 the content, as in the builder order.
		return new Attribute2(
				(ASN1ObjectIdentifier)encoder.getElement(0),
				(ASN1Content)encoder.getElement(1)
				);
	}

}
