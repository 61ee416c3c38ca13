package com.melrinia.security.pkix.tsp;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.cms.ContentInfo2;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Decodes a TimeStampResp as a sequence of a required PKIStatusInfo and an optional time stamp
 * token.
 */
final class TimeStampRespDecoder extends AbstractPrimitiveDecoder
{
	public TimeStampRespDecoder()
	{
		// The registration order fixes element positions, so status is element 0 and the token is
		// element 1.
		this.builder.addRequiredDecoder(PKIStatusInfo.DECODER);
		this.builder.addOptionalDecoder(ContentInfo2.DECODER);
	}
	
	@Override
	public final ASN1Parameters decodeTagged(ASN1Tag oid, InputStream in)
	{
	    final ASN1Encoder seq = this.decodeSequence(oid, in);
	    final PKIStatusInfo status = (PKIStatusInfo) seq.elementAt(0);
	    // An absent optional token is passed on as is, and the response then has no token.
	    final ContentInfo2 timeStampToken = (ContentInfo2) seq.elementAt(1);
	    
	    final TimeStampResp ts = new TimeStampResp(status);
	    ts.setTimeStampToken(timeStampToken);
	    
	    return ts;
	}
}
