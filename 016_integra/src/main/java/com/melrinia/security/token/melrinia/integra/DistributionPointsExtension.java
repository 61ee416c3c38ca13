package com.melrinia.security.token.melrinia.integra;

/**
 * Base for distribution points extensions.
 *
 */
public abstract class DistributionPointsExtension extends Asn1Extension {

    /**
     * Protected so that subclasses can print it in toString.
     */
    protected Asn1Encoder points;

    /**
     * SEQUENCE OF DistributionPoint, shared by all subclasses.
     */
    private static final Asn1Encoder.SequenceTemplate template = Asn1Encoder.sequenceOf(DistributionPoint.DECODER);

    /**
     * Constructor for subclasses.
     * @param extension extension ASN1.
     * @param sameOid its oid.
     * @throws Asn1Exception
     */
    protected DistributionPointsExtension(Extension extension, AlgorithmOid sameOid) throws Asn1Exception {
        // The logger is created for CrlDistributionPoints whatever the subclass. The OID check
        // uses sameOid.
        super(extension, CrlDistributionPoints.class, sameOid);
        points = Asn1Encoder.parseSequenceOf(DistributionPointsExtension.template, extension.getValueBytes());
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
