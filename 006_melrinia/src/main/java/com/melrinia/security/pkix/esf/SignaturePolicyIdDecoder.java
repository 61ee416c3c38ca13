/*
 * Decodes a CHOICE whose only registered alternative is SignaturePolicyId. It checks that the
 * decoded node carries SignaturePolicyId.TAG and wraps its value in a SignaturePolicyIdentifier.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;
import com.melrinia.util.Asn1Assert;

import java.io.IOException;
import java.io.InputStream;

final class SignaturePolicyIdDecoder extends SequenceBasedParser {
	
	public SignaturePolicyIdDecoder() {
		template.addChoice(SignaturePolicyId.DECODER);
	}
	
	@Override
	public final TaggedEncodable decode(InputStream in) throws DecodingException, IOException {
		com.melrinia.util.Asn1ChoiceValue node = (com.melrinia.util.Asn1ChoiceValue) template.decode(in);
		// A node with any other tag fails this assertion before the cast to SignaturePolicyId
		// below.
		Asn1Assert.assertTrue(node.getTag().equals(SignaturePolicyId.TAG));	
		return SignaturePolicyIdentifier.create((SignaturePolicyId) node.getValue());
	}
	
}
