/*
 * Raises device errors from this token as DeviceException, translating the raw error code into a
 * generic code and attaching this device's fixed vendor and product strings.
 */
package com.melrinia.security.token.iit.crystal1;

import com.melrinia.security.token.DeviceException;

public final class CrystalDeviceException extends DeviceException {

	public CrystalDeviceException(int errorCode) {
		super(deviceCodeFor(errorCode), errorCode, CrystalDeviceApi.getInstance().getVendorName(), CrystalDeviceApi
				.getInstance().getProductName(null));
	}

	// maps a device error code to a DeviceException code
	private static int deviceCodeFor(int errorCode) {
		// For example, 0x03 gives 202, both 0x11 and -1 give 210, and 0x0a gives 211; any other
		// code gives 213.
		switch (errorCode) {
		case 0x03:
			return 202;
		case 0x11:
		case -1:
			return 210;
		case 0x0a:
			return 211;
		default:
			return 213;
		}
	}

	public final boolean isBlockedPIN() {
		return getDeviceCode() == 209;
	}
}
