/*
 * Default adapter. It reads the serial and the identity with the same proprietary command, using
 * different P1 values, and formats them. For readers whose name contains "rutoken magistra", the
 * serial hex is rearranged.
 */
package com.melrinia.security.scard;

class RutokenCardAdapter extends CardAdapter
{
	private CardSession session;
	private boolean magistra;

	RutokenCardAdapter(CardSession session) {
		this.session = session;
		// The reader name is tested in lower case, so the match ignores letter case.
		this.magistra = session.getReaderName().toLowerCase().indexOf("rutoken magistra") != -1;
	}

	@Override
	final byte[] readSerial() {
		final ApduResponse response =
				session.transmit(new CommandApdu(0x80, 0xfe, 0x06, 0x00), -1);
		return response.getData();
	}

	@Override
	final byte[] readIdentity() {
		final ApduResponse response =
				session.transmit(new CommandApdu(0x80, 0xfe, 0x00, 0x00), -1);
		return response.getData();
	}

	@Override
	final String formatSerial(byte[] rawSerial) {
		final byte[] serialBlock = new byte[7];
		// Needs at least 7 bytes, otherwise arraycopy throws. Any bytes beyond the seventh are
		// ignored.
		System.arraycopy(rawSerial, 0, serialBlock, 0, 7);
		if (magistra) {
			MultiSoftToolkit.swapByteOrder(serialBlock, 0, serialBlock, 0, 7, 7);
			// The 7 bytes give 14 hex characters, and the first 4 are moved to the end. For
			// example, "AABBCCDDEEFF11" becomes "CCDDEEFF11AABB".
			return MultiSoftToolkit.toHexString(serialBlock).substring(4) +
					MultiSoftToolkit.toHexString(serialBlock).substring(0, 4);
		}
		return MultiSoftToolkit.toHexString(serialBlock);
	}

	@Override
	String formatIdentity(byte[] rawIdentity) {
		// Takes the value of TLV tag 0x80 and decodes it with the platform default charset.
		final byte[] value = MultiSoftToolkit.findTlvValue(0x80, rawIdentity, 0);
		return new String(value);
	}

}
