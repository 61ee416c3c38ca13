/*
 * Reads a sequence of a required OcspCertRef element and an optional HashAlgAndValue. It returns
 * them as an EssCertId built from the first, with the second set as its issuer serial.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class SignaturePolicyHashDecoder extends AbstractPrimitiveDecoder {
	
	public SignaturePolicyHashDecoder() {
		builder.add(OcspCertRef.TEMPLATE);
		builder.addOptional(HashAlgAndValue.DECODER);
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream stream) {
		ASN1Sequence val = decodeSequence(tag, stream);
		EssCertId essCertId = new EssCertId((OcspCertRef) val.get(0));
		essCertId.setIssuerSerial((HashAlgAndValue) val.get(1));
		return essCertId;
	}

}
