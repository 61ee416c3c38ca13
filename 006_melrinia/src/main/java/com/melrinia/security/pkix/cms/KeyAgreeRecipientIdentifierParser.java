package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Tagged;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * CHOICE decoder: the alternative is picked by the tag read from the stream, not by position.
 */
final class KeyAgreeRecipientIdentifierParser extends BaseDecoder {

	public KeyAgreeRecipientIdentifierParser() {
		template.add(IssuerAndSerialNumber.TEMPLATE);
		// The second alternative is recognised only under context tag 0; the first is read
		// untagged.
		template.add(ASN1Tag.contextTag(0), EncryptedContentInfo.TEMPLATE);
	}

	@Override
	public final ASN1Parameters decode(InputStream in) throws ASN1Exception, IOException {
		ASN1Tagged tagged = (ASN1Tagged)template.decode(in);
		// The tag that matched selects the choice type, so the order of the template entries must
		// agree with KeyAgreeRecipientIdentifier.typeOf.
		KeyAgreeRecipientIdentifier.Type choiceType = KeyAgreeRecipientIdentifier.typeOf(tagged.getTag());
		ASN1Parameters choice = tagged.getWrapped();
		return new KeyAgreeRecipientIdentifier(choiceType, choice);
	}

}
