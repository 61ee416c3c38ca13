/*
 * Decodes a value with the CertificateList template and hands the resulting set of tagged values
 * to a new CertificateLists holder. The inherited delegate does the reading, and this class only
 * repackages its result.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;
import com.melrinia.security.pkix.x509.CertificateList;

import java.io.IOException;
import java.io.InputStream;

final class ContentInfoDecoder2 extends AbstractWrappedDecoder {

	public ContentInfoDecoder2() {
		super(CertificateList.TEMPLATE);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException {
		// The cast assumes the registry always returns a TaggedValueSet; any other result fails with
		// ClassCastException.
		CertificateLists lists = new CertificateLists();
		// The decoded set goes straight into the holder's field because no constructor argument
		// takes it.
		lists.elements = (TaggedValueSet) delegate.decode(tag, in);
		return lists;
	}

}
