package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.asn1.GeneralizedTime;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.ext.CRLReasonKey;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Revocation time plus an optional reason; the reason is written only when set.
 */
public class RevokedInfo extends TaggedPrimitive
{
	public static final ASN1Decoder PARSER = new RevokedInfoDecoder();
	
	private GeneralizedTime revocDate;
	private CRLReasonKey reason;
	
	public RevokedInfo(GeneralizedTime revocDate)
	{
		super(RevokedInfo.class);
		debug("revocDate = " + revocDate);
		PKIXUtils.verifyNotNull(revocDate);
		this.revocDate = revocDate;
	}
	
	public GeneralizedTime getRevocDate()
	{
		return revocDate;
	}
	
	/**
	 * Unlike the constructor, this setter accepts null, and encode would then add a null time.
	 */
	public void setRevocDate(GeneralizedTime revocDate)
	{
		debug("revocDate = " + revocDate);
		this.revocDate = revocDate;
	}
	
	public CRLReasonKey getReason()
	{
		return reason;
	}
	
	public void setReason(CRLReasonKey reason)
	{
		debug("reason = " + reason);
		this.reason = reason;
	}

	@Override
	public void encode(ASN1Tag tag, OutputStream out) throws IOException
	{
		ASN1Encoder encoder = new ASN1Encoder();
		encoder.add(revocDate);
		// A null reason omits the [0] element entirely rather than encoding an empty one.
		if (reason != null)
		{
			// revocationReason [0] EXPLICIT
			encoder.add(new Asn1TaggedObject(ASN1Tag.contextSpecific(0L), reason.toAsn1()));
		}
		encoder.encode(tag, out);
	}

	@Override
	public String toString()
	{
		return "RevokedInfo [revocDate=" + revocDate + ", reason=" + reason + "]";
	}
}
