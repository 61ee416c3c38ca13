/*
 * Decodes a time stamp response sequence into a TimeStampResp, with the status first and an
 * optional token second.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.cms.ContentInfo;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class TimeStampRespDecoder extends AbstractPrimitiveDecoder
{
	public TimeStampRespDecoder()
	{
		this.builder.add(PKIStatusInfo.PARSER);
		this.builder.addOptional(ContentInfo.CODEC);
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
	{
	    final ASN1Sequence seq = this.decodeSequence(tag, in);
	    // Indexes 0 and 1 follow the order in which the constructor added the parsers, so
	    // reordering those calls breaks these casts.
	    final PKIStatusInfo status = (PKIStatusInfo) seq.get(0);
	    final ContentInfo timeStampToken = (ContentInfo) seq.get(1);
	    
	    final TimeStampResp ts = new TimeStampResp(status);
	    ts.setTimeStampToken(timeStampToken);
	    
	    return ts;
	}
}
