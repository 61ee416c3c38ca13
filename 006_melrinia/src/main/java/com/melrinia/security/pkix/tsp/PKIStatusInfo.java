package com.melrinia.security.pkix.tsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * To indicate the status of the time stamp request PKIStatusInfo is used.
 *
 */
public class PKIStatusInfo extends TaggedPrimitive {
	private PKIStatus       status;
	private PKIFreeText     statusString; // Optional
	private PKIFailureInfo  failInfo; // Optional 
	
    /** ASN.1 decoder. */
    public final static Decoder2 DECODER = new StatusInfoDecoder();
    
    public PKIStatusInfo(PKIStatus status)
    {
        super(PKIStatusInfo.class);
        this.debug("status = " + status);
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
        this.debug("status = " + status);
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
        this.debug("statusString = " + statusString);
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
        this.debug("failInfo = " + failInfo);
		this.failInfo = failInfo;
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public void encode(Asn1Tag oid, OutputStream out) throws IOException
	{
        final ASN1Sequence seq = new ASN1Sequence();

        // Status is encoded by its code. The statusString and failInfo that follow are optional
        // and are skipped when null.
        seq.addRequired(this.status.getCode());
        seq.addOptional(this.statusString);

        // An explicit null check gives the same result as addOptional: failInfo is left out when
        // null.
        if (this.failInfo != null)
        {
            seq.addRequired(this.failInfo);
        }
        
        seq.encode(oid, out);
	}
}
