package com.melrinia.security.pkix.tsp;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Status code is required; the status text and failure info are optional and may be null.
 */
final class StatusInfoDecoder extends AbstractPrimitiveDecoder {

	public StatusInfoDecoder() {
		super();
		builder.add(IntegerValue.TEMPLATE);
		builder.addOptional(PKIFreeText.DECODER);
		builder.addOptional(PKIFailureInfo.DECODER);
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream is) {
		ASN1Encoder encoder = decodeSequence(tag, is);
		IntegerValue code = (IntegerValue) encoder.get(0);
		PKIFreeText statusString = (PKIFreeText) encoder.get(1);
		PKIFailureInfo failInfo = (PKIFailureInfo) encoder.get(2);
		// An unknown status code fails the whole decode here.
		PKIStatusInfo info = new PKIStatusInfo(PKIStatus.fromCode(code));
		info.setStatusString(statusString);
		info.setFailInfo(failInfo);
		return info;
	}
}
