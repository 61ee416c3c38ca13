/*
 * Decodes a sequence of a signature algorithm, signature bits and optional [0]-tagged certificates
 * into an OcspSignature. The constructor's registration order fixes the positions that decode
 * reads, so the two must change together.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificates;

import java.io.InputStream;

final class ResponseDataParser extends AbstractPrimitiveDecoder
{
	public ResponseDataParser()
	{
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(BitString.DECODER);
		// certs [0] EXPLICIT, optional
		builder.addOptional(TaggedObject2.decoderFor(Asn1Tag.valueOf(0L), Certificates.DECODER));
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
	{
		ASN1Sequence outer = decodeSequence(tag, in);
		AlgorithmIdentifier algId = (AlgorithmIdentifier) outer.get(0);
		BitString signature = (BitString) outer.get(1);
		// Null when the optional certificates are absent, which leaves the signature without
		// certificates; when they are present, the Certificates object is taken out of the tagged
		// wrapper.
		TaggedObject2 certs = (TaggedObject2) outer.get(2);
		
		OcspSignature sign = new OcspSignature(algId, signature);
		sign.setCertificates(certs == null ? null : (Certificates) certs.getObject());
		return sign;
	}
}
