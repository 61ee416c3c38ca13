/*
 * Decodes a CHOICE whose only registered alternative is SignaturePolicyId. It checks that the
 * chosen tag is that alternative's tag, then builds a SignaturePolicyIdentifier from the unwrapped
 * value through the factory method.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.security.pkix.primitive.SequenceBasedParser;
import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;

import java.io.IOException;
import java.io.InputStream;

final class SignaturePolicyIdentifierParser extends SequenceBasedParser {

	public SignaturePolicyIdentifierParser() {
		template.addChoice(SignaturePolicyId.DECODER);
	}

	@Override
	public final TaggedEncodable decode(InputStream input) throws DecodingException, IOException {
		Asn1ChoiceValue cval = (Asn1ChoiceValue)template.decode(input);
		// Guards the cast below, so a value under any other tag fails here instead.
		Asn1Assert.assertTrue(cval.getTag().equals(SignaturePolicyId.TAG));
		return SignaturePolicyIdentifier.create((SignaturePolicyId)cval.getValue());
	}

}
