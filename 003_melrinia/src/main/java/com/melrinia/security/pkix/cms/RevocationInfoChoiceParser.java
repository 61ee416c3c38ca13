/*
 * Decodes a revocation-info CHOICE, which is either an untagged certificate list or an alternative
 * under context tag 1 read with IdentifierValue.PARSER. It returns a RevocationInfoChoice carrying
 * the tag-derived Type and the decoded value.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;
import com.melrinia.security.pkix.x509.CertificateList;

import java.io.IOException;
import java.io.InputStream;

final class RevocationInfoChoiceParser extends SequenceBasedParser
{
	/**
	 * <pre>
	 * RevocationInfoChoice ::= CHOICE {
	 *   crl CertificateList,
	 *   other [1] IMPLICIT OtherRevocationInfoFormat}
	 * 	</pre>
	 */

	public RevocationInfoChoiceParser()
	{
		template.addChoice(CertificateList.TEMPLATE);
		template.addChoice(Asn1Tag.valueOf(1L), IdentifierValue.PARSER);
	}
	
	@Override
	public final TaggedEncodable decode(
			InputStream content) throws DecodingException, IOException
	{
		Asn1ChoiceValue value = (Asn1ChoiceValue)template.decode(content);
		// The enum lookup here is getTypeByTag; it keys on the tag of the matched alternative.
		RevocationInfoChoice.Type t = RevocationInfoChoice.getTypeByTag(value.getTag());
		TaggedEncodable te = value.getValue(); 
		return new RevocationInfoChoice(t, te); 
	}

}
