package com.melrinia.security.pkix.tsp;

import com.melrinia.util.AsnInteger;

/**
 * PKI status value.
 * 
 *
 */
public enum PKIStatus {
	// Value of PKIStatus:
	// granted (0),
	// grantedWithMods (1),
	// rejection (2),
	// waiting (3),
	// revocationWarning (4),
	// revocationNotification (5)
	// keyUpdateWaring (6)
	GRANTED(0),
	/**
	 * Codes must stay equal to the PKIStatus integers, since encoding and fromValue use them
	 * directly.
	 */
	GRANTED_WITH_MODS(1),
	REJECTION(2),
	WAITING(3),
	REVOCATION_WARNING(4),
	REVOCATION_NOTIFICATION(5),
	KEY_UPDATE_WARNING(6);

	/**
	 * @return the copy of values.
	 */
	public static PKIStatus []copyValues() {
		return values().clone();
	}

	/** The code. */
	private AsnInteger value;

	/**
	 * Ctor.
	 * @param code the code to get.
	 */
	private PKIStatus(int code) {
		// The code is held as a AsnInteger so it can be encoded and compared with decoded values
		// as it is.
		this.value = new AsnInteger(code);
	}

	/** @return the code */
	public final AsnInteger getValue() {
		return value;
	}

	/**
	 * Converts the value to enumerable code.
	 * @param value the code to convert.
	 * @return the constant that corresponds to code.
	 */
	public static PKIStatus fromValue(AsnInteger value) {
		// The match uses AsnInteger.equals, so a decoded integer must equal the stored code to
		// match.
		for (PKIStatus each : copyValues())
			if (each.value.equals(value))
				return each;
		throw new IllegalArgumentException("Unknown PKIStatus key"); //$NON-NLS-1$
	}
}
