package com.melrinia.security.pkix.cms;

/**
 * Nested class of {@link CertificateChoices}
 */
public enum CertificateChoices$Type {
	CERTIFICATE,
	V2ATTR_CERT,
	OTHER;
	
	/**
	 * Creates copy of values of enumeration.
	 * @return Clone of array by {@link #values()}
	 */
	public static CertificateChoices$Type[] copyValues(){
		// Returns a fresh array each time, so a caller may change it without affecting values().
		return (CertificateChoices$Type[])values().clone();
	}
}
