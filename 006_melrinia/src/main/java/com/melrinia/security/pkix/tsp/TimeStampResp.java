package com.melrinia.security.pkix.tsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.cms.ContentInfo2;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

//~--- classes ----------------------------------------------------------------

/**
 * The component status indicate the status of the time stamp request.<p>
 * The component &#60;timeStampToken&#62; is optional.
 */
public class TimeStampResp extends TaggedPrimitive
{
	/**
	 * Status is never null once constructed: the constructor and the setter both verify it.
	 */
	private PKIStatusInfo status;
	private ContentInfo2 timeStampToken;
    
    /** ASN.1 decoder */
    public final static Decoder2 DECODER = new TimeStampRespDecoder();
    
	/**
	 * Creates a new TimeStampResp object.
	 */
    public TimeStampResp(PKIStatusInfo status)
    {
        super(TimeStampResp.class);
        this.debug("STATUS = " + status);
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
	 * @param status
	 *            the status to set
	 */
	public void setStatus(PKIStatusInfo status) {
        this.debug("STATUS = " + status);
        PKIXUtils.verifyNotNull(status);
		this.status = status;
	}

	/**
	 * @return the timeStampToken
	 */
	public ContentInfo2 getTimeStampToken() {
		return timeStampToken;
	}

	/**
	 * @param timeStampToken the timeStampToken to set
	 */
	public void setTimeStampToken(ContentInfo2 timeStampToken) {
        // Null is accepted and means the token is omitted from the encoding.
        this.debug("timeStampToken = " + timeStampToken);
		this.timeStampToken = timeStampToken;
	}

	/**
     * {@inheritDoc}
	 */
	public void encode(Asn1Tag oid, OutputStream out) throws IOException
	{
        final ASN1Sequence seq = new ASN1Sequence();

        // Status always comes first, and the token, when present, follows it.
        seq.addRequired(status);
        seq.addOptional(timeStampToken);

        seq.encode(oid, out);
	}

    @Override
	public String toString() {
		return "TimeStampResp [status=" + status + ", timeStampToken=" + timeStampToken + "]";
	}
}
