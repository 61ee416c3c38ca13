package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.x509.DistributionPoint;
import com.melrinia.security.pkix.x509.Extension;

import java.util.Collection;

/**
 * 
 * {@code FreshestCRL ::= CRLDistributionPoints}
 * 
 */
public class FreshestCRL extends DistributionPoints {

    public static final PolicyOid OID = new PolicyOid("2.5.29.46");

    public FreshestCRL(DistributionPoint initial) {
        super(initial);
    }

    public FreshestCRL(Extension extension) throws DecodingException {
        super(extension , OID);
    }

    @Override
    public Extension getExtension(boolean critical) {
        return buildExtension(FreshestCRL.OID , critical , this.points.encode());
    }

    /* {@inheritDoc} */
    @Override
    public String toString() {
        return "FreshestCRL [points=" + points + "]";
    }

    /**
     * Builds from an untyped collection in iteration order. The first element goes to the
     * constructor and the rest go through addPoint, so [a, b, c] gives points a, b, c. An empty
     * collection throws IllegalArgumentException, and an element that is not a DistributionPoint
     * fails with ClassCastException inside the loop.
     */
    public static FreshestCRL fromPoints(Collection points) {
        if (points.isEmpty()) {
            throw new IllegalArgumentException("points is empty");
        }

        FreshestCRL result = null;

        for (DistributionPoint p : (Collection<DistributionPoint>)points) {
            if (result == null) {
                result = new FreshestCRL(p);
            } else {
                result.addPoint(p);
            }
        }

        return result;
    }
}
