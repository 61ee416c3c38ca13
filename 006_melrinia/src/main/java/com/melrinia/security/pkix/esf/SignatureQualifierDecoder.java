package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class SignatureQualifierDecoder extends AbstractPrimitiveDecoder {
	
	public SignatureQualifierDecoder() {
		// The first element is required and the second optional, so val.get(1) may be null when it
		// is absent.
		builder.add(HashAlgAndValue.DECODER);
		builder.addOptional(CrlOcspRef.DECODER);
	}
	
	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream str) {
		ASN1Encoder val = decodeSequence(tag, str);
		// The required first element goes to the constructor, and the optional second one through
		// the setter.
		SigningCertRefs qualifier = new SigningCertRefs((HashAlgAndValue) val.get(0));
		qualifier.setRevocationRefs((CrlOcspRef) val.get(1));
		return qualifier;
	}

}
