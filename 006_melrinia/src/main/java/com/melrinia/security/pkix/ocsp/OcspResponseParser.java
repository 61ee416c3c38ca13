package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

/**
 * Delegates to the request decoder and wraps the decoded encoder in a RequestList.
 */
final class OcspResponseParser extends AbstractWrappedDecoder
{
	public OcspResponseParser()
	{
		super(Request.DECODER);
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream in)
	{
		return new RequestList((ASN1Encoder) delegate.decode(tag, in));
	}

}
