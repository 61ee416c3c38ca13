/*
 * Parses four schema elements in order and builds a BasicOCSPResponse from the first three, then
 * sets its certificates from the optional fourth.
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
 * Decodes a basic OCSP response: response data, signature algorithm, signature
 * and optional [0] certificates.
 */
final class SingleResponseTemplate extends BaseDecoder
{
	public SingleResponseTemplate()
	{
		// This order fixes the indices that decode reads: 0 is the response data, 1 the algorithm,
		// 2 the signature bits and 3 the tagged certificates.
		schema.add(ResponseData.DECODER);
		schema.add(AlgorithmIdentifier.TEMPLATE);
		schema.add(BitString.DECODER);
		schema.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(0L), CertificateChain.DECODER));
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag t, InputStream in)
	{
		ASN1Sequence seq = parseElements(t, in);
		ResponseData responseData = (ResponseData) seq.get(0);
		AlgorithmIdentifier sigAlg = (AlgorithmIdentifier) seq.get(1);
		BitString signature = (BitString) seq.get(2);
		// The [0] wrapper is unwrapped with getValue. When the element is absent, the code sets
		// null certificates.
		TaggedValue certs = (TaggedValue) seq.get(3);
		
		BasicOCSPResponse basic = new BasicOCSPResponse(responseData, sigAlg, signature);
		basic.setCerts(certs == null ? null : (CertificateChain) certs.getValue());
		
		return basic;
	}
}
