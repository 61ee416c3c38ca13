/*
 * Implements a keystore backed by a card applet, talking to it with APDUs over the channel. Many
 * public operations follow one pattern: performLogin with the cached master PIN, then the card
 * commands, then clearPin in a finally block. recordCache keeps PINs in memory: slot 0x7F holds
 * the master PIN, and numbered slots hold per-key PINs. Card data lives in records addressed by a
 * key id plus a 4-byte tag. One tag holds containers, one a retry counter, and one a hash of the
 * key PIN, which verifyPasswordWithRetry checks. rethrow lets checked exceptions pass through
 * methods that do not declare them.
 */
package com.melrinia.security.gost;

import com.melrinia.security.scard.ResponseApdu;

import com.melrinia.service.Response;

import com.melrinia.ui.GostDigest;
import com.melrinia.ui.SBox;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmartCardKeystore extends CardSession {
	
	/**
	 * Each tag fills bytes 2 to 5 of a record request. This tag addresses the record that
	 * readDefaultRecord returns.
	 */
	protected static final byte[] defaultTagBytes = new byte[] {0x11, 0, 0, 0};
	/**
	 * Tag for container records, which listContainers reads and importKeyList and writeData write.
	 */
	protected static final byte[] recordTagBytes = new byte[] {(byte) 0xc0, (byte) 0xc0, (byte) 0xc0, (byte) 0xc0};
	/**
	 * Tag for the PIN hash that verifyPasswordWithRetry compares.
	 */
	protected static final byte[] checkTagBytes = new byte[] {(byte) 0xc1, (byte) 0xc1, (byte) 0xc1, (byte) 0xc1};
	/**
	 * Tag for the two-byte retry counter: the limit first, then the failed attempts.
	 */
	protected static final byte[] counterTagBytes = new byte[] {(byte) 0xc2, (byte) 0xc2, (byte) 0xc2, (byte) 0xc2};
	/**
	 * PIN assigned to a new key by computeMac.
	 */
	protected static final char[] defaultPin = "111111".toCharArray();
	protected static final byte defaultKeyLength = 16;

	SmartCardKeystore(SmartCardAppletBase channel) {
		this.channel = channel;
		TokenHandler prev = cardDescriptor; 
		cardDescriptor = TokenHandler.forToken(channel);
		provider = new GostDigest(SBox.SBOX_1);
		// A zero sync value for the digest that hashPassword uses.
		provider.setSync(new byte[32]);
		// isLocked also sets initialized as a side effect, from the same status flags.
		authenticated = isLocked();
		initRecordCache();
	}

	void ensureInitialized() throws SmartCardException {
	}

	@Override
	public void logout() throws SmartCardException {
	}

	@Override
	protected boolean isLocked() throws SmartCardException {
		// Flags are the short at offset 14 of the channel's second response. Bit 0x0008 sets
		// initialized, and bit 0x0400 makes the method return true, so 0x0408 does both.
		short flags = readShort(channel.getSecondResponse(), 14);
		initialized = ((flags & 0x0008)) == 8; 
		return (flags & 0x0400) == 1024;
	}

	public static boolean isSupported(SmartCardAppletBase channel) throws SmartCardException {
		return true;
	}

	@Override
	protected void performLogin(char[] pin) {
		try {
			channel.prepareCommands();
			if (!channel.isAuthenticated()) {
				channel.selectApplet();
			}
			((JacartaCardReader) cardDescriptor).selectApplet();
			if (initialized) {
				recordCache.set(0x7F, null);
				clearSecureState();
				initMasterPassword(pin);
				recordCache.set(0x7F, pin.clone());
			}
		} catch (Throwable t) {
			// Any failure, checked or not, propagates unwrapped.
			throw rethrow(t);
		}
	}

	@Override
	protected void clearPin() {
		clearSecureState();
		if (channel.isAuthenticated()) {
			channel.closeChannel();
		}
		channel.onReset();
	}

	@Override
	public boolean isBlocked() {
		// An initialized card counts as blocked whenever no master PIN is cached.
		return initialized ? getMasterPassword() == null : false;
	}
	
	@Override
	public boolean checkAccess(int keyId) {
		// Reads the slot one below keyId, the same slot where changePin caches the new PIN.
		return recordCache.get(keyId - 1) != null;
	}
	
	protected char[] getMasterPassword() {
		return (char[]) recordCache.get(0x7f);
	}
	
	protected char[] getStoredPassword(int typeId) {
		return (char[]) recordCache.get(typeId);
	}	

	@Override
	public void setAdminPin(char[] pin) throws SmartCardException {
		try {
			try {
				// Logs in with the old master PIN and changes it on the card, then verifies the
				// new one. It is cached only after the card accepts it.
				performLogin(getMasterPassword());
				updateMasterPassword(getMasterPassword(), pin);
				initMasterPassword(pin);
				recordCache.set(0x7f, pin.clone());
				initialized = true;
			} finally {
				clearPin();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}		
	}

	@Override
	protected void finishLogin() {
		try {
			// Both fields get the same fixed UTF-8 marker bytes. UTF-8 is always available in
			// Java, so the catch does not trigger.
			certificate = "<Keystore Version=\"2.013\"/>".getBytes("UTF-8");	
			keyBlob = certificate;
		} catch (UnsupportedEncodingException ex) {
		}
		// The container list is loaded only while none is cached. importKeyList nulls it to force
		// a reload.
		if (containers == null) {
			containers = listContainers(false);
		}
	}

	@Override
	protected List listContainers(SmartCardAppletBase applet) throws SmartCardException {
		List list = new ArrayList();
		// Command 0x11/0x10 returns the record directory. Bytes 1 and 2 hold the count, followed
		// by 3-byte entries: a key id and a type byte. With a count of 2, entries sit at offsets 3
		// and 6. Any non-success status gives an empty list.
		ResponseApdu result = channel.transmit(new CommandApdu((byte) 0x80, (byte) 0x11, 0x10, 0x00));
		if (result.getSw() == 0x9000) {
			byte[] data = result.getData();
			checkRecordList(data);
			short recordCount = readShort(data, 1);
			for (int i = 0; i < recordCount; i++) {
				int recordOffset = 3 + 3*i;
				short keyId = readShort(data, recordOffset);
				// Only type 0x01 entries are read, and records missing on the card are dropped.
				if (data[recordOffset + 2] == 0x01) {
					byte[] record = readTaggedRecord(keyId, recordTagBytes, true);
					if (record != null) {
						list.add(record);
					}
				}
			}
		}
		return list;
	}

	@Override
	protected void processResponse(byte[] responseStatus) throws SmartCardException {
	}

	@Override
	public void loadCertificates(byte[] cert, byte[] key, List containers) {
		try {
			performLogin(getMasterPassword());
			importKeyList(containers);
		} finally {
			clearPin();
		}
	}

	protected void importKeyList(List containers) {
		for (int i = 0; i < containers.size(); i++) {
			byte[] container = (byte[]) containers.get(i);
			// The container without its leading id byte is written under the id taken from byte 0.
			byte[] data = new byte[container.length - 1];
			System.arraycopy(container, 1, data, 0, data.length);
			short containerId = (short) (container[0]);
			// Containers whose id byte is 0 are not written.
			if (containerId != 0) {
				writeTaggedRecord(container[0], recordTagBytes, data);
			}
		}
		// Clearing the cache makes finishLogin list the containers from the card again.
		this.containers = null;
		finishLogin();
	}

	@Override
	public void writeData(int keyId, byte[] container) throws SmartCardException {
		try {
			performLogin(getMasterPassword());
			writeTaggedRecord((short) keyId, recordTagBytes, container);
			// Refreshes the cached list so it includes the record just written.
			this.containers = listContainers(false);
		} finally {
			clearPin();
		}
	}

	@Override
	public void selectContainer(int containerId) throws SmartCardException {
		try {
			performLogin(getMasterPassword());
			// The container's cached PIN must pass the counter and hash check before command
			// 0x12/0x30 is sent twice. The first send uses containerId and the second containerId
			// + 1, each as a 2-byte id. Either failure throws the status code.
			verifyPasswordWithRetry(containerId, getStoredPassword(containerId));
			byte[] data = new byte[0x02];
			writeShort(data, (short) 0, (short) containerId);
			ResponseApdu result = channel.transmit(new CommandApdu((byte) 0x80, 0x12, 0x30, 0, data));
			if (result.getSw() != 0x9000) {
				throwOnError(result);
			}
			writeShort(data, (short) 0, (short) (containerId + 1));
			result = channel.transmit(new CommandApdu((byte) 0x80, 0x12, 0x30, 0, data));
			if (result.getSw() != 0x9000) {
				throwOnError(result);
			}
		} finally {
			clearPin();
		}
	}

	@Override
	protected int getContainerCount() throws SmartCardException {
		try {
			performLogin(getMasterPassword());
			ResponseApdu result = channel.transmit(new CommandApdu((byte) 0x80, (byte) 0x11, 0x10, 0x00));
			if (result.getSw() != 0x9000) {
				// An unsuccessful directory read yields 0.
				return 0;
			}
			short[] keys;
			byte[] data = result.getData();
			checkRecordList(data);
			short recordCount = readShort(data, 1);
			keys = new short[recordCount];
			for (int i = 0; i < recordCount; i++) {
				int recordOffset = 3 + 3*i;
				short keyId = readShort(data, recordOffset);
				// Entries of other types leave 0 in keys, which sorts first and never matches an
				// odd id.
				if(data[recordOffset + 2] == 0x01)
					keys[i] = keyId;
			}
			Arrays.sort(keys);
			// lowest odd id not yet taken by a stored key
			int result3 = 0x00000001;
			// Example: with keys {0, 1, 3, 6}, 0 is skipped, 1 moves the result to 3, 3 moves it
			// to 5, and 6 is greater, so 5 is returned.
			for (int i = 0; i < keys.length; i++) {
				if(keys[i] > result3)
					break;
				if(result3 == keys[i])
					result3 += 2;
			}
			return result3;
		} finally {
			clearPin();
		}
	}

	@Override
	public byte[] computeMac(int containerId, String paramSet, byte[] seed) throws SmartCardException {
		byte[] data;
		try {
			// The seed must be exactly 32 bytes, or a SmartCardException is thrown.
			if(seed == null || seed.length != 32)
				throw new SmartCardException("invalid seed: " + seed);
			try {
				performLogin(getMasterPassword());
				data = new byte[1];
				// Sends the parameter set number (1 to 3 from parseKeyId) with command 0x11/0x20.
				// The card answers with the new key id at offset 0, which must equal containerId.
				data[0] = parseKeyId(paramSet);
				ResponseApdu response = channel.transmit(new CommandApdu(0x80, (byte) 0x11, 0x20, 0, data), 0x6F00);
				if(response.getSw() != 0x9000) {
					throw new SmartCardException("9108");
				}
				short keyId = readShort(response.getData(), 0x00);
				if(containerId != keyId) {
					System.out.println("ASSERTION FAILED " + containerId + "!=" + keyId);
					throw new SmartCardException("0000");
				}
				// Gives the new key a retry counter and the hash of the default PIN, caches that
				// PIN under the id, and returns the default record stored at keyId + 1.
				storeKeyWithCheck((byte) keyId, defaultPin);
				recordCache.set(containerId, defaultPin.clone());
				return readDefaultRecord(keyId);
			} finally {
				clearPin();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public byte[] readKey(int containerId) throws SmartCardException {
		try {
			performLogin(getMasterPassword());
			// Verifies the PIN cached one slot below the container, caches it under containerId,
			// then reads the default record at containerId + 1.
			storePassword(containerId, getStoredPassword(containerId - 1));
			return readDefaultRecord(containerId);
		} finally {
			clearPin();
		}
	}

	@Override
	public byte[] signData(byte[] input) throws SmartCardException {
		throw new SmartCardException("0000");
	}

	@Override
	public byte[] processData(int containerId, InputStream input) throws SmartCardException {
		throw new SmartCardException("0000");
	}

	@Override
	public byte[] signHash(int containerId, byte[] hash) throws SmartCardException {
		byte[] data = null;
		byte[] signed;
		try {
			performLogin(getMasterPassword());
			storePassword(containerId, getStoredPassword(containerId - 1));
			// The payload is the 2-byte container id followed by the first 32 bytes of hash, which
			// go through reverseBlocks as one 32-byte block before sending.
			data = new byte[34];
			writeShort(data, (short) 0, (short) containerId);
			System.arraycopy(hash, 0, data, 2, 32);
			reverseBlocks(data, 2, data, 2, 32, 32);
			signed = channel.transmit(new CommandApdu(0x80, 0x14, 0x10, 0, data)).getData();
		} finally {
			clearPin();
		}
		// The reply is handled as two 32-byte halves, each passed through reverseBlocks, so it
		// must hold at least 64 bytes.
		reverseBlocks(signed, 0, signed, 0, 32, 32);
		reverseBlocks(signed, 32, signed, 32, 32, 32);
		return signed;
	}

	@Override
	public byte parseKeyId(String oid) {
		if("id-GostR3410-2001-CryptoPro-A-ParamSet".equals(oid)) return 1;
		if("id-GostR3410-2001-CryptoPro-B-ParamSet".equals(oid)) return 2;
		if("id-GostR3410-2001-CryptoPro-C-ParamSet".equals(oid)) return 3;
		throw new IllegalArgumentException("unknown params: " + oid);
	}

	@Override
	public String formatKeyId(byte id) {
		if(id == 1) return "id-GostR3410-2001-CryptoPro-A-ParamSet";
		if(id == 2) return "id-GostR3410-2001-CryptoPro-B-ParamSet";
		if(id == 3) return "id-GostR3410-2001-CryptoPro-C-ParamSet";
		throw new IllegalArgumentException("unknown params: " + id);
	}
	
	private void initMasterPassword(char[] pin) throws SmartCardException {
		// The payload is byte 1, the PIN length, then the PIN bytes from encodeCp1251. A
		// 6-character PIN gives 8 bytes.
		byte[] decode = encodeCp1251(pin);
		byte[] data = new byte[2 + decode.length];
		data[0] = 1;
		data[1] = (byte) decode.length;
		System.arraycopy(decode, 0, data, 2, decode.length);
		ResponseApdu result = channel.transmit(new CommandApdu(0x80, 0x10, 0x20, 0, data), 0xa0);
		checkResponse(result);
	}

	private void updateMasterPassword(char[] oldPin, char[] newApppin) throws SmartCardException {
		// The payload is 1, the old length, the new length, then the old and new PIN bytes. PINs
		// of 6 and 8 characters give 3 + 6 + 8 = 17 bytes.
		byte[] decode = encodeCp1251(oldPin);
		byte[] decode2 = encodeCp1251(newApppin);
		byte[] data = new byte[3 + decode.length + decode2.length];
		data[0] = 1;
		data[1] = (byte) decode.length;
		data[2] = (byte) decode2.length;
		System.arraycopy(decode, 0, data, 3, decode.length);
		System.arraycopy(decode2, 0, data, 3 + decode.length, decode2.length);
		ResponseApdu result = channel.transmit(new CommandApdu(0x80, 0x10, 0x10, 0, data), 0xa0);
		checkResponse(result);
	}
	
	private void checkResponse(ResponseApdu result) throws SmartCardException {
		if (result.getSw() != 0x9000) {
			// A status of 0xa0 becomes 63C plus the remaining tries, computed as byte 0x0b minus
			// byte 0x0c of the reader's key data. Values 10 and 7 give 63C3. Other non-success
			// statuses go through throwOnError.
			if (result.getSw() == 0xa0) {
				byte[] keyData = ((JacartaCardReader) cardDescriptor).readKeyData();
				byte retriesLeft = (byte) (keyData[0x0b] - keyData[0x0c]);
				String error = "63C" + Integer.toHexString(retriesLeft);
				throw new SmartCardException(error);
			}
			throwOnError(result);
		}
	}
	
	private void throwOnError(ResponseApdu result) throws SmartCardException {
		if (result.getSw() != 0x9000) {
			// Renders the status as 4-digit uppercase hex: 0x6a82 gives 6A82, and 0x900 gives
			// 0900.
			String error = Integer.toHexString(result.getSw()).toUpperCase();
			while (error.length() < 4) {
				error = "0" + error;
			}
			throw new SmartCardException(error);
		}
	}
	
	private void checkRecordList(byte[] data) throws SmartCardException {
		if (data == null || data.length < 3) {
			throw new SmartCardException("0000");
		}
		short recordCount = readShort(data, 1);
		// Checks that the buffer covers every 3-byte entry, so the loops in listContainers and
		// getContainerCount stay in bounds. A count of 4 needs at least 15 bytes.
		if (recordCount < 0 || data.length < 3 + 3 * recordCount) {
			throw new SmartCardException("0000");
		}
	}

	private void clearSecureState() {
		// Command 0x15/0x20 is sent only when byte 0 of the reader's key data is non-zero.
		if (((JacartaCardReader) cardDescriptor).readKeyData()[0] != 0) {
			channel.transmit(new CommandApdu(0x80, (byte) 0x15, 0x20, 0));
		}
	}
	
	protected byte[] readDefaultRecord(int keyId) {
		return readTaggedRecord(keyId + 1, defaultTagBytes, false);
	}

	protected byte[] readTaggedRecord(int keyId, byte[] tag, boolean nullIfMissing) throws SmartCardException {
		// The request is the 2-byte key id plus the 4-byte tag. The reply starts with an 8-byte
		// header whose short at offset 6 is the record length, and the record follows.
		byte[] data = new byte[6];
		writeShort(data, (short) 0, (short) keyId);
		System.arraycopy(tag, 0, data, 2, 4);
		ResponseApdu result = channel.transmit(new CommandApdu((byte) 0x80, 0x13, 0x20, 0, data));
		if (result.getSw() == 0x9000) {
			byte[] resp = result.getData();
			if (resp == null || resp.length < 8) {
				throw new SmartCardException("0000");
			}
			short recordSize = readShort(resp, 6);
			// The length is checked against the bytes actually received before copying.
			if (recordSize < 0 || recordSize > resp.length - 8) {
				throw new SmartCardException("0000");
			}
			byte[] record = new byte[recordSize];
			System.arraycopy(resp, 8, record, 0, recordSize);
			return record;
		} else {
			// On a non-success status, nullIfMissing selects between returning null and throwing
			// the status.
			if (nullIfMissing) {
				return null;
			} else {
				throwOnError(result);
				return null;
			}
		}
	}

	protected void writeTaggedRecord(int keyId, byte[] tag, byte[] data) {
		// The layout is id, tag, 2-byte length, then data, matching the read reply. 32 data bytes
		// give a 40-byte payload.
		byte[] newData = new byte[8 + data.length];
		writeShort(newData, (short) 0, (short) keyId);
		System.arraycopy(tag, 0, newData, 2, 4);
		writeShort(newData, (short) 6, (short) data.length);
		System.arraycopy(data, 0, newData, 8, data.length);
		ResponseApdu result = channel.transmit(new CommandApdu((byte) 0x80, 0x13, 0x30, 0, newData));
		if (result.getSw() != 0x9000) {
			throwOnError(result);
		}
	}

	protected void storeKeyWithCheck(byte keyId, char[] pin) throws SmartCardException {
		try {
			byte[] data = new byte[2];
			// The counter record {0x10, 0} means a limit of 16 and no failed attempts.
			data[0] = 0x10;
			writeTaggedRecord(keyId, counterTagBytes, data);
			writeTaggedRecord(keyId, checkTagBytes, hashPassword(pin));
			recordCache.set(keyId, pin.clone());
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public void setPinByType(int typeId, char[] pin) throws SmartCardException {
		try {
			performLogin(getMasterPassword());
			// The current PIN must pass verification before the new one replaces the counter and
			// hash.
			verifyPasswordWithRetry(typeId, getStoredPassword(typeId));
			storeKeyWithCheck((byte) typeId, pin);
		} finally {
			clearPin();
		}
	}
	
	protected void storePassword(int keyId, char[] pin) throws SmartCardException {
		try {
			verifyPasswordWithRetry(keyId, pin);
			recordCache.set(keyId, pin.clone());
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public void changePin(int typeId, char[] newPin) throws SmartCardException {
		try {
			try {
				performLogin(getMasterPassword());
				verifyPasswordWithRetry(typeId, getStoredPassword(typeId));
				storeKeyWithCheck((byte) typeId, newPin);
				// Unlike setPinByType, this also caches the new PIN one slot below typeId, the
				// slot that checkAccess and readKey read.
				recordCache.set(typeId - 1, newPin.clone());
			} finally {
				clearPin();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}		
	}
	
	protected void verifyPasswordWithRetry(int keyId, char[] pin) throws SmartCardException {
		// counter record: [0] = retry limit, [1] = failed attempts
		byte[] counterData = readTaggedRecord(keyId, counterTagBytes, true);
		if (counterData != null) {
			// Refuses once the failures exceed the limit, before any comparison.
			if (counterData[0] < counterData[1]) {
				throw new SmartCardException("6983");
			}
			byte[] checkData = readTaggedRecord(keyId, checkTagBytes, true);
			if (checkData == null) {
				throw new SmartCardException("6982");
			}
			// A mismatch increments and stores the failure count. With limit 16 and 15 failures,
			// the count becomes 16, leaving 0 tries, so 6983 is thrown. A match resets the count
			// to 0.
			if (!Arrays.equals(hashPassword(pin), checkData)) {
				counterData[1]++;
				writeTaggedRecord(keyId, counterTagBytes, counterData);
				byte retriesLeft = (byte) (counterData[0] - counterData[1]);
				String error;
				if (retriesLeft <= 0) {
					error = "6983";
				} else {
					error = "63C" + Integer.toHexString(retriesLeft).toUpperCase();
				}
				throw new SmartCardException(error);
			}
			counterData[1] = 0;
			writeTaggedRecord(keyId, counterTagBytes, counterData);
		} else {
			// A key with no counter record cannot be verified.
			throw new SmartCardException("6982");
		}
	}

	private byte[] hashPassword(char[] pin) {
		// Runs the CP1251 bytes through the shared digest provider. readBytes yields the value
		// compared with the check record.
		byte[] encoded = encodeCp1251(pin);
		provider.write(encoded, 0, encoded.length);
		return provider.readBytes();
	}

	// Throws any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets the throwable leave as it is. The RuntimeException return type
		// allows callers to write throw rethrow(t).
		throw (T) thrown;
	}
}
