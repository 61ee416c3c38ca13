/*
 * Decodes two optional tagged collections, certificates under tag 0 and revocation info under tag
 * 1, and returns them together as a CertificateRevocationSet.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class SignedDataParser extends BaseDecoder
{
	public SignedDataParser()
	{
		schema.addOptional(Asn1Tag.valueOf(0L),
				TaggedValueSet.newReader(CertificateChoices.TEMPLATE));
		schema.addOptional(Asn1Tag.valueOf(1L),
				TaggedValueSet.newReader(RevocationInfoChoice.PARSER));		
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag fixed,
			InputStream content)
	{
		ASN1Sequence body = parseElements(fixed, content);
		CertificateRevocationSet crs = new CertificateRevocationSet();
		// Indexes follow schema order: element 0 is the certificate set and element 1 is the
		// revocation set.
		crs.setCertificates((TaggedValueSet) body.get(0));
		crs.setRevocations((TaggedValueSet) body.get(1));		
		return crs;
	}

}
