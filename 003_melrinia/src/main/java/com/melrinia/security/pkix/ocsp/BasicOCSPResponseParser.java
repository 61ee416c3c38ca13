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
 * Parses BasicOCSPResponse: response data, signature algorithm, signature bits and optional
 * certificates under explicit tag [0].
 */
final class BasicOCSPResponseParser extends SequenceParser { 

	public BasicOCSPResponseParser() {
		elements.append(TbsRequest.TEMPLATE);
		elements.append(AlgorithmIdentifier.TEMPLATE);
		elements.append(ASN1BitString.TEMPLATE);
		elements.appendOptional(ASN1TaggedObject.createTemplate(
				ASN1Tag.createContextSpecific(0), CertificateSequence.TEMPLATE));
	}

	@Override
	public final ASN1Value parse(ASN1Tag tag, InputStream input) {
		ASN1Sequence p = super.parseSequence(tag, input);
		TbsRequest u1 = (TbsRequest)p.get(0);
		AlgorithmIdentifier u2 = (AlgorithmIdentifier)p.get(1);
		ASN1BitString u3 = (ASN1BitString)p.get(2);
		ASN1TaggedObject u4 = (ASN1TaggedObject)p.get(3);
		// The three mandatory parts go through the constructor, which rejects null.
		BasicOCSPResponse br = new BasicOCSPResponse(u1, u2, u3);
		// A missing certificate field leaves certs null.
		br.setCerts(u4 == null ? null : (CertificateSequence) u4.getObject());
		return br;
	}
}
