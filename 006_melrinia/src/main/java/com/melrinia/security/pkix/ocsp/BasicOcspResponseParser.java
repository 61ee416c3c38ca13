package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1BitString;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificates;

import java.io.InputStream;

/**
 * Decodes a SEQUENCE of response data, signature algorithm, signature bit string and an optional
 * [0] EXPLICIT certificate list into a BasicOcspResponse.
 */
final class BasicOcspResponseParser extends AbstractPrimitiveDecoder
{
	public BasicOcspResponseParser()
	{
		builder.add(ResponseData2.DECODER);
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(Asn1BitString.DECODER);
		// certs [0] EXPLICIT, optional
		builder.addOptional(Asn1TaggedObject.decoderFor(ASN1Tag.contextSpecific(0L), Certificates.DECODER));
	}
	
	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream in)
	{
		ASN1Encoder outer = decodeSequence(tag, in);
		ResponseData2 respData = (ResponseData2) outer.get(0);
		AlgorithmIdentifier algId = (AlgorithmIdentifier) outer.get(1);
		Asn1BitString signature = (Asn1BitString) outer.get(2);
		// Null when the optional [0] element is absent, which leaves the response with no
		// certificates.
		Asn1TaggedObject certs = (Asn1TaggedObject) outer.get(3);
		
		BasicOcspResponse resp = new BasicOcspResponse(respData, algId, signature);
		resp.setCerts(certs == null ? null : (Certificates) certs.getObject());
		return resp;
	}
}
