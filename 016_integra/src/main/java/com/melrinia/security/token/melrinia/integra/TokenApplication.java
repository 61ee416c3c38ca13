/*
 * Wraps one security application on the device, addressed by a 16-byte AID whose first byte has a
 * high nibble from A to F. The constructor selects the applet and runs checkApplication, which
 * compares the applet, its main file, the catalog header and its list file with fixed templates
 * and sets STATE_NONE only when all of them match. That check also stores the session key (tag
 * 0x83), used as the path prefix for the name, list and catalog files, and the sid passed to the
 * channel. personalize builds the same structure on a fresh applet and stores a digest of the
 * admin password, which login presents.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.Utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Класс представляет собой приложение безопасности, установленное на устройстве.
 * Управляет его состоянием, предоставляет доступ к файлам и записям внутри приложения.
 */
public final class TokenApplication {
	/**
	 * Two-byte ids appended to the session key to address the main, name and list files.
	 */
	private static byte [] mainFileId = {0, 1};
	private static byte [] nameFileId = {0, 4};
	private static byte [] listFileId = {0, 5};
	/**
	 * Expected in tag 0x8A of the applet, the main file, the list file and the catalog.
	 */
	static final byte [] typeMarker = {5};
	private static byte [] versionMarker = {0x51};
	private static byte [] stateMarker = {0x78};
	private static byte [] zeroMarker = {0x00};
	private static byte [] oneMarker = {0x01};
	private static byte [] twoMarker = {0x02};
	private static byte [] zeroPair = {0x00, 0x00};
	private static byte [] zeroByte = {0x00};
	private static byte [] oneByte = {0x01};
	static final byte [] zeroDigit = {0x30};
	/**
	 * Compared with the applet's tag 0x86 after byte 3 is zeroed, and written as the applet
	 * template by personalize.
	 */
	private static byte [] appIdPattern = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0xFF};
	/**
	 * checkApplication compares keyFileMask with the main file's 0x86, pinMask with the catalog
	 * through matchesHeader, and recordMask with the list file's 0x86. personalize writes these
	 * same layouts, so both sides must stay identical.
	 */
	private static byte [] keyFileMask = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0xA2, 0x00, (byte) 0xFF};
	private static byte [] pinMask = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xA2, (byte) 0xA2, 0x00, (byte) 0xFF};
	private static byte [] adminKeyMask = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xA2, (byte) 0xA2, 0x00, (byte) 0xFF};
	private static byte [] recordMask = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xA2, 0x00, (byte) 0xFF};
	/**
	 * Stays -1 until checkApplication reads tag 0x82 of the main file's security block or
	 * personalize picks a free sid.
	 */
	private byte appSid = -1;
	private byte [] sessionKey = null;
	/**
	 * checkState refuses work in this starting state until checkApplication or personalize sets
	 * STATE_NONE.
	 */
	private int state = STATE_SELECTED;
	final static byte [] cipherTemplate = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xA2, (byte) 0xFF, (byte) 0xA2, 0x00, (byte) 0xFF};
	final static byte [] keyTemplate = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xA2, (byte) 0xA2, (byte) 0xA2, 0x00, (byte) 0xFF};
	final static byte [] lockTemplate = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xA2, (byte) 0xA1, (byte) 0xA2, (byte) 0xFF};
	final static byte [] fileTemplate = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0xFF};
	final static byte [] dataTemplate = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xA2, (byte) 0xFF, (byte) 0xA2, (byte) 0xFF};
	final static byte [] unlockTemplate = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xA1, (byte) 0xFF, (byte) 0xA1, (byte) 0xFF};
	final static byte [] resetTemplate = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xA2, (byte) 0xFF, 0x00, (byte) 0xFF};
	private byte [] appAid = null;
	private final SecureCardSession channel;
	private RecordTable records = null;
	private CryptoSession session = null;
	private String appName = null;

	/**
	 * Инициализация приложения безопасности
	 * @param aid идентификатор приложения
	 */
	public TokenApplication(IntegraDeviceContext2 context, byte [] aid) {
		// Only 16-byte AIDs pass, and the high nibble of the first byte must be A to F.
		if (aid.length != 16)
			throw new IllegalArgumentException("Bad aplication AID length.");
		switch (aid[0] & 0xF0) {
		case 0xA0:
		case 0xB0:
		case 0xC0:
		case 0xD0:
		case 0xE0:
		case 0xF0:
			// A clone, so later changes to the caller's array do not change which applet is
			// selected.
			appAid = aid.clone();
			channel = context.getApduChannel();
			// Runs before setPinSid, so the channel gets the sid read from the device, or -1 if
			// the check stopped earlier.
			state = checkApplication();
			channel.setPinSid(appSid);
			break;
		default:
			throw new IllegalArgumentException("Bad aplication AID type.");
		}
	}

	/**
	 * Текущее состояние приложения безопасности
	 * @return состояние
	 */
	public final int getState() {
		return state;
	}

	/**
	 * Создаёт объект хранилища для файла с заданным идентификатором.
	 * @param fid идентификатор файла
	 * @return объект хранилища для данного файла
	 */
	public final KeyStore openFile(byte [] fid) {
		return new KeyStore(this, fid);
	}

	final KeyStore openFileWith(byte [] id, byte [] password) {
		return new KeyStore(this, id, password);
	}

	/**
	 * Возвращает объект для управления файлом по номеру записи каталога.
	 * @param recordNumber номер записи каталога.
	 */
	public final KeyStore openRecord(int recordNumber) {
		return new KeyStore(this, recordNumber);
	}

	/**
	 * Удаляет файл и его запись из каталога.
	 * @param recordNumber номер записи каталога.
	 */
	public final void removeRecord(int recordNumber) {
		// The catalog lookup uses the fid {0, recordNumber}, not the record number, and remove
		// raises error 24 if no entry has that fid. The file is deleted before its entry.
		byte [] fid = {0, (byte)recordNumber};
		KeyStore file = openRecord(recordNumber);
		file.delete();
		getRecords().remove(fid);
	}

	final byte [] readRecord(int recordNumber) {
		KeyStore file = openRecord(recordNumber);
		return file.readData();
	}

	protected final SecureCardSession getDevice() {
		return channel;
	}

	/**
	 * Читает информацию, записанную при персонализации приложения в устройство.
	 * @return название приложения установленное при персонализации
	 */
	public final String getName() {
		// An all-0xFF record means no name was written and gives null, as does any device error.
		// Text is decoded as cp1251, trimmed and cut to 40 characters.
		String s;
		try {
			readNameRecord();
			byte [] name = channel.readRecord(0);
			byte [] blank = new byte[name.length];
			Arrays.fill(blank, (byte) -1);
			if (name[0] == -1 && Arrays.equals(name, blank))
				return null;
			try {
				s = new String(name, "cp1251").trim();
			} catch (UnsupportedEncodingException e) {
				s = new String(name).trim();
			}
			if (s.length() > 40)
				s = s.substring(0, 40);
			return s;
		} catch (IntegraException2 e) {};
		return null;
	}

	/**
	 * Изменяет название приложения.
	 * @param name новое название
	 */
	public final void setName(String name) {
		// The record size is tag 0x80 inside tag 0x62 of the name file's select response, read as
		// a signed big-endian number, so 0x40 gives 64 and 0x80 gives -128; below 40 raises error
		// 22. With size 64 and a 50-byte name, bytes 0–39 hold the name and the other 24 are zero.
		byte [] v = readNameRecord();
		byte [] record;
		byte [] max = DirectoryEntry.findTlv(DirectoryEntry.findTlv(v, (byte) 0x62), (byte) 0x80);
		int i = new BigInteger(max).intValue();
		if (i < 40)
			throw new IntegraException2(22);
		record = new byte[i];
		i = Utils.getBytesFromString(name).length;
		if (i > 40)
			i = 40;
		System.arraycopy(Utils.getBytesFromString(name), 0, record, 0, i);
		channel.updateRecord(0, record);
	}

	/**
	 * Возвращает внутренний идентификатор приложения в тонком устройстве.
	 * @return внутренний идентификатор приложения в тонком устройстве
	 */
	public final byte getAppSid() {
		checkState();
		return appSid;
	}

	/**
	 * Only STATE_NONE passes; STATE_SELECTED raises 25, STATE_NOT_INTEGRA 26 and any other value
	 * 65535.
	 */
	private void checkState() {
		switch (state) {
		case STATE_NONE:
			break;
		case STATE_SELECTED:
			throw new IntegraException2(25);
		case STATE_NOT_INTEGRA:
			throw new IntegraException2(26);
		default:
			throw new IntegraException2(65535);
		}
	}

	/**
	 * The checks run in a fixed order, and the first mismatch returns STATE_NOT_INTEGRA, as does
	 * any device error reaching the outer catch. A null select response gives STATE_SELECTED, the
	 * not-personalized state. sessionKey is set from tag 0x83 before any check, so it is kept even
	 * when the structure is rejected.
	 */
	private int checkApplication() {
		try {
			byte [] response = channel.selectApplet(appAid);
			if (response == null)
				return STATE_SELECTED;
			byte [] fcp = DirectoryEntry.findTlv(response, (byte) 0x62);
			sessionKey = DirectoryEntry.findTlv(fcp, (byte) 0x83);
			byte [] _appId = DirectoryEntry.findTlv(fcp, (byte) 0x86);
			// findTlv returns an empty array, never null, for a missing tag, so the length check
			// is what rejects it.
			if (_appId == null || _appId.length != 8)
				return STATE_NOT_INTEGRA;
			_appId[3] = 0;
			// The fourth byte was zeroed just above, so the device may hold any value there and
			// still match appIdPattern. A missing or shorter value is reported as not matching
			// before that write.
			if (_appId.length != 8 || !Arrays.equals(_appId, appIdPattern))
				return STATE_NOT_INTEGRA;
			byte [] _typeId = DirectoryEntry.findTlv(fcp, (byte) 0x8A);
			if (!Arrays.equals(_typeId, typeMarker))
				return STATE_NOT_INTEGRA;
			// Each counter read must echo its tag in the first byte. Device code 27267 from either
			// read skips the rest of this step, and any other device error rejects the applet.
			try {
				byte [] counter = channel.readCounter((byte) 0xA2);
				if (counter[0] != (byte) 0xA2)
					return STATE_NOT_INTEGRA;
				counter = channel.readCounter((byte) 0xA0);
				if (counter[0] != (byte) 0xA0)
					return STATE_NOT_INTEGRA;
			} catch (IntegraException2 e) {
				if (e.getDeviceCode() != 27267)
					return STATE_NOT_INTEGRA;
			};
			// The main file needs type 0x51 and kind typeMarker. Its 0xA5 security block must hold
			// 0x80 = 0, 0x81 = 1 or 2, a one-byte 0x82 (the sid), 0x84 = {0,0}, 0x85 = {0} and
			// 0x86 = {1}. Its own 0x86 must equal keyFileMask.
			response = channel.selectFileByName(mainFileId);
			if (response == null)
				return STATE_NOT_INTEGRA;
			fcp = DirectoryEntry.findTlv(response, (byte) 0x62);
			byte [] fileType = DirectoryEntry.findTlv(fcp, (byte) 0x82);
			if (!Arrays.equals(fileType, versionMarker))
				return STATE_NOT_INTEGRA;
			byte [] kind = DirectoryEntry.findTlv(fcp, (byte) 0x8A);
			if (!Arrays.equals(kind, typeMarker))
				return STATE_NOT_INTEGRA;
			byte [] security = DirectoryEntry.findTlv(fcp, (byte) 0xA5);
			byte [] attr = DirectoryEntry.findTlv(security, (byte) 0x80);
			if (!Arrays.equals(attr, zeroMarker))
				return STATE_NOT_INTEGRA;
			attr = DirectoryEntry.findTlv(security, (byte) 0x81);
			if (!Arrays.equals(attr, oneMarker) && !Arrays.equals(attr, twoMarker))
				return STATE_NOT_INTEGRA;
			attr = DirectoryEntry.findTlv(security, (byte) 0x82);
			if (attr == null || attr.length != 1)
				return STATE_NOT_INTEGRA;
			// Assigned before the remaining checks, so a rejected applet may still leave a sid
			// here.
			appSid = attr[0];
			byte [] access = DirectoryEntry.findTlv(fcp, (byte) 0x86);
			if (!Arrays.equals(access, keyFileMask))
				return STATE_NOT_INTEGRA;
			attr = DirectoryEntry.findTlv(security, (byte) 0x84);
			if (!Arrays.equals(attr, zeroPair))
				return STATE_NOT_INTEGRA;
			attr = DirectoryEntry.findTlv(security, (byte) 0x85);
			if (!Arrays.equals(attr, zeroByte))
				return STATE_NOT_INTEGRA;
			attr = DirectoryEntry.findTlv(security, (byte) 0x86);
			if (!Arrays.equals(attr, oneByte))
				return STATE_NOT_INTEGRA;
			// getRecords creates the RecordTable now, fixing its path to the session key read
			// above.
			if (!getRecords().matchesHeader(pinMask))
				return STATE_NOT_INTEGRA;
			// The list file needs type 0x78, kind typeMarker and access bytes equal to recordMask.
			response = channel.selectFileByName(listFileId);
			if (response == null)
				return STATE_NOT_INTEGRA;
			fcp = DirectoryEntry.findTlv(response, (byte) 0x62);
			fileType = DirectoryEntry.findTlv(fcp, (byte) 0x82);
			if (!Arrays.equals(fileType, TokenApplication.stateMarker))
				return STATE_NOT_INTEGRA;
			kind = DirectoryEntry.findTlv(fcp, (byte) 0x8A);
			if (!Arrays.equals(kind, TokenApplication.typeMarker))
				return STATE_NOT_INTEGRA;
			security = DirectoryEntry.findTlv(fcp, (byte) 0x86);
			if (!Arrays.equals(security, recordMask))
				return STATE_NOT_INTEGRA;
			return STATE_NONE;
		} catch (IntegraException2 e) {}
		return STATE_NOT_INTEGRA;
	}

	/**
	 * Выполняет персонализацию приложения безопасности на устройстве.
	 * В качестве названия приложения используются первые 40 байт, которые с нулями дополняются до 64 байт.
	 *  
	 * @param name наименование приложения безопасности
	 * @param password пароль администратора
	 */
	public final void personalize(String name, byte [] password) {
		// The exclusive lock is released in finally only if it was granted, and the channel always
		// returns to basic. Any device error is rethrown as a new IntegraException2 with the same
		// device code.
		byte [] keyData;
		channel.openChannel();
		boolean cardLocked = SecureCardSession.acquireExclusive(channel.getChannel());
		try {
			// The lowest sid from 1 to 30 whose select fails with code 27266.
			appSid = findFreeSid();
			if (appAid == null)
				throw new IntegraException2(22);
			if (password == null)
				throw new DeviceException(200);
			// Computed as in login, so a later login with the same password presents an equal
			// digest.
			keyData = DirectoryEntry.digest(password);
			selectApplication();
			// Probes {0,1}, {0,2}, ... until an id is absent; that two-byte id becomes the session
			// key and path prefix of every application file.
			sessionKey = allocateFid(new byte[] {0, 1});
			if (sessionKey == null)
				throw new IntegraException2(18);
			channel.selectMasterFile();
			channel.storeKeyAndSignature(sessionKey, appAid, appIdPattern);
			channel.selectApplet(appAid);
			// Both counters get {1, appSid}; checkApplication later reads them back by tag.
			channel.putData((byte) 0xA0, new byte[] {1, appSid});
			channel.putData((byte) 0xA2, new byte[] {1, appSid});
			getRecords().encodeTo(pinMask);
			channel.terminateCard();
			channel.putEncryptionKey(64, 1, nameFileId, adminKeyMask);
			// 64 bytes with at most 40 name bytes at the start, so a 10-byte name leaves bytes
			// 10–63 zero.
			byte [] nameRecord = new byte[64];
			int len = Utils.getBytesFromString(name).length;
			if (len > 40)
				len = 40;
			System.arraycopy(Utils.getBytesFromString(name), 0, nameRecord, 0, len);
			channel.appendRecord(nameRecord);
			channel.terminateCard();
			channel.storePrivateKey(listFileId, recordMask);
			channel.terminateCard();
			channel.storeEcKey(mainFileId, keyFileMask, new byte[] {0}, new byte[] {appSid}, 0x0F, new byte[] {1});
			channel.terminateCard();
			// The digest is stored under appSid, the same record setPassword later overwrites.
			channel.writeRecord(appSid, keyData);
			channel.selectApplet(appAid);
			channel.terminateCard();
			channel.setPinSid(appSid);
			// Set only after every step above has succeeded.
			state = TokenApplication.STATE_NONE;
		} catch (IntegraException2 e) {
			throw new IntegraException2(e.getDeviceCode());
		} finally {
			if (cardLocked)
				SecureCardSession.releaseExclusive(channel.getChannel());
			channel.returnToBasicChannel();
		}
	}

	final void openSession(byte [] pmk, byte [] pinkey) {
		session = new CryptoSession(this, pmk, pinkey);
	}

	/**
	 * Does nothing when no session is open.
	 */
	final void closeSession() {
		if (session != null) {
			session.close();
			session = null;
		}
	}

	final byte [] getSessionKey() {
		return sessionKey;
	}

	/**
	 * Marks the application not personalized after selecting the applet and deleting the selected
	 * file. Device code 27266 from either call returns with state unchanged; other errors
	 * propagate.
	 */
	final void selectApplication() {
		try {
			channel.selectApplet(appAid);
			channel.deleteFile();
			state = TokenApplication.STATE_SELECTED;
		} catch (IntegraException2 e) {
			if (e.getDeviceCode() == 27266)
				return;
			throw e;
		}
	}

	final void release() {
		if (channel != null)
			channel.deactivateApplet();
		channel.returnToBasicChannel();
	}

	/**
	 * Requires STATE_NONE and opens a secure channel with the password digest. On any device error
	 * the channel first returns to basic. Code 27016 becomes DeviceException 202 carrying the
	 * tries left from verifyPin, or 208 when none are left; code 27010 becomes 208 only when
	 * verifyPin reports zero.
	 */
	final void login(byte [] password) {
		try {
			if (password == null)
				throw new DeviceException(200);
			checkState();
			channel.openChannel();
			byte [] passwordDigest = DirectoryEntry.digest(password);
			channel.openSecureChannel(appSid, passwordDigest);
		} catch (IntegraException2 e) {
			channel.returnToBasicChannel();
			if (e.getDeviceCode() == 27016) {
				int triesLeft;
				if ((triesLeft = channel.verifyPin(appSid)) > 0)
					throw new DeviceException(202, triesLeft);
				throw new DeviceException(208);
			}
			if (e.getDeviceCode() == 27010 && channel.verifyPin(appSid) == 0) {
				throw new DeviceException(208);
			}
			throw e;
		}
	}

	/**
	 * Overwrites the digest that personalize stored, so the next login must present the new
	 * password.
	 */
	final void setPassword(byte [] password) {
		byte [] passwordDigest = DirectoryEntry.digest(password);
		channel.writeRecord(appSid, passwordDigest);
	}

	/**
	 * Path session key + {0,4} selects the name file; without a session key error 25 is raised.
	 */
	private byte [] readNameRecord() {
		if (sessionKey != null)
			return channel.selectParentFile(DirectoryEntry.concat(new byte[][] {sessionKey, nameFileId}));
		else
			throw new IntegraException2(25);
	}

	final void resetFile() {
		if (sessionKey != null)
			channel.selectParentFile(DirectoryEntry.concat(new byte[][] {sessionKey, listFileId}));
		else
			throw new IntegraException2(25);
	}

	/**
	 * Only builds the list file path; nothing is sent to the device.
	 */
	final byte [] readFile() {
		if (sessionKey != null)
			return DirectoryEntry.concat(new byte[][] {sessionKey, listFileId});
		else
			throw new IntegraException2(25);
	}
	
	/**
	 * One table per application, created on first use, whose path uses the session key held at
	 * that moment.
	 */
	final RecordTable getRecords() {
		if (records == null)
			records = new RecordTable(this);
		return records;
	}
	
	/**
	 * A sid whose select succeeds or fails with another code is skipped; if none of 1 to 30
	 * qualifies, error 17 is raised.
	 */
	private byte findFreeSid() {
		byte n = 1;
		while (n <= 0x1E) {
			try {
				channel.selectFileByType(n);
			} catch (IntegraException2 e) {
				if (e.getDeviceCode() == 27266)
					return n;
			}
			n++;
		}
		throw new IntegraException2(17);
	}

	/**
	 * Ищет в каталоге списка идентификатор файла, который не существует или не занят записью каталога.
	 * Найденный незанятый файл удаляется.
	 */
	protected final synchronized byte[] allocateId() {
		// Gathers the fid byte of every catalog entry, then probes list-file children {0,1} to
		// {0,54}. The first absent id (code 27266) is returned; an existing id in no entry is
		// deleted and returned; other device errors give null. With entries for 1 and 2 and files
		// 1–3 present, file 3 is deleted and {0,3} returned.
		int i, j;
		byte[] path = DirectoryEntry.concat(sessionKey, listFileId, new byte[] {0, 0});
		Iterator iterator;
		byte[] idList = null;
		if ((iterator = getRecords().iterator()) != null) {
			i = 0;
			idList = new byte[getRecords().count()];
			while (iterator.hasNext())
				idList[i++] = DirectoryEntry.class.cast(iterator.next()).getFid()[1];
		} else
			idList = new byte[0];
		i = 1;
		while (i <= 54) {
			path[5] = (byte) i;
			try {
				channel.selectParentFile(path);
				j = 0;
				while (j < idList.length)
					if (idList[j] == path[5])
						break;
					else
						j++;
				if (j == idList.length) {
					channel.deleteFile();
					break;
				}
			} catch (IntegraException2 e) {
				if (e.getDeviceCode() == 27266)
					break;
				else
					return null;
			}
			i++;
		}
		// The loop runs past 54 only when all 54 ids exist and are listed. Then no id is free
		// and null is returned.
		if (i > 54)
			return null;
		// path ends with {0, i}, the id found above.
		return Arrays.copyOfRange(path, path.length - 2, path.length);
	}

	final CryptoSession getSession() {
		return session;
	}

	/**
	 * Increments the last byte of the caller's array in place until a select fails with code
	 * 27266, then returns that array's last two bytes; any other device error gives null.
	 */
	private synchronized byte[] allocateFid(byte[] fid) {
		int i = 1;
		while (i <= 54) {
			try {
				channel.selectParentFile(fid);
			} catch (IntegraException2 e) {
				if (e.getDeviceCode() == 27266)
					break;
				else
					return null;
			}
			fid[fid.length - 1]++;
			i++;
		}
		if (i == 54)
			return null;
		return Arrays.copyOfRange(fid, fid.length - 2, fid.length);
	}

	/**
	 * Приложение безопасности прошло проверку и готово к работе
	 */
	private static final int STATE_NONE = 0;
	/**
	 * Приложение безопасности не персонализировано
	 */
	private static final int STATE_SELECTED = 1;
	/**
	 * Приложение безопасности не прошло проверку структуры
	 */
	private static final int STATE_NOT_INTEGRA = 2;
}
