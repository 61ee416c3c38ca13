/*
 * Decodes a choice that is either an issuer-and-serial-number value or an EncryptedContentInfo
 * under context tag 0, and wraps the chosen value in a KeyAgreeRecipientIdentifier. The template
 * tries its registered alternatives, and the tag of the one that matched decides the identifier's
 * type.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;

import java.io.IOException;
import java.io.InputStream;

final class KeyAgreeRecipientIdentifierParser extends SequenceBasedParser {

	public KeyAgreeRecipientIdentifierParser() {
		template.addChoice(IssuerAndSerialNumber.PARSER);
		// Context tag 0 is what tells this alternative apart from the untagged first choice.
		template.addChoice(Asn1Tag.valueOf(0), EncryptedContentInfo.TEMPLATE);
	}

	@Override
	public final TaggedEncodable decode(InputStream in) throws DecodingException, IOException {
		Asn1ChoiceValue tagged = (Asn1ChoiceValue)template.decode(in);
		// The tag that matched selects the choice type, so the order of the template entries must
		// agree with KeyAgreeRecipientIdentifier.typeFromTag.
		KeyAgreeRecipientIdentifier.Type choiceType = KeyAgreeRecipientIdentifier.typeFromTag(tagged.getTag());
		// The value is kept as the generic decoded type; its concrete class follows from which
		// alternative matched.
		TaggedEncodable choice = tagged.getValue();
		return new KeyAgreeRecipientIdentifier(choiceType, choice);
	}

}
