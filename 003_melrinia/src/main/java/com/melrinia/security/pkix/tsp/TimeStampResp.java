package com.melrinia.security.pkix.tsp;

import com.melrinia.security.pkix.cms.ContentInfo;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Decoder2;

import java.io.IOException;
import java.io.OutputStream;

//TimeStampResp ::= SEQUENCE {
//	status PKIStatusInfo,
//	timeStampToken TimeStampToken OPTIONAL
//	}
public class TimeStampResp extends PrimitiveBase {

	/** Parser. */
	public static final Decoder2 PARSER = new TimeStampResponseDecoder();

	/** Status. */
	private PKIStatusInfo status;

	/** Timestamp token. */
	private ContentInfo timeStampToken;

	/**
	 * Ctor.
	 * @param status the status (mandatory).
	 */
	public TimeStampResp(PKIStatusInfo status) {
		super(TimeStampResp.class);
		debug("STATUS = " + status); //$NON-NLS-1$
		// A response always carries a status; the token is optional.
		PKIXUtils.verifyNotNull(status);
		this.status = status;
	}

	/**
	 * @return the status
	 */
	public PKIStatusInfo getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(PKIStatusInfo status) {
		debug("STATUS = " + status); //$NON-NLS-1$
		PKIXUtils.verifyNotNull(status);
		this.status = status;
	}

	/**
	 * @return the timeStampToken
	 */
	public ContentInfo getTimeStampToken() {
		return timeStampToken;
	}

	/**
	 * @param timeStampToken the timeStampToken to set
	 */
	public void setTimeStampToken(ContentInfo timeStampToken) {
		debug("timeStampToken = " + timeStampToken); //$NON-NLS-1$
		// Null clears the token, and encode then omits it.
		this.timeStampToken = timeStampToken;
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		ASN1Sequence seq = new ASN1Sequence();
		seq.add(status);
		// The token is written only when present, after the mandatory status.
		seq.addOptional(timeStampToken);
		seq.encode(tag, out);
	}

	@Override
	public String toString() {
		return "TimeStampResp [status=" + status + ", timeStampToken=" //$NON-NLS-1$ //$NON-NLS-2$
				+ timeStampToken + "]"; //$NON-NLS-1$
	}
}
