/*
 * Decodes a choice that is either a CertificateList or an OidAndValue under tag 1, and wraps the
 * chosen value in a RevocationInfoChoice. The template tries the registered alternatives, and the
 * tag of the one that matched decides the choice type.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;
import com.melrinia.security.pkix.x509.CertificateList;

import java.io.IOException;
import java.io.InputStream;

final class RevocationInfoChoiceParser extends SequenceBasedParser {

	public RevocationInfoChoiceParser() {
		template.add(CertificateList.DECODER);
		// Tag 1 is what tells this alternative apart from the untagged certificate list.
		template.add(Asn1Tag.valueOf(1), OidAndValue.TEMPLATE);
	}

	@Override
	public final TaggedEncodable decode(InputStream in) throws DecodingException, IOException {
		TaggedObject2 tagged = (TaggedObject2)template.decode(in);
		// The tag that matched selects the choice type, so RevocationInfoChoice.typeForTag must map
		// these same tags.
		RevocationInfoChoice.Type choiceType = RevocationInfoChoice.typeForTag(tagged.getTag());
		// The decoded value is taken out of its tagged wrapper before it is stored.
		TaggedEncodable choice = tagged.getWrapped();
		return new RevocationInfoChoice(choiceType, choice);
	}

}
