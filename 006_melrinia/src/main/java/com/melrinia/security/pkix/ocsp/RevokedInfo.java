/*
 * Holds a revocation time and an optional CRL reason and encodes them as a sequence. The date is
 * required at construction, while the reason starts null and is written only once it is set.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.DateValue;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.ext.CRLReasonKey;

import java.io.IOException;
import java.io.OutputStream;

public class RevokedInfo extends TaggedPrimitive
{
	public static final Decoder2 PARSER = new RevokedInfoDecoder();
	
	private DateValue revocDate;
	private CRLReasonKey reason;
	
	public RevokedInfo(DateValue revocDate)
	{
		super(RevokedInfo.class);
		debug("revocDate = " + revocDate);
		PKIXUtils.verifyNotNull(revocDate);
		this.revocDate = revocDate;
	}
	
	public DateValue getRevocDate()
	{
		return revocDate;
	}
	
	public void setRevocDate(DateValue revocDate)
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
	public void encode(Asn1Tag tag, OutputStream out) throws IOException
	{
		ASN1Sequence encoder = new ASN1Sequence();
		encoder.add(revocDate);
		// An absent reason is left out entirely rather than encoded as empty, so the sequence then
		// has a single element.
		if (reason != null)
		{
			// revocationReason [0] EXPLICIT
			encoder.add(new TaggedObject2(Asn1Tag.valueOf(0L), reason.toAsn1()));
		}
		encoder.encode(tag, out);
	}

	@Override
	public String toString()
	{
		return "RevokedInfo [revocDate=" + revocDate + ", reason=" + reason + "]";
	}
}
