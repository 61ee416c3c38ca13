/*
 * Decodes an OCSP revoked-info sequence into a RevokedInfo: a required time value, then the
 * optional reason. The decode method builds the RevokedInfo from the time and sets a reason only
 * when the tagged element is present, mapping its enumerated value through CRLReasonKey.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import com.melrinia.util.DateValue;
import com.melrinia.util.ASN1Enumerated;
import com.melrinia.util.TaggedObject2;

import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.x509.ext.CRLReasonKey;

import java.io.InputStream;

/**
 * The revocation reason is an optional explicit [0] ENUMERATED after the required DateValue.
 */
final class RevokedInfoParser extends com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder {
	
	public RevokedInfoParser() {
        builder.add(DateValue.DECODER);
        builder.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(0L), ASN1Enumerated.DECODER));
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag encoding, InputStream stream) {
		ASN1Sequence data = decodeSequence(encoding, stream);
		DateValue revocationTime = (DateValue)data.get(0);
		TaggedObject2 reason = (TaggedObject2)data.get(1);
        RevokedInfo value = new RevokedInfo(revocationTime);
        // A missing [0] element gives null at index 1, which is passed on as a null reason rather
        // than a default.
        value.setReason(reason == null ? null : CRLReasonKey.fromASN1Enumerated((ASN1Enumerated)reason.getValue()));
		return value;
	}

}
