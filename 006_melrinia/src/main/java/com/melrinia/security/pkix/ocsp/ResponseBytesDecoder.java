package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/** Decodes the ResponseBytes sequence. */
final class ResponseBytesDecoder extends AbstractPrimitiveDecoder {

	public ResponseBytesDecoder() {
		super();
		// Order matters: element 0 is the response type OID and element 1 is the octet string
		// holding the response.
		builder.add(ASN1ObjectIdentifier.TEMPLATE);
		builder.add(Asn1OctetString.TEMPLATE);
	}

	@Override
	public final ASN1Parameters decode(final ASN1Tag tag, final InputStream in) {
		// Both elements are required, so the sequence always has exactly two entries here.
		ASN1Encoder sequence = readSequence(tag, in);
		ASN1ObjectIdentifier type = (ASN1ObjectIdentifier) sequence.get(0);
		Asn1OctetString response = (Asn1OctetString) sequence.get(1);
		return new ResponseBytes(type, response);
	}
}
