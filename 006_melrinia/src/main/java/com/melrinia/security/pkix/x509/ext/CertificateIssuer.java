/*
 * Models an extension whose whole value is a GeneralNames list naming an issuer. The Extension
 * constructor has ExtensionBase check the extension against OID and then decodes the value bytes
 * into issuer. getExtension reverses this by encoding issuer and wrapping it with the same OID.
 * The other constructor and the setter both pass the new list through PKIXUtils.verifyNotNull
 * before storing it.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.GeneralNames;

public class CertificateIssuer extends ExtensionBase {

	/**
	 * <pre>
	 * 2.5.29.29 id-ce-certificateIssuer
	 * </pre>
	 */
	public static final PolicyOid OID = new PolicyOid("2.5.29.29");

	private GeneralNames issuer;

	public CertificateIssuer(GeneralNames issuer) {
		super(CertificateIssuer.class);

		debug("issuer = " + issuer);

		PKIXUtils.verifyNotNull(issuer);
		this.issuer = issuer;
	}

	public CertificateIssuer(Extension ext) throws PKIXException {
		super(ext, CertificateIssuer.class, OID);

		this.issuer = GeneralNames.decode(ext.getExtnValueBytes());
	}

	public void setIssuer(GeneralNames issuer) {
		debug("issuer = " + issuer);

		PKIXUtils.verifyNotNull(issuer);
		this.issuer = issuer;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public GeneralNames getIssuer() {
		return this.issuer;
	}

	@Override
	public Extension getExtension(boolean critical) {
		// The criticality flag comes from the caller on each call and is not kept in this object.
		return buildExtension(OID, critical, this.issuer.encode());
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
		result = prime * result + ((this.issuer == null) ? 0 : this.issuer.hashCode());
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
		CertificateIssuer other = (CertificateIssuer) obj;
		if (this.issuer == null) {
			if (other.issuer != null) {
				return false;
			}
		} else if (!this.issuer.equals(other.issuer)) {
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
		return "CertificateIssuer [issuer=" + this.issuer + "]";
	}

}
