package com.melrinia.security.scard;

import com.melrinia.security.core.SBox;
import com.melrinia.security.core.HashEngine;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RutokenECP extends MultiSoftToolkit {

	protected static final char[] defaultPin = "111111".toCharArray();

	private int chunkSize = 127;

	RutokenECP(CardSession tokenCard) {
		this.channel = tokenCard;
		chipTypeDecoder = CardAdapter.createAdapter(tokenCard);
		cardReader = new HashEngine(SBox.sBox1);
		byte[] initialIv = new byte[32];
		cardReader.init(initialIv);
		authRequired = true;
		initialized = isUserLocked();
		initFileSlots();
	}

	/*
	 * Protocol commands
	 */

	/**
	 * Specifies the user's password to the token. Exclusively locks CardSession.
	 * Marks the specified key as used in the internal Toolkit structure.
	 * 
	 * @param keyIndex
	 *            - index of the key to be used.
	 * @param keyPin
	 *            the key pin.
	 * @throws SmartCardException
	 */
	@Override
	public void selectKey(int keyIndex, char[] keyPin) {
		try {
			readTokenContents(getUserPin());
			writeKeyPin(channel, keyIndex, keyPin);
			fileSlots.set(keyIndex, keyPin.clone());
		}
		finally {
			clearTokenContents();
		}
	}

	/**
	 * Sets a new user password to the Token. Exclusively locks CardSession.
	 * The method does not update the pin cache.
	 * 
	 * @param newPin
	 *            - new user password.
	 * @throws SmartCardException
	 */
	@Override
	public void changeUserPin(char[] newPin) {
		try {
			readTokenContents(getUserPin());
			byte[] newPinEncoded = encodePin(newPin);
			byte[] data = new byte[6 + newPinEncoded.length];
			byte[] header = new byte[] {
					(byte) 0x80,
					(byte) 0x02, 
					(byte) 0x00,
					(byte) newPinEncoded.length,
					(byte) 0xA5,
					(byte) newPinEncoded.length
				};
			System.arraycopy(header, 0, data, 0, header.length);
			System.arraycopy(newPinEncoded, 0, data, header.length, newPinEncoded.length);
			channel.transmit(new CommandAPDU2(0x00, 0x24, 0x01, 0x02, data));
		}
		finally {
			clearTokenContents();
		}
	}

	/**
	 * Sets the pin of the specified key. Exclusively locks the
	 * CardSession.
	 * 
	 * @param keyIndex
	 *            index of the key slot.
	 * @param newPin
	 *            a new pin.
	 * @throws SmartCardException
	 */
	@Override
	public void changeKeyPass(int keyIndex, char[] newPin) {
		try {
			readTokenContents(getUserPin());
			char[] oldPin = getKeyPin(keyIndex);
			writeKeyPin(channel, (byte) keyIndex, oldPin);
			readRetryCounter(channel, new byte[] {}, false);
			byte[] newPinEncoded = encodePin(newPin);
			byte[] data = new byte[6 + newPinEncoded.length];
			byte[] header = new byte[] {
					(byte) 0x80,
					(byte) 0x02, 
					(byte) 0x00,
					(byte) newPinEncoded.length,
					(byte) 0xA5,
					(byte) newPinEncoded.length
				};
			System.arraycopy(header, 0, data, 0, header.length);
			System.arraycopy(newPinEncoded, 0, data, header.length, newPinEncoded.length);
			channel.transmit(new CommandAPDU2(0x00, 0x24, 0x01, 0x00, data));
			fileSlots.set(keyIndex, newPin.clone());
		}
		finally {
			clearTokenContents();
		}
	}

	/**
	 * Generates a new key pair in the specified slot protected by the default
	 * pin. The method returns the public key. Exclusively locks CardSession.
	 * 
	 * @param keyIndex index of the key slot.
	 * @param containerName ignored
	 * @param keyPairParams ignored
	 * @return public key.
	 * @throws SmartCardException
	 */
	@Override
	public byte[] generateKeyPair(int keyIndex, String containerName, byte[] keyPairParams) {
		byte[] response;
		try {
			readTokenContents(getUserPin());
			byte[] data = new byte[] {};
			createFile(channel, data);
			char[] newPin = defaultPin;
			byte[] newPinEncoded = encodePin(newPin);
			data = new byte[6 + newPinEncoded.length];
			byte[] header = new byte[] {
					(byte) 0x80,
					(byte) 0x02, 
					(byte) 0x00,
					(byte) newPinEncoded.length,
					(byte) 0xA5,
					(byte) newPinEncoded.length};
			System.arraycopy(header, 0, data, 0, header.length);
			System.arraycopy(newPinEncoded, 0, data, header.length, newPinEncoded.length);
			channel.transmit(new CommandAPDU2(0x00, 0x24, 0x01, 0x00, data));
			fileSlots.set(keyIndex, newPin.clone());
			writeKeyPin(channel, keyIndex, newPin);
			data = new byte[] {};
			createFile(channel, data);
			data = new byte[] {};
			createFile(channel, data);
			ResponseApdu apdu = channel.transmit(new CommandAPDU2(0x00, 0x46, 0x80, keyIndex, 0x40));
			response = apdu.getData();
			swapByteOrder(response, 0, response, 0, 32, 32);
			swapByteOrder(response, 32, response, 32, 32, 32);
		}
		finally {
			clearTokenContents();
		}
		return response;
	}

	/**
	 * Signs the specified data with the selected key. Installs the pin and
	 * CryptoPro parameters.
	 * 
	 * @param keyIndex index of the key slot.
	 * @param data the data to be signed.
	 * @return the signed data.
	 * @throws SmartCardException
	 */
	@Override
	public byte[] sign(int keyIndex, byte[] data) {
		try {
			readTokenContents(getUserPin());
			char[] pin = getKeyPin(keyIndex);
			writeKeyPin(channel, keyIndex, pin);
			byte[] emptyData = new byte[] {};
			CommandAPDU2 init = new CommandAPDU2(0, 0x22, 0xF4, 0x00);
			channel.transmit(init);
			init = new CommandAPDU2(0x00, 0x22, 0x41, 0xB6, emptyData);
			channel.transmit(init);
			CommandAPDU2 sign = new CommandAPDU2(0x00, 0x2A, 0x9E, 0x9A, data, 0x40);
			ResponseApdu answer = channel.transmit(sign);
			return answer.getData();
		}
		finally {
			clearTokenContents();
		}
	}

	@Override
	public byte[] digest(byte[] data) {
		byte[] digest = null;
		byte[] initializeDigestData = new byte[] {
				(byte) 0x87, 0x20, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, (byte) 0x8b, 0x01, (byte) 0xa0 };
		CommandAPDU2 init = new CommandAPDU2(0x00, 0x22, 0x41, 0xAA,
				initializeDigestData);
		channel.transmit(init);
		for (int i = 0; i < data.length; i += chunkSize) {
			int dataLen = data.length - i < chunkSize ? data.length - i : chunkSize;
			byte[] dataPart = new byte[dataLen];
			System.arraycopy(data, i, dataPart, 0, dataLen);
			CommandAPDU2 digestAPDU = new CommandAPDU2(i + dataLen < data.length ? 0x10 : 0x00,
					0x2A, 0x90, 0x80,
					dataPart,
					i + dataLen < data.length ? 0x00 : 0x20);
			ResponseApdu answer = channel.transmit(digestAPDU);
			digest = answer.getData();
		}
		return digest;
	}
	
	@Override
	public byte[] digest2012(int keyIndex, InputStream data) {
		throw new SmartCardException("0000");
	}

	/**
	 * Returns the public key. Installs the pin. Exclusively locks CardSession.
	 * 
	 * @param keyIndex index of the key slot.
	 * @return a public key to be present in a certificate.
	 * @throws SmartCardException
	 */
	@Override
	public byte[] getPublicKey(int keyIndex) {
		byte[] response;
		try {
			readTokenContents(getUserPin());
			char[] pin = getKeyPin(keyIndex);
			writeKeyPin(channel, keyIndex, pin);
			CommandAPDU2 request = new CommandAPDU2(0x00, 0x46, 0x81, keyIndex, 0x40);
			ResponseApdu apdu = channel.transmit(request);
			response = apdu.getData();
			swapByteOrder(response, 0, response, 0, 32, 32);
			swapByteOrder(response, 32, response, 32, 32, 32);
		}
		finally {
			clearTokenContents();
		}
		return response;
	}

	/**
	 * The method deletes a key slot with the specified index. Installs the pin
	 * and erases the corresponding files. Exclusively locks CardSession.
	 * 
	 * @param keyIndex index of the key slot which needs to be erased.
	 */
	@Override
	public void deleteKey(int keyIndex) {
		try {
			readTokenContents(getUserPin());
			char[] pin = getKeyPin(keyIndex);
			writeKeyPin(channel, keyIndex, pin);
			byte[] data = new byte[] {};
			CommandAPDU2 request = new CommandAPDU2(0x00, 0xA4, 0x08, 0x04, data);
			channel.transmit(request);
			deleteFileById(channel, (byte)keyIndex);
			data = new byte[] {};
			request = new CommandAPDU2(0x00, 0xA4, 0x08, 0x04, data);
			channel.transmit(request);
			deleteFileById(channel, (byte)keyIndex);
			request = new CommandAPDU2(0x00, 0xA4, 0x08, 0x04, masterFileId);
			channel.transmit(request);
			if (readRetryCounter(channel, new byte[] { masterFileId[0], masterFileId[1], (byte)0xc0, (byte)keyIndex }, true) != -1) {
				deleteFile(channel, new byte[] {(byte)0xc0, (byte)keyIndex});
			}
			data = new byte[] {};
			request = new CommandAPDU2(0x00, 0xA4, 0x08, 0x04, data);
			channel.transmit(request);
			deleteFileById(channel, (byte)keyIndex);
		}
		finally {
			clearTokenContents();
		}
	}

	/**
	 * Writes passed information to the key information file of the key slot.
	 * Exclusively locks CardSession.
	 * 
	 * @param keyIndex id of the key slot.
	 * @param data keyfile contents.
	 */
	@Override
	public void writeKeyInfoFile(int keyIndex, byte[] data) {
		try {
			readTokenContents(getUserPin());
			writeKeyFile(channel, new byte[] { (byte) 0xc0, (byte) keyIndex }, data);
			keysLocalInfo = readKeyFilesInfo(channel);
		}
		finally {
			clearTokenContents();
		}
	}

	/**
	 * Writes keys information to the Token. Exclusively locks CardSession.
	 * 
	 * @param globalInfoFile ignored.
	 * @param keyFileRecord ignored.
	 * @param keyFiles the list with keyfiles ids and keyfiles.
	 */
	@Override
	public void writeKeysInfo(byte[] globalInfoFile, byte[] keyFileRecord, List keyFiles) {
		try {
			readTokenContents(getUserPin());
			writeAllKeyFiles(globalInfoFile, keyFileRecord, keyFiles);
		}
		finally {
			clearTokenContents();
		}
	}

	protected void writeAllKeyFiles(byte[] globalInfoFile, byte[] keyFileRecord, List keyFiles) {
		for (int i = 0; i < keyFiles.size(); i++) {
			byte[] keyFileRecordWithId = (byte[]) keyFiles.get(i);
			byte[] keyFileRecordNoId = new byte[keyFileRecordWithId.length - 1];
			System.arraycopy(keyFileRecordWithId, 1, keyFileRecordNoId, 0,
					keyFileRecordNoId.length);
			if (keyFileRecordWithId[0] != 0) {
				writeKeyFile(channel, new byte[] { (byte) 0xc0, keyFileRecordWithId[0] },
						keyFileRecordNoId);
			}
		}
		keysLocalInfo = null;
		parseTokenContents();
	}

	/**
	 * Does nothing for this token.
	 */
	@Override
	public void initToken() {
		// currently noop
	}

	/**
	 * The method returns true if a user pin is required and has not been
	 * entered yet, false otherwise.
	 * 
	 * @return true if the user pin is still to be entered.
	 */
	@Override
	public boolean isUserPinSet() {
		if (!authRequired) {
			return false;
		}
		if (getUserPin() != null) {
			return false;
		}
		else {
			return true;
		}
	}

	@Override
	public boolean isKeySelected(int keyIndex) {
		if (fileSlots.get(keyIndex) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Reads data object 0x0183 of the token and checks its first byte.
	 * 
	 * @return true if the first byte of the data object is 0x19.
	 * @throws SmartCardException
	 */
	@Override
	protected boolean isUserLocked() {
		ResponseApdu apdu = channel.transmit(new CommandAPDU2(0, 0xCA, 0x01, 0x83, 0x04));
		if (apdu.getData()[0] == 0x19) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	List readKeyFilesInfo(CardSession channel) {
		List result = new ArrayList();
		if (readRetryCounter(this.channel, masterFileId, true) == -1) {
			return result;
		}
		CommandAPDU2 command = new CommandAPDU2(0x00, 0xA4, 0x00, 0x04, 0x30);
		ResponseApdu apdu = channel.transmit(command, 0x6A82);
		while (apdu.getSw() == 0x9000) {
			byte[] fcd = apdu.getData();
			byte[] tlv = MultiSoftToolkit.findTlvValue(0x83, fcd, 2);
			if (tlv[0] == (byte) 0xC0) {
				// read contents
				byte[] sizeTlv = MultiSoftToolkit.findTlvValue(0x80, fcd, 2);
				int len = sizeTlv[1];
				byte[] data = readFileData(channel, len);
				byte[] keyRecord = new byte[data.length + 1];
				keyRecord[0] = tlv[1];
				System.arraycopy(data, 0, keyRecord, 1, data.length);
				result.add(keyRecord);
			}
			// select the next file
			command = new CommandAPDU2(0x00, 0xA4, 0x00, 0x02, tlv, 0x30);
			apdu = channel.transmit(command, 0x6A82);
		}
		return result;
	}

	@Override
	protected void readTokenContents(char[] pin) {
		channel.connect();
		if (!channel.isInTransaction()) {
			channel.beginTransaction();
		}
		if (authRequired) { // checks pin
			fileSlots.set(127, null);
			channel.transmit(new CommandAPDU2(0x80, 0x40, 0x00, 0x00));
			writeKeyPin(channel, 2, pin);
			fileSlots.set(127, pin.clone());
		}
	}

	@Override
	protected void clearTokenContents() {
		channel.transmit(new CommandAPDU2(0x80, 0x40, 0x00, 0x00));
		if (channel.isInTransaction()) {
			channel.endTransaction();
		}
		channel.disconnect();
	}

	@Override
	protected void writeTokenInfo(byte[] basicInfoFile) {
		// nothing to write for this token
	}

	@Override
	protected void parseTokenContents() {
		try {
			globalInfoFile = "<Keystore Version=\"2.013\"/>".getBytes("UTF-8");
			secondGlobalInfoFile = globalInfoFile;
		}
		catch (UnsupportedEncodingException e) {}
		if (keysLocalInfo == null) {
			keysLocalInfo = readKeyFilesInfo(channel);
		}
	}

	@Override
	public List getKeyFilesInfo(boolean useCache) {
		try {
			readTokenContents(getUserPin());
			if (useCache && keysLocalInfo != null) {
				return keysLocalInfo;
			}
			return readKeyFilesInfo(channel);
		}
		finally {
			clearTokenContents();
		}
	}

	@Override
	public byte getKeyParamId(String paramName) {
		if ("id-GostR3410-2001-CryptoPro-B-ParamSet".equals(paramName)) {
			return 0x30;
		}
		if ("id-GostR3410-2001-CryptoPro-A-ParamSet".equals(paramName)) {
			return 0x20;
		}
		if ("id-GostR3410-2001-CryptoPro-C-ParamSet".equals(paramName)) {
			return 0x40;
		}
		if ("id-GostR3410-2001-TestParamSet".equals(paramName)) {
			return 0x10;
		}
		throw new IllegalArgumentException("unknown params: " + paramName);
	}

	@Override
	public String getKeyParamName(byte paramId) {
		if (paramId == 0x30) {
			return "id-GostR3410-2001-CryptoPro-B-ParamSet";
		}
		if (paramId == 0x20) {
			return "id-GostR3410-2001-CryptoPro-A-ParamSet";
		}
		if (paramId == 0x40) {
			return "id-GostR3410-2001-CryptoPro-C-ParamSet";
		}
		if (paramId == 0x10) {
			return "id-GostR3410-2001-TestParamSet";
		}
		throw new IllegalArgumentException("unknown params: " + paramId);
	}

	private static final byte[] masterFileId = new byte[] { (byte) 0xD0, (byte) 0x01 };

	protected char[] getUserPin() {
		return (char[]) fileSlots.get(127);
	}

	protected char[] getKeyPin(int keyIndex) {
		return (char[]) fileSlots.get(keyIndex);
	}

	@Override
	protected int getKeyCount() {
		List indices = new ArrayList();
		CardSession channel = this.channel;
		readRetryCounter(channel, new byte[] {}, false);
		CommandAPDU2 command = new CommandAPDU2(0x00, 0xA4, 0x00, 0x04, 0x30);
		ResponseApdu apdu = channel.transmit(command, 0x6A82);
		while (apdu.getSw() == 0x9000) {
			byte[] fcd = apdu.getData();
			byte[] tlv = MultiSoftToolkit.findTlvValue(0x83, fcd, 2);
			int keyIndex = (tlv[0] & 0xff00) | tlv[1];
			indices.add(keyIndex);
			command = new CommandAPDU2(0x00, 0xA4, 0x00, 0x02, tlv, 0x30);
			apdu = channel.transmit(command, 0x6A82);
		}
		Integer[] indicesArr = (Integer[])indices.toArray(new Integer[indices.size()]);
		Arrays.sort(indicesArr);
		// first free slot index starting from 3
		int result = 3;
		for (int i = 0; i < indicesArr.length; i++) {
			if (indicesArr[i] <= result) {
				if (result == indicesArr[i]) {
					result++;
				}
			}
			else {
				break;
			}
		}
		if (result > maxKeySlots) {
			throw new IllegalStateException("keystore filling");
		}
		return result;
	}

	// key slots above 2 are addressed with bit 0x80 set
	private void writeKeyPin(CardSession channel, int keyIndex, char[] keyPin) {
		byte index = keyIndex > 2 ? (byte) (keyIndex | (byte) 0x80) : (byte) keyIndex;
		ResponseApdu response = channel.transmit(new CommandAPDU2(0x00, 0x20, 0x00, index,
				encodePin(keyPin)), 0x6300);
		if (response.getSw() == 0x6300) {
			channel.transmit(new CommandAPDU2(0, 32, 0, index));
		}
	}

	int maxKeySlots = 31;
	static boolean isKeystoreEmpty(CardSession channel) {
		ResponseApdu apdu = channel.transmit(new CommandAPDU2(0x80, 0x7E, 0x00, 0x00, 0x04));
		boolean second;
		ResponseApdu secondApdu = channel.transmit(new CommandAPDU2(0x80, 0x7E, 0x11, 0x00, 0x04));
		second = secondApdu.getSw() == 0x9000
				&& secondApdu.getData()[0] == 0
				&& secondApdu.getData()[1] == 0
				&& secondApdu.getData()[2] == 0
				&& secondApdu.getData()[3] == 0;
		return apdu.getSw() == 0x9000 && second;
	}

	private static void writeKeyFile(CardSession channel, byte[] fileId,
			byte[] data) {
		if (readRetryCounter(channel, masterFileId, true) == -1) {
			CommandAPDU2 init = new CommandAPDU2(0, 0xA4, 0x00, 0x00, new byte[] {});
			channel.transmit(init);
			createFile(channel,
					new byte[] { 0x62, 0x1d, (byte) 0x80, (byte) 0x02, (byte) (0x00),
							(byte) (0x00), (byte) 0x82, (byte) 0x02, (byte) 0x38, (byte) 0x00,
							(byte) 0x83, (byte) 0x02, masterFileId[0], masterFileId[1],
							(byte) 0x86, (byte) 0x0F, 0x5B, (byte) 0x03, (byte) 0xFF, 0x00, 0x03,
							0x03, 0x00, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 });
		}
		if (readRetryCounter(channel, new byte[] { masterFileId[0], masterFileId[1], fileId[0], fileId[1] },
				true) != -1) {
			deleteFile(channel, fileId);
		}
		int fileLength = data.length;
		createFile(
				channel,
				new byte[] { 0x62, 0x1d, (byte) 0x80, (byte) 0x02,
						(byte) (fileLength / 256), (byte) (fileLength % 256),
						(byte) 0x82, (byte) 0x02, (byte) 0x01, (byte) 0x00,
						(byte) 0x83, (byte) 0x02, fileId[0], fileId[1],
						(byte) 0x86, (byte) 0x0F, 0x5B, (byte) 0x03, (byte) 0x03,
						0x00, 0x03, 0x03, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
						0x00 });
		writeFileData(channel, data);
	}
}
