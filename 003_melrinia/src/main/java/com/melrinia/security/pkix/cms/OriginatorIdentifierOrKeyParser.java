/*
 * Decodes a three-way CHOICE that names an originator in one of three ways: by issuer and serial
 * number, by an octet-string key identifier under tag 0, or by a public key under tag 1. It wraps
 * the chosen value with a type derived from its tag.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;

import java.io.IOException;
import java.io.InputStream;

final class OriginatorIdentifierOrKeyParser extends SequenceBasedParser
{
	/**
	 * <pre>
	 * OriginatorIdentifierOrKey ::= CHOICE {
	 *   issuerAndSerialNumber IssuerAndSerialNumber,
	 *   subjectKeyIdentifier [0] SubjectKeyIdentifier,
	 *   originatorKey [1] OriginatorPublicKey}
	 * 	</pre>
	 */

	public OriginatorIdentifierOrKeyParser()
	{
		// Registered without a context tag, unlike the two alternatives below.
		template.addChoice(IssuerAndSerialNumber.PARSER);
		template.addChoice(Asn1Tag.valueOf(0L), OctetStringValue.DECODER);
		template.addChoice(Asn1Tag.valueOf(1L), OriginatorPublicKey.TEMPLATE);
	}
	
	@Override
	public final TaggedEncodable decode(
			InputStream content) throws DecodingException, IOException
	{
		Asn1ChoiceValue value = (Asn1ChoiceValue)template.decode(content);
		// The tag of the decoded alternative, not its value, decides the Type.
		OriginatorIdentifierOrKey.Type t = OriginatorIdentifierOrKey.typeOf(value.getTag());
		TaggedEncodable te = value.getValue(); 
		return new OriginatorIdentifierOrKey(t, te); 
	}

}
