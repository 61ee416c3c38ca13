/*
 * Decodes an ASN.1 SEQUENCE holding a ResponderID and then a DateValue, both required, and returns
 * them as an OcspIdentifierInfo.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.security.pkix.ocsp.ResponderID;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DateValue;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class CertPairParser extends BaseDecoder {

	public CertPairParser() {
		schema.add(ResponderID.DECODER);
		schema.add(DateValue.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		// Positions 0 and 1 follow the order the constructor added the decoders in.
		ASN1Sequence seq = parseElements(tag, input);
		return new OcspIdentifierInfo((ResponderID)seq.get(0), (DateValue)seq.get(1));
	}

}
