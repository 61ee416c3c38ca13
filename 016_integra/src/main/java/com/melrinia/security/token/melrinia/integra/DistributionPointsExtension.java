/*
 * Shared base for extensions whose value is a SEQUENCE OF distribution points. A subclass passes
 * its own OID; the constructor has Asn1Extension compare it with the extension's OID, then decodes
 * the value bytes with a static parser that reads each element through DistributionPoint.DECODER
 * and stores the result in the protected points field read by subclasses. equals and hashCode use
 * only points, and the getClass check keeps two different subclasses with the same points unequal.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.SequenceParser;
import com.melrinia.util.PolicyOid;

/**
 * Base for distribution points extensions.
 *
 */
public abstract class DistributionPointsExtension extends Asn1Extension {

    protected ASN1Sequence points;

    private static final SequenceParser template = ASN1Sequence.newParser(DistributionPoint.DECODER);

    /**
     * Constructor for subclasses.
     * @param extension extension ASN1.
     * @param sameOid its oid.
     * @throws DecodingException
     */
    protected DistributionPointsExtension(Extension extension, PolicyOid sameOid) throws DecodingException {
        // The logger is set up for CrlDistributionPoints.class whatever subclass is being built,
        // while the OID checked is the one the subclass supplies.
        super(extension, CrlDistributionPoints.class, sameOid);
        points = ASN1Sequence.decode(DistributionPointsExtension.template, extension.getValueBytes());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((points == null) ? 0 : points.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DistributionPointsExtension other = (DistributionPointsExtension) obj;
        if (points == null) {
            if (other.points != null) {
                return false;
            }
        } else if (!points.equals(other.points)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "DistributionPoints [points=" + points + "]";
    }
}
