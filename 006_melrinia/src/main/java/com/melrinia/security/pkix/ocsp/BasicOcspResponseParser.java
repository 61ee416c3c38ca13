/*
 * Decodes a basic OCSP response sequence into a BasicOcspResponse. The constructor registers the
 * element decoders in wire order, and decode reads the resulting sequence by position, so the
 * indices in decode depend on that registration order.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificates;

import java.io.InputStream;

final class BasicOcspResponseParser extends AbstractPrimitiveDecoder
{
	public BasicOcspResponseParser()
	{
		builder.add(ResponseData2.DECODER);
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(BitString.DECODER);
		// certs [0] EXPLICIT, optional
		builder.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(0L), Certificates.DECODER));
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
	{
		ASN1Sequence outer = decodeSequence(tag, in);
		ResponseData2 respData = (ResponseData2) outer.get(0);
		AlgorithmIdentifier algId = (AlgorithmIdentifier) outer.get(1);
		BitString signature = (BitString) outer.get(2);
		// Holds the [0]-tagged certificates, or null when the optional element was absent; null
		// becomes null certs on the result.
		TaggedObject2 certs = (TaggedObject2) outer.get(3);
		
		BasicOcspResponse resp = new BasicOcspResponse(respData, algId, signature);
		resp.setCerts(certs == null ? null : (Certificates) certs.getValue());
		return resp;
	}
}
