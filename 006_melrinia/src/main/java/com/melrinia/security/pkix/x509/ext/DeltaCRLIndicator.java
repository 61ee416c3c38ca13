/*
 * Wraps a single AsnInteger as the full value of the extension identified by OID. Decoding from an
 * Extension reads the value bytes as one INTEGER. getExtension writes the integer back by encoding
 * deltaValue and pairing it with OID and the caller's criticality flag. The value can be replaced
 * through setDeltaValue, which, like the direct constructor, runs PKIXUtils.verifyNotNull on it
 * first, so equals, hashCode and getExtension always work on the latest value.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.DecodingException;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

/**
 * Carries a CRL number as an AsnInteger, and that integer is the whole extension value.
 */
public class DeltaCRLIndicator extends ExtensionBase {

	/**
	 * <pre>
	 * 2.5.29.27 id-ce-deltaCRLIndicator
	 * </pre>
	 */
	public static final PolicyOid OID = new PolicyOid("2.5.29.27");

	/**
	 * This is the only state read by equals and hashCode, so replacing it through setDeltaValue
	 * changes both.
	 */
	private AsnInteger deltaValue;

	public DeltaCRLIndicator(AsnInteger deltaValue) {
		super(DeltaCRLIndicator.class);

		debug("deltaValue = " + deltaValue);

		PKIXUtils.verifyNotNull(deltaValue);
		this.deltaValue = deltaValue;
	}

	/**
	 * The extension value is decoded as a single INTEGER; decoding errors surface as
	 * DecodingException.
	 */
	public DeltaCRLIndicator(Extension ext) throws DecodingException {
		super(ext, DeltaCRLIndicator.class, OID);

		this.deltaValue = AsnInteger.decode(ext.getExtnValueBytes());
	}

	public void setDeltaValue(AsnInteger deltaValue) {
		debug("deltaValue = " + deltaValue);

		PKIXUtils.verifyNotNull(deltaValue);
		this.deltaValue = deltaValue;
	}

	public AsnInteger getDeltaValue() {
		return this.deltaValue;
	}

	/**
	 * Formats the integer's byte array with PKIXUtils.arrayToString instead of using the number's
	 * own toString.
	 */
	public String getValueString() {
		return PKIXUtils.arrayToString(this.deltaValue.toByteArray());
	}

	@Override
	public Extension getExtension(boolean critical) {
		// Only the encoded INTEGER goes into the value, and criticality is not kept on the object.
		return buildExtension(OID, critical, this.deltaValue.encode());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With a null value this gives 31, from 31 * 1 + 0.
		result = prime * result + ((this.deltaValue == null) ? 0 : this.deltaValue.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		DeltaCRLIndicator other = (DeltaCRLIndicator) obj;
		if (this.deltaValue == null) {
			if (other.deltaValue != null) {
				return false;
			}
		} else if (!this.deltaValue.equals(other.deltaValue)) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "DeltaCRLIndicator [deltaValue=" + this.deltaValue + "]";
	}
}
