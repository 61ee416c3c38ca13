/*
 * Decodes one recipient-info CHOICE and returns a RecipientInfo holding the tag-derived Type and
 * the decoded value. Only the untagged alternative and the one under tag 1 get dedicated decoders.
 * Tags 2, 3 and 4 are read with the generic Asn1Value decoder rather than a structure-specific
 * one.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;

import java.io.IOException;
import java.io.InputStream;

final class RecipientInfoParser extends SequenceBasedParser
{
	/**
	 * <pre>
	 * RecipientInfos ::= SEQUENCE SIZE (0..MAX) OF RecipientInfo
	 * 
	 * RecipientInfo ::= CHOICE {
	 *   ktri KeyTransRecipientInfo,
	 *   kari [1] KeyAgreeRecipientInfo,
	 *   kekri [2] KEKRecipientInfo,
	 *   pwri [3] PasswordRecipientinfo,
	 *   ori [4] OtherRecipientInfo }
	 * 	</pre>
	 */

	public RecipientInfoParser()
	{
		template.addChoice(KeyTransRecipientInfo.TEMPLATE);
		template.addChoice(Asn1Tag.valueOf(1L), KeyAgreeRecipientInfo.DECODER);
		template.addChoice(Asn1Tag.valueOf(2L), Asn1Value.DECODER);
		template.addChoice(Asn1Tag.valueOf(3L), Asn1Value.DECODER);
		template.addChoice(Asn1Tag.valueOf(4L), Asn1Value.DECODER);
	}
	
	@Override
	public final TaggedEncodable decode(
			InputStream content) throws DecodingException, IOException
	{
		Asn1ChoiceValue value = (Asn1ChoiceValue)template.decode(content);
		// The Type comes from the tag of whichever alternative matched, for all five registered
		// choices alike.
		RecipientInfo.Type t = RecipientInfo.typeOf(value.getTag());
		TaggedEncodable te = value.getValue(); 
		return new RecipientInfo(t, te); 
	}

}
