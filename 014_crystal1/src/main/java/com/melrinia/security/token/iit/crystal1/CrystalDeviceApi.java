/*
 * Adapts a USB token, reached through the CrystalDevice bridge, to the DeviceAPI contract by
 * mapping each operation onto one or a few bridge calls on a device handle stored as a Long in the
 * DeviceContext. Besides the keys held on the device, it keeps two records there. Key data holds
 * the remaining PIN attempts in byte 0 and the device name after it. A 20-byte user data block
 * holds two 8-byte keypair ids and a 4-byte keyline. A slot counts as holding a keypair only while
 * its id is nonzero. A session is opened by logging on with the PIN, and slot 1 operations briefly
 * activate the device's future keys around the bridge call.
 */
package com.melrinia.security.token.iit.crystal1;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.token.DeviceAPI;
import com.melrinia.security.token.DeviceContext;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.KeypairInfo;
import com.melrinia.security.token.SessionContext;
import com.melrinia.security.token.Utils;
import com.melrinia.security.token.author.securetoken318.AlgorithmIdentifier;
import com.melrinia.security.token.author.securetoken318.NibbleMatrix;
import com.melrinia.security.token.author.securetoken318.ParameterSets;
import com.melrinia.security.token.author.securetoken318.ParamsFactory;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class CrystalDeviceApi extends DeviceAPI {

	/**
	 * Single shared instance, so the keypairs cache below is shared by every caller.
	 */
	private static CrystalDeviceApi instance = new CrystalDeviceApi();

	/**
	 * Every device operation in this class goes through this one bridge.
	 */
	private static CrystalDevice bridge = CrystalDevice.getInstance();

	/**
	 * Filled by enumKeypairs and read by getKeypairInfo, so enumKeypairs must run first. Slot 1 is
	 * added only after slot 0, so a vector index equals the slot number.
	 */
	private Vector keypairs = new Vector();

	// placeholder for the 64-byte long-term key
	private static final byte[] initialKey = new byte[64];

	/**
	 * Passed with 0x21 to generateKeys2 on every key generation.
	 */
	private static final byte[] keyTemplate = { (byte) 0x0, (byte) 0x1, (byte) 0x1, (byte) 0x1, (byte) 0xc,
			(byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x10, (byte) 0xbe, (byte) 0xe3, (byte) 0xdb, (byte) 0x6a, (byte) 0xea, (byte) 0x9e, (byte) 0x1f,
			(byte) 0x86, (byte) 0x57, (byte) 0x8c, (byte) 0x45, (byte) 0xc1, (byte) 0x25, (byte) 0x94, (byte) 0xff,
			(byte) 0x94, (byte) 0x23, (byte) 0x94, (byte) 0xa7, (byte) 0xd7, (byte) 0x38, (byte) 0xf9, (byte) 0x18,
			(byte) 0x7e, (byte) 0x65, (byte) 0x15, (byte) 0x1, (byte) 0x72, (byte) 0x94, (byte) 0xf4, (byte) 0xce,
			(byte) 0x1, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x4, (byte) 0x27, (byte) 0x2a, (byte) 0xf,
			(byte) 0x21, (byte) 0xbe, (byte) 0x6f, (byte) 0xb2, (byte) 0x5, (byte) 0xe7, (byte) 0xf, (byte) 0x29,
			(byte) 0x89, (byte) 0x8f, (byte) 0xe7, (byte) 0x32, (byte) 0xfd, (byte) 0x15, (byte) 0xfe, (byte) 0x5d,
			(byte) 0xba, (byte) 0x3a, (byte) 0x78, (byte) 0xe6, (byte) 0x73, (byte) 0x3c, (byte) 0x73, (byte) 0x7,
			(byte) 0xd0, (byte) 0xb8, (byte) 0xcc, (byte) 0xed, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0xd, (byte) 0x47, (byte) 0x7d, (byte) 0x90, (byte) 0x14, (byte) 0x77, (byte) 0xe1, (byte) 0xd3,
			(byte) 0x87, (byte) 0xe9, (byte) 0x82, (byte) 0xf1, (byte) 0x3a, (byte) 0x21, (byte) 0x59, (byte) 0x67,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x80,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
			(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0 };

	private CrystalDeviceApi() {

	}

	public static CrystalDeviceApi getInstance() {
		return instance;
	}

	/**
	 * Any Throwable from the bridge yields false, so callers probing for this device never see an
	 * exception here.
	 */
	public final boolean canBeUsed() {
		try {
			if (!bridge.isAnyKeyPresent())
				return false;

			bridge.enumDevices();

			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public final boolean canUseManyConnections() {
		return false;
	}

	protected final boolean isCertificatesSupported(int keypairIdx) {
		return false;
	}

	public final String getType(DeviceContext deviceContext) {
		return "USB-Token";
	}

	public final String getVendorName() {
		return "CRYSTAL";
	}

	public final String getProductName(DeviceContext deviceContext) {
		return "Crystal-1";
	}

	public final String getStorageName() {
		return "crystal1";
	}

	public final int maxKeypairsCount() {
		return 1;
	}

	/**
	 * Value written to key data byte 0 by init and after every successful logon, resetting the
	 * attempt counter kept in software.
	 */
	public final int getPINAttempts() {
		return 16;
	}

	public final int getPUKAttempts() {
		throw new RuntimeException("unimplemented method");
	}

	public final boolean hasPUKCode() {
		return false;
	}

	public final int getKeyLength() {
		return 257;
	}

	public final String getiBankParamsId() {
		return "DEFAULT_1";
	}

	/**
	 * Counts devices by opening indexes 0, 1, 2 and so on until openDevice2 throws, closing each
	 * handle at once. For example, with two tokens the opens at 0 and 1 succeed, the open at 2
	 * throws, and the result is 2. Only CrystalDeviceException ends the loop; other exceptions
	 * propagate.
	 */
	public final int enumDevices() {
		int n = 0;
		bridge.enumDevices();

		while (true) {
			try {
				long h = bridge.openDevice2(n);
				bridge.closeDevice2(h);
				n++;
			} catch (CrystalDeviceException cde) {
				break;
			}
		}

		return n;
	}

	public final DeviceContext getDeviceContext(int deviceIdx) {
		// The handle is boxed as a Long, the form every other method unboxes from the context.
		DeviceContext deviceContext = new DeviceContext(new Long(bridge.openDevice2(deviceIdx)));

		long handle = ((Long) deviceContext.getDevHandle()).longValue();

		if (bridge.isCompatible2(handle)) {
			bridge.setCompatible2(handle);
		} else {
			throw new RuntimeException("Unsupported device version");
		}

		return deviceContext;
	}

	/**
	 * Close errors are swallowed, so cleanup never throws a DeviceException.
	 */
	protected final void cleanUp(DeviceContext deviceContext) {
		try {
			long handle = ((Long) deviceContext.getDevHandle()).longValue();
			bridge.closeDevice2(handle);
		} catch (DeviceException de) {
		}
	}

	public final int getState(DeviceContext deviceContext) {
		long handle = ((Long) deviceContext.getDevHandle()).longValue();

		byte[] keyData = null;

		try {
			keyData = bridge.loadKeyData2(handle);
		} catch (CrystalDeviceException cde) {
			// no key data yet: uninitialised
			if (cde.getDeviceCode() == 0x0d)
				return 0;

			throw cde;
		}

		// An empty key data record is treated as corrupt, not as uninitialised.
		if (keyData.length <= 0)
			throw new RuntimeException("KeyData is incorrect");

		// 1: PIN attempts left, 3: blocked
		return keyData[0] > 0 ? 1 : 3;
	}

	/**
	 * Reads the first five bytes as ASCII digits into a decimal number. For example, the
	 * characters 0,1,2,3,4 give 1234, so leading zeros do not appear in the result.
	 */
	public final String getSerialNumber(DeviceContext deviceContext) {
		long handle = ((Long) deviceContext.getDevHandle()).longValue();

		byte[] bytes = bridge.querySerialNumber2(handle);

		long number = 0;

		for (int i = 0; i < 5; i++) {
			number *= 10;
			number += bytes[i] - 48;
		}

		return Long.toString(number);
	}

	public final String getDriverVersion(DeviceContext deviceContext) {
		return null;
	}

	public final String getFirmwareVersion(DeviceContext deviceContext) {
		return null;
	}

	/**
	 * Formats the device and erases the key data record; init relies on this before setting the
	 * PIN.
	 */
	public final void format(DeviceContext deviceContext) {
		long handle = ((Long) deviceContext.getDevHandle()).longValue();

		bridge.format2(handle);
		bridge.eraseKeyData2(handle);
	}

	public final void init(DeviceContext deviceContext, String name, byte[] pin, byte[] puk) {
		// Only a device whose key data is missing (state 0) may be initialised.
		if (getState(deviceContext) != 0)
			throw new IllegalStateException("Device is already initialized");

		long handle = ((Long) deviceContext.getDevHandle()).longValue();

		format(deviceContext);
		// Logs on with an empty password so the PIN can then be set. The PIN is compressed by
		// Utils.getCompressed32, the same form storePin and changePin send.
		bridge.logOn2(handle, new byte[0]);
		bridge.changePassword2(handle, Utils.getCompressed32(pin));
		// Zeroed user data sets both keypair ids to 0, so neither slot counts as holding a
		// keypair.
		bridge.storeUserData2(handle, new byte[20]);
		bridge.logOff2(handle);

		// Key data holds only the attempt counter, so getName returns null until writeName stores
		// a name.
		byte[] keyData = new byte[1];
		keyData[0] = (byte) getPINAttempts();

		bridge.storeKeyData2(handle, keyData);
	}

	/**
	 * Returns null when key data is missing (code 0x0d) or holds only the counter. Otherwise it
	 * decodes the bytes after byte 0 as cp1251, and an unsupported encoding leaves the empty
	 * string.
	 */
	public final String getName(DeviceContext deviceContext) {
		String name = "";

		long handle = ((Long) deviceContext.getDevHandle()).longValue();

		byte[] keyData = null;

		try {
			keyData = bridge.loadKeyData2(handle);
		} catch (CrystalDeviceException cde) {
			if (cde.getDeviceCode() == 0x0d)
				return null;
			throw cde;
		}

		if (keyData.length <= 0)
			throw new RuntimeException("KeyData is incorrect");

		if (keyData.length <= 1)
			return null;

		try {
			name = new String(keyData, 1, keyData.length - 1, "cp1251");
		} catch (UnsupportedEncodingException uee) {
		}

		return name;
	}

	/**
	 * First tries the change directly, which works while already logged on. On device code 0x02 it
	 * logs on with the current PIN through storePin, which may throw a PIN error, then retries and
	 * logs off. Code 0x04 is rethrown as CrystalDeviceException(0x11), which maps to 210.
	 */
	public final void changePin(DeviceContext deviceContext, byte[] currPIN, byte[] newPIN) {
		long handle = ((Long) deviceContext.getDevHandle()).longValue();

		try {
			bridge.changePassword2(handle, Utils.getCompressed32(newPIN));
		} catch (CrystalDeviceException cde) {
			if (cde.getDeviceCode() == 0x02) {
				storePin(handle, currPIN);
				bridge.changePassword2(handle, Utils.getCompressed32(newPIN));
				bridge.logOff2(handle);
			} else if (cde.getDeviceCode() == 0x04) {
				throw new CrystalDeviceException(0x11);
			} else {
				throw cde;
			}
		}
	}

	public final void changePuk(DeviceContext deviceContext, byte[] currPUK, byte[] newPUK) {
		throw new RuntimeException("unimplemented method");
	}

	public final void unlock(DeviceContext deviceContext, byte[] puk, byte[] newPIN) {
		throw new RuntimeException("unimplemented method");
	}

	public final void checkAnyKeyStored(DeviceContext deviceContext) {
		// A null name means either no key data or no name written, and both raise
		// DeviceException(211).
		if (getName(deviceContext) == null)
			throw new DeviceException(211);
	}

	public final SessionContext openSession(DeviceContext deviceContext, byte[] pin) {
		long handle = ((Long) deviceContext.getDevHandle()).longValue();

		try {
			// Calls logOff2 until it throws, so any logons left from earlier calls are undone
			// before the new logon.
			while (true) {
				bridge.logOff2(handle);
			}
		} catch (Throwable t) {
		}

		// storePin logs on and resets the attempt counter; the storage key is provided only after
		// that logon.
		storePin(handle, pin);
		bridge.provideStorageKey2(handle);

		return new SessionContext(deviceContext);
	}

	public final void closeSession(SessionContext session) {
		try {
			// Same loop as in openSession: log off repeatedly until the bridge throws.
			while (true) {
				long handle = ((Long) session.getDeviceContext().getDevHandle()).longValue();
				bridge.logOff2(handle);
			}
		} catch (Throwable t) {
		}
	}

	public final void rename(SessionContext session, String name) {
		long handle = ((Long) session.getDeviceContext().getDevHandle()).longValue();
		// writeName keeps byte 0, so renaming does not touch the PIN attempt counter.
		writeName(handle, name);
	}

	public final int enumKeypairs(SessionContext session) {
		// Replaces the cache on each call. Slot 1 is read only when slot 0 exists, so the result
		// is 0, 1 or 2.
		keypairs = new Vector();

		KeypairInfo keypairInfo = readKeypairInfo(session.getDeviceContext(), 0);

		if (keypairInfo != null) {
			keypairs.add(keypairInfo);

			keypairInfo = readKeypairInfo(session.getDeviceContext(), 1);

			if (keypairInfo != null) {
				keypairs.add(keypairInfo);
			}
		}

		return keypairs.size();
	}

	public final KeypairInfo getKeypairInfo(SessionContext session, int i) {
		// Valid indexes are 0 to size-1. For example, with one cached keypair i=1 gives 2>1 and
		// throws.
		if (i + 1 > keypairs.size() || i < 0)
			throw new IllegalArgumentException("Illegal argument i");

		return (KeypairInfo) keypairs.get(i);
	}

	public final boolean isInsertNewKeySupported() {
		return true;
	}

	/**
	 * If slot 0 has no keys, long-term keys are set before generation and the private key is
	 * applied after. The method returns 0 in that case and 1 when keys were already present.
	 */
	public final int generateKeypair(SessionContext session) {
		boolean hasKeys = false;

		long handle = ((Long) session.getDeviceContext().getDevHandle()).longValue();

		if ((hasKeys = bridge.isKeysPresent2(handle, 0)) == false) {
			bridge.setLongtermKeys2(handle, initialKey, initialKey);
		}

		bridge.generateKeys2(handle, keyTemplate, 0x21);

		if (!hasKeys) {
			bridge.applyPrivateKey2(handle);
		}

		return hasKeys ? 1 : 0;
	}

	public final int generateKeypair(SessionContext session, byte[] parameters) {
		return generateKeypair(session);
	}

	/**
	 * The keyline is written after writeKeypairId because user data is reloaded here, so the id
	 * just stored in bytes 0-15 is kept. The keyline goes into bytes 16-19.
	 */
	public final void storePrivateKey(SessionContext session, int keyIdx, int devKeyline, long keyId, String keyName) {
		long handle = ((Long) session.getDeviceContext().getDevHandle()).longValue();

		writeName(handle, keyName);
		writeKeypairId(handle, keyId, keyIdx);

		byte[] keylineBytes = Utils.getBytesFromInt(devKeyline);
		byte[] userData = new byte[20];

		byte[] prevValue = bridge.loadUserData2(handle, 20);
		System.arraycopy(prevValue, 0, userData, 0, prevValue.length);
		System.arraycopy(keylineBytes, 0, userData, 16, 4);

		bridge.storeUserData2(handle, userData);
	}

	public final void addFutureKey(SessionContext session, int keyLine, int keyIdx) {
		// Only keyline 0 with future slot 1 is accepted, and nothing is written to the device.
		if (keyLine != 0 || keyIdx != 1)
			throw new IllegalArgumentException("Illegal key identifier");
	}

	public final void activateFutureKey(SessionContext session, int keyLine, int keyIdx) {
		if (keyLine != 0 || keyIdx != 1)
			throw new IllegalArgumentException("Illegal key identifier");

		long handle = ((Long) session.getDeviceContext().getDevHandle()).longValue();

		// Both ids must be nonzero; otherwise the method throws CrystalDeviceException(11).
		if (!hasSecondKeypair(handle))
			throw new CrystalDeviceException(11);

		if (!hasFirstKeypair(handle))
			throw new CrystalDeviceException(11);

		// Moves the slot 1 id into slot 0 and zeroes slot 1 before the device switches keys, so
		// after activation only slot 0 is listed.
		long keyId = readKeypairId(handle, 1);

		writeKeypairId(handle, keyId, 0);
		writeKeypairId(handle, 0, 1);

		bridge.activateFutureKeys2(handle, 1);
	}

	public final void renamePrivateKey(SessionContext session, int keyline, String newDeviceKeyName) {
		// The name is a single device-wide record, so both keylines rename the same value.
		if (keyline != 0 && keyline != 1)
			throw new IllegalArgumentException("Illegal key identifier");

		rename(session, newDeviceKeyName);
	}

	public final KeypairInfo getFutureKeypairInfo(SessionContext session, int keyline) {
		// The future keypair of keyline 0 is slot 1, served from the enumKeypairs cache.
		if (keyline != 0)
			throw new IllegalArgumentException("Illegal key identifier");

		return getKeypairInfo(session, 1);
	}

	public final void removePrivateKey(SessionContext session, int idx) {
		throw new RuntimeException("unimplemented method");
	}

	public final byte[] getPublicKey(SessionContext session, int keyIdx) {
		if (keyIdx != 0 && keyIdx != 1)
			throw new IllegalArgumentException("Illegal key identifier");

		byte[] publicKey;

		long handle = ((Long) session.getDeviceContext().getDevHandle()).longValue();

		// Slot 1 keys are reached by activating the future keys, recovering the public key and
		// then deactivating them.
		if (keyIdx == 1) {
			bridge.activateFutureKeys2(handle, 0);
		}

		publicKey = bridge.recoverPublicKey2(handle);

		if (keyIdx == 1) {
			bridge.deactivateFutureKeys2(handle);
		}

		return publicKey;
	}

	public final void setCertList(SessionContext session, int kIdx, byte[][] certs) {
		throw new RuntimeException("Unsupported method");
	}

	public final byte[][] getCertList(SessionContext session, int kIdx) {
		throw new RuntimeException("Unsupported method");
	}

	public final byte[] getCert(SessionContext session, int idx) {
		throw new RuntimeException("Unsupported method");
	}

	/**
	 * Ignores session and index and always encodes the same fixed parameter set.
	 */
	public final byte[] getKeypairParams(SessionContext session, int kIdx) {
		AlgorithmIdentifier algorithmIdentifier = ParamsFactory.create(
				ParameterSets.paramA, DSTU4145ECParams.DEFAULT_7, NibbleMatrix.tableA);

		return AnyValue.Helpers.encode(algorithmIdentifier);
	}

	public final byte[] signHash(SessionContext session, int keyIdx, byte[] requestHash) {
		if (keyIdx != 0 && keyIdx != 1)
			throw new IllegalArgumentException("Illegal key identifier");

		byte[] signature;

		long handle = ((Long) session.getDeviceContext().getDevHandle()).longValue();

		// Same bracket as getPublicKey: slot 1 signs with future keys active, and they are
		// deactivated afterwards.
		if (keyIdx == 1) {
			bridge.activateFutureKeys2(handle, 0);
		}

		signature = bridge.signHash2(handle, requestHash);

		if (keyIdx == 1) {
			bridge.deactivateFutureKeys2(handle);
		}

		return signature;
	}

	/**
	 * Slot 0 uses user data bytes 0-7 and slot 1 uses bytes 8-15. Data too short for the slot
	 * yields 0, which callers read as an empty slot.
	 */
	private static long readKeypairId(long handle, int keyIdx) {
		byte[] userData = bridge.loadUserData2(handle, 20);

		byte[] idBytes = new byte[8];

		if (keyIdx == 0) {
			if (userData.length < 8)
				return 0;

			System.arraycopy(userData, 0, idBytes, 0, 8);
		} else if (keyIdx == 1) {
			if (userData.length < 16)
				return 0;

			System.arraycopy(userData, 8, idBytes, 0, 8);
		}

		return Utils.getLongValue(idBytes);
	}

	/**
	 * Read-modify-write of the user data, so the other id and the keyline are kept. Writing id 0
	 * marks the slot empty.
	 */
	private static void writeKeypairId(long handle, long id, int keyIdx) {
		byte[] idBytes = Utils.getBytesFromLong(id);
		byte[] userData = bridge.loadUserData2(handle, 20);

		if (keyIdx == 0) {
			System.arraycopy(idBytes, 0, userData, 0, 8);
		} else if (keyIdx == 1) {
			System.arraycopy(idBytes, 0, userData, 8, 8);
		}

		bridge.storeUserData2(handle, userData);
	}

	private boolean hasSecondKeypair(long handle) {
		// Device errors while reading count as no keypair instead of propagating.
		try {
			return readKeypairId(handle, 1) != 0;
		} catch (CrystalDeviceException dse) {
			return false;
		}
	}

	private boolean hasFirstKeypair(long handle) {
		try {
			return readKeypairId(handle, 0) != 0;
		} catch (CrystalDeviceException dse) {
			return false;
		}
	}

	/**
	 * Builds new key data from the old byte 0 followed by the name bytes, so a previously longer
	 * name leaves no trailing bytes.
	 */
	private static void writeName(long handle, String name) {
		byte[] keyData = bridge.loadKeyData2(handle);
		if (keyData.length <= 0)
			throw new RuntimeException("KeyData is incorrect");

		byte[] nameBytes = Utils.getBytesFromString(name);
		byte[] newKeyData = new byte[nameBytes.length + 1];
		System.arraycopy(nameBytes, 0, newKeyData, 1, nameBytes.length);
		newKeyData[0] = keyData[0];

		bridge.storeKeyData2(handle, newKeyData);
	}

	/**
	 * A successful logon resets the counter to getPINAttempts. On device code 0x03 the stored
	 * counter is decremented. For example, a counter of 3 becomes 2 and the method throws
	 * DeviceException(202, 2); a counter of 1 becomes 0 and it throws DeviceException(209). A
	 * counter already at 0 is not written and also gives 209.
	 */
	private void storePin(long handle, byte[] PIN) {
		try {
			bridge.logOn2(handle, Utils.getCompressed32(PIN));

			byte[] keyData = bridge.loadKeyData2(handle);

			if (keyData.length <= 0)
				throw new RuntimeException("KeyData is incorrect");

			keyData[0] = (byte) getPINAttempts();
			bridge.storeKeyData2(handle, keyData);

		} catch (CrystalDeviceException cde) {
			if (cde.getDeviceCode() == 0x03) {
				byte[] keyData = bridge.loadKeyData2(handle);

				if (keyData.length <= 0)
					throw new RuntimeException("KeyData is incorrect");

				byte attempts = 0;

				if (keyData[0] > 0) {
					keyData[0]--;
					attempts = keyData[0];

					bridge.storeKeyData2(handle, keyData);
				}

				if (attempts == 0)
					throw new DeviceException(209);

				throw new DeviceException(202, attempts);
			}

			throw cde;
		}
	}

	private KeypairInfo readKeypairInfo(DeviceContext deviceContext, int keyIdx) {
		long handle = ((Long) deviceContext.getDevHandle()).longValue();

		// Returns null for an empty slot. DeviceException during the read is swallowed and also
		// gives null.
		if (keyIdx == 0 && !hasFirstKeypair(handle))
			return null;

		if (keyIdx == 1 && !hasSecondKeypair(handle))
			return null;

		try {
			long id = readKeypairId(handle, keyIdx);

			int devKeyline = 0;

			byte[] userData = bridge.loadUserData2(handle, 20);

			// A user data block shorter than 20 bytes has no keyline, so -1 is reported.
			if (userData.length < 20) {
				devKeyline = -1;
			} else {
				byte[] keylineBytes = new byte[4];
				System.arraycopy(userData, 16, keylineBytes, 0, 4);
				devKeyline = Utils.getIntValue(keylineBytes);
			}

			String deviceKeyName = getName(deviceContext);
			KeypairInfo keypairInfo = new KeypairInfo(keyIdx, deviceKeyName, devKeyline, getiBankParamsId(), id);

			// Slot 0 lists slot 1 as its future key whenever slot 1 holds an id.
			if (keyIdx == 0 && hasSecondKeypair(handle)) {
				keypairInfo.addFutureKeyId(1);
			}

			return keypairInfo;

		} catch (DeviceException e) {
		}

		return null;
	}

	protected final boolean scpIsSupport(DeviceContext arg0) {
		return false;
	}

	protected final byte[] scpCopy(SessionContext arg0, int arg1) {
		throw new RuntimeException("Unsupported method");
	}

	protected final void scpDisconnect(SessionContext arg0) {
		throw new RuntimeException("Unsupported method");
	}

	protected final byte[][] scpInit(SessionContext arg0, byte[] arg1) {
		throw new RuntimeException("Unsupported method");
	}

	protected final void scpConnect(SessionContext arg0, byte[][] arg1) {
		throw new RuntimeException("Unsupported method");
	}

	protected final int scpPaste(SessionContext arg0, byte[] arg1, byte[] arg2) {
		throw new RuntimeException("Unsupported method");
	}

	protected final byte[] scpPrepare(SessionContext arg0, byte[] arg1, byte[] arg2) {
		throw new RuntimeException("Unsupported method");
	}
}
