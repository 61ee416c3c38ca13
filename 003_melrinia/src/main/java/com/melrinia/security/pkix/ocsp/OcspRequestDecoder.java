/*
 * Decodes an ASN.1 sequence into an OcspRequest from a required TbsRequest and an optional
 * signature tagged [0].
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedObject2;


import java.io.InputStream;

final class OcspRequestDecoder extends BaseDecoder
{
	public OcspRequestDecoder()
	{
		// Schema order fixes the indexes read in decode: 0 for the TbsRequest, 1 for the tagged
		// signature.
		schema.add(TbsRequest.DECODER);
		schema.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(0), Signature2.DECODER));
	}


	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
	{
		ASN1Sequence request = parseElements(tag, in);
		TbsRequest tbsReq = (TbsRequest) request.get(0);
		TaggedObject2 signaturesElement = (TaggedObject2) request.get(1);

		OcspRequest ocspRequest = new OcspRequest(tbsReq);
		// A null element at index 1 means no signature, so the request's signature is set to null.
		ocspRequest.setSignature(signaturesElement == null ? null : (Signature2) signaturesElement.getValue());
		return ocspRequest;
	}


}
