package com.melrinia.security.file.iit;

/**
 * The CRL distribution point extensions: SEQUENCE OF DistributionPoint, each DistributionPoint
 * (SEQUENCE { [0] distributionPoint, [1] reasons, [2] cRLIssuer }, all optional) kept as encoded.
 */
public abstract class DistributionPoints extends Extension {
    private static final TypeReader PARSER = Asn1Stream.sequenceOf(AnyValue.reader);

    protected final Asn1Stream points;

    protected DistributionPoints(final EncodedExtension ee, final ObjectIdentifier oid) {
        super(ee, DistributionPoints.class, oid);
        points = (Asn1Stream) Asn1Util.StreamUtils.decode(PARSER, ee.getValue());
    }

    @Override
    public int hashCode() {
        return points.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj != null && getClass() == obj.getClass() && points.equals(((DistributionPoints) obj).points);
    }
}
