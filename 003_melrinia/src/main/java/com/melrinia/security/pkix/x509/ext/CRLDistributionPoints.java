/*
 * Concrete distribution-points extension tied to its own OID. The decoding constructor hands that
 * OID to the base class, and toExtension encodes the inherited point sequence under the same OID
 * with the caller's criticality.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.x509.DistributionPoint;
import com.melrinia.security.pkix.x509.Extension;

public class CRLDistributionPoints extends DistributionPoints {

	public static final PolicyOid oid = new PolicyOid("2.5.29.31");

	public CRLDistributionPoints(DistributionPoint initial) {
		super(initial);
	}

	public CRLDistributionPoints(Extension extension) throws DecodingException {
		super(extension, oid);
	}

	@Override
	public Extension toExtension(boolean isCritical) {
		return createExtension(oid, isCritical, this.points.encode());
	}

	@Override
	public String toString() {
		return "CRLDistributionPoints [points=" + this.points + "]";
	}
}
