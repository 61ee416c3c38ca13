/*
 * Turns a backend error code into a DeviceException. The mapped code, the raw code and the
 * device's vendor and product names are passed to the superclass constructor.
 */
package com.melrinia.security.token.author.securetoken318;

import com.melrinia.security.token.DeviceException;

public final class SecureTokenException extends DeviceException {

	public SecureTokenException(int errorCode) {
		// getProductName ignores its context, so passing null is acceptable here.
		super(mapCode(errorCode), errorCode, SecureToken318Device.getInstance().getVendorName(), SecureToken318Device.getInstance().getProductName(null));
	}	
	
	/**
	 * Codes 0x0003 and 0x0023 both map to 210, and any code not listed maps to 213; for example 98
	 * (0x0062) maps to 211.
	 */
	private static int mapCode(int errorCode) {
		switch(errorCode) {
			case 0x0003:
			case 0x0023: return 210;
			case 0x0024: return 208;
			case 0x0091: return 204;
			case 0x00E0: return 202;
			case 0x00E1: return 203;
			case 0x00E2: return 200;
			case 0x00E3: return 201;
			case 0x00E4: return 209;
			case 0x0062: return 211;
			default: return 213;
		}
	}
	
}
