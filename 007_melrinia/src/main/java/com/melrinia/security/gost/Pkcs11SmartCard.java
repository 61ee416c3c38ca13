/*
 * Implements a smart-card keystore on a PKCS#11 token: key pairs are generated, used for signing
 * and destroyed through token calls, while container listing uses a raw APDU exchange. Each
 * operation runs in its own session. performLogin opens a read-write session and logs in when the
 * user PIN is initialized, and clearPin in a finally block logs out and closes it. The initialized
 * flag that isLocked sets decides whether login happens. PKCS#11 failures go through
 * handlePkcs11Error, which throws on every path.
 */
package com.melrinia.security.gost;

import com.melrinia.security.scard.ResponseApdu;

import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class Pkcs11SmartCard extends SmartCardKeystore {
    /**
     * Tag passed to readTaggedRecord and writeTaggedRecord for a container's key-ID record.
     */
    private static final byte[] keyIdSuffix = {0x02, 0x01, 0x00, 0x00};

    protected Pkcs11Token token;

    Pkcs11SmartCard(SmartCardAppletBase applet, Pkcs11Token token) {
        super(applet);
        this.token = token;
        // isLocked returns whether the token-initialized flag is set and also sets initialized
        // from the user-PIN flag. A null token yields false and leaves initialized unchanged.
        authenticated = isLocked();
    }

    @Override
    protected boolean isLocked() throws SmartCardException {
        if (token == null)
            return false;
        token.ensureInitialized();
        try {
            CK_TOKEN_INFO tokenInfo = token.getTokenInfo();
            initialized = (tokenInfo.flags & PKCS11Constants.CKF_USER_PIN_INITIALIZED) == PKCS11Constants.CKF_USER_PIN_INITIALIZED;
            return (tokenInfo.flags & PKCS11Constants.CKF_TOKEN_INITIALIZED) == PKCS11Constants.CKF_TOKEN_INITIALIZED;
        } catch (PKCS11Exception e) {
            handlePkcs11Error(e);
        }
        return false;
    }

    @Override
    protected void performLogin(char[] pin) {
        token.ensureInitialized();
        try {
            token.openSession(PKCS11Constants.CKF_RW_SESSION | PKCS11Constants.CKF_SERIAL_SESSION,
                    /* app-data */ null, /*notify*/ null);
            if (initialized) {
                // Slot 0x7f is emptied before login so a failed login leaves no stale PIN
                // cached.
                recordCache.set(0x7f, null);
                token.login(PKCS11Constants.CKU_USER, pin);
                // The PIN is cloned so the caller may wipe its own array.
                recordCache.set(0x7f, pin.clone());
            }
        } catch (PKCS11Exception e) {
            e.printStackTrace();
            handlePkcs11Error(e);
        }
    }

    @Override
    protected void clearPin() {
        // Logs out only in a user-functions state, then always closes the session. Callers run
        // this in finally blocks, so it also runs after failed logins.
        token.ensureSessionOpen();
        try {
            CK_SESSION_INFO sessionInfo = token.getSessionInfo();
            if (sessionInfo.state == PKCS11Constants.CKS_RO_USER_FUNCTIONS ||
                    sessionInfo.state == PKCS11Constants.CKS_RW_USER_FUNCTIONS) {
                token.logout();
            }
            token.closeSession();
        } catch (PKCS11Exception e) {
            handlePkcs11Error(e);
        }
    }

    @Override
    public void setAdminPin(char[] pin) throws SmartCardException {
        throw new SmartCardException("9500");
    }

    @Override
    protected List listContainers(SmartCardAppletBase applet) throws SmartCardException {
        List res = new ArrayList();
        ResponseApdu fcpResponse = channel.transmit(
                new CommandApdu((byte) 0x80, (byte) 0x11, (byte) 0x10, (byte) 0));
        // Response data holds a short count at offset 1, then 3-byte entries from offset 3: a
        // 2-byte fid and a flag where 1 marks a private entry. For example, entry i = 2 starts at
        // 3 + 6 = 9. Any status other than 0x9000 gives an empty list.
        if (fcpResponse.getSw() == 0x9000) {
            byte[] data = fcpResponse.getData();
            short len = CardSession.readShort(data, 1);
            for (int i = 0; i < len; i++) {
                short offset = (short) (3 + i * 3);
                short fid = CardSession.readShort(data, offset);
                boolean isPrivate = (data[offset + 2] == 1);
                if (isPrivate) {
                    byte[] record = readTaggedRecord(fid, recordTagBytes, true);
                    if (record != null) {
                        res.add(record);
                        // Missing key-ID records under fid and fid + 1 are created. Both get the
                        // 2-byte value of fid, so the pair shares one ID.
                        byte[] keyId = readTaggedRecord(fid, keyIdSuffix, true);
                        if (keyId == null) {
                            keyId = new byte[2];
                            CardSession.writeShort(keyId, (short) 0, fid);
                            writeTaggedRecord(fid, keyIdSuffix, keyId);
                            System.out.println("Update CKA_ID: " + CardSession.toHex(keyId) + ", keyId:" + fid);
                        }
                        keyId = readTaggedRecord(fid + 1, keyIdSuffix, true);
                        if (keyId == null) {
                            keyId = new byte[2];
                            CardSession.writeShort(keyId, (short) 0, fid);
                            writeTaggedRecord(fid + 1, keyIdSuffix, keyId);
                            System.out.println("Update CKA_ID: " + CardSession.toHex(keyId) + ", keyId:" + (fid + 1));
                        }
                    }
                }
            }
        }
        return res;
    }

    @Override
    public byte[] computeMac(int keyId, String keyParams, byte[] keySeed) throws SmartCardException {
        // Rejects a null seed, or one whose length is not 32, before touching the token.
        if (keySeed == null || keySeed.length != 32)
            throw new SmartCardException("invalid seed: " + keySeed);
        try {
            performLogin(getMasterPassword());
            byte[] keyIdBytes = new byte[2];
            // Both templates carry this CKA_ID so the pair is found by one ID.
            CardSession.writeShort(keyIdBytes, (short) 0, (short) keyId);
            CK_ATTRIBUTE[] privateKeyTemplate = new CK_ATTRIBUTE[]{
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, true),
                    paramSetAttribute(keyParams),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, keyIdBytes),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY)
            };
            CK_ATTRIBUTE[] publicKeyTemplate = new CK_ATTRIBUTE[]{
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, false),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_MODIFIABLE, false),
                    paramSetAttribute(keyParams),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, keyIdBytes),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY)
            };
            // GOST R 34.10 key pair generation mechanism
            token.generateKeyPair(new CK_MECHANISM(4608L), publicKeyTemplate, privateKeyTemplate);
            // index == keyId write PIN
            storeKeyWithCheck((byte) keyId, defaultPin);
            recordCache.set(keyId, defaultPin.clone());
            return readDefaultRecord(keyId);
        } catch (PKCS11Exception e) {
            handlePkcs11Error(e);
        } finally {
            clearPin();
        }
        return null;
    }

    @Override
    public void selectContainer(int containerId) throws SmartCardException {
        try {
            performLogin(getMasterPassword());
            // After login and a password check, the objects found under this ID with true and then
            // false are both destroyed.
            verifyPasswordWithRetry(containerId, getStoredPassword(containerId));

            long id = token.findKeyById(containerId, true);
            token.destroyObject(id);
            id = token.findKeyById(containerId, false);
            token.destroyObject(id);
        } catch (PKCS11Exception e) {
            handlePkcs11Error(e);
        } finally {
            clearPin();
        }
    }

    private CK_ATTRIBUTE paramSetAttribute(String keyParams) {
        // Only these three names are mapped. Anything else, null included, throws after
        // performLogin has run, and the caller's finally still calls clearPin.
        if ("id-GostR3410-2001-CryptoPro-A-ParamSet".equals(keyParams)) {
            return Pkcs11Token.GOST_PARAM_OID_3;
        } else if ("id-GostR3410-2001-CryptoPro-B-ParamSet".equals(keyParams)) {
            return Pkcs11Token.GOST_PARAM_OID_4;
        } else if ("id-GostR3410-2001-CryptoPro-C-ParamSet".equals(keyParams)) {
            return Pkcs11Token.GOST_PARAM_OID_5;
        }
        throw new IllegalArgumentException("unknown params: " + keyParams);
    }

    @Override
    public byte[] signHash(int keyId, byte[] hash) throws SmartCardException {
        byte[] res = null;
        try {
            performLogin(getMasterPassword());
            // The password kept for keyId - 1 is stored under keyId, so keyId 5 signs with the
            // password of 4.
            storePassword(keyId, getStoredPassword(keyId - 1));
            try {
                // GOST R 34.10 signing mechanism
                token.signInit(new CK_MECHANISM(4609L), keyId);
                res = token.sign(hash);
            } catch (PKCS11Exception e) {
                handlePkcs11Error(e);
            }
        } finally {
            clearPin();
        }
        // Before returning, the token's signature is reordered in place by reverseBlocks with 64
        // and 64.
        CardSession.reverseBlocks(res, 0, res, 0, 64, 64);
        return res;
    }

    protected void handlePkcs11Error(PKCS11Exception e) {
        if ("CKR_PIN_INCORRECT".equals(e.getMessage())) {
            JacartaCardReader jreader = (JacartaCardReader) cardDescriptor;
            byte[] status = jreader.readKeyData();
            // Remaining attempts are status[11] minus status[12], in lowercase hex after 63C. For
            // example, 10 and 7 give 63C3, and 10 and 0 give 63Ca.
            byte attemptsLeft = (byte) (status[11] - status[12]);
            String errorCode = "63C" + Integer.toHexString(attemptsLeft);
            throw new SmartCardException(errorCode);
        } else {
            // Unmapped messages become RuntimeException, so this method never returns normally.
            if (Pkcs11Token.errorCodes.containsKey(e.getMessage())) {
                throw new SmartCardException(Pkcs11Token.errorCodes.getProperty(e.getMessage()));
            } else {
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    static long findSlotBySerial(Pkcs11Token token, String serialHex) {
        if (token == null) return -1;
        try {
            // Returns the first slot whose serial matches case-insensitively over the whole
            // serialNumber array, padding blanks included. A null token, no slots, no match or any
            // exception, such as a null serialHex, yields -1.
            long[] slots = token.getSlotList(true);
            if (slots.length == 0) return -1;
            for (int i = 0; i < slots.length; i++) {
                CK_TOKEN_INFO tokenInfo = token.getTokenInfo(slots[i]);
                if (serialHex.equalsIgnoreCase(new String(tokenInfo.serialNumber))) {
                    return slots[i];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
