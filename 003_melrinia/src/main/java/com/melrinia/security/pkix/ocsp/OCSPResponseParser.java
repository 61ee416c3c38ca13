/*
 * Decodes the outer response sequence: an enumerated status, then an optional ResponseBytes under
 * explicit context tag [0]. decode converts the status first and attaches the bytes only when the
 * tag was present.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Enumerated;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedObject2;


import java.io.InputStream;

final class OCSPResponseParser extends BaseDecoder {
	public OCSPResponseParser() {
		schema.add(ASN1Enumerated.DECODER);
		schema.addOptional(TaggedObject2.createTemplate(
				Asn1Tag.valueOf(0), ResponseBytes.TEMPLATE));
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		ASN1Sequence p = parseElements(tag, input);
		ASN1Enumerated statC = (ASN1Enumerated)p.get(0);
		TaggedObject2 bytesC = (TaggedObject2)p.get(1);

		// The raw enumerated is mapped to ResponseStatus first because the OCSPResponse
		// constructor takes only the status.
		ResponseStatus status = ResponseStatus.fromEnumerated(statC);
		OCSPResponse r = new OCSPResponse(status);
		// A null slot means tag [0] was missing, which leaves the response bytes null.
		r.setResponseBytes(bytesC == null ? null : (ResponseBytes) bytesC.getValue());
		return r;
	}
}
