package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1Enumerated;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Decodes a status enumeration and optional [0] response bytes into an OCSPResponse.
 */
final class CertStatusParser extends AbstractPrimitiveDecoder
{

	public CertStatusParser()
	{
		builder.add(Asn1Enumerated.DECODER);
		// responseBytes [0] EXPLICIT, optional
		builder.addOptional(Asn1TaggedObject.decoderFor(ASN1Tag.contextSpecific(0L), ResponseBytes.PARSER));
	}
	
	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream in)
	{
		ASN1Encoder outer = decodeSequence(tag, in);
		// An unknown status code fails the whole decode with IllegalArgumentException.
		ResponseStatus status = ResponseStatus.fromCode((Asn1Enumerated) outer.get(0));
		Asn1TaggedObject certs = (Asn1TaggedObject) outer.get(1);
		
		OCSPResponse response = new OCSPResponse(status);
		response.setResponseBytes(certs == null ? null : (ResponseBytes) certs.getObject());
		return response;
	}
}
