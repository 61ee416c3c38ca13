/*
 * Holds an access method OID paired with a location given as a GeneralName, and writes the pair as
 * a two-element ASN.1 sequence; DECODER, a PairDecoder, is the reading path. The constructor and
 * both setters pass their arguments to PKIXUtils.verifyNotNull, so null is rejected before any
 * field is stored.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class AccessDescription extends PrimitiveBase {
	public static final Decoder2 DECODER = new PairDecoder();

	private PolicyOid accessMethod;

	private GeneralName accessLocation;

	public AccessDescription(PolicyOid accessMethod, GeneralName accessLocation) {
		super(AccessDescription.class);

		// Both values are logged before the null check, so a rejected call still leaves a debug
		// trace.
		debug("accessMethod = " + accessMethod + ", accessLocation = "
				+ accessLocation);

		PKIXUtils.verifyNotNull(accessMethod, accessLocation);

		this.accessMethod = accessMethod;
		this.accessLocation = accessLocation;
	}

	/**
	 * @param accessMethod
	 *            the accessMethod to set
	 */
	public void setAccessMethod(PolicyOid accessMethod) {
		debug("accessMethod = " + accessMethod);

		PKIXUtils.verifyNotNull(accessMethod);
		this.accessMethod = accessMethod;
	}

	/**
	 * @return the accessMethod
	 */
	public PolicyOid getAccessMethod() {
		return accessMethod;
	}

	/**
	 * @param accessLocation
	 *            the accessLocation to set
	 */
	public void setAccessLocation(GeneralName accessLocation) {
		debug("accessLocation = " + accessLocation);

		PKIXUtils.verifyNotNull(accessLocation);
		this.accessLocation = accessLocation;
	}

	/**
	 * @return the accessLocation
	 */
	public GeneralName getAccessLocation() {
		return accessLocation;
	}

	public boolean isOcspMethod() {
		// Compares the method's dotted string form against a fixed OID string, so it depends on
		// PolicyOid.toString producing dot-separated arcs; only the method, never the location,
		// decides the result.
		return "1.3.6.1.5.5.7.48.1".equals(accessMethod.toString());
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		// Elements go in as method then location, and the caller's tag is applied to the outer
		// sequence.
		ASN1Sequence sequence = new ASN1Sequence();

		sequence.add(accessMethod);
		sequence.add(accessLocation);

		sequence.encode(tag, out);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AccessDescription [accessMethod=");
		builder.append(accessMethod);
		builder.append(", accessLocation=");
		builder.append(accessLocation);
		builder.append("]");
		return builder.toString();
	}

}
