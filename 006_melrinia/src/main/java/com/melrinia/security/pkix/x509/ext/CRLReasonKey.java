package com.melrinia.security.pkix.x509.ext;

import com.melrinia.security.asn1.ASN1Enumerated;

/**
 * Enumeration of CRL entry reason codes.
 */
public enum CRLReasonKey {
	/** Unspecified. */
	UNSPECIFIED(0),
	/** Key compromise. */
	KEY_COMPROMISE(1),
	/** CA compromise. */
	CA_COMPROMISE(2),
	/** affiliation Changed. */
	AFFILIATION_CHANGED(3),
	/** Superseded. */
	SUPERSEDED(4),
	/** Cessation of operation. */
	CESSATION_OF_OPERATION(5),
	/** certificate hold. */
	CERTIFICATE_HOLD(6),
	/** remove from CRL. */
	REMOVE_FROM_CRL(8),
	/** privilege Withdrawn. */
	PRIVILEGE_WITHDRAWN(9),
	/** AA (Attribute Authority) compromise. */
	AA_COMPROMISE(10);

	/**
	 * Enum constants are shared, so a description set here is seen by every user of that constant.
	 */
	private int code;
	private String description;

	/**
	 * Returns a separate array, so callers may change it without affecting later lookups.
	 */
	public static CRLReasonKey[] copyValues() {
		return values().clone();
	}

	private CRLReasonKey(int code) {
		this.code = code;
	}

	public final int getCode() {
		return code;
	}

	/**
	 * @return the description
	 */
	public final String getDescription() {
		return this.description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public final void setDescription(String description) {
		this.description = description;
	}

	public final ASN1Enumerated toAsn1Enumerated() {
		return new ASN1Enumerated(this.code);
	}

	/**
	 * Matches on the numeric code, not the ordinal: REMOVE_FROM_CRL has ordinal 7 but code 8. Code
	 * 7, and anything outside 0 to 10, throws IllegalArgumentException.
	 */
	public static CRLReasonKey fromAsn1Enumerated(ASN1Enumerated asn1Enum) {
		for (CRLReasonKey reasonKey : copyValues()) {
			if (reasonKey.code == asn1Enum.intValue()) {
				return reasonKey;
			}
		}

		throw new IllegalArgumentException("Not supported enum value");
	}

	/**
	 * Returns the enum constant with the specified code.
	 * 
	 * @param code
	 *            the code for a desired CRL entry reason
	 * 
	 * @return the enum constant with the specified code
	 * 
	 * @throws IllegalArgumentException
	 *             if there is no value with the specified code
	 */
	public static CRLReasonKey valueOf(int code) {
		// Same lookup as fromAsn1Enumerated, but for a plain int.
		CRLReasonKey[] values = copyValues();

		for (int i = 0; i < values.length; ++i) {
			if (values[i].code == code) {
				return values[i];
			}
		}

		throw new IllegalArgumentException("No reason with code " + code);
	}
}
