/*
 * Binds the access-description list in InfoAccess to this extension's identifier: the decoding
 * constructor passes OID up for parsing, and getExtension encodes the inherited descriptions under
 * that same OID.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.x509.AccessDescription;
import com.melrinia.security.pkix.x509.Extension;

public class AuthorityInfoAccess extends InfoAccess {

	public AuthorityInfoAccess(AccessDescription description) {
		super(description);
	}

	public AuthorityInfoAccess(Extension extension) throws DecodingException {
		super(extension, OID);
	}

	public static final PolicyOid OID =
		new PolicyOid("1.3.6.1.5.5.7.1.1");

	@Override
	public Extension getExtension(boolean critical) {
		return buildExtension(OID, critical, descriptions.encode());
	}
	
}
