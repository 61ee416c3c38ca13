/*
 * Holds a revocation time and an optional CRL reason, and encodes them as a SEQUENCE in which the
 * reason is wrapped in context tag 0 only when it is set.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DateValue;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedValue;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.ext.CRLReasonKey;

import java.io.IOException;
import java.io.OutputStream;

public class RevokedInfo extends PrimitiveBase {

    public static final Decoder2 DECODER = new RevokedInfoTemplate();
    private DateValue revocationDate;
	/**
	 * Optional, and null means the reason is left out of the encoding.
	 */
	private CRLReasonKey reason;

	public RevokedInfo(DateValue revocationDate) {
		super(RevokedInfo.class);
		debug("revocDate = " + revocationDate);

		PKIXUtils.verifyNotNull(revocationDate);
		this.revocationDate = revocationDate;
	}

	public DateValue getRevocationDate() {
		return revocationDate;
	}

	public void setRevocationDate(DateValue revocationDate) {
		debug("revocDate = " + revocationDate);

		this.revocationDate = revocationDate;
	}

	public CRLReasonKey getReason() {
		return reason;
	}

	public void setReason(CRLReasonKey reason) {
		debug("reason = " + reason);

		this.reason = reason;
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream outputStream) throws IOException {
		// The date always comes first. The tagged reason follows only when set, so a reader must
		// treat the tag-0 element as optional.
		ASN1Sequence asn1Seq = new ASN1Sequence();
		asn1Seq.add(this.revocationDate);
		if (this.reason != null) {
			asn1Seq.add(new TaggedValue(Asn1Tag.valueOf(0L), this.reason.toASN1Enumerated()));
		}
		asn1Seq.encode(tag, outputStream);
	}

	@Override
	public String toString() {
		return "RevokedInfo [revocDate=" + this.revocationDate + ", reason=" + this.reason + "]";
	}

}
