/*
 * Abstract base for extensions whose value is a sequence of DistributionPoint entries held in an
 * ASN1Sequence. A subclass either starts the sequence with one point or decodes it from an
 * Extension, using a parser that reads each element with DistributionPoint.DECODER. The add, get,
 * set and remove methods then edit that one shared sequence, and subclasses encode it in
 * toExtension.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.DecodingException;
import com.melrinia.util.SequenceParser;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.DistributionPoint;
import com.melrinia.security.pkix.x509.Extension;

public abstract class DistributionPoints extends AbstractExtension {

	protected ASN1Sequence points;

	/**
	 * Built once for the class and reused by every decoding constructor.
	 */
	private static final SequenceParser distributionPointType = ASN1Sequence
			.newParser(com.melrinia.security.pkix.x509.DistributionPoint.DECODER);

	protected DistributionPoints(DistributionPoint point) {
		super(CRLDistributionPoints.class);

		this.debug("initial = " + point);

		PKIXUtils.verifyNotNull(point);

		this.points = new ASN1Sequence();
		this.points.add(point);
	}

	protected DistributionPoints(Extension ext, PolicyOid oid) throws DecodingException {
		super(ext, CRLDistributionPoints.class, oid);
		this.points = ASN1Sequence.decode(distributionPointType, ext.getExtnValueBytes());
	}

	public void addPoint(DistributionPoint point) {
		this.debug("point = " + point);

		PKIXUtils.verifyNotNull(point);

		this.points.add(point);
	}

	public DistributionPoint getPoint(int index) {
		this.debug("INDEX = " + index);

		// The cast relies on the sequence holding only DistributionPoint elements, as added here
		// or produced by the parser above.
		return (DistributionPoint) this.points.get(index);
	}

	public void setPoint(DistributionPoint point, int index) {
		this.debug("point = " + point + ", index = " + index);

		PKIXUtils.verifyNotNull(point);
		this.points.set(point, index);
	}

	public void removePoint(int index) {
		this.debug("INDEX = " + index);
		// Any removal is refused while only one point is left, whatever the index, so this method
		// can never empty the sequence. With two points, removing index 0 leaves one point, and a
		// further removal throws.
		if (this.points.size() == 1) {
			throw new IllegalStateException("Must containt at leasn 1 element");
		}
		this.points.removeAt(index);
	}

	public int size() {
		return this.points.size();
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = prime * result + (this.points == null ? 0 : this.points.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		DistributionPoints other = (DistributionPoints) obj;
		if (this.points == null) {
			if (other.points != null)
				return false;
		} else if (!this.points.equals(other.points))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "DistributionPoints [points=" + this.points + "]";
	}
}
