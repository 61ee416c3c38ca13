package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.token.DeviceException;

/**
 * Device exception raised while working with an Integra card or its storage area: code 213 with
 * the card's status word (for example 0x63C2, 0x6A82) or the driver's own error number as the
 * device code.
 *
 * @see DeviceException
 */
public class IntegraException2 extends DeviceException {

	public IntegraException2(int deviceCode) {
		this(deviceCode, "");
	}

	/**
	 * The status word of a card whose product name is known.
	 */
	public IntegraException2(int deviceCode, String productName) {
		super(213, deviceCode, "MELRINIA", productName);
	}

	/**
	 * A transport failure: no status word.
	 */
	public IntegraException2() {
		this(0);
	}

	/**
	 * Carries the code of the given device exception (for example 210, no device).
	 */
	public IntegraException2(DeviceException cause) {
		super(cause);
	}
}
