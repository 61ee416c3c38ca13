/*
 * Reads a certificate and key data from a token over APDUs and formats bytes as hex or a TLV
 * value, with a reordered variant for applets named "rutoken magistra".
 */
package com.melrinia.security.gost;

class RutokenCardReader extends TokenHandler {
	boolean magistra;
	SmartCardAppletBase token;

	RutokenCardReader(SmartCardAppletBase aToken) {
		token = aToken;
		magistra = token.getAppletName().toLowerCase().indexOf("rutoken magistra") != -1;
	}

	@Override
	byte[] getCertificate() {
		return token.transmit(new CommandApdu(0x80, 0xfe, 0x06, 0x00), -1).getData();
	}

	@Override
	byte[] getPrivateKey() {
		return token.transmit(new CommandApdu(0x80, 0xfe, 0x00, 0x00), -1).getData();
	}

	@Override
	String encodeBytes(byte[] data) {
		// Only the first seven bytes are used, and shorter input makes arraycopy throw; for
		// Magistra, the first four hex characters move to the end after reversing.
		byte[] buf = new byte[7];
		System.arraycopy(data, 0, buf, 0, 7);
		if (magistra) {
			CardSession.reverseBlocks(buf, 0, buf, 0, buf.length, buf.length);
			return CardSession.toHex(buf).substring(4) + CardSession.toHex(buf).substring(0, 4);
		} else
			return CardSession.toHex(buf);
	}

	@Override
	String decodeBytes(byte[] data) {
		return new String(CardSession.findTlvValue(0x80, data, 0));
	}
}
