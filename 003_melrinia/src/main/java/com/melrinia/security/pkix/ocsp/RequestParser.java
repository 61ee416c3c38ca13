/*
 * Decodes a Request sequence: a CertId followed by optional extensions under explicit tag [0]. The
 * CertId goes through the constructor, and the extensions are set afterwards.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedObject2;

import com.melrinia.security.pkix.x509.Extensions;

import java.io.InputStream;

final class RequestParser extends BaseDecoder { 
	public RequestParser() {
		schema.add(CertId.DECODER);
		schema.addOptional(TaggedObject2.createTemplate(
				Asn1Tag.valueOf(0), Extensions.TEMPLATE));
	}
	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		ASN1Sequence p = parseElements(tag, input);
		CertId id = (CertId)p.get(0);
		TaggedObject2 exts = (TaggedObject2)p.get(1);
		Request r = new Request(id);
		// Slot 1 is null when tag [0] was absent, so the request keeps no extensions.
		r.setExtensions(exts == null ? null : (Extensions) exts.getValue());
		return r;
	}
}
