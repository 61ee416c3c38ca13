/*
 * Wraps the Certificate template: the delegate reads the tagged input as a sequence, and decode
 * wraps that sequence in a CertificateChain. Decoding and I/O errors from the delegate pass
 * through unchanged.
 */
package com.melrinia.security.pkix.x509;

import java.io.IOException;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractTaggedTemplate;

import java.io.InputStream;

final class CertificateDecoder2 extends AbstractTaggedTemplate {
	public CertificateDecoder2() {
		super(Certificate.TEMPLATE);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in)  throws DecodingException, IOException {
		return new CertificateChain((ASN1Sequence) delegate.decode(tag, in));
	}
}
