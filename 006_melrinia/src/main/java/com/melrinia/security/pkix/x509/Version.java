/*
 * Pairs each certificate version number with the integer stored for it in encoded form, which is
 * always one less, and converts in both directions.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.util.AsnInteger;

public enum Version {
    v1(1, 0), v2(2, 1), v3(3, 2);

	public static Version[] getValues() {
		return (Version[]) Version.values().clone();
	}

	private int versionNumber;
	private int enc_value;

	private Version(final int version, final int ver) {
		this.versionNumber = version;
		this.enc_value = ver;
	}

	public final AsnInteger toAsn1Integer() {
		return new AsnInteger(this.enc_value);
	}

	public final int getEncodedValue() {
	    return this.enc_value;
	}

	public final int getVersionNumber() {
	    return this.versionNumber;
	}

	/**
	 * Accepts only encoded values 0 to 2; anything else throws DecodingException.
	 */
	public static Version fromAsn1Integer(final AsnInteger value) throws DecodingException {
		// Example: an encoded 2 gives v3, whose version number is 3.
		switch (value.intValue()) {
		case 0:
			return v1;
		case 1:
			return v2;
		case 2:
			return v3;
		}
		throw new DecodingException("Unrecognized version number");
	}

	public static Version fromVersionNumber(final int version) {
	    // Matches the version number, not the encoded value. fromVersionNumber(3) gives v3, while
	    // 0 or 4 throws IllegalArgumentException.
	    for (final Version v : Version.getValues()) {
	        if (v.versionNumber == version) {
	            return v;
	        }
	    }
	    throw new IllegalArgumentException("Unsupported version number");
	}

}
