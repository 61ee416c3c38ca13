package com.melrinia.security.pkix.cms;

import java.io.InputStream;

/**
 * Both sets are optional and told apart only by context tags [0] and [1]. An absent set decodes as
 * a null slot.
 */
final class CertificateAndRevocationSetParser extends com.melrinia.security.pkix.primitive.SequenceParser {

	   
    public CertificateAndRevocationSetParser() {
    	structure.addOptionalTagged(com.melrinia.security.asn1.ASN1Tag.contextSpecific(0L), com.melrinia.security.asn1.ASN1SetOf.typeOf(CertificateChoices.TYPE));
    	structure.addOptionalTagged(com.melrinia.security.asn1.ASN1Tag.contextSpecific(1L), com.melrinia.security.asn1.ASN1SetOf.typeOf(RevocationInfoChoice.TYPE));
	}

	@Override
	public final com.melrinia.security.asn1.ASN1Object decode(com.melrinia.security.asn1.ASN1Tag encoding, InputStream stream) {
		com.melrinia.security.asn1.ASN1Sequence data = decodeSequence(encoding, stream);
		CertificateAndRevocationSet certSet = new CertificateAndRevocationSet();
		// Positions 0 and 1 follow the order of the addOptionalTagged calls in the constructor.
		// Either value may be null.
		certSet.setCertificates((com.melrinia.security.asn1.ASN1SetOf)data.get(0));
		certSet.setRevocationInfos((com.melrinia.security.asn1.ASN1SetOf)data.get(1));
		return certSet;
	}
	   
}
