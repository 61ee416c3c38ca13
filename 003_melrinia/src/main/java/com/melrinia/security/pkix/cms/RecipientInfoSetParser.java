/*
 * Builds a PrimitiveParser around RecipientInfo.DECODER, decodes the collection with it, and wraps
 * the resulting TaggedValueSet in a RecipientInfoSet.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.security.pkix.primitive.PrimitiveParser;

import java.io.IOException;
import java.io.InputStream;

final class RecipientInfoSetParser extends PrimitiveParser
{
	/**
	 * <pre>
	 * RecipientInfos ::= SEQUENCE SIZE (0..MAX) OF RecipientInfo
	 * </pre>
	 */

	public RecipientInfoSetParser()
	{
		// The element decoder given here is what structure uses in decode.
		super(RecipientInfo.DECODER);
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag fixed,
			InputStream content) throws DecodingException, IOException
	{
		TaggedValueSet body = (TaggedValueSet) structure.decode(fixed, content);
		return new RecipientInfoSet(body); 
	}

}
