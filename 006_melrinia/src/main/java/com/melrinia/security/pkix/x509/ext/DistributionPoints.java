/*
 * Holds a list of DistributionPoint values for extensions whose value is a SEQUENCE of
 * DistributionPoint, such as FreshestCRL. Both constructors fill the protected points sequence.
 * One starts it from a single non-null initial point. The other decodes the extension value bytes
 * against a template that parses a sequence of DistributionPoint.TEMPLATE elements. The add,
 * insert, get and remove methods edit that same sequence in place, and subclasses encode it in
 * getExtension, so every edit made before that call appears in the encoded value. Equality and
 * hash code depend only on the points and on the exact runtime class.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.asn1.Asn1TypeTemplate;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.DistributionPoint;
import com.melrinia.security.pkix.x509.Extension;

/**
 * 
 * {@code DistributionPoint ::= SEQUENCE {
 *     distributionPoint       [0]     DistributionPointName OPTIONAL,
 *     reasons                 [1]     ReasonFlags OPTIONAL,
 *     cRLIssuer               [2]     GeneralNames OPTIONAL }
 * }
 * 
 */
public abstract class DistributionPoints extends ExtensionBase {

    /**
     * Parser for the whole extension value: a SEQUENCE whose every element is decoded with
     * DistributionPoint.TEMPLATE, so each entry can later be cast to DistributionPoint in
     * getPoint.
     */
    private static final Asn1TypeTemplate template = ASN1Sequence.newParser(DistributionPoint.TEMPLATE);

    protected ASN1Sequence points;

    protected DistributionPoints(DistributionPoint initial) {
        super(CRLDistributionPoints.class);
        debug("initial = " + initial);
        PKIXUtils.verifyNotNull(initial);
        this.points = new ASN1Sequence();
        this.points.add(initial);
    }

    /**
     * The decoded sequence replaces the list outright, and a DecodingException reaches the caller
     * unwrapped.
     */
    protected DistributionPoints(Extension extension, PolicyOid oid) throws DecodingException {
        super(extension, CRLDistributionPoints.class, oid);
        this.points = ASN1Sequence.decode(template , extension.getExtnValueBytes());
    }

    public void addPoint(DistributionPoint point) {
        debug("point = " + point);
        PKIXUtils.verifyNotNull(point);
        this.points.add(point);
    }

    /**
     * Returns {@link DistributionPoint} by index. 
     * Indexes start from 0.
     * 
     * @param index - point index
     * @return DistributionPoint with specified index
     */
    public DistributionPoint getPoint(int index) {
        debug("INDEX = " + index);
        return (DistributionPoint) this.points.get(index);
    }

    /**
     * Inserts {@link DistributionPoint} in selected position.
     * Indexes start from 0.
     * 
     * @param point - the point to insert
     * @param index - index for insert
     */
    public void insertPoint(DistributionPoint point, int index) {
        debug("point = " + point + ", index = " + index);
        PKIXUtils.verifyNotNull(point);
        this.points.insert(point, index);
    }

    /**
     * Removes element from list
     * Indexes start from 0.
     * 
     * @param index - index of removed element
     */
    public void removePoint(int index) {
        debug("INDEX = " + index);
        // The check is made before removal, so removePoint never takes the count below one. With
        // three points, two removals succeed and a third throws IllegalStateException.
        if(this.points.size() == 1)
            throw new IllegalStateException("Must containt at leasn 1 element");
        this.points.remove(index);
    }

    public int pointCount() {
        return this.points.size();
    }

    /* {@inheritDoc} */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.points == null ? 0 : this.points.hashCode());
        return result;
    }

    /* {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Since getClass was compared first, two different subclasses holding equal points are
        // still unequal.
        DistributionPoints other = (DistributionPoints) obj;
        if (this.points == null) {
            if (other.points != null)
                return false;
        } else if (!this.points.equals(other.points))
            return false;
        return true;
    }

    /* {@inheritDoc} */
    @Override
    public String toString() {
        return "DistributionPoints [points=" + points + "]";
    }
}
