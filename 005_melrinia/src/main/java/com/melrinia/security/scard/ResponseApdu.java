package com.melrinia.security.scard;

/**
 * Ответ смарт-карты: данные и два байта статуса SW1 SW2 в конце.
 */
public final class ResponseApdu {

	private final byte[] apdu;

	public ResponseApdu(final byte[] apdu) {
		if (apdu == null || apdu.length < 2) {
			throw new IllegalArgumentException("response APDU must be at least 2 bytes long");
		}
		this.apdu = apdu.clone();
	}

	public final int getSw1() {
		return apdu[apdu.length - 2] & 0xff;
	}

	public final int getSw2() {
		return apdu[apdu.length - 1] & 0xff;
	}

	public final int getSw() {
		return (getSw1() << 8) | getSw2();
	}

	public final int getStatus() {
		return getSw();
	}

	public final byte[] getData() {
		final byte[] data = new byte[apdu.length - 2];
		System.arraycopy(apdu, 0, data, 0, data.length);
		return data;
	}

	public final byte[] getBytes() {
		return apdu.clone();
	}

	@Override
	public final String toString() {
		return "ResponseApdu: " + (apdu.length - 2) + " bytes, SW=" + Integer.toHexString(getSw());
	}
}
