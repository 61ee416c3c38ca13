/*
 * Models one access description that pairs an access-method OID with a GeneralName location, and
 * writes it out as a two-element ASN.1 sequence. The constructor and both setters pass their
 * values through PKIXUtils.verifyNotNull before storing them. encode emits the method before the
 * location, and a shared static decoder instance is exposed for reading the structure back.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class AccessDescription extends TaggedPrimitive {

	private PolicyOid accessMethod;
	private GeneralName accessLocation;

	public AccessDescription(PolicyOid accessMethod,
			GeneralName accessLocation) {

		super(AccessDescription.class);

		// The values are logged before the null check, so null arguments still show in the debug
		// output.
		debug("accessMethod = " + accessMethod + ", accessLocation = "
				+ accessLocation);

		PKIXUtils.verifyNotNull(accessMethod, accessLocation);

		this.accessMethod = accessMethod;
		this.accessLocation = accessLocation;

	}

	public void setAccessMethod(PolicyOid accessMethod) {
		debug("accessMethod = " + accessMethod);

		PKIXUtils.verifyNotNull(accessMethod);
		this.accessMethod = accessMethod;
	}

	public PolicyOid getAccessMethod() {
		return accessMethod;
	}

	public void setAccessLocation(GeneralName accessLocation) {
		debug("accessLocation = " + accessLocation);

		PKIXUtils.verifyNotNull(accessLocation);
		this.accessLocation = accessLocation;
	}

	public GeneralName getAccessLocation() {
		return accessLocation;
	}

	/**
	 * Checks whether the access method is OCSP
	 */
	public boolean isOcsp() {
		// Matches on the string form of accessMethod rather than on PolicyOid equality, so the
		// result relies on PolicyOid.toString producing this dotted notation.
		return "1.3.6.1.5.5.7.48.1".equals(accessMethod.toString());
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream stream) throws IOException {
		ASN1Sequence collector = new ASN1Sequence();
		// The element order is fixed, method then location, and both sit under the tag the caller
		// supplies.
		collector.add(accessMethod);
		collector.add(accessLocation);

		collector.encode(tag, stream);
	}

	public static final Decoder2 TEMPLATE = new AccessDescriptionTemplate();

	@Override
	public String toString() {
		return "AccessDescription [accessMethod=" + accessMethod
				+ ", accessLocation=" + accessLocation + "]";
	}

}
