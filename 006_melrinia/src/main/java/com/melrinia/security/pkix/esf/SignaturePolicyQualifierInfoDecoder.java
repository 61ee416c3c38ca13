/*
 * Reads a sequence of a PolicyOid followed by an element of any type and returns the pair as a
 * SigPolicyQualifier. A DecodingException gets this type's name added as context and is rethrown
 * as the same object. @SneakyThrows lets that checked exception pass although decode declares
 * none.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Any;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.util.Asn1Assert;
import lombok.SneakyThrows;

import java.io.InputStream;

final class SignaturePolicyQualifierInfoDecoder extends AbstractPrimitiveDecoder {
	public SignaturePolicyQualifierInfoDecoder() {
		builder.add(PolicyOid.DECODER);	
		builder.add(ASN1Any.DECODER);
	}
	
	@Override
	@SneakyThrows
	public final TaggedEncodable decode(Asn1Tag tag, InputStream str) {
		try {
			// makes the catch below legal for the compiler
			if (false) {
				throw (DecodingException) null;
			}
			ASN1Sequence seq = decodeSequence(tag, str);
			// Both registered elements are required, so the decoded sequence must hold exactly
			// two.
			Asn1Assert.assertTrue(seq.size() == 2);
			return new SigPolicyQualifier((PolicyOid) seq.get(0), seq.get(1));
		} catch (DecodingException ex) {
			ex.addContext("SignaturePolicyQualifierInfo()");
			throw ex;
		}
	}

}
