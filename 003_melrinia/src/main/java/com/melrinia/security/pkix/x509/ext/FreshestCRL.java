package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.x509.DistributionPoint;
import com.melrinia.security.pkix.x509.Extension;

/**
 * <p> <code>FreshestCRL</code> extension implementation.</p>
 *
 * <li> This extension has:</li>
 * <pre>
 * - OID            = "2.5.29.46"
 * - extensionValue = FreshestCRL ::= CRLDistributionPoints
 * </pre> 
 *
 */
public class FreshestCRL extends DistributionPoints {

    /**
     * Hides any OID field in DistributionPoints; this value is the one passed to the superclass
     * when decoding and the one used when encoding.
     */
    public final static PolicyOid OID
    = new PolicyOid("2.5.29.46");

    /**
     * Create instance with an initial point
     * @param point
     */
    public FreshestCRL(DistributionPoint point) {
	super(point);
    }

    /**
     * Create from encoded value
     * @param ext
     * @throws DecodingException
     */
    public FreshestCRL(Extension ext) throws DecodingException {
	// The superclass decodes the value after checking the extension's OID against 2.5.29.46.
	super(ext, OID);
    }

    @Override
    public Extension toExtension(boolean critical) {
	// Overridden so the encoded extension carries this OID rather than the superclass's.
	return createExtension(OID, critical, points.encode());
    }

    @Override
    public String toString() {
	return "FreshestCRL [points=" + points + "]";
    }

}
