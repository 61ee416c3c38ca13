/*
 * Ties the distribution-point list kept by DistributionPoints to this extension's identifier for
 * both decoding and encoding, and builds an instance from a collection.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.x509.DistributionPoint;
import com.melrinia.security.pkix.x509.Extension;

import java.util.Collection;

public class CRLDistributionPoints extends DistributionPoints {

	public static final PolicyOid OID =
		new PolicyOid("2.5.29.31");
		
	public CRLDistributionPoints(DistributionPoint point) {
		super(point);
	}

	public CRLDistributionPoints(Extension ext) 
		throws DecodingException {
		super(ext, OID);
	}
	
	@Override
	public Extension getExtension(boolean critical) {
		return buildExtension(OID, critical, points.encode());
	}
	
	@Override
	public String toString() {
		return "CRLDistributionPoints [points=" + points + "]";
	}

	/**
	 * The first element seeds the constructor and the rest are appended in iteration order, e.g.
	 * [a, b, c] gives new(a), then addPoint(b) and addPoint(c); the empty check matters because
	 * ret would otherwise stay null, and a non-DistributionPoint element throws ClassCastException
	 * at the cast.
	 */
	public static CRLDistributionPoints fromPoints(Collection points) {
		if (points.isEmpty())
			throw new IllegalArgumentException("points is empty");
		CRLDistributionPoints ret = null;
		for (Object data : points) {
			DistributionPoint point = (DistributionPoint)data;
			if (ret == null)
				ret = new CRLDistributionPoints(point);
			else
				ret.addPoint(point);
		}
		return ret;
	}
		
}
