package com.melrinia.stubs.pcsc;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.DSTU4145PrivateKey;
import com.melrinia.security.core.DSTU4145Signer;
import com.melrinia.security.core.DstuKeyPairGenerator;
import com.melrinia.security.core.SeededRandomGenerator;

/**
 * Stand-in for the iBank2Key 1.0 USB token (no such hardware here): the card behind the terminal
 * "MELRINIA USB-Token iBank2key ..." answering the commands of the driver's CardCommands. It keeps
 * PIN and PUK with their tries, the session id, the 64-byte data area, the 3328-byte key table
 * and the key pairs in slots 1..64: DSTU 4145 on the 257-bit curve, made and used with the
 * program's own code (security.core); the hash to sign is taken in little-endian order and the
 * public key is given compressed. IntegraCard extends it (another ATR, its certificates).
 */
public class IBank2KeyCard implements CardHost.Applet {
	private static final int TRIES = 10;
	private static final int SLOTS = 64;
	private static final DSTU4145ECParams CURVE = DSTU4145ECParams.DEFAULT_7;

	private final byte[] serial;
	private final SecureRandom random = new SecureRandom();

	private byte[] pin;
	private byte[] puk;
	private int pinTries = TRIES;
	private int pukTries = TRIES;
	private final byte[] data = new byte[64];
	private final byte[] keyData = new byte[3328];
	final Map<Integer, DSTU4145PrivateKey> slots = new HashMap<Integer, DSTU4145PrivateKey>();
	boolean loggedIn;
	private long sessionId;

	public IBank2KeyCard(byte[] serial) {
		this.serial = serial.clone();
		erase();
	}

	@Override
	public byte[] getAtr() {
		return new byte[] {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
	}

	@Override
	public synchronized byte[] process(byte[] apdu) {
		if (apdu.length < 4 || (apdu[0] & 0xFF) != 0x80) {
			return sw(0x6E00);
		}
		int ins = apdu[1] & 0xFF;
		int p1 = apdu[2] & 0xFF;
		int offset = (p1 << 8) | (apdu[3] & 0xFF);
		byte[] in = body(apdu);
		int ne = expected(apdu);
		switch (ins) {
		case 0x01:
			return ok(new byte[] {(byte) state()});
		case 0x02:
			return ok(serial);
		case 0x03:
			return ok(new byte[] {1, 0});
		case 0x10:
			erase();
			return sw(0x9000);
		case 0x11:
			loggedIn = false;
			return sw(0x9000);
		case 0x20:
			pin = Arrays.copyOfRange(in, 0, in.length / 2);
			puk = Arrays.copyOfRange(in, in.length / 2, in.length);
			pinTries = TRIES;
			pukTries = TRIES;
			return sw(0x9000);
		case 0x21: {
			byte[] check = checkPin(in);
			if (check != null) {
				return check;
			}
			loggedIn = true;
			return ok(nextSession());
		}
		case 0x22:
			if (!loggedIn || toLong(in) != sessionId) {
				return sw(0x6982);
			}
			return ok(nextSession());
		case 0x23:
			loggedIn = false;
			return sw(0x9000);
		case 0x24: {
			byte[] check = checkPin(Arrays.copyOfRange(in, 0, in.length / 2));
			if (check != null) {
				return check;
			}
			pin = Arrays.copyOfRange(in, in.length / 2, in.length);
			return sw(0x9000);
		}
		case 0x25: {
			byte[] check = checkPuk(Arrays.copyOfRange(in, 0, in.length / 2));
			if (check != null) {
				return check;
			}
			puk = Arrays.copyOfRange(in, in.length / 2, in.length);
			return sw(0x9000);
		}
		case 0x26: {
			byte[] check = checkPuk(Arrays.copyOfRange(in, 0, in.length / 2));
			if (check != null) {
				return check;
			}
			pin = Arrays.copyOfRange(in, in.length / 2, in.length);
			pinTries = TRIES;
			return sw(0x9000);
		}
		case 0x30:
			return read(data, offset, ne);
		case 0x31:
			return loggedIn ? write(data, offset, in) : sw(0x6982);
		case 0x32:
			return loggedIn ? read(keyData, offset, ne) : sw(0x6982);
		case 0x33:
			return loggedIn ? write(keyData, offset, in) : sw(0x6982);
		case 0x41:
			if (!loggedIn) {
				return sw(0x6982);
			}
			return slots.remove(Integer.valueOf(p1)) != null ? sw(0x9000) : sw(0x6A88);
		case 0x40:
			return loggedIn ? generate() : sw(0x6982);
		case 0x42: {
			if (!loggedIn) {
				return sw(0x6982);
			}
			DSTU4145PrivateKey key = slots.get(Integer.valueOf(p1));
			return key == null ? sw(0x6A88) : ok(DstuKeyPairGenerator.derivePublicKey(key).getCompressed());
		}
		case 0x43: {
			if (!loggedIn) {
				return sw(0x6982);
			}
			DSTU4145PrivateKey key = slots.get(Integer.valueOf(p1));
			if (key == null) {
				return sw(0x6A88);
			}
			if (in.length != 32) {
				return sw(0x6700);
			}
			// the hash comes in little-endian order, as the program hands it to tokens
			byte[] value = new byte[32];
			for (int i = 0; i < 32; i++) {
				value[i] = in[31 - i];
			}
			DSTU4145Signer signer = new DSTU4145Signer();
			signer.initForSigning(key, seeded());
			return ok(signer.generateSignature(value));
		}
		default:
			return sw(0x6D00);
		}
	}

	/** A new key pair in the first free slot; answers the slot. */
	private byte[] generate() {
		for (int slot = 1; slot <= SLOTS; slot++) {
			if (!slots.containsKey(Integer.valueOf(slot))) {
				DstuKeyPairGenerator generator = new DstuKeyPairGenerator(CURVE, seeded());
				generator.generateKeyPair();
				slots.put(Integer.valueOf(slot), generator.getPrivateKey());
				return ok(new byte[] {(byte) slot});
			}
		}
		return sw(0x6A84);
	}

	private SeededRandomGenerator seeded() {
		byte[] seed = new byte[40];
		random.nextBytes(seed);
		return new SeededRandomGenerator(seed);
	}

	private int state() {
		if (pin == null) {
			return 0;
		}
		if (pukTries == 0) {
			return 3;
		}
		return pinTries == 0 ? 2 : 1;
	}

	private void erase() {
		pin = null;
		puk = null;
		pinTries = TRIES;
		pukTries = TRIES;
		Arrays.fill(data, (byte) 0xFF);
		Arrays.fill(keyData, (byte) 0xFF);
		slots.clear();
		loggedIn = false;
	}

	/** Null when the PIN is right; else the status to answer. */
	private byte[] checkPin(byte[] given) {
		if (state() == 0) {
			return sw(0x6985);
		}
		if (pinTries == 0 || pukTries == 0) {
			return sw(pukTries == 0 ? 0x6984 : 0x6983);
		}
		if (!Arrays.equals(pin, given)) {
			loggedIn = false;
			pinTries--;
			return pinTries == 0 ? sw(0x6983) : sw(0x63C0 | pinTries);
		}
		pinTries = TRIES;
		return null;
	}

	private byte[] checkPuk(byte[] given) {
		if (state() == 0) {
			return sw(0x6985);
		}
		if (pukTries == 0) {
			return sw(0x6984);
		}
		if (!Arrays.equals(puk, given)) {
			pukTries--;
			return pukTries == 0 ? sw(0x6984) : sw(0x63C0 | pukTries);
		}
		pukTries = TRIES;
		return null;
	}

	private byte[] nextSession() {
		sessionId = random.nextLong();
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (sessionId >>> (56 - 8 * i));
		}
		return b;
	}

	private byte[] read(byte[] area, int offset, int len) {
		if (offset + len > area.length) {
			return sw(0x6B00);
		}
		return ok(Arrays.copyOfRange(area, offset, offset + len));
	}

	private byte[] write(byte[] area, int offset, byte[] in) {
		if (offset + in.length > area.length) {
			return sw(0x6B00);
		}
		System.arraycopy(in, 0, area, offset, in.length);
		return sw(0x9000);
	}

	/** Command data of a short APDU (case 3 or 4). */
	static byte[] body(byte[] apdu) {
		if (apdu.length <= 5) {
			return new byte[0];
		}
		int lc = apdu[4] & 0xFF;
		return Arrays.copyOfRange(apdu, 5, 5 + lc);
	}

	/** Le of a short APDU (case 2 or 4), 0 if none; Le byte 0 means 256. */
	private static int expected(byte[] apdu) {
		if (apdu.length == 5) {
			int le = apdu[4] & 0xFF;
			return le == 0 ? 256 : le;
		}
		if (apdu.length > 5) {
			int lc = apdu[4] & 0xFF;
			if (apdu.length == 6 + lc) {
				int le = apdu[5 + lc] & 0xFF;
				return le == 0 ? 256 : le;
			}
		}
		return 0;
	}

	private static long toLong(byte[] b) {
		long v = 0;
		for (int i = 0; i < b.length && i < 8; i++) {
			v = (v << 8) | (b[i] & 0xFF);
		}
		return v;
	}

	static byte[] ok(byte[] payload) {
		byte[] r = Arrays.copyOf(payload, payload.length + 2);
		r[payload.length] = (byte) 0x90;
		return r;
	}

	static byte[] sw(int sw) {
		return new byte[] {(byte) (sw >> 8), (byte) sw};
	}
}
