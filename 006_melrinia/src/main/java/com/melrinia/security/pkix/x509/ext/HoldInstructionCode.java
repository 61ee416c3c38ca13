/*
 * Holds one PolicyOid as the entire value of the extension tagged with OID. Building from an
 * Extension parses the value bytes with PolicyOid.getInstance, and getExtension writes code back
 * out with its encode method under the same OID. The code can be swapped with setCode. Both
 * setCode and the direct constructor check the argument with PKIXUtils.verifyNotNull before
 * storing it.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

public class HoldInstructionCode extends ExtensionBase {

	/**
	 * <pre>
	 * 2.5.29.23 id-ce-holdInstructionCode
	 * </pre>
	 */
	public static final PolicyOid OID = new PolicyOid("2.5.29.23");

	/**
	 * This is the only state compared by equals and hashCode.
	 */
	private PolicyOid code;

	public HoldInstructionCode(PolicyOid code) {
		super(HoldInstructionCode.class);

		debug("code = " + code);

		PKIXUtils.verifyNotNull(code);
		this.code = code;
	}

	public HoldInstructionCode(Extension ext) throws DecodingException {
		super(ext, HoldInstructionCode.class, OID);

		this.code = PolicyOid.getInstance(ext.getExtnValueBytes());
	}

	public void setCode(PolicyOid code) {
		debug("code = " + code);

		PKIXUtils.verifyNotNull(code);
		this.code = code;
	}

	public PolicyOid getCode() {
		return this.code;
	}

	@Override
	public Extension getExtension(boolean critical) {
		// The caller picks criticality on each call, and only code is encoded into the value.
		return buildExtension(OID, critical, this.code.encode());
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
		result = prime * result + ((this.code == null) ? 0 : this.code.hashCode());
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
			// Requiring the exact same class means a subclass instance never equals a
			// HoldInstructionCode.
			return false;
		}
		HoldInstructionCode other = (HoldInstructionCode) obj;
		if (this.code == null) {
			if (other.code != null) {
				return false;
			}
		} else if (!this.code.equals(other.code)) {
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
		return "HoldInstructionCode [code=" + this.code + "]";
	}
}
