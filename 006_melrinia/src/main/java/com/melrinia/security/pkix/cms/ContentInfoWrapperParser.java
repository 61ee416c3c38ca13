package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

/**
 * Decodes a sequence of CertificateIdentifier entries and wraps it as ESSCertIDv2s.
 */
final class ContentInfoWrapperParser extends AbstractWrappedDecoder {

	public ContentInfoWrapperParser() {
		super(CertificateIdentifier.TEMPLATE);
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream in) {
		// The delegate must return an ASN1Encoder holding the decoded entries.
		ASN1Encoder encoder = (ASN1Encoder)delegate.decode(tag, in);
		return new ESSCertIDv2s(encoder);
	}

}
