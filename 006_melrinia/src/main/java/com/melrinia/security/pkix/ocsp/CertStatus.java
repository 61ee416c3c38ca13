/*
 * Models an OCSP certificate status as a choice picked by a CSType. Only the REVOKED alternative
 * carries a RevokedInfo, which is kept in the inherited wrapped field. Every other type encodes as
 * a NULL under that type's tag. The constructor and setStatusType refuse REVOKED without a value,
 * so the value must be set before the type is switched to REVOKED.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.Asn1Null;
import com.melrinia.security.pkix.primitive.TaggedPrimitive2;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Представляет ASN.1 структуру CertStatus.
 */
public class CertStatus extends TaggedPrimitive2 {

	private CSType statusType;

	public CertStatus(final CSType statusType, final RevokedInfo statusValue) {
		super(CertStatus.class, statusValue);
		debug("statusType = " + statusType + ", statusValue = " + statusValue);
		PKIXUtils.verifyNotNull(statusType);
		// Rejects REVOKED with no info, because encode would otherwise call encode on a null
		// wrapped value.
		if (statusType == CSType.REVOKED && statusValue == null)
			throw new IllegalArgumentException("REVOKED type must contain status info");
		this.statusType = statusType;
	}

	public CSType getStatusType() {
		return statusType;
	}

	public void setStatusType(final CSType statusType) {
		debug("statusType = " + statusType);
		PKIXUtils.verifyNotNull(statusType);
		if (statusType == CSType.REVOKED && wrapped == null)
			throw new IllegalArgumentException("REVOKED type must contain status info");
		this.statusType = statusType;
	}

	public RevokedInfo getStatusValue() {
		return (RevokedInfo) wrapped;
	}

	public void setStatusValue(final RevokedInfo statusValue) {
		debug("statusValue = " + statusValue);
		this.wrapped = statusValue;
	}

	@Override
	public void encode(final OutputStream output) throws IOException {
		// The tag comes from the status type. A REVOKED status writes its RevokedInfo under
		// REVOKED's tag, and any other type writes an empty NULL under its own tag.
		if (statusType == CSType.REVOKED) {
			wrapped.encode(statusType.getTag(), output);
		} else {
			new Asn1Null().encode(statusType.getTag(), output);
		}
	}

	@Override
	public void encode(final Asn1Tag tag, final OutputStream output) throws IOException {
		// The given tag is ignored, because a choice is written with the tag of its chosen
		// alternative.
		encode(output);
	}

	@Override
	public Asn1Tag getTag() {
		return statusType.getTag();
	}
	
	public static final Decoder2 TEMPLATE = new CertStatusDecoder();

	@Override
	public String toString() {
		return new StringBuilder("CertStatus [statusType=").append(statusType).append(", statusValue=")
				.append(wrapped).append("]").toString();
	}
}
