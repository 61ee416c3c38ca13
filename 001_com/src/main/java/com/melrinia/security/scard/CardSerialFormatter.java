/*
 * Reuses the MskKeyCardType behaviour and changes only how the serial is shown: the serial becomes
 * trimmed ASCII text.
 */
package com.melrinia.security.scard;

import java.io.UnsupportedEncodingException;

final class CardSerialFormatter extends MskKeyCardType
{

	CardSerialFormatter(CardSession session) {
		super(session);
	}

	@Override
	final String formatSerial(byte[] rawSerial) {
		try {
			String serial = new String(rawSerial, "ASCII").trim();
			// When there is no dash, indexOf returns -1, so substring(0) keeps the whole text. For
			// example, "AB-123" gives "123".
			return serial.substring(serial.indexOf("-") + 1);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

}
