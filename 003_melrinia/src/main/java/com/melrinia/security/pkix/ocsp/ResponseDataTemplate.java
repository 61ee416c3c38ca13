/*
 * Decoder that passes the work to the SingleResponse.TEMPLATE delegate, expects an ASN1Sequence
 * back and wraps it in a GoodStatus.
 */
package com.melrinia.security.pkix.ocsp;

import java.io.IOException;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.AbstractTaggedTemplate;

import java.io.InputStream;

final class ResponseDataTemplate extends AbstractTaggedTemplate
{
	public ResponseDataTemplate()
	{
		super(SingleResponse.TEMPLATE);
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag t, InputStream in) throws DecodingException, IOException
	{
		// The cast assumes the delegate returns an ASN1Sequence for this tag.
		ASN1Sequence seq = (ASN1Sequence) delegate.decode(t, in);
		return new GoodStatus(seq);
	}
}
