package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Object;
import com.melrinia.security.asn1.Sequence;
import com.melrinia.security.asn1.Tag;
import com.melrinia.security.asn1.TaggedObject;
import com.melrinia.security.pkix.primitive.AbstractSequenceDecoder;

import java.io.InputStream;

/**
 * Decodes a sequence of the to-be-signed part followed by an optional explicit [0] signature.
 */
final class OcspRequestDecoder extends AbstractSequenceDecoder
{
	public OcspRequestDecoder()
	{
		template.add(TbsRequestHolder.TEMPLATE);
		template.addOptional(TaggedObject2.createTemplate(Tag.contextSpecific(0), OcspSignature.decoder));
	}


	@Override
	public final ASN1Object decode(Tag tag, InputStream in)
	{
		Sequence request = decodeSequence(tag, in);
		TbsRequestHolder tbsReq = (TbsRequestHolder) request.get(0);
		// Element 1 is null when the optional signature was absent, which the null check below
		// relies on.
		TaggedObject signaturesElement = (TaggedObject) request.get(1);

		OcspRequest ocspRequest = new OcspRequest(tbsReq);
		ocspRequest.setSignature(signaturesElement == null ? null : (OcspSignature) signaturesElement.getObject());
		return ocspRequest;
	}


}
