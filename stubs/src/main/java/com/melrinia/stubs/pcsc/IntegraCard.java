package com.melrinia.stubs.pcsc;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for an Integra32 smart card (no such card here): the card that IntegraDeviceApi finds
 * by its ATR (the long pattern; the masked bytes are 0, so byte 14 does not announce secure copy).
 * Its applet is the iBank2Key card's (PIN and its tries, data area, key table, DSTU 4145 key pairs
 * in slots), driven by the stand-in card library (integra IntegraDeviceApi2), plus what the
 * integra card adds: 0x04 answers the card's model, 0x50 reads and 0x51 writes (logged in) the
 * certificate file of a key slot (P1); deleting the slot's key or erasing the card drops it.
 */
public final class IntegraCard extends IBank2KeyCard {
	private static final byte[] ATR = {0x3B, (byte) 0xDD, 0x00, 0x00, (byte) 0x80, (byte) 0xB1, (byte) 0xFE, 0x4D, 0x1F,
			(byte) 0xC7, (byte) 0x80, 0x31, (byte) 0x80, 0x63, 0x00, 0x00, 0x00, 0x73, (byte) 0xB3, 0x21, 0x1B, (byte) 0x81, 0x00, 0x00};
	private static final byte[] MODEL = "Integra32".getBytes(StandardCharsets.US_ASCII);

	private final Map<Integer, byte[]> certificates = new HashMap<Integer, byte[]>();

	public IntegraCard(byte[] serial) {
		super(serial);
	}

	@Override
	public byte[] getAtr() {
		return ATR.clone();
	}

	@Override
	public synchronized byte[] process(byte[] apdu) {
		if (apdu.length < 4 || (apdu[0] & 0xFF) != 0x80) {
			return super.process(apdu);
		}
		Integer slot = Integer.valueOf(apdu[2] & 0xFF);
		switch (apdu[1] & 0xFF) {
		case 0x04:
			return ok(MODEL);
		case 0x50:
			return loggedIn ? ok(certificates.getOrDefault(slot, new byte[0])) : sw(0x6982);
		case 0x51:
			if (!loggedIn) {
				return sw(0x6982);
			}
			if (!slots.containsKey(slot)) {
				return sw(0x6A88);
			}
			certificates.put(slot, data(apdu));
			return sw(0x9000);
		case 0x10:
			certificates.clear();
			return super.process(apdu);
		case 0x41: {
			byte[] result = super.process(apdu);
			if (!slots.containsKey(slot)) {
				certificates.remove(slot);
			}
			return result;
		}
		default:
			return super.process(apdu);
		}
	}

	/** Command data of a short or an extended-length APDU (a certificate file passes 255 bytes). */
	private static byte[] data(byte[] apdu) {
		if (apdu.length > 7 && apdu[4] == 0) {
			int lc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
			return Arrays.copyOfRange(apdu, 7, 7 + lc);
		}
		return body(apdu);
	}
}
