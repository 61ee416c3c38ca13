package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Tagged;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.SignedCertificate;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes one certificate choice: a plain certificate, a [2]-tagged signed certificate, or a
 * [3]-tagged attribute form.
 */
final class CertificateChoicesDecoder extends BaseDecoder {
	public CertificateChoicesDecoder() {
		template.add(Certificate.TEMPLATE);
		template.add(ASN1Tag.contextSpecific(2L), SignedCertificate.DECODER);
		template.add(ASN1Tag.contextSpecific(3L), Attribute2.TEMPLATE);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final ASN1Parameters decode(InputStream encoded) throws ASN1Exception, IOException {
		// The template wraps its result in a tagged value, so the tag tells which alternative
		// matched.
		ASN1Tagged tagged = (ASN1Tagged )template.decode(encoded);
		// The choice type comes from the tag and must be read before the value is unwrapped, since
		// the tag is lost after that.
		CertificateChoices.Type type = CertificateChoices.typeOf(tagged.getTag());
		ASN1Parameters result = tagged.getValue();
		return new CertificateChoices(type, result);
	}
}
