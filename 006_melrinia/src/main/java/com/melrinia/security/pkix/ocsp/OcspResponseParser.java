/*
 * Decodes through a delegate built from the Request template and wraps the decoded sequence in a
 * RequestList; decoding and I/O errors from the delegate propagate unchanged.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.IOException;
import java.io.InputStream;

final class OcspResponseParser extends AbstractWrappedDecoder
{
	public OcspResponseParser()
	{
		super(Request.TEMPLATE);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException
	{
		return new RequestList((ASN1Sequence) delegate.decode(tag, in));
	}

}
