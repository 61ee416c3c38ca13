/*
 * Decodes a single response entry into a SingleResponse: an ID, a status and a required date, then
 * an optional date under tag [0] and optional extensions under tag [1]. The required values go to
 * the constructor; each optional value is unwrapped from its tag only when present, otherwise null
 * is set.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.DateValue;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedObject2;

import com.melrinia.security.pkix.x509.Extensions;

import java.io.InputStream;

final class ResponseDataParser extends BaseDecoder { 
	public ResponseDataParser() {
		schema.add(CertID.TEMPLATE);
		schema.add(CertStatus.TEMPLATE);
		schema.add(DateValue.DECODER);
		// The distinct tags [0] and [1] let the parser tell the two optional elements apart when
		// only one of them is present.
		schema.addOptional(TaggedObject2.createTemplate(
				Asn1Tag.valueOf(0), DateValue.DECODER));
		schema.addOptional(TaggedObject2.createTemplate(
				Asn1Tag.valueOf(1), Extensions.TEMPLATE));
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		ASN1Sequence p = parseElements(tag, input);
		CertID certId = (CertID)p.get(0);
		CertStatus status = (CertStatus)p.get(1);
		DateValue u1 = (DateValue)p.get(2);
		TaggedObject2 u2 = (TaggedObject2)p.get(3);
		TaggedObject2 e = (TaggedObject2)p.get(4);
		
		SingleResponse resp = 
			new SingleResponse(certId, status, u1);
		// Each optional slot is null when its tag was absent, so nothing is unwrapped in that
		// case.
		resp.setNextUpdate(u2 == null ? null : (DateValue) u2.getValue());
		resp.setExtensions(e == null ? null : (Extensions) e.getValue());
		return resp;
	}
}
