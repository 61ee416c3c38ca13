package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1BitString;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificates;

import java.io.InputStream;

/**
 * Decodes a SEQUENCE of signature algorithm, signature bits and optional [0] certificates into an
 * OcspSignature.
 */
final class ResponseDataParser extends AbstractPrimitiveDecoder
{
	public ResponseDataParser()
	{
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(Asn1BitString.DECODER);
		// certs [0] EXPLICIT, optional
		builder.addOptional(Asn1TaggedObject.decoderFor(ASN1Tag.contextSpecific(0L), Certificates.DECODER));
	}
	
	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream in)
	{
		ASN1Encoder outer = decodeSequence(tag, in);
		AlgorithmIdentifier algId = (AlgorithmIdentifier) outer.get(0);
		Asn1BitString signature = (Asn1BitString) outer.get(1);
		// Null when the [0] element is absent; the signature then carries no certificates.
		Asn1TaggedObject certs = (Asn1TaggedObject) outer.get(2);
		
		OcspSignature sign = new OcspSignature(algId, signature);
		sign.setCertificates(certs == null ? null : (Certificates) certs.getObject());
		return sign;
	}
}
