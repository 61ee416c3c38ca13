/*
 * Reads a sequence of a required HashAlgAndValue and an optional CrlOcspRef. It returns a
 * SigningCertRefs built from the first, with the second set as its revocation refs.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class SignatureQualifierDecoder extends AbstractPrimitiveDecoder {
	
	public SignatureQualifierDecoder() {
		builder.add(HashAlgAndValue.DECODER);
		builder.addOptional(CrlOcspRef.DECODER);
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream stream) {
		// Positions 0 and 1 follow the constructor's registration order.
		ASN1Sequence val = decodeSequence(tag, stream);
		SigningCertRefs qualifier = new SigningCertRefs((HashAlgAndValue) val.get(0));
		qualifier.setRevocationRefs((CrlOcspRef) val.get(1));
		return qualifier;
	}

}
