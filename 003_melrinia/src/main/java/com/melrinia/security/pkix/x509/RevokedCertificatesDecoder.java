/*
 * Decodes a list of revoked certificates: the base template reads each element with
 * RevokedCertificate's decoder, and the resulting sequence is wrapped in RevokedCertificates.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractTaggedTemplate;

import com.melrinia.util.DecodingException;
import java.io.IOException;
import java.io.InputStream;

final class RevokedCertificatesDecoder extends AbstractTaggedTemplate {
	public RevokedCertificatesDecoder() {
		super(RevokedCertificate.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException {
		// The tag goes straight to the delegate, and the delegate's result must be an ASN1Sequence
		// for this cast to work.
		return new RevokedCertificates((ASN1Sequence) delegate
				.decode(tag, in));
	}
}
