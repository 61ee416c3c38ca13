/*
 * Binds the CRL distribution points OID to DistributionPointsExtension, which checks the OID and
 * decodes the value into points; this class only overrides toString with its own label.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;

/**
 * CRL Distribution Points Extension.
 *
 */
public class CrlDistributionPoints extends DistributionPointsExtension {

    public static final PolicyOid oid = new PolicyOid("2.5.29.31");

    public CrlDistributionPoints(Extension extension) throws DecodingException {
        super(extension, CrlDistributionPoints.oid);
    }

    @Override
    public String toString() {
        return "CRLDistributionPoints [points=" + points + "]";
    }
}
