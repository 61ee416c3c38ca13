/*
 * Reads the SEQUENCE written by KekRecipientInfo.encode, which holds an object identifier, an
 * algorithm identifier and an optional [0] octet string, and builds a KekRecipientInfo from them.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1OctetStringDecoder;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

final class KekRecipientInfoTemplate extends BaseDecoder{
	public KekRecipientInfoTemplate(){
		schema.add(PolicyOid.DECODER);
		schema.add(AlgorithmIdentifier.TEMPLATE);
		schema.addOptional(Asn1Tag.valueOf(0), new Asn1OctetStringDecoder());
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag context,InputStream speech){
		ASN1Sequence value=parseElements(context,speech);
		KekRecipientInfo info =new KekRecipientInfo(
			   (PolicyOid)value.get(0),
			   (AlgorithmIdentifier)value.get(1));
		// Set after construction because the constructor takes only the two required fields; an
		// absent [0] leaves the key null.
		info.setEncryptedKey((OctetStringValue)value.get(2));
		return info;
	}
}
