package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1GeneralizedTime;
import com.melrinia.security.asn1.ASN1Sequence;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1TaggedObject;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.pkix.primitive.SequenceParser;
import com.melrinia.security.pkix.x509.Extensions;

import java.io.InputStream;

/**
 * Field order here must match the parse indices below: certId, status, thisUpdate time, optional
 * [0] time, optional [1] extensions.
 */
final class ResponseDataParser extends SequenceParser { 
	public ResponseDataParser() {
		elements.append(CertId.decoder);
		elements.append(CertStatus.TEMPLATE);
		elements.append(ASN1GeneralizedTime.TEMPLATE);
		elements.appendOptional(ASN1TaggedObject.createTemplate(
				ASN1Tag.createContextSpecific(0), ASN1GeneralizedTime.TEMPLATE));
		elements.appendOptional(ASN1TaggedObject.createTemplate(
				ASN1Tag.createContextSpecific(1), Extensions.TEMPLATE));
	}

	@Override
	public final ASN1Value parse(ASN1Tag tag, InputStream input) {
		ASN1Sequence p = super.parseSequence(tag, input);
		CertId certId = (CertId)p.get(0);
		CertStatus status = (CertStatus)p.get(1);
		// Mandatory time passed to the constructor.
		ASN1GeneralizedTime u1 = (ASN1GeneralizedTime)p.get(2);
		ASN1TaggedObject u2 = (ASN1TaggedObject)p.get(3);
		ASN1TaggedObject e = (ASN1TaggedObject)p.get(4);
		
		SingleResponseCodec resp = 
			new SingleResponseCodec(certId, status, u1);
		// Optional tagged elements are unwrapped; absent ones become null.
		resp.setNextUpdate(u2 == null ? null : (ASN1GeneralizedTime) u2.getObject());
		resp.setSingleExtensions(e == null ? null : (Extensions) e.getObject());
		return resp;
	}
}
