package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Object;
import com.melrinia.security.asn1.ASN1Sequence;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.x509.ext.CRLReasonKey;

import java.io.InputStream;

/**
 * The revocation reason is an optional explicit [0] ENUMERATED after the required GeneralizedTime.
 */
final class RevokedInfoParser extends com.melrinia.security.pkix.primitive.SequenceParser {
	
	public RevokedInfoParser() {
        structure.addRequired(com.melrinia.security.asn1.ASN1GeneralizedTime.TYPE);
        structure.addOptional(com.melrinia.security.asn1.ASN1TaggedObject.explicitType(ASN1Tag.contextSpecific(0L), com.melrinia.security.asn1.ASN1Enumerated.TYPE));
	}

	@Override
	public final ASN1Object decode(ASN1Tag encoding, InputStream stream) {
		ASN1Sequence data = decodeSequence(encoding, stream);
		com.melrinia.security.asn1.ASN1GeneralizedTime revocationTime = (com.melrinia.security.asn1.ASN1GeneralizedTime)data.get(0);
		com.melrinia.security.asn1.ASN1TaggedObject reason = (com.melrinia.security.asn1.ASN1TaggedObject)data.get(1);
        RevokedInfo value = new RevokedInfo(revocationTime);
        // When the reason is absent, the reason is set to null rather than to a default
        // CRLReasonKey.
        value.setRevocationReason(reason == null ? null : CRLReasonKey.fromValue((com.melrinia.security.asn1.ASN1Enumerated)reason.getObject()));
		return value;
	}

}
