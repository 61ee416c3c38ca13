package com.melrinia.security.token.melrinia.integra;

/**
 * CRL Distribution Points Extension.
 *
 */
public class CrlDistributionPoints extends DistributionPointsExtension {

    public static final AlgorithmOid oid = new AlgorithmOid("2.5.29.31");

    public CrlDistributionPoints(Extension extension) throws Asn1Exception {
        // The base class parses the points sequence.
        super(extension, CrlDistributionPoints.oid);
    }

    @Override
    public String toString() {
        return "CRLDistributionPoints [points=" + points + "]";
    }
}
