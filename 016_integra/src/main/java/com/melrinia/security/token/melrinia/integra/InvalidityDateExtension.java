/*
 * Holds the invalidity date extension, decoded from its value bytes as one GeneralizedTime.
 * Instances are compared, hashed and printed by that time only.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;

//        InvalidityDate ::=  GeneralizedTime

public class InvalidityDateExtension extends Asn1Extension {

	private ASN1GeneralizedTime time;

	public final static PolicyOid oid	= new PolicyOid("2.5.29.24");

	/**
	 * Decodes the value as a GeneralizedTime, and a malformed time raises an DecodingException out of
	 * the constructor.
	 */
	public InvalidityDateExtension(Extension ext) throws DecodingException {
		super(ext, InvalidityDateExtension.class, oid);
		//decode
		this.time = ASN1GeneralizedTime.parse(ext.getValueBytes());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null time gives a hash of 31. Otherwise the hash is 31 plus the time's own hash.
		result = prime * result + ((this.time == null) ? 0 : this.time.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Requires the exact same class, so an instance of a subclass never equals an instance of
		// this class.
		if (this.getClass() != obj.getClass()) return false;
		InvalidityDateExtension other = (InvalidityDateExtension)obj;
		if (this.time == null) {
			if (other.time != null)
				return false;
		} else if (!this.time.equals(other.time))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return	new StringBuilder()
			.append("InvalidityDate [")
			.append("time=").append(this.time)
			.append("]")
			.toString();
	}
}
