/*
 * Decodes a two-way CHOICE that identifies a recipient either by issuer and serial number or by an
 * octet-string key identifier under context tag 0. It returns a RecipientIdentifier pairing the
 * tag-derived Type with the decoded value.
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

final class RecipientIdentifierParser extends SequenceBasedParser
{
	/**
	 * <pre>
	 * RecipientIdentifier ::= CHOICE {
	 *   issuerAndSerialNumber IssuerAndSerialNumber,
	 *   subjectKeyIdentifier [0] SubjectKeyIdentifier }
	 * 	</pre>
	 */

	public RecipientIdentifierParser()
	{
		template.addChoice(IssuerAndSerialNumber.PARSER);
		template.addChoice(Asn1Tag.valueOf(0L), OctetStringValue.DECODER);
	}
	
	@Override
	public final TaggedEncodable decode(
			InputStream content) throws DecodingException, IOException
	{
		Asn1ChoiceValue value = (Asn1ChoiceValue)template.decode(content);
		// typeOf maps the tag of the alternative that was decoded to the enum; the value is passed
		// on unchanged.
		RecipientIdentifier.Type t = RecipientIdentifier.typeOf(value.getTag());
		TaggedEncodable te = value.getValue(); 
		return new RecipientIdentifier(t, te); 
	}

}
