package com.melrinia.security.token.melrinia.ibank2key10;

import com.melrinia.security.token.DeviceException;

import javax.smartcardio.CardException;

/**
 * Device exception raised while working with the iBank2Key 1.0 token.
 *
 * @see DeviceException
 */
public final class IBank2KeyException extends DeviceException {

	public IBank2KeyException(int ibank2key_code) {
		// Code 213 wraps the card's own code together with the vendor and product names.
		super(213, ibank2key_code,
				IBank2KeyDevice.getInstance().getVendorName(),
				IBank2KeyDevice.getInstance().getProductName(null));
	}

	public IBank2KeyException(CardException ce) {
		// Any smart-card I/O failure is reported as code 210.
		super(210);
		ce.printStackTrace();
	}
}
