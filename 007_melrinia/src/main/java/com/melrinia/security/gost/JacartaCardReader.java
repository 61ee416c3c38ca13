package com.melrinia.security.gost;

import com.melrinia.security.scard.ResponseApdu;

/**
 * Card handler of JaCarta GOST tokens: the serial is part of the GOST applet's key data.
 */
final class JacartaCardReader extends TokenHandler {
	private static final byte[] GOST_APPLET_AID = {(byte) 0xA0, 0, 0, 4, 0x48, 1, 1, 1, 6, 2};

	private final SmartCardAppletBase token;

	JacartaCardReader(SmartCardAppletBase token) {
		this.token = token;
	}

	@Override
	byte[] getCertificate() {
		// Bytes 16 to 23 of the key data.
		byte[] serial = new byte[8];
		System.arraycopy(getPrivateKey(), 16, serial, 0, 8);
		return serial;
	}

	/**
	 * Selects the GOST applet by its AID.
	 */
	boolean selectApplet() {
		return token.transmit(new CommandApdu(0, 0xA4, 4, 0, GOST_APPLET_AID, 0), -1).getSw() == 0x9000;
	}

	/**
	 * Key data of the selected applet, at least 24 bytes.
	 */
	byte[] readKeyData() {
		ResponseApdu response = token.transmit(new CommandApdu(0x80, 0x15, 0x10, 0), -1);
		if (response.getSw() == 0x9000 && response.getData().length >= 24) {
			return response.getData();
		}
		throw new SmartCardException("69A6");
	}

	@Override
	byte[] getPrivateKey() {
		if (!selectApplet()) {
			throw new SmartCardException("69A6");
		}
		return readKeyData();
	}

	@Override
	String encodeBytes(byte[] data) {
		return CardSession.toHex(data);
	}

	@Override
	String decodeBytes(byte[] data) {
		return "JACARTA_GOST";
	}
}
