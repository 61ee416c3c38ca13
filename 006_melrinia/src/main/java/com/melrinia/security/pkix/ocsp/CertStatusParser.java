/*
 * Decodes a sequence of an enumerated status followed by optional [0]-tagged ResponseBytes into an
 * OCSPResponse. The order registered in the constructor fixes the positions that decode reads.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.ASN1Enumerated;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class CertStatusParser extends AbstractPrimitiveDecoder
{

	public CertStatusParser()
	{
		builder.add(ASN1Enumerated.DECODER);
		// responseBytes [0] EXPLICIT, optional
		builder.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(0L), ResponseBytes.TEMPLATE));
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
	{
		ASN1Sequence outer = decodeSequence(tag, in);
		ResponseStatus status = ResponseStatus.fromEnumerated((ASN1Enumerated) outer.get(0));
		// Null when the optional element is missing, so the resulting response then carries only
		// its status.
		TaggedObject2 certs = (TaggedObject2) outer.get(1);
		
		OCSPResponse response = new OCSPResponse(status);
		response.setResponseBytes(certs == null ? null : (ResponseBytes) certs.getValue());
		return response;
	}
}
