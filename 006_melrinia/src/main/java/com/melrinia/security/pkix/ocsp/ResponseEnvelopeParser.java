/*
 * Decodes a four-element sequence of hash algorithm, name hash, key hash and serial number into a
 * CertId. Both octet strings use the same decoder, so only position tells the name hash (index 1)
 * from the key hash (index 2); no element is optional.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

final class ResponseEnvelopeParser extends AbstractPrimitiveDecoder
{
	public ResponseEnvelopeParser()
	{
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(OctetStringValue.DECODER);
		builder.add(OctetStringValue.DECODER);
		builder.add(AsnInteger.DECODER);
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
	{
		ASN1Sequence outer = decodeSequence(tag, in);
		AlgorithmIdentifier hashAlg = (AlgorithmIdentifier) outer.get(0);
		OctetStringValue nameHash = (OctetStringValue) outer.get(1);
		OctetStringValue keyHash = (OctetStringValue) outer.get(2);
		AsnInteger serial = (AsnInteger) outer.get(3);
		
		return new CertId(hashAlg, nameHash, keyHash, serial);
	}
	
}
