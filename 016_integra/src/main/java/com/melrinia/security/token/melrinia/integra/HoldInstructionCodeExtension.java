/*
 * Reads an extension whose value is a single object identifier, and compares, hashes and prints
 * instances by that identifier.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;

//       HoldInstructionCode ::= OBJECT IDENTIFIER

public class HoldInstructionCodeExtension extends Asn1Extension {

	private PolicyOid code;

	public final static PolicyOid oid	= new PolicyOid("2.5.29.23");

	public HoldInstructionCodeExtension(Extension ext) throws DecodingException {
		super(ext, HoldInstructionCodeExtension.class, oid);
		// A value that is not a valid identifier makes PolicyOid.decode throw DecodingException,
		// and construction fails.
		this.code = PolicyOid.decode(ext.getValueBytes());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null code gives a hash of 31. Otherwise the hash is 31 plus the code's own hash.
		result = prime * result + ((this.code == null) ? 0 : this.code.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Requires the exact same class, so an instance of a subclass never equals an instance of
		// this class.
		if (this.getClass() != obj.getClass()) return false;
		HoldInstructionCodeExtension other = (HoldInstructionCodeExtension)obj;
		if (this.code == null) {
			if (other.code != null)
				return false;
		} else if (!this.code.equals(other.code))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return	new StringBuilder()
			.append("HoldInstructionCode [")
			.append("code=").append(this.code)
			.append("]")
			.toString();
	}
}
