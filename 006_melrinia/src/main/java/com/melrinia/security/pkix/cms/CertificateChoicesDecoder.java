/*
 * Decodes one CHOICE value that is an untagged certificate, a [2]-tagged signed certificate or a
 * [3]-tagged attribute form. It then wraps the chosen value with a type derived from the tag it
 * was read under.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.SignedCertificate;

import java.io.IOException;
import java.io.InputStream;

final class CertificateChoicesDecoder extends SequenceBasedParser {
	public CertificateChoicesDecoder() {
		// This alternative is registered without a context tag, so it matches under its own tag,
		// while the other two are selected by tags 2 and 3.
		template.addChoice(Certificate.TEMPLATE);
		template.addChoice(Asn1Tag.valueOf(2L), SignedCertificate.DECODER);
		template.addChoice(Asn1Tag.valueOf(3L), Attribute2.TEMPLATE);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final TaggedEncodable decode(InputStream encoded) throws DecodingException, IOException {
		Asn1ChoiceValue tagged = (Asn1ChoiceValue) template.decode(encoded);
		// The tag alone decides the type, and the decoded value is passed on unchanged.
		CertificateChoices.Type type = CertificateChoices.typeOf(tagged.getTag());
		TaggedEncodable result = tagged.getValue();
		return new CertificateChoices(type, result);
	}
}
