/*
 * Reads a sequence of three required elements under context tags 0, 1 and 2 and builds a
 * SignaturePolicy from them by position.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class SignaturePolicyReader extends AbstractPrimitiveDecoder {
	
	public SignaturePolicyReader() {
		// Tags and order must match SignaturePolicy.encode, and val.get(0) to get(2) below depend
		// on this registration order.
		builder.add(Asn1Tag.valueOf(0L), SignaturePolicyQualifiers.DECODER);
		builder.add(Asn1Tag.valueOf(1L), EssCertIdList.DECODER);
		builder.add(Asn1Tag.valueOf(2L), SignaturePolicyHash.DECODER);
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream str) {
		ASN1Sequence val = decodeSequence(tag, str);
		SignaturePolicy policy = new SignaturePolicy();
		policy.setSignaturePolicyQualifiers((SignaturePolicyQualifiers) val.get(0));
		policy.setSigPolicyHashInfo((EssCertIdList) val.get(1));
		policy.setSigPolicyHash((SignaturePolicyHash) val.get(2));
		return policy;
	}

}
