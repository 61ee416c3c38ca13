/*
 * Drives a token through a PKCS#11 wrapper. Most operations open a session and log in with the
 * cached PIN, do their work (key generation, signing, deletion or metadata writes), then log out
 * and close the session in a finally block. Per-key passwords are checked in software against a
 * hash and a failure counter kept in each key's metadata. Accepted passwords are cached by key id
 * in cachedPasswords, with the PIN at index 127. PKCS#11 errors become SmartCardException codes,
 * and an extra APDU is sent on a wrong PIN. GOST parameter-set names map to curve attributes, key
 * sizes and one-byte ids.
 */
package com.melrinia.security.scard;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Класс для работы с токеном Рутокен ЭЦП
 */
public class RutokenECP2 extends RutokenECP {

    public static final byte MAX_KEYPASS_TRIES = 0x10;
    /**
     * Holds the session that login or the digest methods open and that logout or the digest
     * finally blocks close, so wrapper calls here sit between those two points.
     */
    protected PKCS11Wrapper pkcs11Wrapper;

    RutokenECP2(CardChannel2 cardChannel, PKCS11Wrapper pkcs11Wrapper) {
        super(cardChannel);
        this.pkcs11Wrapper = pkcs11Wrapper;
    }

    /**
     * Opens a read-write session and, only when the user PIN file exists, logs in as user. The PIN
     * is stored at slot 127 of cachedPasswords only after C_Login succeeds, so a failed login
     * leaves that slot null. Without a PIN file only the session is opened. Any PKCS11Exception
     * goes to handleLoginPKCS11Exception, which never returns normally.
     */
    @Override
    protected void login(char[] password) {
        pkcs11Wrapper.checkInitialized();

        try {
            // CKF_RW_SESSION | CKF_SERIAL_SESSION
            pkcs11Wrapper.C_OpenSession(6L, null, null);
            if (isUserPinFileExists) {
                cachedPasswords.set(127, null);
                // CKU_USER
                pkcs11Wrapper.C_Login(1L, password);
                cachedPasswords.set(127, password.clone());
            }
        } catch (PKCS11Exception ex) {
            handleLoginPKCS11Exception(ex);
        }
    }

    /**
     * Logs out only when the session is in one of the two logged-in user states, then closes the
     * session in finally. A close error is ignored, so an earlier exception is the one that
     * propagates.
     */
    @Override
    protected void logout() {
        pkcs11Wrapper.checkSessionOpen();
        try {
            final CK_SESSION_INFO info = pkcs11Wrapper.C_GetSessionInfo();
            // CKS_RO_USER_FUNCTIONS or CKS_RW_USER_FUNCTIONS
            if (info.state == 1L || info.state == 3L) {
                pkcs11Wrapper.C_Logout();
            }
        } catch (PKCS11Exception ex) {
            handlePKCS11Exception(ex);
        } finally {
            try {
                pkcs11Wrapper.C_CloseSession();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Rejects every call with code 9500.
     */
    @Override
    public void changeUserPin(char[] password) {
        throw new SmartCardException("9500");
    }

    /**
     * On a PKCS11Exception the error is logged at SEVERE and an empty list is returned instead of
     * throwing.
     */
    @Override
    final List listKeyFiles(CardChannel2 channel) {
        try {
            return pkcs11Wrapper.listKeyEntries();
        } catch (PKCS11Exception e) {
            Logger.getLogger(RutokenECP2.class.getName()).log(Level.SEVERE, null, e);
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Replaces the data part of one key's metadata under a PIN login. It then clears localKeysInfo
     * and calls readKeysInfoImpl to rebuild it.
     */
    @Override
    public void writeKeyInfoFile(int fileId, byte[] data) {
        login(getCachedPin());
        try {
            final CardDataBuffer meta = pkcs11Wrapper.getKeyMeta(fileId);
            meta.setData(data);
            pkcs11Wrapper.writeKeyMeta(fileId, meta);
            localKeysInfo = null;


            readKeysInfoImpl();
        } finally {
            logout();
        }
    }

    /**
     * Works from keyIdsList alone. Each entry's first byte is the key id and the rest is the new
     * metadata data, e.g. {5, a, b} writes {a, b} to key 5. Entries with id 0 are skipped, and an
     * empty entry gives a negative array size and throws.
     */
    @Override
    protected void writeKeysInfoImpl(byte[] keysInfo, byte[] unused, List keyIdsList) {
        for (int i = 0; i < keyIdsList.size(); i++) {
            final byte[] keyInfo = (byte[]) keyIdsList.get(i);
            final byte[] data = new byte[keyInfo.length - 1];
            System.arraycopy(keyInfo, 1, data, 0, data.length);
            if (keyInfo[0] != 0) {
                final byte id = keyInfo[0];
                final CardDataBuffer meta = pkcs11Wrapper.getKeyMeta(id);
                meta.setData(data);
                pkcs11Wrapper.writeKeyMeta(id, meta);
            }
        }
        localKeysInfo = null;

        readKeysInfoImpl();
    }

    /**
     * Finds the lowest free key id starting at 3. Ids come from the CKA_ID of the public keys,
     * sorted, and each id equal to the running candidate bumps it. For ids {1, 3, 4, 7} the
     * candidate goes 3, 4, 5 and 7 is passed over, giving 5. A result above maxKeyFiles throws
     * IllegalStateException.
     */
    @Override
    protected int getNextKeyFileId() {
        int result = 3;
        login(getCachedPin());

        try {
            final List mappedids = new ArrayList();
            // CKA_CLASS = CKO_PUBLIC_KEY
            final CK_ATTRIBUTE[] filter = {
                    new CK_ATTRIBUTE(0L, 2L)
            };
            pkcs11Wrapper.C_FindObjectsInit(filter);
            // At most 64 handles are fetched, so public keys beyond that are not counted.
            final long[] objectHandles = pkcs11Wrapper.C_FindObjects(64);
            pkcs11Wrapper.C_FindObjectsFinal();
            for (int i = 0; i < objectHandles.length; i++) {
                final byte[] writeKeyObjId;
                // CKA_ID
                if ((writeKeyObjId = pkcs11Wrapper.readByteAttribute(objectHandles[i], 258L)) != null) {
                    mappedids.add(new Integer(getShort(writeKeyObjId, 0)));
                }
            }
            final Integer[] ids = (Integer[]) mappedids.toArray(new Integer[mappedids.size()]);
            // Sorting is needed because the single pass only bumps on equality. Unsorted {4, 3}
            // would give 3 to 4 and return the taken id 4.
            Arrays.sort(ids);

            for (int i = 0; i < ids.length; i++) {
                if (ids[i].intValue() <= result) {

                    if (result == ids[i].intValue()) {
                        result++;
                    }
                }
            }
            if (result > maxKeyFiles) {
                throw new IllegalStateException("keystore filling");
            }
            return result;
        } catch (PKCS11Exception e) {
            handlePKCS11Exception(e);
        } finally {
            logout();
        }
        return result;
    }

    /**
     * Creates a token key pair in which both keys share one CKA_ID, a 2-byte label holding fileId,
     * so later lookups by fileId find both. Both templates are built before the size check, so an
     * unknown OID already throws IllegalArgumentException from toCurveAttribute. After generation
     * the key gets DEFAULT_PASS with a zeroed counter, and its public key is read back without a
     * password check.
     */
    @Override
    public byte[] generateKeyPair(int fileId, String paramsOID, byte[] password) {
        login(getCachedPin());
        try {
            final byte[] label = new byte[2];
            MultiSoftToolkit.writeShort(label, (short) 0, (short) fileId);

            // CKA_TOKEN, CKA_PRIVATE, curve, CKA_ID, CKA_CLASS = CKO_PRIVATE_KEY
            final CK_ATTRIBUTE[] privateKeyTemplate = {
                    new CK_ATTRIBUTE(1L, true),
                    new CK_ATTRIBUTE(2L, true),
                    toCurveAttribute(paramsOID),
                    new CK_ATTRIBUTE(258L, label),
                    new CK_ATTRIBUTE(0L, 3L)
            };
            // CKA_TOKEN, CKA_PRIVATE, CKA_MODIFIABLE, curve, CKA_ID, CKA_CLASS = CKO_PUBLIC_KEY
            final CK_ATTRIBUTE[] publicKeyTemplate = {
                    new CK_ATTRIBUTE(1L, true),
                    new CK_ATTRIBUTE(2L, false),
                    new CK_ATTRIBUTE(368L, false),
                    toCurveAttribute(paramsOID),
                    new CK_ATTRIBUTE(258L, label),
                    new CK_ATTRIBUTE(0L, 2L)
            };

            final PKCS11Wrapper pkcs11 = this.pkcs11Wrapper;
            final int keySize;
            if ("id-tc26-gost-3410-12-512-paramSetA".equals(paramsOID)) {
                keySize = 512;
            } else if ("id-tc26-gost-3410-12-512-paramSetB".equals(paramsOID)) {
                keySize = 512;
            } else if ("id-GostR3410-2012-256-CryptoPro-A-ParamSet".equals(paramsOID)) {
                keySize = 256;
            } else if ("id-GostR3410-2012-256-CryptoPro-B-ParamSet".equals(paramsOID)) {
                keySize = 256;
            } else if ("id-GostR3410-2012-256-CryptoPro-C-ParamSet".equals(paramsOID)) {
                keySize = 256;
            } else {
                throw new IllegalArgumentException("Unknown params: " + paramsOID);
            }
            final long mechanism = keySize == 512 ? 3560050693L : 4608L;
            final CK_MECHANISM mech = new CK_MECHANISM(mechanism);

            pkcs11.C_GenerateKeyPair(mech, publicKeyTemplate, privateKeyTemplate);
            setKeyPassword((byte) fileId, DEFAULT_PASS);

            return getPublicKeyImpl(fileId);
        } catch (PKCS11Exception e) {
            handlePKCS11Exception(e);
        } finally {
            logout();
        }
        return null;
    }

    /**
     * The cached key password must pass checkPassword first. Then the private and public key
     * objects found by fileId are destroyed, and the data object too when findObjectHandle returns
     * something other than -1.
     */
    @Override
    public void deleteKey(int fileId) {
        login(getCachedPin());

        try {
            checkPassword(fileId, getCachedPassword(fileId));
            long key = pkcs11Wrapper.findKeyHandle(fileId, true);

            pkcs11Wrapper.C_DestroyObject(key);
            key = pkcs11Wrapper.findKeyHandle(fileId, false);
            pkcs11Wrapper.C_DestroyObject(key);

            key = pkcs11Wrapper.findObjectHandle(fileId);
            if (key != -1L) {
                pkcs11Wrapper.C_DestroyObject(key);
            }
        } catch (PKCS11Exception e) {
            handlePKCS11Exception(e);
        } finally {
            logout();
        }
    }

    /**
     * Maps the five GOST 2012 parameter-set names to ids 0x20 to 0x60, with getKeyParamName as the
     * inverse. Other values fall to the superclass in both methods.
     */
    @Override
    public byte getKeyParamId(String oid) {
        if ("id-tc26-gost-3410-12-512-paramSetA".equals(oid))
            return (byte) 0x50;
        else if ("id-tc26-gost-3410-12-512-paramSetB".equals(oid))
            return (byte) 0x60;
        else if ("id-GostR3410-2012-256-CryptoPro-A-ParamSet".equals(oid))
            return (byte) 0x20;
        else if ("id-GostR3410-2012-256-CryptoPro-B-ParamSet".equals(oid))
            return (byte) 0x30;
        else if ("id-GostR3410-2012-256-CryptoPro-C-ParamSet".equals(oid))
            return (byte) 0x40;

        return super.getKeyParamId(oid);
    }

    @Override
    public String getKeyParamName(byte id) {
        switch (id) {
            case (byte) 0x20: {
                return "id-GostR3410-2012-256-CryptoPro-A-ParamSet";
            }
            case (byte) 0x30: {
                return "id-GostR3410-2012-256-CryptoPro-B-ParamSet";
            }
            case (byte) 0x40: {
                return "id-GostR3410-2012-256-CryptoPro-C-ParamSet";
            }
            case (byte) 0x50: {
                return "id-tc26-gost-3410-12-512-paramSetA";
            }
            case (byte) 0x60: {
                return "id-tc26-gost-3410-12-512-paramSetB";
            }
            default: {
                return super.getKeyParamName(id);
            }
        }
    }

    /**
     * The 256-bit names map to the wrapper's CryptoPro 2001 curve constants. Unknown names throw.
     */
    private static CK_ATTRIBUTE toCurveAttribute(String oid) {
        if ("id-tc26-gost-3410-12-512-paramSetA".equals(oid))
            return PKCS11Wrapper.GOST3410_2012_TC26_A;
        else if ("id-tc26-gost-3410-12-512-paramSetB".equals(oid))
            return PKCS11Wrapper.GOST3410_2012_TC26_B;
        else if ("id-GostR3410-2012-256-CryptoPro-A-ParamSet".equals(oid))
            return PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_A;
        else if ("id-GostR3410-2012-256-CryptoPro-B-ParamSet".equals(oid))
            return PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_B;
        else if ("id-GostR3410-2012-256-CryptoPro-C-ParamSet".equals(oid))
            return PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_C;

        throw new IllegalArgumentException("Unknown params: " + oid);
    }

    /**
     * Hashes a byte array into a fixed 32-byte result. A session is opened only if none is open
     * (sessionId -1), but the session is closed in finally either way. Any exception is passed to
     * handlePKCS11Exception.
     */
    @Override
    public byte[] digest(byte[] message) {
        final byte[] result = new byte[32];
        pkcs11Wrapper.checkInitialized();
        try {
            if (pkcs11Wrapper.sessionId == -1) {
                pkcs11Wrapper.C_OpenSession(6L, null, null);
            }
            // CKM_GOSTR3411
            pkcs11Wrapper.C_DigestInit(new CK_MECHANISM(4624L));
            pkcs11Wrapper.C_DigestUpdate(0, message, 0, message.length);

            pkcs11Wrapper.C_DigestFinal(result, 0, 32);
        } catch (Exception e) {
            handlePKCS11Exception(e);
        } finally {
            try {
                pkcs11Wrapper.C_CloseSession();
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * length is the digest size in bits. 512 picks one mechanism and any other value the other,
     * and the result holds length / 8 bytes, e.g. 256 gives 32. The stream is fed in 8192-byte
     * chunks until read returns -1, then the whole digest is passed through swapByteOrder before
     * return.
     */
    @Override
    public byte[] digest2012(int length, InputStream message) {
        final byte[] result = new byte[(length / 8)];
        pkcs11Wrapper.checkInitialized();
        try {
            if (pkcs11Wrapper.sessionId == -1) {
                pkcs11Wrapper.C_OpenSession(6L, null, null);
            }

            long mech = length == 512 ? 3560050707L : 3560050706L;
            pkcs11Wrapper.C_DigestInit(new CK_MECHANISM(mech));

            int next = 0;
            byte[] buff = new byte[8192];
            while ((next = message.read(buff)) >= 0) {
                pkcs11Wrapper.C_DigestUpdate(0, buff, 0, next);
            }

            pkcs11Wrapper.C_DigestFinal(result, 0, length / 8);
            swapByteOrder(result, 0, result, 0, length / 8, length / 8);
        } catch (Exception e) {
            handlePKCS11Exception(e);
        } finally {
            try {
                pkcs11Wrapper.C_CloseSession();
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * After the PIN login and the cached key password check, reads the private key's parameter
     * attribute and compares it with the five curve constants to pick the 512- or 256-bit signing
     * mechanism. An unmatched value throws 6A91. C_SignInit receives fileId, not the key handle.
     */
    @Override
    public byte[] sign(int fileId, byte[] hash) {
        byte[] result = null;
        login(getCachedPin());

        try {
            checkPassword(fileId, getCachedPassword(fileId));
            try {
                final long key = pkcs11Wrapper.findKeyHandle(fileId, true);
                // CKA_GOSTR3410_PARAMS
                final byte[] id = pkcs11Wrapper.readByteAttribute(key, 592L);
                final int keySize;
                if (Arrays.equals(id, PKCS11Wrapper.GOST3410_2012_TC26_A.getByteArray())) {
                    keySize = 512;
                } else if (Arrays.equals(id, PKCS11Wrapper.GOST3410_2012_TC26_B.getByteArray())) {
                    keySize = 512;
                } else if (Arrays.equals(id, PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_A.getByteArray())) {
                    keySize = 256;
                } else if (Arrays.equals(id, PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_B.getByteArray())) {
                    keySize = 256;
                } else if (Arrays.equals(id, PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_C.getByteArray())) {
                    keySize = 256;
                } else {
                    throw new SmartCardException("6A91");
                }
                final long mechanism = keySize == 512 ? 3560050694L : 4609L;
                final CK_MECHANISM mech = new CK_MECHANISM(mechanism);
                pkcs11Wrapper.C_SignInit(mech, fileId);
                result = pkcs11Wrapper.C_Sign(hash);
                // swapByteOrder runs three times in this order: over the whole signature, then the
                // first half, then the second half. For 64 bytes the halves are 0 to 31 and 32 to
                // 63.
                swapByteOrder(result, 0, result, 0, result.length, result.length);
                swapByteOrder(result, 0, result, 0, result.length / 2, result.length / 2);
                swapByteOrder(result, result.length / 2, result, result.length / 2, result.length / 2, result.length / 2);
            } catch (PKCS11Exception e) {
                handlePKCS11Exception(e);
            }
        } finally {
            logout();
        }

        return result;
    }

    /**
     * Returns what getPublicKeyImpl returns, but only after the PIN login and the key's cached
     * password check.
     */
    @Override
    public byte[] getPublicKey(int fileId) {
        login(getCachedPin());
        try {
            checkPassword(fileId, getCachedPassword(fileId));
            return getPublicKeyImpl(fileId);
        } finally {
            logout();
        }
    }

    /**
     * Команда без проверки доступа
     */
    protected byte[] getPublicKeyImpl(int fileId) {
        // Reads the public key data object for fileId and runs swapByteOrder on each half in
        // place. With an odd length the last byte is in neither half: 65 bytes gives halves 0 to
        // 31 and 32 to 63, leaving byte 64 as read.
        final byte[] publicKey = pkcs11Wrapper.readDataObject(fileId);
        final int leftoverLength = publicKey.length / 2;
        swapByteOrder(publicKey, 0, publicKey, 0, leftoverLength, leftoverLength);
        swapByteOrder(publicKey, leftoverLength, publicKey, leftoverLength, leftoverLength, leftoverLength);
        return publicKey;
    }

    /**
     * For login failures. A wrong PIN first transmits the APDU built from 0, 0x20, 0, 2, and bad
     * arguments throw 00A2. Every other case falls through to handlePKCS11Exception, so this
     * method never returns normally.
     */
    protected void handleLoginPKCS11Exception(Exception e) {
        if ("CKR_PIN_INCORRECT".equals(e.getMessage())) {
            cardChannel.transmit(new ApduCommand(0, 0x20, 0, 2));
        } else if ("CKR_ARGUMENTS_BAD".equals(e.getMessage())) {
            throw new SmartCardException("00A2");
        }
        handlePKCS11Exception(e);
    }

    /**
     * Always throws. A wrong PIN first transmits the same APDU as the login handler. The exception
     * message is then looked up in pkcs11CodeMap and the mapped code is thrown, or the message
     * itself when there is no entry.
     */
    protected void handlePKCS11Exception(Exception e) {
        if ("CKR_PIN_INCORRECT".equals(e.getMessage())) {
            cardChannel.transmit(new ApduCommand(0, 0x20, 0, 2));
        }
        if (PKCS11Wrapper.pkcs11CodeMap.containsKey(e.getMessage())) {
            throw new SmartCardException(PKCS11Wrapper.pkcs11CodeMap.getProperty(e.getMessage()));
        } else {
            throw new SmartCardException(e.getMessage());
        }
    }

    /**
     * Returns the slot whose token serial matches id. It returns -1 when there is no engine, no
     * slot with a token, no match, or any error, which is printed. Each serial is parsed as
     * hexadecimal and written in decimal, with one zero prepended when it is under 10 digits:
     * 0A1B2C3D gives 169552957, then 0169552957. The comparison ignores case.
     */
    static long findSlotBySerial(PKCS11Wrapper pkcs11, String id) {
        if (pkcs11.engine == null) {
            return -1L;
        }
        try {
            final long[] slots = pkcs11.C_GetSlotList(true);
            if (slots.length == 0) {
                return -1L;
            }
            for (int i = 0; i < slots.length; i++) {
                final CK_TOKEN_INFO info = pkcs11.C_GetTokenInfo(slots[i]);
                final char[] serialAsChars = info.serialNumber;
                // hexadecimal serial as a decimal string
                String serial = Long.valueOf(new String(serialAsChars).trim(), 16).toString();
                if (serial.length() < 10) {
                    serial = "0" + serial;
                }
                if (id.equalsIgnoreCase(serial)) {
                    return slots[i];
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1L;
        }
        return -1L;
    }

    /**
     * Rejects null before touching the token. Once the current cached password passes
     * checkPassword, the new one is stored with a zeroed counter.
     */
    @Override
    public void changeKeyPass(int fileId, char[] password) {
        if (password == null) {
            throw new SmartCardException("Пароль не указан");
        }
        login(getCachedPin());

        try {
            checkPassword(fileId, getCachedPassword(fileId));
            setKeyPassword((byte) fileId, password);
        } finally {
            logout();
        }
    }

    /**
     * Checks the supplied password against the key metadata and, only on success, caches a copy
     * for later sign, delete and public key calls.
     */
    @Override
    public void selectKey(int fileId, char[] password) {
        if (password == null) {
            throw new SmartCardException("Пароль не указан");
        }
        login(getCachedPin());

        try {
            checkPassword(fileId, password);
            cachedPasswords.set(fileId, password.clone());
        } finally {
            logout();
        }
    }

    /**
     * Writes the new password hash back, after resetState and a zero counter, then caches a copy
     * of the password under keyId.
     */
    private void setKeyPassword(byte keyId, char[] password) {
        final CardDataBuffer meta = pkcs11Wrapper.getKeyMeta(keyId);
        meta.setHash(hashPassword(password));
        meta.resetState();
        meta.setCounter(0);
        pkcs11Wrapper.writeKeyMeta(keyId, meta);
        cachedPasswords.set(keyId, password.clone());
    }

    /**
     * A null password throws the not-selected message, missing metadata throws 6982, and a state
     * not above the counter throws 6983. A match resets a nonzero counter. A mismatch first
     * increments and saves the counter, then throws 63C plus the remaining tries in hex: state 16
     * with counter 2 becomes counter 3 and 63CD.
     */
    private void checkPassword(int keyId, char[] password) {
        if (password == null) {
            throw new SmartCardException(String.format("Ключ с идентификатором %#x не выбран", keyId));
        }
        final CardDataBuffer meta = pkcs11Wrapper.loadKeyMeta(keyId);
        if (meta != null) {
            if (meta.getState() > meta.getCounter()) {
                if (Arrays.equals(hashPassword(password), meta.getHash())) {
                    if (meta.getCounter() != 0) {
                        meta.setCounter(0);
                        pkcs11Wrapper.writeKeyMeta(keyId, meta);
                    }
                    return;
                } else {
                    meta.setCounter(meta.getCounter() + 1);
                    pkcs11Wrapper.writeKeyMeta(keyId, meta);
                    // When the counter reaches the state the difference is zero or less and 6983
                    // is thrown instead.
                    byte counter = (byte) (meta.getState() - meta.getCounter());
                    throw new SmartCardException(counter <= 0 ? "6983" : "63C" + Integer.toHexString(counter).toUpperCase());
                }
            } else {
                throw new SmartCardException("6983");
            }
        } else {
            throw new SmartCardException("6982");
        }
    }

    /**
     * Hashes the password bytes with the inherited digestEngine; checkPassword compares this value
     * with the hash stored in the metadata.
     */
    private byte[] hashPassword(char[] pass) {
        byte[] value = charToBytes(pass);
        digestEngine.update(value, 0, value.length);

        byte[] result = digestEngine.doFinal();

        return result;
    }

    /**
     * True when the second identity byte of the card channel is 0x36.
     */
    public boolean is2100() {
        return cardChannel.getIdentity()[1] == 0x36;
    }
}
