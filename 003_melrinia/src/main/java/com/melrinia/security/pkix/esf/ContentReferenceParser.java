/*
 * Decodes a SEQUENCE of two optional, untagged members, a NoticeReference and a NameChoice, into a
 * CertValidationData that starts empty and is filled through its setters.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.NameChoice;
import com.melrinia.security.pkix.x509.NoticeReference;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class ContentReferenceParser extends BaseDecoder {

	
	public ContentReferenceParser() {
		schema.addOptional(NoticeReference.DECODER);
		schema.addOptional(NameChoice.DECODER);
		
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		// Each slot goes to its setter as read, with no check for an absent member.
		ASN1Sequence seq = parseElements(tag, input);
		CertValidationData value = new CertValidationData();
		value.setCertVals((NoticeReference)seq.get(0));
		value.setValidationRefs((NameChoice)seq.get(1));
		return value;
	}

}
