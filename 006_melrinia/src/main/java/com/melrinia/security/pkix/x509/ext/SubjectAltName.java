/*
 * Binds the GeneralNames list kept by AlternativeName to OID, decoding the list from an
 * Extension's value bytes and encoding it back in getExtension.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.GeneralNames;

public class SubjectAltName extends AlternativeName {

	/**
	 * <pre>
	 * 2.5.29.17 id-ce-subjectAltName
	 * </pre>
	 */
	public static final PolicyOid OID = new PolicyOid("2.5.29.17");

	public SubjectAltName(GeneralName initial) {
		super(initial);
	}

	public SubjectAltName(Extension ext) throws PKIXException {
		// The superclass constructor leaves names unset here, so the next line fills it from the
		// value bytes.
		super(ext, OID);

		this.names = GeneralNames.decode(ext.getExtnValueBytes());
	}

	@Override
	public Extension getExtension(boolean critical) {
		return buildExtension(OID, critical, this.names.encode());
	}
}
