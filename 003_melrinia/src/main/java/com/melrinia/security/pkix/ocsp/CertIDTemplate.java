/*
 * Parses a tagged sequence against a three-entry schema and builds a Signature2 from the algorithm
 * and bit string it yields. A CertificateChain is attached only when the optional [0] element was
 * present.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.TaggedValue;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.CertificateChain;

import java.io.InputStream;

/**
 * Decodes a request signature: signature algorithm, signature value and
 * optional [0] certificates.
 */
final class CertIDTemplate extends BaseDecoder
{
	public CertIDTemplate()
	{
		// Schema entries are matched in this order, so decode reads index 0 as the algorithm,
		// index 1 as the bit string and index 2 as the tagged chain.
		schema.add(AlgorithmIdentifier.TEMPLATE);
		schema.add(BitString.DECODER);
		schema.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(0L), CertificateChain.DECODER));
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
	{
		ASN1Sequence seq = parseElements(tag, in);
		AlgorithmIdentifier sigAlg = (AlgorithmIdentifier) seq.get(0);
		BitString signature = (BitString) seq.get(1);
		// A null at index 2 is treated as an absent [0] element, and the signature then gets a
		// null chain.
		TaggedValue certs = (TaggedValue) seq.get(2);
		
		Signature2 sig = new Signature2(sigAlg, signature);
		sig.setCerts(certs == null ? null : (CertificateChain) 
			certs.getValue());

		return sig;
	}
}
