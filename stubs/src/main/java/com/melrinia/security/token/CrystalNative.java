package com.melrinia.security.token;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.DSTU4145PrivateKey;
import com.melrinia.security.core.DSTU4145Signer;
import com.melrinia.security.core.DstuKeyPairGenerator;
import com.melrinia.security.core.SeededRandomGenerator;

/**
 * Stand-in for the native library of the Crystal-1 USB token (no such hardware or library here):
 * the same static calls, answered in Java by one token held in memory. It keeps the password and
 * the nested log-ons, the user data and key data areas, the storage key, the long-term keys and
 * which key set (current or future) is active. Return codes follow the library: 1 is success for
 * enumDevices, openDevice and querySerialNumber, 0 for the others; 0x02 not logged on, 0x03 wrong
 * password, 0x0d no key data, 10 no keys. Key pairs are DSTU 4145 on the 257-bit curve, made and
 * used with the program's own code (security.core): a new pair is the future one until
 * applyPrivateKey or activateFutureKeys(1) makes it current; activateFutureKeys(0) uses it until
 * deactivateFutureKeys. Hashes are taken in little-endian order; public keys (compressed) and
 * signatures come back in the library's reversed byte order.
 */
public final class CrystalNative {
	private static final int NOT_LOGGED_ON = 0x02;
	private static final int WRONG_PASSWORD = 0x03;
	private static final int BAD_PARAMETER = 0x04;
	private static final int NO_KEY_DATA = 0x0d;
	private static final int NO_KEYS = 10;

	/** The one token: "12345" as its serial number. */
	private static final byte[] SERIAL = {'1', '2', '3', '4', '5', 0, 0};
	/** Each openDevice gives a handle of its own; closing one leaves the others open. */
	private static final Set<Long> handles = new HashSet<Long>();
	private static long nextHandle = 1L;
	private static byte[] password = new byte[0];
	private static int logOns;
	private static byte[] storageKey;
	private static byte[] userData = new byte[0];
	private static byte[] keyData;
	private static byte[] prngSbox;
	private static byte[] dhSbox;
	private static boolean futureKeysActive;
	private static DSTU4145PrivateKey currentKey;
	private static DSTU4145PrivateKey futureKey;
	private static final DSTU4145ECParams CURVE = DSTU4145ECParams.DEFAULT_7;

	private CrystalNative() {
	}

	public static synchronized boolean isAvailable() {
		return true;
	}

	public static synchronized int enumDevices() {
		return 1;
	}

	public static synchronized int openDevice(int index, long[] handle) {
		if (index != 0) {
			return 0;
		}
		handle[0] = nextHandle++;
		handles.add(Long.valueOf(handle[0]));
		return 1;
	}

	public static synchronized int closeDevice(long handle) {
		if (!valid(handle)) {
			return BAD_PARAMETER;
		}
		handles.remove(Long.valueOf(handle));
		if (handles.isEmpty()) {
			logOns = 0;
		}
		return 0;
	}

	public static synchronized int isCompatible2(long handle) {
		return valid(handle) ? 0 : BAD_PARAMETER;
	}

	public static synchronized int setCompatible2(long handle) {
		return valid(handle) ? 0 : BAD_PARAMETER;
	}

	public static synchronized int querySerialNumber(long handle, byte[] serial) {
		if (!valid(handle)) {
			return 0;
		}
		System.arraycopy(SERIAL, 0, serial, 0, Math.min(serial.length, SERIAL.length));
		return 1;
	}

	/** Clears the token: empty password, no data, no keys. */
	public static synchronized int format(long handle) {
		if (!valid(handle)) {
			return BAD_PARAMETER;
		}
		password = new byte[0];
		logOns = 0;
		storageKey = null;
		userData = new byte[0];
		keyData = null;
		prngSbox = null;
		dhSbox = null;
		futureKeysActive = false;
		currentKey = null;
		futureKey = null;
		return 0;
	}

	public static synchronized int logOn(long handle, byte[] pass) {
		if (!valid(handle)) {
			return BAD_PARAMETER;
		}
		if (!Arrays.equals(password, pass)) {
			return WRONG_PASSWORD;
		}
		logOns++;
		return 0;
	}

	public static synchronized int logOff(long handle) {
		if (!valid(handle) || logOns == 0) {
			return NOT_LOGGED_ON;
		}
		logOns--;
		if (logOns == 0) {
			storageKey = null;
		}
		return 0;
	}

	public static synchronized int changePassword(long handle, byte[] pass) {
		if (!loggedOn(handle)) {
			return NOT_LOGGED_ON;
		}
		password = pass.clone();
		return 0;
	}

	public static synchronized int provideStorageKey(long handle, byte[] key) {
		if (!loggedOn(handle)) {
			return NOT_LOGGED_ON;
		}
		storageKey = key.clone();
		return 0;
	}

	public static synchronized int setLongtermKeys(long handle, byte[] prng, byte[] dh) {
		if (!loggedOn(handle)) {
			return NOT_LOGGED_ON;
		}
		prngSbox = prng.clone();
		dhSbox = dh.clone();
		return 0;
	}

	public static synchronized int generateKeys(long handle, byte[] prngState, byte[] publicKey) {
		if (!loggedOn(handle)) {
			return NOT_LOGGED_ON;
		}
		DstuKeyPairGenerator generator = new DstuKeyPairGenerator(CURVE, random());
		generator.generateKeyPair();
		futureKey = generator.getPrivateKey();
		reversedInto(generator.getPublicKey().getCompressed(), publicKey);
		return 0;
	}

	public static synchronized int applyPrivateKey(long handle) {
		if (!loggedOn(handle)) {
			return NOT_LOGGED_ON;
		}
		if (futureKey == null) {
			return NO_KEYS;
		}
		currentKey = futureKey;
		futureKey = null;
		return 0;
	}

	public static synchronized int signHash(long handle, byte[] hash, byte[] signature) {
		if (!loggedOn(handle)) {
			return NOT_LOGGED_ON;
		}
		DSTU4145PrivateKey key = activeKey();
		if (key == null) {
			return NO_KEYS;
		}
		if (hash.length != 32) {
			return BAD_PARAMETER;
		}
		// the hash comes in little-endian order, as the program hands it to tokens
		byte[] value = new byte[32];
		reversedInto(hash, value);
		DSTU4145Signer signer = new DSTU4145Signer();
		signer.initForSigning(key, random());
		reversedInto(signer.generateSignature(value), signature);
		return 0;
	}

	public static synchronized int recoverPublicKey(long handle, byte[] publicKey) {
		if (!loggedOn(handle)) {
			return NOT_LOGGED_ON;
		}
		DSTU4145PrivateKey key = activeKey();
		if (key == null) {
			return NO_KEYS;
		}
		reversedInto(DstuKeyPairGenerator.derivePublicKey(key).getCompressed(), publicKey);
		return 0;
	}

	public static synchronized int storeUserData(long handle, byte[] data) {
		if (!loggedOn(handle)) {
			return NOT_LOGGED_ON;
		}
		userData = data.clone();
		return 0;
	}

	/** Copies the user data and sets its length in length[0]. */
	public static synchronized int loadUserData(long handle, byte[] data, int[] length) {
		if (!loggedOn(handle)) {
			return NOT_LOGGED_ON;
		}
		if (data.length < userData.length) {
			return BAD_PARAMETER;
		}
		System.arraycopy(userData, 0, data, 0, userData.length);
		length[0] = userData.length;
		return 0;
	}

	/** The key data area is the host's own record; it is kept without a log-on. */
	public static synchronized int storeKeyData(long handle, byte[] data) {
		if (!valid(handle)) {
			return BAD_PARAMETER;
		}
		keyData = data.clone();
		return 0;
	}

	/** With a null buffer only the length is set in length[0]. */
	public static synchronized int loadKeyData(long handle, byte[] data, int[] length) {
		if (!valid(handle)) {
			return BAD_PARAMETER;
		}
		if (keyData == null) {
			return NO_KEY_DATA;
		}
		length[0] = keyData.length;
		if (data != null) {
			if (data.length < keyData.length) {
				return BAD_PARAMETER;
			}
			System.arraycopy(keyData, 0, data, 0, keyData.length);
		}
		return 0;
	}

	public static synchronized int eraseKeyData(long handle) {
		if (!valid(handle)) {
			return BAD_PARAMETER;
		}
		keyData = null;
		return 0;
	}

	/** Flag 1 makes the future key current; flag 0 uses it until deactivateFutureKeys. */
	public static synchronized int activateFutureKeys(long handle, int flag) {
		if (!loggedOn(handle)) {
			return NOT_LOGGED_ON;
		}
		if (futureKey == null) {
			return NO_KEYS;
		}
		if (flag != 0) {
			currentKey = futureKey;
			futureKey = null;
			futureKeysActive = false;
		} else {
			futureKeysActive = true;
		}
		return 0;
	}

	public static synchronized int deactivateFutureKeys(long handle) {
		if (!loggedOn(handle)) {
			return NOT_LOGGED_ON;
		}
		futureKeysActive = false;
		return 0;
	}

	public static synchronized int isKeysPresent(long handle, int keyId) {
		if (!valid(handle)) {
			return BAD_PARAMETER;
		}
		return currentKey != null ? 0 : NO_KEYS;
	}

	private static DSTU4145PrivateKey activeKey() {
		return futureKeysActive ? futureKey : currentKey;
	}

	private static SeededRandomGenerator random() {
		byte[] seed = new byte[40];
		new SecureRandom().nextBytes(seed);
		return new SeededRandomGenerator(seed);
	}

	/** Writes the bytes last to first, as the library hands them out. */
	private static void reversedInto(byte[] value, byte[] out) {
		for (int i = 0; i < value.length && i < out.length; i++) {
			out[i] = value[value.length - 1 - i];
		}
	}

	private static boolean valid(long handle) {
		return handles.contains(Long.valueOf(handle));
	}

	private static boolean loggedOn(long handle) {
		return valid(handle) && logOns > 0;
	}
}
