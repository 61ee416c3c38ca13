/*
 * The delegate built from PolicyQualifierInfo.DECODER must yield an ASN1Sequence, which decode
 * wraps in PolicyQualifiers; any other result type fails the cast with ClassCastException.
 */
package com.melrinia.security.pkix.x509;

import java.io.IOException;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractTaggedTemplate;

import java.io.InputStream;

final class CertificateListDecoder extends AbstractTaggedTemplate {
	public CertificateListDecoder() {
		super(PolicyQualifierInfo.DECODER);
	}

	@Override
	public final TaggedEncodable decode(final Asn1Tag tag, final InputStream in)  throws DecodingException, IOException {
		return new PolicyQualifiers((ASN1Sequence) delegate.decode(tag, in));
	}
}
