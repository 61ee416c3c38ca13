/*
 * Drives one family of smart-card tokens by sending APDU commands over a CardSession. The
 * constructor selects the master file, reads whether the card demands a user PIN into
 * authRequired, and sets up the hash engine that turns PINs into 8-byte keys. Most public
 * operations share one frame: readTokenContents connects, opens a transaction, selects the key
 * directory and verifies the user PIN, then the operation runs, and clearTokenContents ends the
 * transaction and disconnects from a finally block. Entered PINs are cached as char arrays in
 * fileSlots, with index 0x7f for the user PIN and keyIndex - 1 for each key, so later calls can
 * verify again without asking.
 */
package com.melrinia.security.scard;

import com.melrinia.security.core.SBox;
import com.melrinia.security.core.HashEngine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MSKeyK extends MultiSoftToolkit {
	/**
	 * Two-byte identifier of the master file, also the first two bytes of the four-byte paths that
	 * writeKeyFile and deleteKey pass to readRetryCounter.
	 */
	private static final byte[] masterFileId = {(byte) 0xD0, (byte) 0x01};
	/**
	 * The PIN that generateKeyPair writes to and caches for a freshly generated key's slot.
	 */
	private static final char[] defaultPin = "111111".toCharArray();

	/**
	 * Name passed to selectFile to reach the key directory before user-PIN verification and before
	 * changeUserPin writes the new PIN.
	 */
	private static byte[] keyDirectoryId = {0x4D, 0x53, 0x4B, 0x65, 0x79, 0x44, 0x46};
	/**
	 * Sent to verifyPin for slot 0x7f as is, without hashing, when the card does not require a
	 * user PIN.
	 */
	private static final byte[] defaultPassword = {0x35, 0x34, 0x35, 0x34, 0x35, 0x34, 0x35, 0x34};
	/**
	 * Sent unhashed to verifyPin for the key slot before generateKeyPair asks the card for a new
	 * key there.
	 */
	private static final byte[] seedPin = {0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38};

	/**
	 * Upper bound for the offset scan in getKeyCount and for the count it may return.
	 */
	protected int maxFileSize = 0x76;

	/**
	 * Largest chunk that digest sends in one command.
	 */
	private int blockSize = 0x7f;

	MSKeyK(CardSession cs) {
		channel = cs;
		chipTypeDecoder = CardAdapter.createAdapter(cs);

		// hashPin feeds PIN bytes to this engine and keeps the first 8 bytes of each result.
		cardReader = new HashEngine(SBox.sBox1);
		cardReader.init(new byte[0x20]);

		// Probes the card here so that initialized and authRequired are set before any operation
		// reads them; the return value is dropped.
		isUserLocked();

		initFileSlots();
	}
 
	@Override
	public void initToken() {
	}

	/**
	 * Returns false and sets initialized to false as soon as the master-file select or the
	 * following read gives a status other than 0x9000. Otherwise the first data byte decides
	 * authRequired, where 0x01 means a user PIN is needed, and initialized becomes true.
	 */
	@Override
	protected boolean isUserLocked()  {
		// select master directory
		ResponseApdu cr = channel.transmit(new CommandAPDU2(0x00, 0xA4, 0x00, 0x0C, masterFileId));
		if (cr.getSw() != 0x9000 ){
			initialized = false;
			return initialized;
		}

		if (( cr = channel.transmit(new CommandAPDU2(0x00, 0xCA, 0x00, 0x01))).getSw() != 0x9000) {
			initialized = false;
			return initialized;
		}
		authRequired = cr.getData()[0] == 0x01;
		initialized = true;
		return initialized;
	}

	@Override
	protected void readTokenContents(char[] userPin) {
		channel.connect();
		// A transaction is opened only when none is open yet.
		if (!channel.isInTransaction()) channel.beginTransaction();

		// The cached user PIN is cleared first, so if selection or verification throws, no PIN
		// from an earlier session stays at 0x7f.
		fileSlots.set(0x7f, null);

		selectFile(channel, keyDirectoryId);

		// Without authRequired the fixed defaultPassword is verified; otherwise the user PIN goes
		// through hashPin to an 8-byte key.
		byte[] key = defaultPassword;
		if (authRequired) {
			key = hashPin(userPin);
		}
		verifyPin(channel, (byte) 0x7f, key);
		// A copy is stored, so the caller may wipe its own array; getUserPin returns this copy to
		// later operations.
		fileSlots.set(0x7f, userPin.clone());
	}

	@Override
	public byte getKeyParamId(String paramName) {
		// Maps the three supported parameter-set names to ids 1 to 3, and generateKeyPair adds the
		// id to 0x50 to form P1, so the B set gives 0x51. Any other name, null included, throws
		// IllegalArgumentException.
		if ("id-GostR3410-2001-CryptoPro-B-ParamSet".equals(paramName)) {
			return 1;
		} else if ("id-GostR3410-2001-CryptoPro-A-ParamSet".equals(paramName)) {
			return 2;
		} else if ("id-GostR3410-2001-CryptoPro-C-ParamSet".equals(paramName)) {
			return 3;
		}

		throw new IllegalArgumentException("unknown params: " + paramName);
	}

	@Override
	public String getKeyParamName(byte paramId) {
		// Inverse of getKeyParamId; any id outside 1 to 3 throws.
		if (paramId == 1) {
			return "id-GostR3410-2001-CryptoPro-B-ParamSet";
		} else if (paramId == 2) {
			return "id-GostR3410-2001-CryptoPro-A-ParamSet";
		} else if (paramId == 3) {
			return "id-GostR3410-2001-CryptoPro-C-ParamSet";
		}

		throw new IllegalArgumentException("unknown params: " + paramId);
	}

	@Override
	protected void clearTokenContents() {
		// Operations call this from finally, so the card is released even when a command throws.
		if (channel.isInTransaction()) {
			channel.endTransaction();
		}
		channel.disconnect();
	}

	@Override
	protected void parseTokenContents() {
		// UTF-8 support is required of every Java platform, so the catch below does not run.
		try {
			String keystoreVersion = "<Keystore Version=\"2.013\"/>";
			globalInfoFile = keystoreVersion.getBytes("UTF-8");
			// Both global info fields refer to the same array.
			secondGlobalInfoFile = globalInfoFile;
		} catch (UnsupportedEncodingException ignored) {

		}

		// Key info is read from the card only while no cached list exists; writeKeyFiles clears
		// the cache to force a fresh read.
		if (keysLocalInfo == null) {
			keysLocalInfo = getKeyFilesInfo(false);
		}
	}

	@Override
	public void writeKeysInfo(byte[] globalKeystoreInfo, byte[] phonebookInfo, List newKeysLocalInfo) {
		try {
			// The user PIN cached by an earlier session is verified again before anything is
			// written.
			readTokenContents(getUserPin());
			writeKeyFiles(newKeysLocalInfo);
		} finally {
			clearTokenContents();
		}
	}

	/**
	 * The first byte of each entry is the key number and the rest is the file content, written to
	 * file id {0xC0, number}; entries whose first byte is 0 are skipped. Example: {3, a, b} writes
	 * {a, b} to file C0 03.
	 */
	protected void writeKeyFiles(List newKeysLocalInfo) {
		for (int i = 0; i < newKeysLocalInfo.size(); i++) {
			byte[] keyInfo = (byte[]) newKeysLocalInfo.get(i);
			byte[] data = new byte[keyInfo.length - 1];
			System.arraycopy(keyInfo, 1, data, 0, data.length);
			if (keyInfo[0] != 0) {
				writeKeyFile(channel, new byte[] {(byte) 0xC0, keyInfo[0]}, data);
			}
		}

		// Clearing the cache makes parseTokenContents read key info from the card again, so it
		// reflects the files just written.
		keysLocalInfo = null;
		parseTokenContents();
	}
                                       
	@Override
	public boolean isUserPinSet() {
		// Returns true only when the card requires a user PIN and none is cached.
		if (authRequired) {
			if (getUserPin() == null) {
				return true;
			}
			return false;
		} 
		return false;
	}

	@Override
	public boolean isKeySelected(int index) {
		// keyIndex is one-based while fileSlots is zero-based; a key counts as selected once a PIN
		// for it is cached.
		if (fileSlots.get(index - 1) != null) {
			return true;
		}

		return false;
	}

	@Override
	public void changeUserPin(char[] newPin) {
		try {
			readTokenContents(getUserPin());

			// On a card that did not yet require a user PIN, the master file is selected and the
			// value 1 is written with the same P1 and P2 that isUserLocked reads, so later probes
			// set authRequired.
			if (!authRequired) {
				ResponseApdu cr = channel.transmit(new CommandAPDU2(0x00, 0xA4, 0x00, 0x0C, masterFileId));
				if (cr.getSw() != 0x9000) {
					throw new SmartCardException("69A6");
				}

				cr = channel.transmit(new CommandAPDU2(0x00, 0xDA, 0x00, 0x01, new byte[] {1}));
				if (cr.getSw() != 0x9000) {
					throw new SmartCardException("0000");
				}
			}

			selectFile(channel, keyDirectoryId);
			writePin(channel, (byte) 0x7f, newPin);

			// The in-memory flag is updated to match what was written, without probing the card
			// again.
			authRequired = true;

		} finally {
			clearTokenContents();
		}

	}

	@Override
	protected int getKeyCount() {
		int keysLimit = 0x06;
		byte[] keystoreFile = channel.transmit(new CommandAPDU2(0x80, 0x78, 0x00, 0x00)).getData();

		// scan the odd offsets up to the first empty entry
		for (int i = 0x05; i < maxFileSize - 1; i++) {
			if (i % 2 == 0)
				continue;

			keysLimit = i;
			if ((keystoreFile[i] & 5) != 5 && keystoreFile[i] == 0) {
				break;
			}
		}
		if (keystoreFile[keysLimit + 1] != 0x1F) throw new IllegalStateException("keystore filling");
		if (keysLimit + 1 > maxFileSize) throw new IllegalStateException("keystore filling");
		return keysLimit + 1;

	}

	@Override
	final List readKeyFilesInfo(CardSession cs) {
		List result = new ArrayList();

		int keyRecNum = 4;
		readRetryCounter(channel, masterFileId, false);

		cs.transmit(new CommandAPDU2(0x00, 0xA4, 0x00, 0x04), 0x6A82);

		for ( ;; ) {
			byte[] keyRec = cs.transmit(new CommandAPDU2(0x00, 0xA4, 0x00, keyRecNum), 0x6A82).getData();
			if (keyRec.length <= 0) {
				break;
			}

			byte[] keyId = MultiSoftToolkit.findTlvValue(0x83, keyRec, 2);

			if (keyId[0] == (byte) 0xC0) {
				byte[] keyFdb = readFileData(cs, (int) MultiSoftToolkit.findTlvValue(0x80, keyRec, 2)[0]);

				byte[] fdb = new byte[keyFdb.length + 1];

				fdb[0] = keyId[1];
				System.arraycopy(keyFdb, 0, fdb, 1, keyFdb.length);

				result.add(fdb);

			}
			if (keyRecNum == 0x04)
				keyRecNum = 0x06;

		}
		return result;
	}

	/**
	 * readTokenContents sets this slot to null first and stores the PIN only after verification
	 * succeeds.
	 */
	protected char[] getUserPin() {
		return (char[]) fileSlots.get(0x7f);
	}

	/**
	 * slot is zero-based, that is keyIndex - 1.
	 */
	protected char[] getKeyPin(int slot) {
		return (char[]) fileSlots.get(slot);
	}

	@Override
	public byte[] generateKeyPair(int keyIndex, String algParamsName, byte[] params) {
		if ((params == null) || (params.length != 32)) {
			throw new SmartCardException("invalid seed: " + params);
		}

		try {
			readTokenContents(getUserPin());

			byte slot = (byte) (keyIndex - 1);
			verifyPin(channel, slot, seedPin);

			// generate the key pair in the slot
			byte[] dfbToken = new byte[] {0x00, (byte) keyIndex , slot
					,0x01, 0x09};
			channel.transmit(new CommandAPDU2(0x80, 0x76, 0x50 + getKeyParamId(algParamsName), keyIndex, dfbToken));

			writePin(channel, slot, defaultPin);
			fileSlots.set(slot, defaultPin.clone());

			// Selects the key object {0x00, keyIndex}, the same id deleteKey addresses.
			selectParentFile(channel, new byte[] {0x00, (byte) keyIndex});

			resetKeyAttributes(channel, (byte) keyIndex);

			return channel.transmit(new CommandAPDU2(0x00, 0x46, 0x01, 0x00)).getData();
		} finally {
			clearTokenContents();
		}
	}

	/**
	 * Hashes the PIN to an 8-byte key, sends it for the slot, then caches a copy so later
	 * operations can hash it again for verifyPin.
	 */
	private void writePin(CardSession cs, byte slot, char[] pin) {
		byte[] arr = hashPin(pin);
		cs.transmit(new CommandAPDU2(0x00, 0x24, 0x01, slot, arr));
		fileSlots.set(slot, pin.clone());
	}

	@Override
	public void changeKeyPass(int keyIndex, char[] newPin) {
		try {
			readTokenContents(getUserPin());

			// verify pin, change pin
			byte slot = (byte) (keyIndex - 1);
			char[] key = getKeyPin(slot);
			verifyPin(channel, slot, hashPin(key));

			writePin(channel, slot, newPin);
		} finally {
			clearTokenContents();
		}
	}

	/**
	 * If verification throws, the security environment is reset with the same command
	 * resetKeyAttributes starts with and the exception is rethrown; on success the key is selected
	 * and the environment is rebuilt for it.
	 */
	private void installKey(int keyIndex, char[] pin) {
		byte slot = (byte) (keyIndex - 1);
		try {
			verifyPin(channel, slot, hashPin(pin));
		} catch (SmartCardException e) {
			channel.transmit(new CommandAPDU2(0x00, 0x22, 0xF3, 0x00));
			throw e;
		}

		selectParentFile(channel, new byte[] {0x00, (byte) keyIndex});
		resetKeyAttributes(channel, (byte) keyIndex);

		// Stored at the zero-based slot keyIndex - 1, where the other callers look.
		fileSlots.set(slot, pin.clone());
	}

	@Override
	public void selectKey(int keyIndex, char[] pin) {
		try {
			readTokenContents(getUserPin());
			installKey(keyIndex, pin);
			fileSlots.set(keyIndex - 1, pin.clone());
		} finally {
			clearTokenContents();
		}
	}

	@Override
	public void writeKeyInfoFile(int keyIndex, byte[] keyIdentityFile) {
		try {
			readTokenContents(getUserPin());
			writeKeyFile(channel, new byte[] {(byte) 0xC0, (byte) keyIndex}, keyIdentityFile);
			keysLocalInfo = getKeyFilesInfo(false);
		} finally {
			clearTokenContents();
		}
	}

	/**
	 * If readRetryCounter on the four-byte path gives anything but -1, the existing file is
	 * deleted, and a new one of exactly fileData.length bytes is then created, activated and
	 * filled.
	 */
	private void writeKeyFile(CardSession cs, byte[] fileId, byte[] fileData) {
		readRetryCounter(channel, masterFileId, false);

		int rc = readRetryCounter(cs, new byte[] {masterFileId[0], masterFileId[1], fileId[0], fileId[1]}, true);
		if (rc != -1) {
			readRetryCounter(channel, masterFileId, false);
			deleteFile(cs, fileId);
		}

		// create new file
		int fileSize = fileData.length;

		// 0x7F when the card requires the user PIN, 0x00 otherwise; it fills four of the six
		// access bytes under tag 0x86.
		byte acl = 0x00;
		if (authRequired) {
			acl = 0x7F;
		}
		// Tag 0x80 holds the size in two bytes, high byte first, and tag 0x83 the file id.
		// Example: 300 bytes gives 0x01, 0x2C.
		createFile(cs, new byte[] {0x62, 0x13, (byte) 0x80 , 0x02, (byte) (fileSize / 0x100), (byte) (fileSize % 0x100)//
				, (byte) 0x82, 0x01, 0x01, (byte) 0x83, 0x02, fileId[0], fileId[1]//
				, (byte) 0x86, 0x06, acl, (byte) 0xFF, acl, acl, acl, (byte) 0xFF});

		activateFile(cs, fileId);

		// write filedata
		writeFileData(cs, fileData);
	}

	@Override
	public void deleteKey(int keyIndex) {
		try {
			readTokenContents(getUserPin());

			byte slot = (byte) (keyIndex - 1);
			char[] key = getKeyPin(slot);
			verifyPin(channel, slot, hashPin(key));

			channel.transmit(new CommandAPDU2(0x00, 0x04, 0x00, 0x00, new byte[] {0x00, (byte) keyIndex} ));

			int rc = readRetryCounter(channel, new byte[] {masterFileId[0], masterFileId[1]
					, (byte) 0xc0, (byte) keyIndex}, true);
			if (rc != -1) {
				readRetryCounter(channel, masterFileId, false);
				deleteFile(channel, new byte[] {(byte) 0xc0, (byte) keyIndex });
			}

		} finally {
			clearTokenContents();
		}
	}

	/**
	 * Resets the security environment, then sets a template naming key keyIndex under tag 0x84 and
	 * one with value 0x11 under tag 0x80.
	 */
	private static void resetKeyAttributes(CardSession cs, byte keyIndex) {
		cs.transmit(new CommandAPDU2(0x00, 0x22, 0xF3, 0x00));

		byte[] templateHeader = new byte[] {(byte) 0x84 , 0x01, keyIndex};
		cs.transmit(new CommandAPDU2(0x00, 0x22, 0xC1, 0xB6, templateHeader));

		byte[] algTemplateHeader = new byte[] {(byte) 0x80 , 0x01, 0x11};
		cs.transmit(new CommandAPDU2(0x00, 0x22, 0xC1, 0xAA, algTemplateHeader));
	}

	@Override
	public byte[] getPublicKey(int keyIndex) {
		try {
			readTokenContents(getUserPin());

			char[] key = getKeyPin(keyIndex - 1);
			installKey(keyIndex, key);

			return channel.transmit(new CommandAPDU2(0x00, 0x46, 0x01, 0x00)).getData();
		} finally {
			clearTokenContents();
		}
	}

	@Override
	public byte[] digest(byte[] data) {
		byte p1 = 0x00;
		byte p2 = 0x00;

		channel.transmit(new CommandAPDU2(0x00, 0x22, 0xF3, 0x00));

		byte[] curHashTemplateHeader = new byte[] {(byte) 0x80 , 0x01, 0x11
				, (byte) 0x8B, 0x01, 0x00};

		channel.transmit(new CommandAPDU2(0x00, 0x22, 0xC1, 0xAA, curHashTemplateHeader));

		byte[] res = null;
		byte[] curBlock;
		// Data is sent in chunks of at most 0x7f bytes; every chunk but the last sets bit 0x10 in
		// CLA so the card knows more data follows. For 300 bytes this gives 127 and 127 with
		// chaining, then 46.
		for (int i = 0; i < data.length; i += blockSize) {
			// The local blockSize hides the field and takes the smaller of the bytes left and the
			// field value.
			int blockSize = data.length - i < this.blockSize ? data.length - i : this.blockSize;
			curBlock = new byte[blockSize];
			System.arraycopy(data, i, curBlock, 0, blockSize);
			if (i + blockSize < data.length) p1 |= 0x10;

			res = channel.transmit(new CommandAPDU2(p1, 0x2A, 0x90, 0x80, curBlock)).getData();
			// p2 stays 0, so this clears the chaining bit for the next chunk.
			p1 = p2;
		}
		MultiSoftToolkit.swapByteOrder(res, 0, res, 0, res.length, res.length);

		return res;
	}

	@Override
	public byte[] digest2012(int keyIndex, InputStream dataBlocks) {
		throw new SmartCardException("0000");
	}

	@Override
	public byte[] sign(int keyIndex, byte[] digest) {
		byte[] result;
		try {
			readTokenContents(getUserPin());

			char[] key = getKeyPin(keyIndex - 1);
			installKey(keyIndex, key);
			MultiSoftToolkit.swapByteOrder(digest, 0, digest, 0, 32, 32);

			result = channel.transmit(new CommandAPDU2(0x00, 0x2A, 0x9E, 0x9A, digest)).getData();
		} finally {
			channel.transmit(new CommandAPDU2(0x00, 0x22, 0xF3, 0x00));
			clearTokenContents();
		}

		// swap sign
		MultiSoftToolkit.swapByteOrder(result, 0, result, 0, 32, 32);
		MultiSoftToolkit.swapByteOrder(result, 32, result, 32, 32, 32);
		return result;
	}

	/**
	 * Each char becomes two bytes, high byte first, so "12" gives 00 31 00 32, and the engine
	 * output is cut to its first 8 bytes.
	 */
	private byte[] hashPin(char[] pin) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		for (int i = 0; i < pin.length; i++) {
			int chValue = pin[i];
			bout.write((byte) (chValue >>> 8));
			bout.write((byte) chValue);
		}

		byte[] pinBytes = bout.toByteArray();
		cardReader.update(pinBytes, 0, pinBytes.length);

		byte[] mac = cardReader.doFinal();
		byte[] key = new byte[8];
		System.arraycopy(mac, 0, key, 0, 8);

		return key;
	}

	@Override
	protected void writeTokenInfo(byte[] info) {
	}

	/**
	 * Used with keyDirectoryId before PIN verification and PIN writes.
	 */
	private static void selectFile(CardSession cs, byte[] fileId) {
		cs.transmit(new CommandAPDU2(0x00, 0xA4, 0x04, 0x0C, fileId), -1);
	}

	private static void selectParentFile(CardSession cs, byte[] fileId) {
		cs.transmit(new CommandAPDU2(0x00, 0xA4, 0x09, 0x0C, fileId), -1);
	}



}
