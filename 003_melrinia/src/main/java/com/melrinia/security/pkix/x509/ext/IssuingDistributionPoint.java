package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;

/**
 * <p> <code>IssuingDistributionPoint</code> CRL extension (id-ce-issuingDistributionPoint).</p>
 *
 * <pre>
 * - OID = "2.5.29.28"
 * </pre>
 * The CRL builders copy it from its template node as a generic extension.
 */
public class IssuingDistributionPoint {

    public final static PolicyOid OID
    = new PolicyOid("2.5.29.28");
}
