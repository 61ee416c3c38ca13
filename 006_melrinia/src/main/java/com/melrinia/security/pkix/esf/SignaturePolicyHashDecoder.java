package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class SignaturePolicyHashDecoder extends AbstractPrimitiveDecoder {
	
	public SignaturePolicyHashDecoder() {
		// The first element is required and the second optional, so the setter may receive null.
		builder.add(OcspCertRef.DECODER);
		builder.addOptional(HashAlgAndValue.DECODER);
	}
	
	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream str) {
		ASN1Encoder val = decodeSequence(tag, str);
		EssCertId essCertId = new EssCertId((OcspCertRef) val.get(0));
		essCertId.setIssuerSerial((HashAlgAndValue) val.get(1));
		return essCertId;
	}

}
