/*
 * Decodes a sequence of an integer, a Time and optional extensions into a RevokedCertificate. The
 * integer and time go to the constructor, and the extensions, null when absent, are set
 * afterwards.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.primitive.Time;

import java.io.InputStream;

final class RevokedCertificateDecoder extends BaseDecoder {
	public RevokedCertificateDecoder() {
		schema.add(AsnInteger.DECODER);
		schema.add(Time.decoder);
		schema.addOptional(Extensions.TEMPLATE);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
		// The schema decodes the whole sequence here and returns elements in schema order, so
		// index 2 is the optional extensions.
		ASN1Sequence seq = (ASN1Sequence) schema.decode(tag, in);

		AsnInteger userCertificate = (AsnInteger) seq.get(0);
		Time revocationDate = (Time) seq.get(1);
		Extensions crlEntryExtensions = (Extensions) seq.get(2);

		RevokedCertificate instance = new RevokedCertificate(userCertificate,
				revocationDate);
		instance.setExtensions(crlEntryExtensions);
		return instance;
	}
}
