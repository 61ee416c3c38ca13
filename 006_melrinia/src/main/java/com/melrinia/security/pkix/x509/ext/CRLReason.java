/*
 * Holds one revocation reason code and converts it to and from the encoded ENUMERATED value of an
 * X.509 extension. setReason replaces the field as a whole, and getExtension encodes whatever
 * value it holds at call time.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.security.asn1.ASN1Enumerated;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

public class CRLReason extends ExtensionBase {

	public static final PolicyOid OID =
		new PolicyOid("2.5.29.21");
	
	/**
	 * Not final, so setReason can replace it; the value-taking constructor and setReason both
	 * reject null before assigning.
	 */
	private CRLReasonKey reason;

	public CRLReason(CRLReasonKey reason) {
		super(CRLReason.class);
		debug("reason = " + reason);
		PKIXUtils.verifyNotNull(reason);
		this.reason = reason;
	}

	/**
	 * Decodes the ENUMERATED value and maps it to a CRLReasonKey; any failure to decode is
	 * reported as DecodingException.
	 */
	public CRLReason(Extension extension) 
		throws DecodingException {
		super(extension, CRLReason.class, OID);
		reason = CRLReasonKey.fromAsn1Enumerated(
				ASN1Enumerated.decode(
						extension.getExtnValueBytes()));
	}
	
	public void setReason(CRLReasonKey reason) {
		debug("reason = " + reason);
		PKIXUtils.verifyNotNull(reason);
		this.reason = reason;
	}

	public CRLReasonKey getReason() {
		return reason;
	}

	@Override
	public Extension getExtension(boolean critical) {
		return buildExtension(OID, critical, reason.toAsn1Enumerated().encode());
	}

	@Override
	public String toString() {
		return "CRLReason [reason=" + reason + "]";
	}
	
}
