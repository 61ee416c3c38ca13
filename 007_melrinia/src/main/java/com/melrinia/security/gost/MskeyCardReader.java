package com.melrinia.security.gost;

import com.melrinia.security.scard.ResponseApdu;

import java.io.UnsupportedEncodingException;

/**
 * Card handler of Multisoft MS_KEY tokens: the serial is an ASCII record of the master file.
 */
class MskeyCardReader extends TokenHandler {
	private static final String SERIAL_PREFIX = "MELRINIA";

	SmartCardAppletBase token;

	MskeyCardReader(SmartCardAppletBase token) {
		this.token = token;
	}

	@Override
	final byte[] getCertificate() {
		// Only 0x6A82 (file not found) on selecting 3F00 aborts.
		if (token.transmit(new CommandApdu(0, 0xA4, 0, 0x0C, new byte[] {0x3F, 0}), 0x6A82).getSw() == 0x6A82) {
			throw new SmartCardException("69A6");
		}
		ResponseApdu response = token.transmit(new CommandApdu(0, 0xCA, 0, 0xD1), -1);
		if (response.getSw() == 0x9000 && response.getData().length >= 12) {
			return response.getData();
		}
		throw new SmartCardException("69A6");
	}

	@Override
	final byte[] getPrivateKey() {
		return token.transmit(new CommandApdu(0x80, 0xFE, 0, 0), -1).getData();
	}

	@Override
	String encodeBytes(byte[] data) {
		try {
			// Hyphens are dropped and the maker's prefix cut; an odd length gets a leading zero.
			String text = new String(data, "ASCII").replaceAll("-", "");
			if (text.startsWith(SERIAL_PREFIX)) {
				text = text.substring(SERIAL_PREFIX.length());
			}
			if (text.length() % 2 != 0) {
				text = "0" + text;
			}
			return text;
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	@Override
	final String decodeBytes(byte[] data) {
		return "MSKEY_K";
	}
}
