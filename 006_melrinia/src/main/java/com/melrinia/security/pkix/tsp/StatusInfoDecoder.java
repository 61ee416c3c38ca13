/*
 * Builds a PKIStatusInfo from a sequence holding a required status integer, then optional free
 * text and optional failure info.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class StatusInfoDecoder extends AbstractPrimitiveDecoder {

	public StatusInfoDecoder() {
		super();
		builder.add(AsnInteger.DECODER);
		builder.addOptional(PKIFreeText.DECODER);
		builder.addOptional(PKIFailureInfo.PARSER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream is) {
		ASN1Sequence sequence = decodeSequence(tag, is);
		AsnInteger code = (AsnInteger) sequence.get(0);
		PKIFreeText statusString = (PKIFreeText) sequence.get(1);
		PKIFailureInfo failInfo = (PKIFailureInfo) sequence.get(2);
		// The integer is mapped to a PKIStatus before construction. statusString and failInfo are
		// set even when they were absent, which leaves them null.
		PKIStatusInfo info = new PKIStatusInfo(PKIStatus.fromValue(code));
		info.setStatusString(statusString);
		info.setFailInfo(failInfo);
		return info;
	}
}
