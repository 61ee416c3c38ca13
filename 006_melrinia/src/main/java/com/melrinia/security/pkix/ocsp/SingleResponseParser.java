package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Decodes a TbsRequest followed by an optional [0] EXPLICIT signature into an OCSPRequest.
 */
final class SingleResponseParser extends AbstractPrimitiveDecoder
{
	public SingleResponseParser()
	{
		builder.add(TbsRequest.DECODER);
		// optionalSignature [0] EXPLICIT
		builder.addOptional(Asn1TaggedObject.decoderFor(ASN1Tag.contextSpecific(0L), OcspSignature.DECODER));
	}
	
	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream in)
	{
		ASN1Encoder outer = decodeSequence(tag, in);
		TbsRequest tbsRequest = (TbsRequest) outer.get(0);
		// Null when no [0] element follows the TbsRequest; the request is then left unsigned.
		Asn1TaggedObject signature = (Asn1TaggedObject) outer.get(1);
		
		OCSPRequest request = new OCSPRequest(tbsRequest);
		request.setSignature(signature == null ? null : (OcspSignature) signature.getObject());
		
		return request;
	}
}
