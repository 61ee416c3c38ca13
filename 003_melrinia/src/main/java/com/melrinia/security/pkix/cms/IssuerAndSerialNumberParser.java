/*
 * Decodes an issuer-and-serial-number SEQUENCE by reading a Name and then an integer, and builds
 * an IssuerAndSerialNumber from the two.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Assert;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.Name;

import java.io.InputStream;

final class IssuerAndSerialNumberParser extends BaseDecoder
{	
	public IssuerAndSerialNumberParser()
	{
		schema.add(Name.DECODER);
		schema.add(AsnInteger.DECODER);			
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag fixed,
			InputStream content)
	{
		ASN1Sequence body = parseElements(fixed, content);
		// Exactly two elements are required; the schema order places the Name at index 0 and the
		// integer at index 1.
		Asn1Assert.assertTrue(body.size() == 2);		
		return new IssuerAndSerialNumber((Name) body.get(0),
				(AsnInteger) body.get(1));
	}

}
