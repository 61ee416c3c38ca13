/*
 * Decodes the certificate-issuer extension. After the Extension constructor checks the OID, the
 * whole value is parsed by GeneralNamesParser.decode into issuer. Equality and hashing compare
 * only issuer, null-safely, and require the exact same class.
 */
package com.melrinia.security.file.iit;

public class CertificateIssuer extends Extension {
	/**
	 * <pre>
	 * CertificateIssuer ::= GeneralNames
	 * </pre>
	 */
	public final static ObjectIdentifier OID = new ObjectIdentifier("2.5.29.29");

	private GeneralNamesParser issuer;

	public CertificateIssuer(final EncodedExtension ee) throws Asn1Exception {
		super(ee, CertificateIssuer.class, OID);
		this.issuer = GeneralNamesParser.decode(ee.getValue());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((issuer == null) ? 0 : issuer.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final CertificateIssuer other = (CertificateIssuer) obj;
		// Two null issuers count as equal; a null against a non-null does not.
		if (issuer == null) {
			if (other.issuer != null) {
				return false;
			}
		} else if (!issuer.equals(other.issuer)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "CertificateIssuer [issuer=" + issuer + "]";
	}
}
