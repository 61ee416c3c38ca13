/*
 * Drives a smart card holding GOST R 34.10-2001 keys over a card session using command APDUs, on
 * top of MultiSoftToolkit. Each public operation opens the card with readTokenContents, which
 * connects, selects the applet and verifies the cached user PIN when the card requires it, and
 * always closes it with clearTokenContents in a finally block. Key PINs are never sent to the card
 * for checking: each key has a retry-counter file and a PIN-hash file written beside it, and
 * verifyKeyPass compares hashes and updates the counter itself. Verified PINs are cached in
 * fileSlots, with index 127 holding the user PIN and key ids indexing key PINs.
 */
package com.melrinia.security.scard;

import com.melrinia.security.core.HashEngine;
import com.melrinia.security.core.SBox;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JacartaGost extends MultiSoftToolkit {

    /**
     * Tag passed to readKeyFile when getPublicKeyBlob reads a public key, which lives at the
     * private key id plus one.
     */
    protected static final byte[] publicKeyFileId = {0x11, 0x00, 0x00, 0x00};

    /**
     * Tags for the per-key files: key info data, the hash of the key PIN, and the two-byte retry
     * counter of maximum and failed tries.
     */
    protected static final byte[] keyFileTag = {(byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0};
    protected static final byte[] passHashTag = {(byte) 0xC1, (byte) 0xC1, (byte) 0xC1, (byte) 0xC1};
    protected static final byte[] retryCounterTag = {(byte) 0xC2, (byte) 0xC2, (byte) 0xC2, (byte) 0xC2};

    /**
     * PIN given to every newly generated key; its hash and a fresh counter are written by
     * setKeyPass.
     */
    protected static final char[] defaultPin = "111111".toCharArray();
    protected static final byte keySlotLimit = 16;

    JacartaGost(CardSession channel) {
        this.channel = channel;
        this.chipTypeDecoder = CardAdapter.createAdapter(channel);
        cardReader = new HashEngine(SBox.sBox1);
        cardReader.init(new byte[32]);  // init with zero key
        // isUserLocked also sets authRequired from the same status word, so this call must run
        // before any readTokenContents.
        this.initialized = isUserLocked();
        initFileSlots();
    }

    @Override
    public void initToken() {
    }

    @Override
    protected boolean isUserLocked() {
        // Status short at offset 14 of the primary data: bit 0x08 means a user PIN must be
        // presented, bit 0x0400 is the returned flag.
        short x = MultiSoftToolkit.readShort(channel.getPrimaryData(), 14);
        authRequired = (x & 0x08) == 0x08;
        if ((x & 0x0400) == 0x0400) {
            return true;
        } else return false;
    }

    @Override
    protected void readTokenContents(char pin[]) {
        channel.connect();
        if (!channel.isInTransaction()) {
            channel.beginTransaction();
        }
        ((JacartaGostCard) chipTypeDecoder).selectApplet();
        if (authRequired) {
            // The cached user PIN is cleared before verification, so if setUserPin throws no stale
            // PIN stays cached; it is stored again as a clone only after the card accepts it.
            fileSlots.set(127, null);
            resetKeyContext();
            setUserPin(pin);
            fileSlots.set(127, pin.clone());
        }
    }

    @Override
    protected void clearTokenContents() {
        resetKeyContext();
        // A transaction is ended only if one is open, mirroring the conditional begin in
        // readTokenContents.
        if (channel.isInTransaction()) {
            channel.endTransaction();
        }
        channel.disconnect();
    }

    @Override
    public boolean isUserPinSet() {
        if (authRequired) {
            if (getUserPin() == null) {
                return true;
            } else return false;
        }
        return false;
    }

    @Override
    public boolean isKeySelected(int i) {
        // Reads slot i - 1, the slot that selectKey fills for a given key number.
        if (fileSlots.get(i - 1) != null) {
            return true;
        }
        return false;
    }

    protected char[] getUserPin() {
        return (char[]) fileSlots.get(127);
    }

    protected char[] getKeyPin(int keyNo) {
        return (char[]) fileSlots.get(keyNo);
    }

    @Override
    public void changeUserPin(char[] newUserPin) {
        try {
            // The current PIN is verified first; the change command then carries 0x01, old length,
            // new length, old PIN bytes, new PIN bytes, e.g. two 6-byte PINs give a 15-byte body.
            readTokenContents(getUserPin());
            final byte[] oldPin = encodePin(getUserPin());
            final byte[] newPin = encodePin(newUserPin);

            byte[] params = new byte[oldPin.length + newPin.length + 3];
            params[0] = 0x01;
            params[1] = (byte) oldPin.length;
            params[2] = (byte) newPin.length;
            System.arraycopy(oldPin, 0, params, 3, oldPin.length);
            System.arraycopy(newPin, 0, params, 3 + oldPin.length, newPin.length);
            ResponseApdu res = channel.transmit(new CommandAPDU2(128, 0x10, 0x10, 0x00, params), 0xA0);
            checkPinResponse(res);
            setUserPin(newUserPin);
            // After the change succeeds the new PIN is verified, cached and authRequired is forced
            // on so later sessions present it.
            fileSlots.set(127, newUserPin.clone());
            authRequired = true;
        } finally {
            clearTokenContents();
        }
    }

	@Override
	protected void parseTokenContents() {
        try {
            // Global info is a fixed XML string; key info is loaded from the card only when
            // keysLocalInfo is null, so writers null it to force a reload.
            globalInfoFile = "<Keystore Version=\"2.013\"/>".getBytes("UTF-8");
            secondGlobalInfoFile = globalInfoFile;
        } catch(UnsupportedEncodingException noUnicode) {
            // Cannot happen at all.
        }
		if(keysLocalInfo == null) {
			keysLocalInfo = getKeyFilesInfo(false); 
		}
	}

	@Override
	List readKeyFilesInfo(CardSession channel) {
		List keyFiles = new ArrayList();

		// The key list response holds the key count as a short at offset 1, then one 3-byte entry
		// per key from offset 3: id short and status byte, e.g. entry 2 starts at offset 9.
		ResponseApdu res = this.channel.transmit(new CommandAPDU2(-128, 0x11, 0x10, 0x00));
		if (res.getSw() == 0x9000) {
			byte[] keyInfo = res.getData();
			short nKeys = MultiSoftToolkit.readShort(keyInfo, 1);
			for (int i = 0; i < nKeys; i++) {
				final short skInc = (short) (i * 3 + 3);
				short keyId = MultiSoftToolkit.readShort(keyInfo, skInc);
				byte status = keyInfo[skInc + 2];
				// Only entries with status 0x01 are read, and missing key files are skipped
				// because readKeyFile is called with allowFailure set.
				if (status == 0x01) {
					byte[] keyFile = readKeyFile(keyId, keyFileTag, true);
					if (keyFile != null) {
						keyFiles.add(keyFile);
					}
				}
			}
		}
		return keyFiles;
	}

    @Override
    protected void writeTokenInfo(byte[] tokenInfo) {
    }

	@Override
	public void writeKeysInfo(byte[] localInfoBytes, byte[] globalInfoBytes, List keyFiles) {
        try {
            readTokenContents(getUserPin());
            writeKeysFromList(keyFiles);
        } finally {
            clearTokenContents();
        }
	}

    protected void writeKeysFromList(List keys) {
        for (int i = 0; i < keys.size(); i++) {
            byte[] keyFile = (byte[]) keys.get(i);
            // Each list entry is the key id in its first byte followed by the blob; entries with
            // id 0 are not written.
            byte[] keyBlob = new byte[keyFile.length - 1];
            System.arraycopy(keyFile, 1, keyBlob, 0, keyBlob.length);
            byte keyId = keyFile[0];
            if (keyId != 0x00) {
                writeKeyFile(keyId, keyFileTag, keyBlob);
            }
        }
        keysLocalInfo = null;
        parseTokenContents();
	}

	@Override
	public void writeKeyInfoFile(int keyNo, byte[] keyFile) {
        try {
            readTokenContents(getUserPin());
            writeKeyFile((short) keyNo, keyFileTag, keyFile);
            keysLocalInfo = getKeyFilesInfo(false);
        } finally {
            clearTokenContents();
        }
	}

    @Override
    public void deleteKey(int i) {
        try {
            readTokenContents(getUserPin());
            // The key PIN must verify before deletion; then id i and id i + 1 are deleted with the
            // same command.
            verifyKeyPass(i, getKeyPin(i));
            byte[] params = new byte[2];
            MultiSoftToolkit.writeShort(params, (short) 0, (short) i);
            // delete private
            ResponseApdu res = channel.transmit(new CommandAPDU2(-128, 0x12, 0x30, 0x00, params));
            // Any status other than 0x9000 becomes a SmartCardException through checkStatus.
            if (res.getSw() != 0x9000) {
                checkStatus(res);
            }
            MultiSoftToolkit.writeShort(params, (short) 0, (short) (i + 1));
            // delete public
            res = channel.transmit(new CommandAPDU2(-128, 0x12, 0x30, 0x00, params));
            if (res.getSw() != 0x9000) {
                checkStatus(res);
            }
        } finally {
            clearTokenContents();
        }
    }

    @Override
    protected int getKeyCount() {
        try {
            readTokenContents(getUserPin());
            ResponseApdu res = channel.transmit(new CommandAPDU2(-128, 0x11, 0x10, 0x00));
            if (res.getSw() != 0x9000) {
                return 0;
            }

            byte[] keyInfo = res.getData();
            short nKeys = MultiSoftToolkit.readShort(keyInfo, 1);
            short[] ids = new short[nKeys];
            for (int i = 0; i < (int) nKeys; i++) {
                final int skInc = i * 3 + 3;
                short keySlot = MultiSoftToolkit.readShort(keyInfo, skInc);
                byte status = keyInfo[skInc + 2];
                if (status == 0x01) { // occupied
                    ids[i] = keySlot;
                }
            }

            // Ids are sorted and scanned for the lowest free odd id, moving in steps of two
            // because each key takes a private and a public id; e.g. occupied ids 1, 3, 7 give 1,
            // then 3, then 5, and 7 > 5 stops the scan returning 5.
            Arrays.sort(ids);
            int freeId = 1;
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] > freeId) {
                    break;
                }
                if (freeId == ids[i]) {
                    freeId += 2;
                }

            }
            return freeId; //we have +2 keys
        } finally {
            clearTokenContents();
        }
    }

    @Override
    public byte[] generateKeyPair(int keyId, String keyParam, byte[] seed) {
        // A null seed or one not exactly 32 bytes is rejected before the card is touched.
        if (seed == null || seed.length != 32) {
            throw new SmartCardException("invalid seed: " + seed);
        }
        try {
            readTokenContents(getUserPin());
            byte[] data = new byte[1];
            data[0] = getKeyParamId(keyParam);
            // The body is the single parameter-set id from getKeyParamId; the card chooses the key
            // id and returns it as a short at offset 0.
            ResponseApdu res = channel.transmit(new CommandAPDU2(128, 0x11,
                            0x20, 0x00, data), 0x6F00);
            if (res.getSw() != 0x9000) {
                throw new SmartCardException("9108");
            }
            short realId = MultiSoftToolkit.readShort(res.getData(), 0);
            // The card-chosen id must equal the caller's keyId, otherwise the method throws status
            // 0000.
            if (keyId != realId) {
                System.out.println("ASSERTION FAILED "+ keyId+"!="+realId);
                throw new SmartCardException("0000");
            }
            // The new key gets the default PIN's hash and a fresh retry counter, and the returned
            // blob is the public key stored at realId + 1.
            setKeyPass((byte) realId, defaultPin);
            fileSlots.set(keyId, defaultPin.clone());
            return getPublicKeyBlob(realId);
        } finally {
            clearTokenContents();
        }
    }

    @Override
    public byte[] getPublicKey(int keyId) {
        try {
            readTokenContents(getUserPin());
            checkKeyPass(keyId, getKeyPin(keyId));
            return getPublicKeyBlob(keyId);
        } finally {
            clearTokenContents();
        }
    }

	@Override
	public byte[] digest(byte[] hashAlgo) {
        throw new SmartCardException("0000");
	}
	
	@Override
	public byte[] digest2012(int hashAlgo, InputStream in) {
        throw new SmartCardException("0000");
	}

	@Override
	public byte[] sign(int keyId, byte[] digest) {
        byte[] res;
        try {
            readTokenContents(getUserPin());
            checkKeyPass(keyId, getKeyPin(keyId));
            // Command body is the key id short followed by the first 32 digest bytes, so a digest
            // shorter than 32 bytes fails in arraycopy.
            byte[] signParams = new byte[34];
            MultiSoftToolkit.writeShort(signParams, (short) 0, (short) keyId);
            System.arraycopy(digest, 0, signParams, 2, 32);
            // JAcarta expects signature on the reversed hash array
            MultiSoftToolkit.swapByteOrder(signParams, 2, signParams, 2, 32, 32);
            res = channel.transmit(new CommandAPDU2(128, 0x14, 0x10, 0x00, signParams)).getData();
        } finally {
            clearTokenContents();
        }
        // The same swap is applied to each 32-byte half of the 64-byte result after the card
        // session is closed.
        MultiSoftToolkit.swapByteOrder(res, 0, res, 0, 32, 32);
        MultiSoftToolkit.swapByteOrder(res, 32, res, 32, 32, 32);
        return res;
	}

	@Override
	public byte getKeyParamId(String keyParamName) {
        // Maps the three CryptoPro parameter-set names to ids 1 to 3; getKeyParamName is its exact
        // inverse and both throw IllegalArgumentException for anything else.
        if ("id-GostR3410-2001-CryptoPro-A-ParamSet".equals(keyParamName)) {
            return 0x01;
        } else if ("id-GostR3410-2001-CryptoPro-B-ParamSet".equals(keyParamName)) {
            return 0x02;
        } else if ("id-GostR3410-2001-CryptoPro-C-ParamSet".equals(keyParamName)) {
            return 0x03;
        }
        throw new IllegalArgumentException("unknown params: " + keyParamName);
	}
	
	@Override
	public String getKeyParamName(byte keyParamId) {
        if (keyParamId == 0x01) {
            return "id-GostR3410-2001-CryptoPro-A-ParamSet";
        } else if (keyParamId == 0x02) {
            return "id-GostR3410-2001-CryptoPro-B-ParamSet";
        } else if (keyParamId == 0x03) {
            return "id-GostR3410-2001-CryptoPro-C-ParamSet";
        }
        throw new IllegalArgumentException("unknown params: " + keyParamId);
	}

    private void setUserPin(char[] pin) {
        byte[] ecodePin = encodePin(pin);
        // Verify body is 0x01, PIN length, then the encoded PIN bytes.
        byte[] params = new byte[ecodePin.length + 2];
        params[0] = 0x01;
        params[1] = (byte) ecodePin.length;
        System.arraycopy(ecodePin, 0, params, 2, ecodePin.length);
        ResponseApdu res = channel.transmit(new CommandAPDU2(128, 0x10, 0x20, 0x00, params), 0xA0);
        checkPinResponse(res);
    }

    private void checkPinResponse(ResponseApdu res) {
        if (res.getSw() != 0x9000) {
            // Status 0xA0 is reported as 63C plus the remaining tries taken from key data bytes 11
            // and 12, e.g. 10 and 3 give 63C7.
            if (res.getSw() == 0xA0) {
                byte[] keyData = ((JacartaGostCard) chipTypeDecoder).readKeyData();
                final byte triesLeft = (byte) (keyData[11] - keyData[12]);
                String status = "63C" + Integer.toHexString(triesLeft);
                throw new SmartCardException(status);
            } else {
                checkStatus(res);
            }
        }
    }

    private static void checkStatus(ResponseApdu response) {
        if (response.getSw() != 0x9000) {
            String status = Integer.toHexString(response.getSw()).toUpperCase();
            // Status is left-padded to four hex digits, e.g. 0x6A82 gives 6A82 and 0xA0 gives
            // 00A0.
            while (status.length() < 4) {
                status = "0" + status;
            }
            throw new SmartCardException(status);
        }
    }

    private void resetKeyContext() {
        final byte[] keyData = ((JacartaGostCard) chipTypeDecoder).readKeyData();
        // The reset command is sent only when the first key data byte is non-zero.
        if (keyData[0] != (byte) 0x00) {
            channel.transmit(new CommandAPDU2(128, 0x15, 0x20, 0x00));
        }
    }

    protected byte[] getPublicKeyBlob(int keyId) {
        return readKeyFile(keyId + 1, publicKeyFileId, false);
    }

    protected byte[] readKeyFile(int keyId, byte[] tag, boolean allowFailure) {
		// Read body is the key id short then the 4-byte tag; the response carries a length short
		// at offset 6 and that many payload bytes from offset 8.
		byte[] params = new byte[6];
		MultiSoftToolkit.writeShort(params, (short) 0, (short) keyId);
		System.arraycopy(tag, 0, params, 2, 4);
		ResponseApdu res = channel.transmit(new CommandAPDU2(-128, 0x13, 0x20, 0x00, params));
		if (res.getSw() == 0x9000) {
            byte[] data = res.getData();
            short dataLength = MultiSoftToolkit.readShort(data, 6);
            byte[] keyInfo = new byte[dataLength];
            System.arraycopy(data, 8, keyInfo, 0, dataLength);
            return keyInfo;
		} else {
			// With allowFailure the caller gets null on any error status; without it checkStatus
			// throws.
			if (!allowFailure) {
				checkStatus(res);
			}
			return null;
		}
    }

    protected void writeKeyFile(int keyId, byte[] tag, byte[] data) {
        // Write body is id short, 4-byte tag, data length short, then the data, so the header is
        // always 8 bytes.
        byte[] params = new byte[8 + data.length];
        MultiSoftToolkit.writeShort(params, (short) 0, (short) keyId);
        System.arraycopy(tag, 0, params, 2, 4);
        MultiSoftToolkit.writeShort(params, (short) 6, (short) data.length);
        System.arraycopy(data, 0, params, 8, data.length);
        ResponseApdu res = channel.transmit(new CommandAPDU2(-128, 0x13, 0x30, 0x00, params));
        if (res.getSw() != 0x9000) {
            checkStatus(res);
        }
    }

    protected void setKeyPass(byte keyId, char[] pin) {

        //set pin try counter
        byte[] cntFileBody = new byte[2];
        // Counter file body is maximum tries 16 and failed tries 0.
        cntFileBody[0] = 10 + 3 + 3;
        writeKeyFile(keyId, retryCounterTag, cntFileBody);

        //create hash of the pin
        byte[] hash = hashPin(pin);
        writeKeyFile(keyId, passHashTag, hash);

        //store pin in module cache
        fileSlots.set(keyId, pin.clone());
    }

    @Override
    public void changeKeyPass(int keyId, char[] newPass) {
        try {
            readTokenContents(getUserPin());
            verifyKeyPass(keyId, getKeyPin(keyId));
            setKeyPass((byte) keyId, newPass);
        } finally {
            clearTokenContents();
        }
    }

    protected void checkKeyPass(int keyId, char[] pass) {
        verifyKeyPass(keyId, pass);
        //store pin in module cache
        fileSlots.set(keyId, pass.clone());
    }

    @Override
    public void selectKey(int keyNo, char[] pin) {
        try {
            readTokenContents(getUserPin());
            checkKeyPass(keyNo, pin);

            // Besides the slot keyNo filled by checkKeyPass, the PIN is also cached at keyNo - 1,
            // which isKeySelected reads.
            fileSlots.set(keyNo - 1, pin.clone());
        } finally {
            clearTokenContents();
        }
    }

    protected void verifyKeyPass(int keyId, char[] pin) {
        byte[] cntFileBody = readKeyFile(keyId, retryCounterTag, true);
        // A missing counter or hash file is reported as 6982, and a counter already exhausted as
        // 6983 before any hash is compared.
        if (cntFileBody == null) {
            String status = "6982";
            throw new SmartCardException(status);
        }
        byte maxTries = cntFileBody[0];
        byte failedTries = cntFileBody[1];
        if (maxTries <= failedTries) {
            String status = "6983";
            throw new SmartCardException(status);
        }

        byte[] stored = readKeyFile(keyId, passHashTag, true);
        if (stored == null) {
            String status = "6982";
            throw new SmartCardException(status);
        }

        // A match resets failed tries to 0; a miss increments and saves it, e.g. 16 maximum with 2
        // failed becomes 3 and throws 63CD, while reaching 16 failed throws 6983.
        if (Arrays.equals(hashPin(pin), stored)) {
            // reset try counter
            cntFileBody[1] = 0;
            writeKeyFile(keyId, retryCounterTag, cntFileBody);
        } else {
            cntFileBody[1]++;
            writeKeyFile(keyId, retryCounterTag, cntFileBody);

            final byte triesLeft = (byte) (cntFileBody[0] - cntFileBody[1]);
            String status;
            if (triesLeft <= 0) {
                status = "6983";
            } else {
                status = "63C" + Integer.toHexString(triesLeft).toUpperCase();
            }
            throw new SmartCardException(status);
        }
    }

    private byte[] hashPin(char[] pin) {
        byte[] ecodePin = encodePin(pin);
        // All PIN hashes go through the single cardReader engine built in the constructor, so
        // stored and computed hashes come from the same engine.
        cardReader.update(ecodePin, 0, ecodePin.length);
        return cardReader.doFinal();
    }

}
