/*
 * Decodes the issuer of an attribute certificate, which is either a set of untagged general names
 * or a [0]-tagged structure; the decoded value becomes the issuer's content.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;

import java.io.IOException;
import java.io.InputStream;

final class AttCertIssuerDecoder extends SequenceBasedParser {

	public AttCertIssuerDecoder() {
		template.addChoice(GeneralNames.TEMPLATE);
		template.addChoice(Asn1Tag.valueOf(0), TaggedTriple.DECODER);
	}

	@Override
	public final TaggedEncodable decode(InputStream in)
			throws DecodingException, IOException {
		Asn1ChoiceValue o = (Asn1ChoiceValue) template.decode(in);
		// The tag the template matched decides the issuer type, not the class of the decoded
		// value.
		AttCertIssuer.Type t = AttCertIssuer.typeOf(o.getTag());
		TaggedEncodable inner = o.getValue();
		return new AttCertIssuer(t, inner);
	}

}
