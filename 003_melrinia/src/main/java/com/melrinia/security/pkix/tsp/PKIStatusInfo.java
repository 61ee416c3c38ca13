package com.melrinia.security.pkix.tsp;

import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Decoder2;

import java.io.IOException;
import java.io.OutputStream;

//PKIStatusInfo ::= SEQUENCE {
//	status PKIStatus,
//	statusString PKIFreeText OPTIONAL,
//	failInfo PKIFailureInfo OPTIONAL
//	}
public class PKIStatusInfo extends PrimitiveBase {

	/** The parser. */
	public static final Decoder2 PARSER = new PKIStatusInfoParser();

	/** Status. */
	private PKIStatus status;

	/** Free text. */
	private PKIFreeText statusString;

	/** Failure info. */
	private PKIFailureInfo failInfo;

	/**
	 * Ctor.
	 * @param status mandatory status.
	 */
	public PKIStatusInfo(PKIStatus status) {
		super(PKIStatusInfo.class);
		debug("status = " + status); //$NON-NLS-1$
		// Status is mandatory; any later setStatus call keeps this non-null rule.
		PKIXUtils.verifyNotNull(status);
		this.status = status;
	}

	/**
	 * @return the status
	 */
	public PKIStatus getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(PKIStatus status) {
		debug("status = " + status); //$NON-NLS-1$
		PKIXUtils.verifyNotNull(status);
		this.status = status;
	}

	/**
	 * @return the statusString
	 */
	public PKIFreeText getStatusString() {
		return statusString;
	}

	/**
	 * @param statusString the statusString to set
	 */
	public void setStatusString(PKIFreeText statusString) {
		debug("statusString = " + statusString); //$NON-NLS-1$
		this.statusString = statusString;
	}

	/**
	 * @return the failInfo
	 */
	public PKIFailureInfo getFailInfo() {
		return failInfo;
	}

	/**
	 * @param failInfo the failInfo to set
	 */
	public void setFailInfo(PKIFailureInfo failInfo) {
		debug("failInfo = " + failInfo); //$NON-NLS-1$
		this.failInfo = failInfo;
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		ASN1Sequence seq = new ASN1Sequence();
		// The enum is written as its INTEGER value, the form that PKIStatus.fromValue reads back.
		seq.add(status.getValue());
		// Optional fields are left out when null, so the fields always keep their schema order.
		seq.addOptional(statusString);
		if (failInfo != null)
			seq.add(failInfo);
		seq.encode(tag, out);
	}

}
