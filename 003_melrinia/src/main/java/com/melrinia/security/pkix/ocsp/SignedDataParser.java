package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1BitString;
import com.melrinia.security.asn1.ASN1Sequence;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1TaggedObject;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.pkix.primitive.SequenceParser;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.CertificateSequence;

import java.io.InputStream;

/**
 * Parses algorithm, signature bit string and optional certificates under explicit tag [0] into an
 * OcspSignature.
 */
final class SignedDataParser extends SequenceParser { 
	public SignedDataParser() {
		elements.append(AlgorithmIdentifier.TEMPLATE);
		elements.append(ASN1BitString.TEMPLATE);
		elements.appendOptional(ASN1TaggedObject.createTemplate(
				ASN1Tag.createContextSpecific(0), CertificateSequence.TEMPLATE));
	}

	@Override
	public final ASN1Value parse(ASN1Tag tag, InputStream input) {
		ASN1Sequence parser = super.parseSequence(tag, input);
		AlgorithmIdentifier alg = (AlgorithmIdentifier)parser.get(0);
		ASN1BitString signature = (ASN1BitString)parser.get(1);
		ASN1TaggedObject certs = (ASN1TaggedObject)parser.get(2);
		
		OcspSignature s = new OcspSignature(alg, signature);
		// A missing certificate field leaves certs null.
		s.setCerts(certs == null ? null : (CertificateSequence) certs.getObject());
		return s;
	}
}
