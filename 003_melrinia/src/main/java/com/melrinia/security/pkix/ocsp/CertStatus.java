/*
 * Models a certificate status whose encoded tag is chosen by a CSType, with any RevokedInfo kept
 * in the inherited inner field. The constructor and setStatusType refuse REVOKED without status
 * info. encode then writes either that info or an ASN.1 NULL under the status type's tag, and
 * getTag reports that same tag.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Null;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class CertStatus extends TaggedPrimitive
{
	private CSType statusType;

	public static final Decoder2 TEMPLATE = new CertStatusDecoder();
	
	public CertStatus(CSType statusType, RevokedInfo statusValue)
	{
		super(CertStatus.class, statusValue);
		debug(new StringBuilder().append("statusType = ").append(statusType)
			.append(", statusValue = ").append(statusValue).toString());
		// Only statusType is checked for null here; statusValue may be null unless the type is
		// REVOKED.
		PKIXUtils.verifyNotNull(statusType);
		if (statusType == CSType.REVOKED && statusValue == null)
		{
			throw new IllegalArgumentException("REVOKED type must contain status info");	
		}
		this.statusType = statusType;
	}

	public CSType getStatusType()
	{
		return statusType;
	}

	public void setStatusType(CSType statusType)
	{
		debug(new StringBuilder().append("statusType = ").append(statusType).toString());
		PKIXUtils.verifyNotNull(statusType);

		// This checks the value already held, so to switch to REVOKED a RevokedInfo must first be
		// set through setStatusValue.
		if (statusType == CSType.REVOKED && this.inner == null)
		{
			throw new IllegalArgumentException("REVOKED type must contain status info");	
		}
		this.statusType = statusType;
	}

	public RevokedInfo getStatusValue()
	{
		return (RevokedInfo) inner;
	}

	public void setStatusValue(RevokedInfo statusValue)
	{
		debug(new StringBuilder().append("statusValue = ").append(statusValue).toString());
		// Stores into the inherited inner field, which encode and getStatusValue both read.
		this.inner = statusValue;
	}

	@Override
	public void encode(OutputStream out)
			throws IOException
	{
		// only a revoked status carries content; other statuses encode as NULL
		if (statusType == CSType.REVOKED)
		{
			inner.encode(statusType.getTag(), out);
			return;
		}
		
		new ASN1Null().encode(statusType.getTag(), out);
	}
	
	@Override
	public void encode(Asn1Tag tag, OutputStream out)
			throws IOException
	{
		// The passed tag is ignored, because the tag always comes from statusType, as it does in
		// getTag.
		encode(out);
	}
	
	@Override
	public Asn1Tag getTag()
	{
		return statusType.getTag();
	}
	
	@Override
	public String toString()
	{
		return new StringBuilder().append("CertStatus [statusType=")
				.append(statusType).append(", statusValue=").append(inner)
				.append("]").toString();
	}
}
