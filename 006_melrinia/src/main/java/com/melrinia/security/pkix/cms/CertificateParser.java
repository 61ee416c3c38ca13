/*
 * Decodes a value with the Certificate template and wraps the resulting set of tagged values in an
 * ExtCertAndCertSet. The inherited delegate, built from the template passed to the superclass
 * constructor, does the actual reading, and this class only changes the result type.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;
import com.melrinia.security.pkix.x509.Certificate;

import java.io.IOException;
import java.io.InputStream;

final class CertificateParser extends AbstractWrappedDecoder {

	public CertificateParser() {
		super(Certificate.TEMPLATE);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException {
		// The cast assumes the registry always returns a TaggedValueSet.
		return new ExtCertAndCertSet((TaggedValueSet) delegate.decode(tag, in));
	}

}
