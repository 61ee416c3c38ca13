/*
 * Decodes a PKIStatusInfo SEQUENCE: the schema reads a mandatory INTEGER status, then optional
 * free text and failure info, and decode maps the integer to a PKIStatus before copying the
 * optional parts, which may be null.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class PKIStatusInfoParser extends BaseDecoder {

	public PKIStatusInfoParser() {
		schema.add(AsnInteger.DECODER); // status
		schema.addOptional(PKIFreeText.DECODER); // statusString
		schema.addOptional(PKIFailureInfo.PARSER); // failInfo
	}

	@Override
	public TaggedEncodable decode(Asn1Tag tagFromParent, InputStream in) {
		ASN1Sequence seq = super.parseElements(tagFromParent, in);
		AsnInteger status = (AsnInteger) seq.get(0);
		PKIFreeText statusString = (PKIFreeText) seq.get(1);
		PKIFailureInfo failInfo = (PKIFailureInfo) seq.get(2);
		// fromValue throws IllegalArgumentException for codes outside 0..6, for example a status
		// of 7.
		PKIStatusInfo ret = new PKIStatusInfo(PKIStatus.fromValue(status));
		ret.setStatusString(statusString);
		ret.setFailInfo(failInfo);
		return ret;
	}

}
