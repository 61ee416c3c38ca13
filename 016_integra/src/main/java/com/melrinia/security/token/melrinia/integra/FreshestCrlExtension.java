package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;

//        FreshestCRL ::= CRLDistributionPoints
public final class FreshestCrlExtension extends DistributionPointsExtension {

	public static final PolicyOid oid = new PolicyOid("2.5.29.46");

	/**
	 * Builds the FreshestCRL view of an extension whose value has the same syntax as CRL
	 * distribution points, so decoding is left to the shared parent.
	 */
	public FreshestCrlExtension(Extension ext) throws DecodingException {
		super(ext, oid);
	}

	@Override
	public final String toString() {
		return	new StringBuilder()
			.append("FreshestCRL [")
			.append("points=").append(this.points)
			.append("]")
			.toString();
	}
}
