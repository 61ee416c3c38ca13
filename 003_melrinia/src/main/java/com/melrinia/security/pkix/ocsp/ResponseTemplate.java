/*
 * Builds an OcspRequest from the parsed TbsRequest and attaches a Signature2 only when the
 * optional [0] element was found. The schema order fixes index 0 as the body and index 1 as the
 * tagged signature.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.TaggedValue;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

/**
 * Decodes an OCSP request: the request body followed by an optional [0] signature.
 */
final class ResponseTemplate extends BaseDecoder
{
	public ResponseTemplate()
	{
		schema.add(TbsRequest.DECODER);
		schema.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(0L), Signature2.DECODER));
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag t, InputStream in)
	{
		ASN1Sequence seq = parseElements(t, in);
		TbsRequest tbsReq = (TbsRequest) seq.get(0);
		// A null at index 1 stands for an absent [0] element, and the request then keeps a null
		// signature.
		TaggedValue signature = (TaggedValue) seq.get(1);
		OcspRequest request = new OcspRequest(tbsReq);
		request.setSignature(signature == null ? null : 
			(Signature2)signature.getValue());

		return request;
	}
}
