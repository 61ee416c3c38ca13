/*
 * Decodes a signer identifier that is either an issuer-and-serial-number sequence or a [0]-tagged
 * octet string. It returns the matching SignerIdentifier built through one of its two factory
 * methods.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Assert;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;

import java.io.IOException;
import java.io.InputStream;

final class SignerIdentifierDecoder extends SequenceBasedParser {
	public SignerIdentifierDecoder() {
		template.addChoice(Asn1Tag.valueOf(0L), OctetStringValue.DECODER);
		template.addChoice(IssuerAndSerialNumber.PARSER);
	}
	
	@Override
	public final TaggedEncodable decode(InputStream encoded) throws DecodingException, IOException {
		SignerIdentifier result = null;
		Asn1ChoiceValue choice = (Asn1ChoiceValue )template.decode(encoded);
		// A choice read under SEQUENCE_TAG is taken as the issuer-and-serial-number form; every
		// other tag falls to the else branch.
		if (choice.getTag() == ASN1Sequence.SEQUENCE_TAG) {
			IssuerAndSerialNumber value = (IssuerAndSerialNumber )choice.getValue();
			result = SignerIdentifier.ofIssuerAndSerialNumber(value);
		} else {
			// The expected [0] tag is checked through Asn1Assert before the value is cast to an
			// octet string.
			Asn1Assert.assertTrue(choice.getTag().equals(Asn1Tag.valueOf(0L)));
			OctetStringValue value = (OctetStringValue )choice.getValue();
			result = SignerIdentifier.ofSubjectKeyIdentifier(value);
		}
		return result;
	}
}
