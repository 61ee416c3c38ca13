/*
 * Adapter for cards recognised by their ATR. It selects an applet by AID and reads a
 * key-information block of at least 24 bytes. The identity is that whole block, and the serial is
 * 8 bytes cut from it.
 */
package com.melrinia.security.scard;

final class JacartaCardAdapter extends CardAdapter
{

	private CardSession session;

	JacartaCardAdapter(CardSession session) {
		this.session = session;
	}

	@Override
	final byte[] readSerial() {
		// readKeyInfo guarantees at least 24 bytes, so bytes 16 to 23 can be copied. Each serial
		// read selects the applet again.
		final byte[] keyInfo = readIdentity();
		final byte[] serial = new byte[8];
		System.arraycopy(keyInfo, 16, serial, 0, 8);
		return serial;
	}

	final boolean isJacartaApplet() {
		final byte[] aid = {(byte) 0xa0, 0, 0, 0x04, 0x48, 0x01, 0x01, 0x01, 0x06, 0x02};
		final byte cnt = 0;
		final int P1 = 0x04;
		final int P2 = 0x00;
		// SELECT by name (INS A4, P1 04) with ne 0. A status that transmit does not accept throws
		// before the 9000 check.
		final ApduResponse response =
				session.transmit(new CommandApdu(0x00, (byte) 0xA4, P1, P2, aid, cnt));
		return response.getSw() == 0x9000;
	}

	final byte[] readKeyInfo() {
		final int oneTimeRead = 0x10;
		final ApduResponse response =
				session.transmit(new CommandApdu(0x80, 0x15, oneTimeRead, 0x00));
		// A reply with status 9000 but fewer than 24 bytes is rejected with the same "69A6" code
		// as a wrong status.
		if (response.getSw() == 0x9000 && response.getData().length >= 24) {
			return response.getData();
		}
		throw new SmartCardException("69A6");
	}

	@Override
	final byte[] readIdentity() {
		if (!isJacartaApplet()) {
			throw new SmartCardException("69A6");
		}
		return readKeyInfo();
	}

	@Override
	final String formatSerial(byte[] rawSerial) {
		return MultiSoftToolkit.toHexString(rawSerial);
	}

	@Override
	String formatIdentity(byte[] rawIdentity) {
		// Always returns the same label, whatever bytes are passed.
		return "JACARTA_GOST";
	}

}
