package com.melrinia.security.pkix.tsp;

import com.melrinia.util.AsnInteger;

/**
 * Status codes 0 to 6 kept as AsnInteger so they compare directly with decoded values.
 */
public enum PKIStatus {

	GRANTED(0),
	GRANTED_WITH_MODS(1),
	REJECTION(2),
	WAITING(3),
	REVOCATION_WARNING(4),
	REVOCATION_NOTIFICATION(5),
	KEY_UPDATE_WARNING(6);

	private AsnInteger code;

	public static PKIStatus[] copyValues() {
		return PKIStatus.values().clone();
	}

	private PKIStatus(int code) {
		this.code = new AsnInteger(code);
	}

	public final AsnInteger getCode() {
		return code;
	}

	/**
	 * Matches through AsnInteger.equals; an unknown status throws IllegalArgumentException.
	 */
	public static PKIStatus fromCode(AsnInteger code) {
		for (PKIStatus value : copyValues()) {
			if (value.code.equals(code)) {
				return value;
			}
		}
		throw new IllegalArgumentException("Unknown PKIStatus key");
	}
}
