/*
 * Decodes a set whose elements are read by CertificateList.TEMPLATE and wraps the result in
 * CertificateLists. The parent PrimitiveParser supplies the element decoder through its structure
 * field.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.security.pkix.primitive.PrimitiveParser;
import com.melrinia.security.pkix.x509.CertificateList;

import java.io.IOException;
import java.io.InputStream;

/** Decodes a set of CertificateList values into {@link CertificateLists}. */
final class ContentInfoTemplate extends PrimitiveParser{

	public ContentInfoTemplate(){
		super(CertificateList.TEMPLATE);
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag context,InputStream speech)
	throws DecodingException, IOException{
		// The cast requires structure to yield a TaggedValueSet.
		TaggedValueSet signers=
			(TaggedValueSet)structure.decode(context,speech);
		return new CertificateLists(signers);
	}
}
