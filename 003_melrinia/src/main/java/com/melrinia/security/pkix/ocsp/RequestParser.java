package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Sequence;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1TaggedObject;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.pkix.primitive.SequenceParser;
import com.melrinia.security.pkix.x509.Extensions;

import java.io.InputStream;

/**
 * Parses Request: a CertId followed by optional extensions under explicit tag [0].
 */
final class RequestParser extends SequenceParser { 
	public RequestParser() {
		elements.append(CertId.decoder);
		elements.appendOptional(ASN1TaggedObject.createTemplate(
				ASN1Tag.createContextSpecific(0), Extensions.TEMPLATE));
	}
	@Override
	public final ASN1Value parse(ASN1Tag tag, InputStream input) {
		ASN1Sequence p = super.parseSequence(tag, input);
		CertId id = (CertId)p.get(0);
		ASN1TaggedObject exts = (ASN1TaggedObject)p.get(1);
		Request r = new Request(id);
		// Absent extensions leave the field null so hasExtensions reports false.
		r.setExtensions(exts == null ? null : (Extensions) exts.getObject());
		return r;
	}
}
