/*
 * Decodes a time-stamp response sequence into a TimeStampResp. The constructor registers a
 * required status-info decoder and an optional token decoder, in that order. decode reads them
 * back by position and puts the token on the response through its setter.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.cms.ContentInfo;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class TimeStampRespParser extends AbstractPrimitiveDecoder {

	public TimeStampRespParser() {
		super();
		// Registration order sets the indexes read in decode: 0 is the status and 1 is the token.
		this.builder.add(PKIStatusInfo.PARSER);
		this.builder.addOptional(ContentInfo.CODEC);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		final ASN1Sequence sequence = decodeSequence(tag, input);
		final PKIStatusInfo timeStampResponseStatus = (PKIStatusInfo) sequence.get(0);
		final ContentInfo contentInfo = (ContentInfo) sequence.get(1);
		final TimeStampResp timeStampResponse = new TimeStampResp(timeStampResponseStatus);
		timeStampResponse.setTimeStampToken(contentInfo);
		return timeStampResponse;
	}

}
