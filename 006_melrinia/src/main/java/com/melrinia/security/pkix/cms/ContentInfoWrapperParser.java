/*
 * Decodes a value with the CertificateIdentifier template and wraps the resulting sequence in an
 * ESSCertIDv2s. The inherited delegate does the reading, and decode only casts and repackages its
 * result.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import com.melrinia.util.DecodingException;
import java.io.IOException;
import java.io.InputStream;

final class ContentInfoWrapperParser extends AbstractWrappedDecoder {

	public ContentInfoWrapperParser() {
		super(CertificateIdentifier.TEMPLATE);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException {
		// The delegate must return an ASN1Sequence holding the decoded entries.
		ASN1Sequence sequence = (ASN1Sequence)delegate.decode(tag, in);
		return new ESSCertIDv2s(sequence);
	}

}
