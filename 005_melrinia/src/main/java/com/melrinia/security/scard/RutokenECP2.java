/*
 * Drives a token through its wrapper's PKCS#11 calls for key generation, signing, hashing, key
 * deletion and per-key passwords, on top of the card-session base class. Most public operations
 * follow one shape: readTokenContents opens a session and logs in with the user PIN, the work runs
 * in a try block, and clearTokenContents in finally logs out and closes the session. Each key's
 * password is kept in its container block as an encrypted identifier plus a failure counter.
 * checkKeyPin tests it before a key is used, and it is cached in fileSlots by key id. Most PKCS#11
 * failures go to handleError, which turns the exception message into a SmartCardException.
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

public class RutokenECP2
extends RutokenECP {
    public static final byte MAX_KEYPASS_TRIES = 16;
    /**
     * Holds the PKCS#11 session state; digest and digest2012 open a session only when its
     * sessionHandle is -1.
     */
    protected PKCS11Wrapper wrapper;

    RutokenECP2(CardSession cardSession, PKCS11Wrapper wrapper) {
        super(cardSession);
        this.wrapper = wrapper;
    }

    @Override
    protected void readTokenContents(char[] pinArray) {
        char[] pinArrayCopy;
        this.wrapper.checkLoaded();
        try {
            this.wrapper.C_OpenSession(6L, null, null);
            if (this.authRequired) {
                // Slot 127 is cleared before the login so a failed C_Login leaves no earlier PIN
                // cached there; the new copy is stored only once the login succeeds.
                this.fileSlots.set(127, null);
                this.wrapper.C_Login(1L, pinArray);
                // Cloned so that the caller wiping or reusing its array does not change the cached
                // PIN.
                pinArrayCopy = pinArray.clone();
                this.fileSlots.set(127, pinArrayCopy);
            }
        }
        catch (PKCS11Exception e) {
            // The session is closed before the login error is handled. A login error may throw or
            // may fall through. When it falls through, the caller goes on without an open session.
            try {
                this.wrapper.C_CloseSession();
            }
            catch (Exception ignored) {}
            this.handleLoginError(e);
        }
    }

    @Override
    protected void clearTokenContents() {
        // C_Logout runs only for session states 1 and 3; the finally block closes the session in
        // every case, even while handleError's exception is on its way out, and ignores any error
        // from closing.
        this.wrapper.checkSessionOpen();
        try {
            CK_SESSION_INFO sessionInfo = this.wrapper.C_GetSessionInfo();
            if (sessionInfo.state == 1L || sessionInfo.state == 3L) {
                this.wrapper.C_Logout();
            }
        }
        catch (PKCS11Exception e) {
            this.handleError(e);
        }
        finally {
            try {
                this.wrapper.C_CloseSession();
            }
            catch (Exception ignored) {}
        }
    }

    @Override
    public void changeUserPin(char[] pin) {
        // Always refuses with status 9500, whatever the PIN.
        throw new SmartCardException("9500");
    }

    @Override
    final List readKeyFilesInfo(CardSession cardSession) {
        try {
            // Sets up no session of its own; on a PKCS#11 failure it logs and returns an empty
            // list, so callers see no keys rather than an error.
            return this.wrapper.listPrivateKeyIds();
        }
        catch (PKCS11Exception e) {
            Logger.getLogger(RutokenECP2.class.getName()).log(Level.SEVERE, null, e);
            return Collections.EMPTY_LIST;
        }
    }

    @Override
    public void writeKeyInfoFile(int keyId, byte[] payload) {
        this.readTokenContents(this.getUserPin());
        try {
            ContainerBlock containerBlock = this.wrapper.getPrivateKeyInfoOrEmpty(keyId);
            containerBlock.setPayload(payload);
            this.wrapper.savePrivateKeyInfo(keyId, containerBlock);
            // The cached key info is dropped before parseTokenContents so the rebuilt view
            // includes the block just saved.
            this.keysLocalInfo = null;
            this.parseTokenContents();
        }
        finally {
            this.clearTokenContents();
        }
    }

    @Override
    protected void writeAllKeyFiles(byte[] firstData, byte[] secondData, List list) {
        for (int i = 0; i < list.size(); ++i) {
            byte[] entry = (byte[])list.get(i);
            // Each entry is one id byte followed by the payload: for {5, a, b}, key 5 gets payload
            // {a, b}. The copy is made before the id check, so an empty entry fails here.
            byte[] payload = new byte[entry.length - 1];
            System.arraycopy(entry, 1, payload, 0, payload.length);
            // the first byte of each entry is the key id, zero marks an unused entry
            if (entry[0] != 0) {
                byte keyId = entry[0];
                ContainerBlock containerBlock = this.wrapper.getPrivateKeyInfoOrEmpty(keyId);
                containerBlock.setPayload(payload);
                this.wrapper.savePrivateKeyInfo(keyId, containerBlock);
            }
        }
        // Cache reset and reparse happen once, after all entries are saved.
        this.keysLocalInfo = null;
        this.parseTokenContents();
    }

    @Override
    protected int getKeyCount() {
        // Ids start at 3 and only grow, so ids below 3 are never returned.
        int freeId = 3;
        this.readTokenContents(this.getUserPin());
        try {
            List usedIds = new ArrayList<Integer>();
            // Matches objects whose attribute 0 equals 2, at most 64 of them; objects beyond the
            // first 64 are not counted.
            CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(0L, 2L)};
            this.wrapper.C_FindObjectsInit(template);
            long[] handles = this.wrapper.C_FindObjects(64L);
            this.wrapper.C_FindObjectsFinal();
            for (int i = 0; i < handles.length; ++i) {
                // Attribute 258 holds the two-byte id that generateKeyPair writes; objects without
                // it are skipped.
                byte[] idBytes = this.wrapper.readAttributeBytes(handles[i], 258L);
                if (idBytes == null) continue;
                usedIds.add(new Integer(readShort(idBytes, 0)));
            }
            Integer[] sortedIds = (Integer[])usedIds.toArray(new Integer[usedIds.size()]);
            Arrays.sort(sortedIds);
            // lowest id starting at 3 that is not taken yet
            for (int i = 0; i < sortedIds.length && sortedIds[i].intValue() <= freeId; ++i) {
                // With ids {3, 4, 6}, freeId goes 3, 4, 5 and the loop stops at 6 because 6 > 5,
                // so 5 is returned; with {3, 3} only the first 3 bumps it, since the second no
                // longer equals 4.
                if (freeId != sortedIds[i].intValue()) continue;
                freeId++;
            }
            // A free id above maxKeySlots means no slot is left; this IllegalStateException is not
            // a PKCS11Exception, so it skips the catch and only the finally runs.
            if (freeId > this.maxKeySlots) {
                throw new IllegalStateException("keystore filling");
            }
        }
        catch (PKCS11Exception e) {
            this.handleError(e);
        }
        finally {
            this.clearTokenContents();
        }
        // Reached only on success, since handleError throws in every branch.
        return freeId;
    }

    @Override
    public byte[] generateKeyPair(int keyId, String paramSet, byte[] data) {
        this.readTokenContents(this.getUserPin());
        try {
            // The id goes as two bytes into attribute 258 of both keys, the same bytes getKeyCount
            // reads back with readShort.
            byte[] idBytes = new byte[2];
            MultiSoftToolkit.writeShort(idBytes, (short)0, (short)keyId);
            int keySize;
            // getCurveTemplate runs while these arrays are built, so an unknown parameter set
            // throws IllegalArgumentException here, before the key-size chain below.
            CK_ATTRIBUTE[] publicTemplate = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(1L, true), new CK_ATTRIBUTE(2L, true), RutokenECP2.getCurveTemplate(paramSet), new CK_ATTRIBUTE(258L, idBytes), new CK_ATTRIBUTE(0L, 3L)};
            CK_ATTRIBUTE[] privateTemplate = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(1L, true), new CK_ATTRIBUTE(2L, false), new CK_ATTRIBUTE(368L, false), RutokenECP2.getCurveTemplate(paramSet), new CK_ATTRIBUTE(258L, idBytes), new CK_ATTRIBUTE(0L, 2L)};
            PKCS11Wrapper pkcs11Wrapper = this.wrapper;
            // The two tc26 names select the 512-bit generation mechanism and the three CryptoPro
            // names the 256-bit one; this list has to match getCurveTemplate, getKeyParamId and
            // getKeyParamName.
            if ("id-tc26-gost-3410-12-512-paramSetA".equals(paramSet)) {
                keySize = 512;
            } else if ("id-tc26-gost-3410-12-512-paramSetB".equals(paramSet)) {
                keySize = 512;
            } else if ("id-GostR3410-2012-256-CryptoPro-A-ParamSet".equals(paramSet)) {
                keySize = 256;
            } else if ("id-GostR3410-2012-256-CryptoPro-B-ParamSet".equals(paramSet)) {
                keySize = 256;
            } else if ("id-GostR3410-2012-256-CryptoPro-C-ParamSet".equals(paramSet)) {
                keySize = 256;
            } else {
                throw new IllegalArgumentException("Unknown params: " + paramSet);
            }
            pkcs11Wrapper.C_GenerateKeyPair(new CK_MECHANISM(keySize == 512 ? PKCS11Wrapper.CKM_GOSTR3410_512_KEY_PAIR_GEN : PKCS11Wrapper.CKM_GOSTR3410_KEY_PAIR_GEN), privateTemplate, publicTemplate);
            // A new key starts with defaultPin as its password, and setKeyPin also sets its
            // failure count to 0.
            this.setKeyPin((byte)keyId, defaultPin);
            return this.readPublicKeyBytes(keyId);
        }
        catch (PKCS11Exception e) {
            this.handleError(e);
            return null;
        }
        finally {
            this.clearTokenContents();
        }
    }

    @Override
    public void deleteKey(int keyId) {
        this.readTokenContents(this.getUserPin());
        try {
            // The cached key password is checked first, so a wrong or missing one throws before
            // anything is destroyed.
            this.checkKeyPin(keyId, this.getKeyPin(keyId));
            // The private key, then the public key, then the data object are destroyed; -1 from
            // findObjectHandle means there is no data object, which is not an error.
            long privateHandle = this.wrapper.findKeyHandle(keyId, true);
            this.wrapper.C_DestroyObject(privateHandle);
            long publicHandle = this.wrapper.findKeyHandle(keyId, false);
            this.wrapper.C_DestroyObject(publicHandle);
            long objectHandle = this.wrapper.findObjectHandle(keyId);
            if (objectHandle != -1L) {
                this.wrapper.C_DestroyObject(objectHandle);
            }
        }
        catch (PKCS11Exception e) {
            this.handleError(e);
        }
        finally {
            this.clearTokenContents();
        }
    }

    @Override
    public byte getKeyParamId(String paramSet) {
        // Inverse of getKeyParamName: paramSetB maps to 96 and 96 maps back to paramSetB; unlisted
        // names go to the base class.
        if ("id-tc26-gost-3410-12-512-paramSetA".equals(paramSet)) {
            return 80;
        }
        if ("id-tc26-gost-3410-12-512-paramSetB".equals(paramSet)) {
            return 96;
        }
        if ("id-GostR3410-2012-256-CryptoPro-A-ParamSet".equals(paramSet)) {
            return 32;
        }
        if ("id-GostR3410-2012-256-CryptoPro-B-ParamSet".equals(paramSet)) {
            return 48;
        }
        if ("id-GostR3410-2012-256-CryptoPro-C-ParamSet".equals(paramSet)) {
            return 64;
        }
        return super.getKeyParamId(paramSet);
    }

    @Override
    public String getKeyParamName(byte paramId) {
        switch (paramId) {
            case 80: {
                return "id-tc26-gost-3410-12-512-paramSetA";
            }
            case 96: {
                return "id-tc26-gost-3410-12-512-paramSetB";
            }
            case 32: {
                return "id-GostR3410-2012-256-CryptoPro-A-ParamSet";
            }
            case 48: {
                return "id-GostR3410-2012-256-CryptoPro-B-ParamSet";
            }
            case 64: {
                return "id-GostR3410-2012-256-CryptoPro-C-ParamSet";
            }
        }
        return super.getKeyParamName(paramId);
    }

    private static CK_ATTRIBUTE getCurveTemplate(String paramSet) {
        // The three 256-bit 2012 names share the CryptoPro constants' curve attributes; sign
        // compares a key's stored curve bytes with these same constants to choose its mechanism.
        if ("id-tc26-gost-3410-12-512-paramSetA".equals(paramSet)) {
            return PKCS11Wrapper.GOST3410_2012_TC26_A;
        }
        if ("id-tc26-gost-3410-12-512-paramSetB".equals(paramSet)) {
            return PKCS11Wrapper.GOST3410_2012_TC26_B;
        }
        if ("id-GostR3410-2012-256-CryptoPro-A-ParamSet".equals(paramSet)) {
            return PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_A;
        }
        if ("id-GostR3410-2012-256-CryptoPro-B-ParamSet".equals(paramSet)) {
            return PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_B;
        }
        if ("id-GostR3410-2012-256-CryptoPro-C-ParamSet".equals(paramSet)) {
            return PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_C;
        }
        throw new IllegalArgumentException("Unknown params: " + paramSet);
    }

    @Override
    public byte[] digest(byte[] data) {
        // The output length is fixed at 32 bytes for mechanism 4624.
        byte[] hash = new byte[32];
        this.wrapper.checkLoaded();
        try {
            // A session is opened only if none exists, but the finally block closes it whichever
            // call opened it.
            if (this.wrapper.sessionHandle == -1L) {
                this.wrapper.C_OpenSession(6L, null, null);
            }
            this.wrapper.C_DigestInit(new CK_MECHANISM(4624L));
            this.wrapper.C_DigestUpdate(0L, data, 0, data.length);
            this.wrapper.C_DigestFinal(hash, 0, 32);
        }
        catch (Exception e) {
            // Any exception, not only a PKCS#11 one, goes to handleError, which throws, so hash is
            // returned only after all three digest steps ran.
            this.handleError(e);
        }
        finally {
            try {
                this.wrapper.C_CloseSession();
            }
            catch (Exception ignored) {
            }
        }
        return hash;
    }

    @Override
    public byte[] digest2012(int bits, InputStream inputStream) {
        // bits / 8 gives the output length, e.g. 512 gives 64 bytes; any bits value other than 512
        // selects the second mechanism.
        byte[] hash = new byte[bits / 8];
        this.wrapper.checkLoaded();
        try {
            if (this.wrapper.sessionHandle == -1L) {
                this.wrapper.C_OpenSession(6L, null, null);
            }
            this.wrapper.C_DigestInit(new CK_MECHANISM(bits == 512 ? 3560050707L : 3560050706L));
            // read first holds the buffer size, then each call's byte count; the loop ends when
            // the stream returns -1, and a 0-byte read just sends an empty update.
            int read = 8192;
            byte[] buffer = new byte[read];
            while ((read = inputStream.read(buffer)) >= 0) {
                this.wrapper.C_DigestUpdate(0L, buffer, 0, read);
            }
            this.wrapper.C_DigestFinal(hash, 0, bits / 8);
            // The whole hash goes through swapByteOrder in place before it is returned.
            swapByteOrder(hash, 0, hash, 0, bits / 8, bits / 8);
        }
        catch (Exception e) {
            this.handleError(e);
        }
        finally {
            try {
                this.wrapper.C_CloseSession();
            }
            catch (Exception ignored) {
            }
        }
        return hash;
    }

    @Override
    public byte[] sign(int keyId, byte[] data) {
        byte[] signature = null;
        this.readTokenContents(this.getUserPin());
        try {
            this.checkKeyPin(keyId, this.getKeyPin(keyId));
            try {
                int keySize;
                // Attribute 592 of the private key is compared with the wrapper's curve constants
                // to choose the 512- or 256-bit signing mechanism; an unmatched curve throws 6A91,
                // which the inner catch does not take because it is not a PKCS11Exception.
                byte[] curveParams = this.wrapper.readAttributeBytes(this.wrapper.findKeyHandle(keyId, true), 592L);
                if (Arrays.equals(curveParams, PKCS11Wrapper.GOST3410_2012_TC26_A.getByteArray()) || Arrays.equals(curveParams, PKCS11Wrapper.GOST3410_2012_TC26_B.getByteArray())) {
                    keySize = 512;
                } else if (Arrays.equals(curveParams, PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_A.getByteArray()) || Arrays.equals(curveParams, PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_B.getByteArray()) || Arrays.equals(curveParams, PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_C.getByteArray())) {
                    keySize = 256;
                } else {
                    throw new SmartCardException("6A91");
                }
                this.wrapper.C_SignInit(new CK_MECHANISM(keySize == 512 ? PKCS11Wrapper.CKM_GOSTR3410_512 : PKCS11Wrapper.CKM_GOSTR3410), keyId);
                signature = this.wrapper.C_Sign(data);
                // Three in-place passes: the whole signature, then its first half, then its second
                // half; for 64 bytes the ranges are 0–63, 0–31 and 32–63.
                swapByteOrder(signature, 0, signature, 0, signature.length, signature.length);
                swapByteOrder(signature, 0, signature, 0, signature.length / 2, signature.length / 2);
                swapByteOrder(signature, signature.length / 2, signature, signature.length / 2, signature.length / 2, signature.length / 2);
            }
            catch (PKCS11Exception e) {
                this.handleError(e);
            }
        }
        finally {
            this.clearTokenContents();
        }
        return signature;
    }

    @Override
    public byte[] getPublicKey(int keyId) {
        this.readTokenContents(this.getUserPin());
        try {
            // The key password is checked before the public key is read.
            this.checkKeyPin(keyId, this.getKeyPin(keyId));
            return this.readPublicKeyBytes(keyId);
        }
        finally {
            this.clearTokenContents();
        }
    }

    protected byte[] readPublicKeyBytes(int keyId) {
        // Each half goes through swapByteOrder separately; for 64 bytes that is 0–31 and 32–63,
        // and with an odd length the last byte is in neither half.
        byte[] publicKey = this.wrapper.readDataObject(keyId);
        int half = publicKey.length / 2;
        swapByteOrder(publicKey, 0, publicKey, 0, half, half);
        swapByteOrder(publicKey, half, publicKey, half, half, half);
        return publicKey;
    }

    protected void handleLoginError(Exception exception) {
        // A wrong PIN first sends a command APDU on the channel, bad arguments throw 00A2
        // directly, and every other case ends in handleError.
        if ("CKR_PIN_INCORRECT".equals(exception.getMessage())) {
            this.channel.transmit(new CommandAPDU2(0, 32, 0, 2));
        } else if ("CKR_ARGUMENTS_BAD".equals(exception.getMessage())) {
            throw new SmartCardException("00A2");
        }
        this.handleError(exception);
    }

    protected void handleError(Exception exception) {
        // Throws in every path: a message listed in PKCS11Wrapper.errorMessages is replaced by its
        // mapped text, and any other message is passed on unchanged.
        if ("CKR_PIN_INCORRECT".equals(exception.getMessage())) {
            this.channel.transmit(new CommandAPDU2(0, 32, 0, 2));
        }
        if (PKCS11Wrapper.errorMessages.containsKey(exception.getMessage())) {
            throw new SmartCardException(PKCS11Wrapper.errorMessages.getProperty(exception.getMessage()));
        }
        throw new SmartCardException(exception.getMessage());
    }

    static long findSlotBySerial(PKCS11Wrapper pkcs11Wrapper, String serial) {
        CK_TOKEN_INFO tokenInfo;
        long[] slots;
        // Returns -1 when no PKCS#11 module is loaded, no slot is listed, no serial matches or any
        // call fails.
        if (pkcs11Wrapper.pkcs11 == null) {
            return -1L;
        }
        try {
            slots = pkcs11Wrapper.C_GetSlotList(true);
            if (slots.length == 0) {
                return -1L;
            }
            for (int i = 0; i < slots.length; ++i) {
                tokenInfo = pkcs11Wrapper.C_GetTokenInfo(slots[i]);
                // Token serials are read as hex and compared in decimal; a result under 10 digits
                // gets exactly one leading zero, e.g. hex 0A1B2C3D gives 169552957 and then
                // 0169552957.
                String slotSerial = Long.valueOf(new String(tokenInfo.serialNumber).trim(), 16).toString();
                if (slotSerial.length() < 10) {
                    slotSerial = "0" + slotSerial;
                }
                if (!serial.equalsIgnoreCase(slotSerial)) continue;
                return slots[i];
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return -1L;
    }

    @Override
    public void changeKeyPass(int keyId, char[] newPass) {
        if (newPass == null) {
            // A null password is refused before any session is opened.
            throw new SmartCardException("Пароль не указан");
        }
        this.readTokenContents(this.getUserPin());
        try {
            // The current cached password has to pass, and a failure is counted if it does not,
            // before setKeyPin replaces it.
            this.checkKeyPin(keyId, this.getKeyPin(keyId));
            this.setKeyPin((byte)keyId, newPass);
        }
        finally {
            this.clearTokenContents();
        }
    }

    @Override
    public void selectKey(int keyId, char[] pass) {
        if (pass == null) {
            throw new SmartCardException("Пароль не указан");
        }
        this.readTokenContents(this.getUserPin());
        try {
            // Only a password that passes checkKeyPin is cached for the key.
            this.checkKeyPin(keyId, pass);
            this.fileSlots.set(keyId, pass.clone());
        }
        finally {
            this.clearTokenContents();
        }
    }

    private void setKeyPin(byte keyId, char[] pass) {
        // The block keeps the encrypted password as its identifier, its type as the failure limit
        // checkKeyPin compares against, and its flags as the failure count, set back to 0 here.
        ContainerBlock containerBlock = this.wrapper.getPrivateKeyInfoOrEmpty(keyId);
        containerBlock.setIdentifier(this.encryptPin(pass));
        containerBlock.resetType();
        containerBlock.setFlags(0);
        this.wrapper.savePrivateKeyInfo(keyId, containerBlock);
        this.fileSlots.set(keyId, pass.clone());
    }

    private void checkKeyPin(int keyId, char[] pass) {
        String status;
        byte triesLeft;
        if (pass == null) {
            throw new SmartCardException(String.format("Ключ с идентификатором %#x не выбран", keyId));
        }
        ContainerBlock containerBlock = this.wrapper.getPrivateKeyInfo(keyId);
        // A missing block means the key has no password record and yields 6982.
        if (containerBlock == null) {
            throw new SmartCardException("6982");
        }
        // Once the count has reached the limit, the key is refused with 6983 before the password
        // is compared.
        if (containerBlock.getType() <= containerBlock.getFlags()) {
            throw new SmartCardException("6983");
        }
        if (Arrays.equals(this.encryptPin(pass), containerBlock.getIdentifier())) {
            // A match clears the count, and the block is written only if the count was not already
            // 0.
            if (containerBlock.getFlags() != 0) {
                containerBlock.setFlags(0);
                this.wrapper.savePrivateKeyInfo(keyId, containerBlock);
            }
            return;
        }
        // A miss is saved before the exception so the count survives. Tries left is the limit
        // minus the count: limit 10 with count now 7 gives 63C3, limit 16 with count 1 gives 63CF,
        // and 0 or less gives 6983.
        containerBlock.setFlags(containerBlock.getFlags() + 1);
        this.wrapper.savePrivateKeyInfo(keyId, containerBlock);
        if ((triesLeft = (byte)(containerBlock.getType() - containerBlock.getFlags())) <= 0) {
            status = "6983";
        } else {
            status = "63C" + Integer.toHexString(triesLeft).toUpperCase();
        }
        throw new SmartCardException(status);
    }

    private byte[] encryptPin(char[] pass) {
        // The encoded password runs through cardReader's update and doFinal; the result is what
        // container blocks store and compare as the identifier.
        byte[] encoded = this.encodePin(pass);
        this.cardReader.update(encoded, 0, encoded.length);
        return this.cardReader.doFinal();
    }

    public boolean is2100() {
        // True when byte 1 of the channel's secondary data is 54.
        byte[] secondaryData = this.channel.getSecondaryData();
        if (secondaryData[1] == 54) {
            return true;
        }
        return false;
    }
}
