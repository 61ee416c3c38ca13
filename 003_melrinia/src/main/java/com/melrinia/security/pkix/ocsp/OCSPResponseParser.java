package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Enumerated;
import com.melrinia.security.asn1.ASN1Sequence;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1TaggedObject;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.pkix.primitive.SequenceParser;

import java.io.InputStream;

/**
 * Parses OCSPResponse: a status enumeration followed by optional responseBytes under explicit tag
 * [0].
 */
final class OCSPResponseParser extends SequenceParser {
	public OCSPResponseParser() {
		elements.append(ASN1Enumerated.TEMPLATE);
		elements.appendOptional(ASN1TaggedObject.createTemplate(
				ASN1Tag.createContextSpecific(0), ResponseBytes.TEMPLATE));
	}

	@Override
	public final ASN1Value parse(ASN1Tag tag, InputStream input) {
		ASN1Sequence p = super.parseSequence(tag, input);
		ASN1Enumerated statC = (ASN1Enumerated)p.get(0);
		// Missing optional element comes back as null, handled below.
		ASN1TaggedObject bytesC = (ASN1TaggedObject)p.get(1);

		// Throws IllegalArgumentException for a status code not in ResponseStatus, such as the
		// unused 4.
		ResponseStatus status = ResponseStatus.fromEnumerated(statC);
		OCSPResponse r = new OCSPResponse(status);
		// Status is set before responseBytes, so a SUCCESSFUL response without bytes fails in the
		// setter.
		r.setResponseBytes(bytesC == null ? null : (ResponseBytes) bytesC.getObject());
		return r;
	}
}
