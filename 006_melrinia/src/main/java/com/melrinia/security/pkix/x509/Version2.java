/*
 * Numeric version value whose shared constants V1, V2 and V3 hold 0, 1 and 2, one below their
 * names. The isV checks compare int values against these constants.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.NumericValue;

public class Version2 extends NumericValue {

	public static final Version2 V1 = new Version2(0);
	public static final Version2 V2 = new Version2(1);
	public static final Version2 V3 = new Version2(2);

	public Version2(long decoded) {
		super(decoded);
	}

	public Version2(NumericValue decoded) {
		super(decoded.getLongValue());
	}

	public int getIntValue() {
		return intValue();
	}

	public boolean isV1() {
		return intValue() == V1.intValue();
	}

	public boolean isV2() {
		return intValue() == V2.intValue();
	}

	public boolean isV3() {
		return intValue() == V3.intValue();
	}

}
