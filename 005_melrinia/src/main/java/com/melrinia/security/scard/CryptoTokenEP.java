/*
 * Drives a token through a PKCS#11 wrapper, while key listings are read over the card channel with
 * APDUs. The constructor reads the token flags, which set authRequired and initialized.
 * generateKeyPair, deleteKey and sign each open a session and log in through readTokenContents,
 * check the per-key PIN where needed, call the wrapper, and close the session in
 * clearTokenContents from a finally block. handlePkcs11Error turns wrapper errors into
 * SmartCardException codes or a RuntimeException.
 */
package com.melrinia.security.scard;

import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class CryptoTokenEP extends JacartaGost {
	
	/**
	 * Passed to readKeyFile and writeKeyFile in place of keyFileTag to reach the two-byte key
	 * identifier kept for a key index.
	 */
	private static final byte[] KEY_ID_SUFFIX = {
		2, 1, 0, 0
		};

	protected PKCS11Wrapper pkcs11;
	
	CryptoTokenEP(CardSession channel, PKCS11Wrapper pkcs11) {
		super(channel);
		this.pkcs11 = pkcs11;
		// Besides giving its result, isUserLocked sets authRequired, which readTokenContents reads
		// later.
		this.initialized = isUserLocked(); 
	}

	@Override
	protected boolean isUserLocked() {

		// A call made during super(channel) would still see pkcs11 as null; it then returns false
		// and leaves authRequired unchanged.
		if (pkcs11 == null) {
			return false; 
		}
		
		pkcs11.checkLoaded();
		
		try {			
			CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo();		
			// Bit 8 of the flags sets authRequired, and bit 0x400 alone decides the result.
			authRequired = ((tokenInfo.flags & 8L) == 8L);
		
			if ((tokenInfo.flags & 0x400L) == 1024L) {
				return true;	
			}

			return false;
		
		} catch (PKCS11Exception e) {
			handlePkcs11Error(e);
		}		
		return false;
	}
	
	@Override
	protected void readTokenContents(char[] userPin) {
		pkcs11.checkLoaded();
		
		try {
			pkcs11.C_OpenSession(
				6L, 
				null, 
				null);
			
			if (authRequired) {
				// Slot 127 is cleared before login and holds a copy of the PIN only after C_Login
				// succeeds, so a rejected PIN leaves it null.
				fileSlots.set(127, null);
				pkcs11.C_Login(1L, userPin);
				fileSlots.set(127, userPin.clone());
			}
		
		} catch (PKCS11Exception e) {
			e.printStackTrace();
			// The close runs even when C_OpenSession itself failed. Its own error is dropped, so
			// the first error is the one reported.
			try {
				pkcs11.C_CloseSession();
			} catch (Exception ignored) {}
			handlePkcs11Error(e);
		}		
	}
		
	@Override
	protected void clearTokenContents() {
		pkcs11.checkSessionOpen();
		
		try {
			CK_SESSION_INFO info = pkcs11.C_GetSessionInfo();
			
			// Logs out only in session states 1 and 3, then closes the session in either case.
			if ((info.state == 1L) ||
				 (info.state == 3L)) {
				pkcs11.C_Logout();
			}
			
			pkcs11.C_CloseSession();
		
		} catch (PKCS11Exception e) {
			handlePkcs11Error(e);
		}
	}
	
	@Override
	public void changeUserPin(char[] newUserPin) {
		throw new SmartCardException("9500");
	}

	@Override
	final List readKeyFilesInfo(CardSession channel) {
		
		List keyFiles = new ArrayList();
		ResponseApdu rapdu = channel.transmit(
			new CommandAPDU2(-128, 17, 16, 0));
		
		if (rapdu.getSw() == 0x9000) {
			byte[] keyListBlob = rapdu.getData();
			short keyCount = MultiSoftToolkit.readShort(
				keyListBlob, 
				1);
			
			for (int i = 0; i < keyCount; i++) {
				
				// After a count at offset 1, entries are three bytes each from offset 3: a
				// two-byte key index, then a flag byte. E.g. entry 2 starts at 9 and has its flag
				// at 11; only flag 1 is read.
				short index = (short) (3 + i * 3);
				short keyIndex = MultiSoftToolkit.readShort(keyListBlob, index);
				
				if (keyListBlob[index + 2] == 1) {
					
					byte[] keyBlob = readKeyFile(
						keyIndex, 
						keyFileTag, 
						true);
					
					if (keyBlob != null) {
						keyFiles.add(keyBlob);
						
						// добавляем в файл ключа CKA_ID
						if (readKeyFile(keyIndex, KEY_ID_SUFFIX, true) == null) {
							byte[] keyId = new byte[2];
							MultiSoftToolkit.writeShort(keyId, (short) 0, keyIndex);
							writeKeyFile(keyIndex, KEY_ID_SUFFIX, keyId);
							
							System.out.println("Update CKA_ID: " 
								+ MultiSoftToolkit.bytesToHex(keyId) 
								+ ", keyId:" + keyIndex);
						}
						
						// The file at keyIndex + 1 receives keyIndex's value, so both indexes
						// carry the same identifier.
						if (readKeyFile(keyIndex + 1, KEY_ID_SUFFIX, true) == null) {
							byte[] keyId = new byte[2];
							MultiSoftToolkit.writeShort(keyId, (short) 0, keyIndex);
							writeKeyFile(keyIndex + 1, KEY_ID_SUFFIX, keyId);
							
							System.out.println("Update CKA_ID: " 
								+ MultiSoftToolkit.bytesToHex(keyId) 
								+ ", keyId:" + (keyIndex+1));
						}
					}
				}	
			}	
		}
		
		return keyFiles;
	}

	@Override
	public byte[] generateKeyPair(int keyIndex, String paramSetOid, byte[] publicKeySeed) {
		
		if ((publicKeySeed == null) || (publicKeySeed.length != 32)) {
			throw new SmartCardException("invalid seed: " + publicKeySeed);
		}
		
		try {		
			readTokenContents(getUserPin());
		
			byte[] keyIdBytes = new byte[2];
			MultiSoftToolkit.writeShort(keyIdBytes, (short) 0, (short) keyIndex);
		
			CK_ATTRIBUTE paramSetAttr = null;
			CK_ATTRIBUTE mdAlgAttr = null;
			
			// An unknown OID throws IllegalArgumentException after the session is open, and
			// finally still closes it; a null OID throws NullPointerException. The 2012-256 names
			// reuse the 2001 CryptoPro parameter attributes and differ only in the digest
			// attribute.
			switch (paramSetOid) {
				case "id-GostR3410-2001-CryptoPro-A-ParamSet":
					paramSetAttr = PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_A;
					mdAlgAttr = PKCS11Wrapper.GOST3411_1994_CRYPTOPRO_H;
					break;
				case "id-GostR3410-2001-CryptoPro-B-ParamSet":
					paramSetAttr = PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_B;
					mdAlgAttr = PKCS11Wrapper.GOST3411_1994_CRYPTOPRO_H;
					break;
				case "id-GostR3410-2001-CryptoPro-C-ParamSet":
					paramSetAttr = PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_C;
					mdAlgAttr = PKCS11Wrapper.GOST3411_1994_CRYPTOPRO_H;
					break;
				case "id-GostR3410-2012-256-CryptoPro-A-ParamSet":
					paramSetAttr = PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_A;
					mdAlgAttr = PKCS11Wrapper.GOST3411_2012_256_ALG;
					break;
				case "id-GostR3410-2012-256-CryptoPro-B-ParamSet":
					paramSetAttr = PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_B;
					mdAlgAttr = PKCS11Wrapper.GOST3411_2012_256_ALG;
					break;
				case "id-GostR3410-2012-256-CryptoPro-C-ParamSet":
					paramSetAttr = PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_C;
					mdAlgAttr = PKCS11Wrapper.GOST3411_2012_256_ALG;
					break;
				case "id-tc26-gost-3410-12-512-paramSetA":
					paramSetAttr = PKCS11Wrapper.GOST3410_2012_TC26_A;
					mdAlgAttr = PKCS11Wrapper.GOST3411_2012_512_ALG;
					break;
				case "id-tc26-gost-3410-12-512-paramSetB":
					paramSetAttr = PKCS11Wrapper.GOST3410_2012_TC26_B;
					mdAlgAttr = PKCS11Wrapper.GOST3411_2012_512_ALG;
					break;
				default:					
					throw new IllegalArgumentException("unknown params: " + paramSetOid);
			}

			// CKA_TOKEN, CKA_ID, CKA_CLASS = открытый ключ, CKA_VERIFY
			CK_ATTRIBUTE[] publicKeyTemplate = {
				new CK_ATTRIBUTE(1L, true),
				new CK_ATTRIBUTE(258L, keyIdBytes),
				new CK_ATTRIBUTE(0L, 2L),
				new CK_ATTRIBUTE(266L, true),
				paramSetAttr,
				mdAlgAttr
			};

			// CKA_TOKEN, CKA_ID, CKA_CLASS = закрытый ключ, CKA_PRIVATE, CKA_SIGN
			CK_ATTRIBUTE[] privateKeyTemplate = {
				new CK_ATTRIBUTE(1L, true),
				new CK_ATTRIBUTE(258L, keyIdBytes),
				new CK_ATTRIBUTE(0L, 3L),
				new CK_ATTRIBUTE(2L, true),
				new CK_ATTRIBUTE(264L, true),
				paramSetAttr
			};
			
			CK_MECHANISM mechanism = new CK_MECHANISM(4608L);
			pkcs11.C_GenerateKeyPair(mechanism, publicKeyTemplate, privateKeyTemplate);
			
			// Сохраняем пин для ключа
			setKeyPass((byte) keyIndex, defaultPin);
			// The new key gets defaultPin both on the card and in the fileSlots cache.
			fileSlots.set(keyIndex, defaultPin.clone());
			
			return getPublicKeyBlob(keyIndex);
			
		} catch (PKCS11Exception e) {
			handlePkcs11Error(e);
		} finally {
			clearTokenContents();
		}
		
		return null;
	}
	
	@Override
	public void deleteKey(int keyIndex) {
		
		try {		
			readTokenContents(getUserPin());
						
			// Проверяем пин для ключа
			verifyKeyPass(keyIndex, getKeyPin(keyIndex));
			
			long keyHandle;
			keyHandle = pkcs11.findKeyHandle(keyIndex, true);
			pkcs11.C_DestroyObject(keyHandle);	
			
			keyHandle = pkcs11.findKeyHandle(keyIndex, false);
			pkcs11.C_DestroyObject(keyHandle);
			
		} catch (PKCS11Exception e) {
			handlePkcs11Error(e);
		} finally {
			clearTokenContents();
		}
	}

	@Override
	public byte[] sign(int keyIndex, byte[] digestBlob) {
		
		byte[] sigBlob = null;
		
		try {		
			readTokenContents(getUserPin());		
			// Проверяем пин для ключа
			checkKeyPass(keyIndex, getKeyPin(keyIndex - 1));
		
			try {
				CK_MECHANISM mechanism = 
					new CK_MECHANISM(4609L);
				pkcs11.C_SignInit(mechanism, keyIndex);
				sigBlob = pkcs11.C_Sign(digestBlob);
			} 
			catch (PKCS11Exception ex2) {
				handlePkcs11Error(ex2);
			}
			
		} finally {
			clearTokenContents();
		}
		
		// handlePkcs11Error throws on any signing error, so sigBlob here comes from C_Sign and is
		// reordered in place.
		MultiSoftToolkit.swapByteOrder(
			sigBlob, 
			0, 
			sigBlob, 
			0, 
			64, 
			64);
		
		return sigBlob;
	}
		
	/**
	 * Never returns normally. An incorrect PIN becomes "63C" plus the hex of key-data byte 11
	 * minus byte 12, e.g. 10 and 7 give "63C3". Messages listed in PKCS11Wrapper.errorMessages map
	 * to that SmartCardException code, and all others become a RuntimeException.
	 */
	protected void handlePkcs11Error(PKCS11Exception e) {
		if ("CKR_PIN_INCORRECT".equals(e.getMessage())) {
			byte[] devInfo = ((JacartaGostCard) chipTypeDecoder).readKeyData();
			byte remain = (byte) (devInfo[11] - 
				devInfo[12]);
			
			throw new SmartCardException("63C" + Integer.toHexString(remain));
		
		} else if (PKCS11Wrapper.errorMessages.containsKey(e.getMessage())) {
			throw new SmartCardException(
				PKCS11Wrapper.errorMessages.getProperty(e.getMessage()));
		} else {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Returns the first slot whose full serialNumber string equals expectedSerial, ignoring case.
	 * It returns -1 when there are no slots or no match, and also on any exception, which is
	 * printed instead of thrown.
	 */
	static long findSlotBySerial(PKCS11Wrapper pkcs11, String expectedSerial) {
		
		try {
			long[] slotList = pkcs11.C_GetSlotList(true);
			
			if (slotList.length == 0) {
				return -1;
			}
			
			for (int i = 0; i < slotList.length; i++) {
				CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(slotList[i]);
				String ts = new String(tokenInfo.serialNumber);
				// Ищем слот, серийный номер токена в котором совпадает с ожидаемым
				if (expectedSerial.equalsIgnoreCase(ts)) {
					return slotList[i];
				}
			}
			
			return -1;
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
