/*
 * Decodes a sequence of two optional components, certificate references and then policy
 * references, into a SigningCertificate. The decode method copies index 0 and index 1 straight
 * into the setters, with no checks, in the order the constructor registered them.
 */
package com.melrinia.security.pkix.esf;
import com.melrinia.util.TaggedEncodable;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;

import java.io.InputStream;

final class SigningCertificateParser extends com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder {

	public SigningCertificateParser() {
        structure.addOptional(com.melrinia.security.pkix.x509.CertificateReferences.TYPE);
        structure.addOptional(com.melrinia.security.pkix.x509.PolicyReferences.TYPE);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag encoding,
			InputStream stream) {
		ASN1Sequence data = decodeSequence(encoding, stream);
		SigningCertificate value = new SigningCertificate();
		value.setCertificates((com.melrinia.security.pkix.x509.CertificateReferences)data.get(0));
		value.setPolicies((com.melrinia.security.pkix.x509.PolicyReferences)data.get(1));
		return value;
	}

}
