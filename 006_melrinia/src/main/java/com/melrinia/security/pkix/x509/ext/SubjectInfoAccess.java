/*
 * Binds InfoAccess to OID: the Extension constructor passes both to InfoAccess, and getExtension
 * encodes the inherited descriptions as the whole extension value under OID.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.x509.AccessDescription;
import com.melrinia.security.pkix.x509.Extension;

public class SubjectInfoAccess extends InfoAccess {

	/**
	 * <pre>
	 * 1.3.6.1.5.5.7.1.11 id-pe-subjectInfoAccess
	 * </pre>
	 */
	public static final PolicyOid OID = new PolicyOid("1.3.6.1.5.5.7.1.11");

	public SubjectInfoAccess(AccessDescription initial) {
		super(initial);
	}

	public SubjectInfoAccess(Extension ext) throws DecodingException {
		super(ext, OID);
	}

	@Override
	public Extension getExtension(boolean critical) {
		// Criticality comes from the caller and is not stored.
		return buildExtension(OID, critical, this.descriptions.encode());
	}
}
