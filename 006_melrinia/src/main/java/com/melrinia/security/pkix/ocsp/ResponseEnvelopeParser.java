package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

/**
 * Decodes hash algorithm, name hash, key hash and serial number, in that fixed order, into a
 * CertId.
 */
final class ResponseEnvelopeParser extends AbstractPrimitiveDecoder
{
	public ResponseEnvelopeParser()
	{
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(Asn1OctetString.DECODER);
		builder.add(Asn1OctetString.DECODER);
		builder.add(IntegerValue.DECODER);
	}
	
	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream in)
	{
		ASN1Encoder outer = decodeSequence(tag, in);
		AlgorithmIdentifier hashAlg = (AlgorithmIdentifier) outer.get(0);
		Asn1OctetString nameHash = (Asn1OctetString) outer.get(1);
		// Both hashes share one decoder, so only position tells the name hash from the key hash.
		Asn1OctetString keyHash = (Asn1OctetString) outer.get(2);
		IntegerValue serial = (IntegerValue) outer.get(3);
		
		return new CertId(hashAlg, nameHash, keyHash, serial);
	}
	
}
