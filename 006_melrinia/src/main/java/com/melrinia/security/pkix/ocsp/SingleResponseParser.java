/*
 * Decodes a sequence of a TbsRequest followed by an optional [0]-tagged Signature2 into an
 * OCSPRequest. The positions read in decode follow the constructor's registration order.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class SingleResponseParser extends AbstractPrimitiveDecoder
{
	public SingleResponseParser()
	{
		builder.add(TbsRequest.DECODER);
		// optionalSignature [0] EXPLICIT
		builder.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(0L), Signature2.DECODER));
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
	{
		ASN1Sequence outer = decodeSequence(tag, in);
		TbsRequest tbsRequest = (TbsRequest) outer.get(0);
		TaggedObject2 signature = (TaggedObject2) outer.get(1);
		
		OCSPRequest request = new OCSPRequest(tbsRequest);
		// An absent optional signature leaves the request's signature null; otherwise the
		// Signature2 is unwrapped from its tag.
		request.setSignature(signature == null ? null : (Signature2) signature.getValue());
		
		return request;
	}
}
