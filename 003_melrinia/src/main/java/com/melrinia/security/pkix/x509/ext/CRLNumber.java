/*
 * Extension holding one AsnInteger, either supplied directly or decoded from an Extension's value
 * bytes, and encoded back the same way in toExtension. Unlike the cutoff time, the number can be
 * replaced later through setNumber.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

public class CRLNumber extends AbstractExtension {

	/**
	 * Set by both constructors, and replaceable afterwards through setNumber.
	 */
	private AsnInteger number;

	public static final PolicyOid oid = new PolicyOid("2.5.29.20");

	public CRLNumber(AsnInteger number) {
		super(CRLNumber.class);

		this.debug("number = " + number);

		PKIXUtils.verifyNotNull(number);

		this.number = number;
	}

	public CRLNumber(Extension ext) throws DecodingException {
		super(ext, CRLNumber.class, oid);
		this.number = AsnInteger.decode(ext.getExtnValueBytes());
	}

	public void setNumber(AsnInteger number) {
		this.debug("number = " + number);

		PKIXUtils.verifyNotNull(number);

		this.number = number;
	}

	public AsnInteger getNumber() {
		return this.number;
	}

	public String getNumberString() {
		// Builds the text from the integer's byte-array form through PKIXUtils.arrayToString, not
		// from its numeric value.
		return PKIXUtils.arrayToString(this.number.toByteArray());
	}

	@Override
	public Extension toExtension(boolean isCritical) {
		return createExtension(oid, isCritical, this.number.encode());
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		// Hash and equality depend only on the number, so two instances with equal integers match.
		result = prime * result + (this.number == null ? 0 : this.number.hashCode());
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
		CRLNumber other = (CRLNumber) obj;
		if (this.number == null) {
			if (other.number != null)
				return false;
		} else if (!this.number.equals(other.number))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "CRLNumber [number=" + this.number + "]";
	}
}
