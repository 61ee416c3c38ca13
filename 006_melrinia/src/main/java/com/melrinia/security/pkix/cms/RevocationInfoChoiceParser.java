package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Tagged;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.CertificateList;

import java.io.IOException;
import java.io.InputStream;

/**
 * CHOICE decoder: the result type comes from the tag that matched, not from position.
 */
final class RevocationInfoChoiceParser extends BaseDecoder {

	public RevocationInfoChoiceParser() {
		template.add(CertificateList.DECODER);
		// The second alternative is recognised only under context tag 1; the first is read
		// untagged.
		template.add(ASN1Tag.contextTag(1), OidAndValue.TEMPLATE);
	}

	@Override
	public final ASN1Parameters decode(InputStream in) throws ASN1Exception, IOException {
		ASN1Tagged tagged = (ASN1Tagged)template.decode(in);
		// The tag that matched selects the choice type, so RevocationInfoChoice.typeOf must map
		// these same tags.
		RevocationInfoChoice.Type choiceType = RevocationInfoChoice.typeOf(tagged.getTag());
		ASN1Parameters choice = tagged.getWrapped();
		return new RevocationInfoChoice(choiceType, choice);
	}

}
