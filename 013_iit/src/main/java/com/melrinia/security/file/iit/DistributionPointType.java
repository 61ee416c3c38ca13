/*
 * Binds the CRL distribution points OID to DistributionPoints, which receives the encoded
 * extension. toString prints the inherited points.
 */
package com.melrinia.security.file.iit;

public class DistributionPointType extends DistributionPoints {
	/**
	 * <pre>
	 * CRLDistributionPoints ::= SEQUENCE SIZE (1..MAX) OF DistributionPoint
	 * </pre>
	 */
	public final static ObjectIdentifier OID = new ObjectIdentifier("2.5.29.31");

	public DistributionPointType(final EncodedExtension ee) {
		super(ee, OID);
	}

	@Override
	public String toString() {
		return "CRLDistributionPoints [points=" + points + "]";
	}
}
