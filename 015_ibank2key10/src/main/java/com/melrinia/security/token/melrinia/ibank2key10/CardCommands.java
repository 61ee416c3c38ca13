package com.melrinia.security.token.melrinia.ibank2key10;

import com.melrinia.security.token.DeviceException;

import java.util.Map;
import java.util.WeakHashMap;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Command layer of the iBank2Key 1.0 token: one APDU (class 0x80) per operation on the basic
 * channel. After a PIN check the token hands out a session id; every later command of the session
 * first presents the last id (authenticate) and the token answers with the next one, which
 * getSessionId returns.
 */
final class CardCommands {
	private static final int CLA = 0x80;

	private static final int INS_GET_STATE = 0x01;
	private static final int INS_GET_SERIAL = 0x02;
	private static final int INS_GET_FIRMWARE = 0x03;
	private static final int INS_ERASE = 0x10;
	private static final int INS_RESET = 0x11;
	private static final int INS_SET_CODES = 0x20;
	private static final int INS_VERIFY_PIN = 0x21;
	private static final int INS_RESUME_SESSION = 0x22;
	private static final int INS_LOGOUT = 0x23;
	private static final int INS_CHANGE_PIN = 0x24;
	private static final int INS_CHANGE_PUK = 0x25;
	private static final int INS_UNLOCK = 0x26;
	private static final int INS_READ_DATA = 0x30;
	private static final int INS_WRITE_DATA = 0x31;
	private static final int INS_READ_KEY_DATA = 0x32;
	private static final int INS_WRITE_KEY_DATA = 0x33;
	private static final int INS_GENERATE_KEY = 0x40;
	private static final int INS_DELETE_KEY = 0x41;
	private static final int INS_GET_PUBLIC_KEY = 0x42;
	private static final int INS_SIGN_HASH = 0x43;

	/** Key records of 52 bytes in the 3328-byte key data area. */
	private static final int MAX_KEYPAIRS = 3328 / 52;
	private static final int PIN_ATTEMPTS = 10;
	private static final int PUK_ATTEMPTS = 10;

	private static final CardCommands instance = new CardCommands();

	/** Last session id handed out by each card. */
	private final Map sessionIds = new WeakHashMap();

	private CardCommands() {
	}

	static CardCommands getInstance() {
		return instance;
	}

	static int getMaxKeypairsCount() {
		return MAX_KEYPAIRS;
	}

	static int getPinAttempts() {
		return PIN_ATTEMPTS;
	}

	static int getPukAttempts() {
		return PUK_ATTEMPTS;
	}

	/**
	 * 0 not initialised, 1 ready, 2 PIN blocked, 3 PUK blocked.
	 */
	int getState(Card card) {
		return transmit(card, INS_GET_STATE, 0, 0, null, 1)[0] & 0xFF;
	}

	String getSerialNumber(Card card) {
		return toHex(transmit(card, INS_GET_SERIAL, 0, 0, null, 256));
	}

	String getFirmwareVersion(Card card) {
		byte[] v = transmit(card, INS_GET_FIRMWARE, 0, 0, null, 256);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			sb.append(v[i] & 0xFF);
		}
		return sb.toString();
	}

	void erase(Card card) {
		transmit(card, INS_ERASE, 0, 0, null, 0);
		sessionIds.remove(card);
	}

	void reset(Card card) {
		transmit(card, INS_RESET, 0, 0, null, 0);
		sessionIds.remove(card);
	}

	void setCodes(Card card, byte[] pin, byte[] puk) {
		transmit(card, INS_SET_CODES, 0, 0, concat(pin, puk), 0);
	}

	/**
	 * Checks the PIN and opens a session.
	 */
	void authenticate(Card card, byte[] pin) {
		sessionIds.put(card, new Long(toLong(transmit(card, INS_VERIFY_PIN, 0, 0, pin, 8))));
	}

	/**
	 * Resumes the session of the given id; the token moves it on to the next id.
	 */
	void authenticate(Card card, long sessionId) {
		sessionIds.put(card, new Long(toLong(transmit(card, INS_RESUME_SESSION, 0, 0, fromLong(sessionId), 8))));
	}

	long getSessionId(Card card) {
		Long id = (Long) sessionIds.get(card);
		if (id == null) {
			throw new IllegalStateException("No session opened on the token");
		}
		return id.longValue();
	}

	void logout(Card card) {
		transmit(card, INS_LOGOUT, 0, 0, null, 0);
		sessionIds.remove(card);
	}

	void changePin(Card card, byte[] oldPin, byte[] newPin) {
		transmit(card, INS_CHANGE_PIN, 0, 0, concat(oldPin, newPin), 0);
	}

	void changePuk(Card card, byte[] oldPuk, byte[] newPuk) {
		transmit(card, INS_CHANGE_PUK, 0, 0, concat(oldPuk, newPuk), 0);
	}

	/**
	 * Unblocks the PIN with the PUK and sets the new PIN.
	 */
	void unlock(Card card, byte[] puk, byte[] newPin) {
		transmit(card, INS_UNLOCK, 0, 0, concat(puk, newPin), 0);
	}

	void readData(Card card, int offset, byte[] buf, int bufOffset, int len) {
		byte[] data = transmit(card, INS_READ_DATA, offset >> 8, offset, null, len);
		System.arraycopy(data, 0, buf, bufOffset, len);
	}

	void writeData(Card card, int offset, byte[] buf, int bufOffset, int len) {
		transmit(card, INS_WRITE_DATA, offset >> 8, offset, slice(buf, bufOffset, len), 0);
	}

	/**
	 * The key data area is read in pieces of up to 256 bytes.
	 */
	void readKeyData(Card card, int offset, byte[] buf, int bufOffset, int len) {
		for (int done = 0; done < len;) {
			int n = Math.min(256, len - done);
			int at = offset + done;
			byte[] data = transmit(card, INS_READ_KEY_DATA, at >> 8, at, null, n);
			System.arraycopy(data, 0, buf, bufOffset + done, n);
			done += n;
		}
	}

	void writeKeyData(Card card, int offset, byte[] buf, int bufOffset, int len) {
		for (int done = 0; done < len;) {
			int n = Math.min(255, len - done);
			int at = offset + done;
			transmit(card, INS_WRITE_KEY_DATA, at >> 8, at, slice(buf, bufOffset + done, n), 0);
			done += n;
		}
	}

	/**
	 * Returns the slot (1..64) of the new key pair.
	 */
	int generateKeypair(Card card) {
		return transmit(card, INS_GENERATE_KEY, 0, 0, null, 1)[0] & 0xFF;
	}

	void deleteKey(Card card, int slot) {
		transmit(card, INS_DELETE_KEY, slot, 0, null, 0);
	}

	byte[] getPublicKey(Card card, int slot) {
		return transmit(card, INS_GET_PUBLIC_KEY, slot, 0, null, 256);
	}

	byte[] signHash(Card card, int slot, byte[] hash) {
		return transmit(card, INS_SIGN_HASH, slot, 0, hash, 256);
	}

	/**
	 * Sends one command and returns the response data; status words other than 9000 become
	 * device exceptions: 63Cx a wrong code with x tries left, 6983 a blocked PIN, 6984 a blocked
	 * PUK, 6A88 no key in the slot, anything else the token's own code.
	 */
	private byte[] transmit(Card card, int ins, int p1, int p2, byte[] data, int ne) {
		ResponseAPDU response;
		try {
			CommandAPDU command;
			if (data == null) {
				command = ne > 0 ? new CommandAPDU(CLA, ins, p1 & 0xFF, p2 & 0xFF, ne) : new CommandAPDU(CLA, ins, p1 & 0xFF, p2 & 0xFF);
			} else {
				command = ne > 0 ? new CommandAPDU(CLA, ins, p1 & 0xFF, p2 & 0xFF, data, ne) : new CommandAPDU(CLA, ins, p1 & 0xFF, p2 & 0xFF, data);
			}
			response = card.getBasicChannel().transmit(command);
		} catch (CardException e) {
			throw new IBank2KeyException(e);
		}
		int sw = response.getSW();
		if (sw == 0x9000) {
			return response.getData();
		}
		if ((sw & 0xFFF0) == 0x63C0) {
			throw new DeviceException(202, sw & 0x0F);
		}
		if (sw == 0x6983) {
			throw new DeviceException(208);
		}
		if (sw == 0x6984) {
			throw new DeviceException(209);
		}
		if (sw == 0x6A88) {
			throw new DeviceException(211);
		}
		throw new IBank2KeyException(sw);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static byte[] slice(byte[] buf, int off, int len) {
		byte[] r = new byte[len];
		System.arraycopy(buf, off, r, 0, len);
		return r;
	}

	private static long toLong(byte[] b) {
		long v = 0;
		for (int i = 0; i < 8; i++) {
			v = (v << 8) | (b[i] & 0xFF);
		}
		return v;
	}

	private static byte[] fromLong(long v) {
		byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--) {
			b[i] = (byte) v;
			v >>>= 8;
		}
		return b;
	}

	private static String toHex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16));
		}
		return sb.toString().toUpperCase();
	}
}
