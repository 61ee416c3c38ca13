/*
 * Reads the subject key identifier from the extension value as an OCTET STRING and wraps it in a
 * KeyIdentifier. Instances are compared, hashed and printed by that identifier.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.OctetStringValue;

//        KeyIdentifier ::= OCTET STRING

public class SubjectKeyIdentifierExtension extends Asn1Extension {

	private KeyIdentifier keyIdentifier;

	public final static PolicyOid oid = new PolicyOid("2.5.29.14");

	public SubjectKeyIdentifierExtension(Extension ext) throws DecodingException {
		super(ext, SubjectKeyIdentifierExtension.class, oid);
		// A value that is not a valid OCTET STRING throws DecodingException here, before any
		// KeyIdentifier is created.
		OctetStringValue data = OctetStringValue.decode(ext.getValueBytes());
		this.keyIdentifier = new KeyIdentifier(data);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null identifier gives a hash of 31. Otherwise the hash is 31 plus the identifier's own
		// hash.
		result = prime * result
				+ ((this.keyIdentifier == null) ? 0 : this.keyIdentifier.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (this.getClass() != obj.getClass()) return false;
		SubjectKeyIdentifierExtension other = (SubjectKeyIdentifierExtension)obj;
		if (this.keyIdentifier == null) {
			if (other.keyIdentifier != null)
				return false;
		} else if (!this.keyIdentifier.equals(other.keyIdentifier))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return	new StringBuilder()
			.append("SubjectKeyIdentifier [")
			.append("keyIdentifier=").append(this.keyIdentifier)
			.append("]")
			.toString();
	}
}
