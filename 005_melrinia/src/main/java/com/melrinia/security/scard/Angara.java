/*
 * Drives a PKCS#11 token through PKCS11Wrapper to log in, generate GOST R 34.10 key pairs, sign,
 * hash and manage per-key passwords, and sends raw APDUs on the card channel for a hardware
 * digest. Almost every public operation follows the same order: readTokenContents opens a session
 * and logs in, the work runs, and clearTokenContents logs out and closes in a finally block. The
 * fileSlots list is shared state: index 127 holds the user PIN after a successful login, and each
 * key slot index holds the password verified for that key. Per-key passwords are checked against a
 * hash and a failure counter kept in each slot's ContainerBlock.
 */
package com.melrinia.security.scard;

import com.melrinia.security.core.HashEngine;
import com.melrinia.security.core.SBox;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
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

public class Angara extends MultiSoftToolkit {

    public static final byte MAX_KEYPASS_TRIES = 16;
    protected PKCS11Wrapper wrapper;    
    private boolean useAltPin = false;

    private static final char[] altUserPin = "22223322".toCharArray();
    protected static final char[] defaultUserPin = "111111".toCharArray();
    
    /**
     * Upper bound on the key ID that getKeyCount may hand out; a first free ID above this makes it
     * throw.
     */
    protected int maxKeyCount = 118;
    
    /**
     * Largest number of data bytes placed in one APDU by digest.
     */
    private int chunkSize = 127;

    /**
     * isUserLocked runs before initFileSlots, so it must not touch fileSlots; it only sets the
     * initialized, authRequired and useAltPin flags.
     */
    Angara(CardSession card, PKCS11Wrapper pkcs11Instance) {
        this.channel = card;
        this.wrapper = pkcs11Instance;
        this.chipTypeDecoder = CardAdapter.createAdapter(channel);

        // The same hash engine serves every hashChars call, so password hashing is done through
        // this one instance.
        this.cardReader = new HashEngine(SBox.sBox1);
        this.cardReader.init(new byte[32]);
        isUserLocked();

        initFileSlots();

    }

    /**
     * Opens a read-write serial session and, when authRequired is set, logs in as the user; on
     * failure the session is closed before the error is turned into a SmartCardException.
     */
    @Override
    protected void readTokenContents(char[] userPin) {
        wrapper.checkLoaded();
        try {
            // CKF_SERIAL_SESSION | CKF_RW_SESSION
            wrapper.C_OpenSession(6L, null, null);
            if (authRequired) {
                // When the token reported that its user PIN still has to be changed, the fixed
                // alternative PIN replaces the one passed in.
                if (useAltPin) {
                    userPin = altUserPin.clone();
                }
                // Clearing index 127 before login and filling it only after C_Login returns means
                // a rejected PIN never stays stored as the user PIN.
                fileSlots.set(127, null);
                // CKU_USER
                wrapper.C_Login(1L, userPin);
                fileSlots.set(127, userPin.clone());
            }
        }
        catch (PKCS11Exception e) {
            try {
                wrapper.C_CloseSession();
            }
            catch (Exception ignored) {}
            handleLoginError(e);
        }
    }

    /**
     * Counterpart of readTokenContents; errors from closing the session are swallowed so they
     * cannot hide an exception already leaving the try block.
     */
    @Override
    protected void clearTokenContents() {
        wrapper.checkSessionOpen();
        try {
            CK_SESSION_INFO info = wrapper.C_GetSessionInfo();
            // CKS_RO_USER_FUNCTIONS or CKS_RW_USER_FUNCTIONS
            if (info.state == 1L || info.state == 3L) {
                wrapper.C_Logout();
            }
        }
        catch (PKCS11Exception e) {
            rethrowAsSmartCard(e);
        }
        finally {
            try {
                wrapper.C_CloseSession();
            }
            catch (Exception ex) {
            }
        }
    }


    /**
     * Returns whether the token is initialized, not whether it is locked, and as a side effect
     * refreshes authRequired and useAltPin from the token flags; with no wrapper it returns false
     * and changes nothing.
     */
    @Override
    protected boolean isUserLocked() {
        if (wrapper == null) {
            return false;
        }
        wrapper.checkLoaded();
        try {
            CK_TOKEN_INFO tokenInfo = wrapper.C_GetTokenInfo();
            
            // CKF_TOKEN_INITIALIZED
            initialized = (tokenInfo.flags & 0x400L) != 0;
            authRequired = true;
            
            // CKF_USER_PIN_TO_BE_CHANGED
            useAltPin = (tokenInfo.flags & 0x80000L) != 0;
            
            return initialized;
        }
        catch (PKCS11Exception e) {
            rethrowAsSmartCard(e);
        }
        // The Java language requires a return here even though rethrowAsSmartCard throws on every
        // path.
        return false;
    }

    /**
     * True only when the alternative PIN is not in use and no user PIN is stored at index 127.
     */
    @Override
    public boolean isUserPinSet() {
        return !useAltPin && getUserPin() == null;
    }

    @Override
    public void changeUserPin(char[] newPin) {
        throw new SmartCardException("9500");
    }

    /**
     * Key information comes from the private key IDs listed by the wrapper; a PKCS#11 error is
     * logged and yields an empty list rather than an exception.
     */
    @Override
    final List readKeyFilesInfo(CardSession channel) {
        try {
            return wrapper.listPrivateKeyIds();            
        }
        catch (PKCS11Exception ex) {
            Logger.getLogger(RutokenECP2.class.getName()).log(Level.SEVERE, null, ex);
            return Collections.emptyList();
        }
    }
    
    /**
     * Replaces the payload of the slot's info block, creating the block when absent, and saves it
     * back within a logged-in session.
     */
    @Override
    public void writeKeyInfoFile(int slot, byte[] data) {

        readTokenContents(getUserPin());
        try {
            ContainerBlock info = wrapper.getPrivateKeyInfoOrEmpty(slot);
            info.setPayload(data);
                    
            wrapper.savePrivateKeyInfo(slot, info);
            // parseTokenContents reloads the key list only when keysLocalInfo is null, so this
            // call leaves an already loaded list unchanged.
            parseTokenContents();

        } finally { clearTokenContents(); }
    }

    @Override
    public void writeKeysInfo(byte[] colFile, byte[] authFile, List keysInfo) {
        readTokenContents(getUserPin());
        try {
            importKeys(keysInfo);            

        } finally { clearTokenContents(); }
    }

    /**
     * Each entry is a byte array whose first byte is the slot and whose remaining bytes are the
     * payload; for example {5, 0x0A, 0x0B} writes payload {0x0A, 0x0B} to slot 5, and entries with
     * slot byte 0 are skipped.
     */
    protected void importKeys(List containers) {

        for (int i = 0; i < containers.size(); i++) {
            byte[] kKey = (byte[]) containers.get(i);

            byte[] data = new byte[kKey.length - 1];
            System.arraycopy(kKey, 1, data, 0, data.length);

            if (kKey[0] != 0) {
                byte nSot = kKey[0];
                ContainerBlock info = wrapper.getPrivateKeyInfoOrEmpty(nSot);
                
                info.setPayload(data);                    
                wrapper.savePrivateKeyInfo(nSot, info);
            }

        }
        // Dropping the cached list forces parseTokenContents to read the key list again so the
        // imported slots show up.
        keysLocalInfo = null;
        parseTokenContents();        
    }

        
    /**
     * Finds the smallest key ID, starting at 1, not used by any public key on the token; this is
     * the ID a new key can take.
     */
    @Override
    protected int getKeyCount() {
        int res = 1;      
        
        readTokenContents(getUserPin());
        try {
            List<Integer> ids = new ArrayList<Integer>();
            // CKA_CLASS = CKO_PUBLIC_KEY
            CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(0L, 2L)
            };
            wrapper.C_FindObjectsInit(attrs);
            long[] keys = wrapper.C_FindObjects(128);
            wrapper.C_FindObjectsFinal();            
            for(int i = 0; i < keys.length; i++) {
                // CKA_ID
                byte[] id = wrapper.readAttributeBytes(keys[i], 258L);                
                if (id != null) {
                    // IDs are read as a 2-byte value at offset 0, the same layout generateKeyPair
                    // writes with writeShort.
                    ids.add(Integer.valueOf(readShort(id, 0)));                    
                }
            }
            Integer[] keyIds = ids.toArray(new Integer[ids.size()]);

            Arrays.sort(keyIds);

            // Walks the sorted IDs while they do not exceed the candidate; for IDs {1, 2, 4} the
            // candidate goes 1 to 2 to 3, then stops at 4 because 4 is greater than 3, returning
            // 3. Duplicate IDs are harmless because the second copy no longer equals the
            // candidate.
            for (int i = 0; i < keyIds.length
                    && keyIds[i] <= res; i++) {
                if (res == keyIds[i]) {
                    res++;
                }
            }
            
            if (res > maxKeyCount) {
                throw new IllegalStateException("keystore filling");
            }
        }
        catch (PKCS11Exception e) {
            rethrowAsSmartCard(e);
        }
        finally { 
            clearTokenContents();
        }

        return res;
    }

    /**
     * Both keys get the same 2-byte CKA_ID built from the slot, which is how findKeyHandle and
     * getKeyCount later match keys to slots. An unknown parameter set name makes paramSetAttribute
     * throw before anything is generated.
     */
    @Override
    public byte[] generateKeyPair(int slot, String paramSetName, byte[] pin) {
        readTokenContents(getUserPin());
        try {
            byte[] id = new byte[2];
            writeShort(id, (short) 0, (short) slot);
            CK_ATTRIBUTE[] privateKeyAttrs = new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(1L, true),     // CKA_TOKEN
                new CK_ATTRIBUTE(2L, true),     // CKA_PRIVATE
                paramSetAttribute(paramSetName),
                new CK_ATTRIBUTE(258L, id),     // CKA_ID
                new CK_ATTRIBUTE(0L, 3L),       // CKA_CLASS = CKO_PRIVATE_KEY
                new CK_ATTRIBUTE(264L, true)    // CKA_SIGN
            };
            CK_ATTRIBUTE[] publicKeyAttrs = new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(1L, true),     // CKA_TOKEN
                new CK_ATTRIBUTE(258L, id),     // CKA_ID
                new CK_ATTRIBUTE(266L, true)    // CKA_VERIFY
            };

            // 512-bit key pair generation mechanism or CKM_GOSTR3410_KEY_PAIR_GEN
            wrapper.C_GenerateKeyPair(new CK_MECHANISM(paramSetKeySize(paramSetName) == 512 ? PKCS11Wrapper.CKM_GOSTR3410_512_KEY_PAIR_GEN : PKCS11Wrapper.CKM_GOSTR3410_KEY_PAIR_GEN),
                    publicKeyAttrs, privateKeyAttrs);

            // A new key starts with the default password, which also resets that slot's failure
            // counter and is stored as the selected password, so the key is usable straight away.
            writeKeyPass((byte) slot, defaultUserPin);
            fileSlots.set(slot, defaultUserPin.clone());

            return readPublicKey(slot);
        }
        catch (PKCS11Exception e) {
            e.printStackTrace();
            rethrowAsSmartCard(e);
        }
        finally {
            clearTokenContents();
        }
        
        return null;
    }

    /**
     * The 256-bit 2012 names map to the CryptoPro 2001 parameter attributes; sign uses these same
     * attributes to tell a 256-bit key from a 512-bit one.
     */
    private static CK_ATTRIBUTE paramSetAttribute(String paramSetName) {
        if ("id-tc26-gost-3410-12-512-paramSetA".equals(paramSetName)) {
            return PKCS11Wrapper.GOST3410_2012_TC26_A;
        }
        else if ("id-tc26-gost-3410-12-512-paramSetB".equals(paramSetName)) {
            return PKCS11Wrapper.GOST3410_2012_TC26_B;
        }
        else if ("id-GostR3410-2012-256-CryptoPro-A-ParamSet".equals(paramSetName)) {
            return PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_A;
        }
        else if ("id-GostR3410-2012-256-CryptoPro-B-ParamSet".equals(paramSetName)) {
            return PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_B;
        }
        else if ("id-GostR3410-2012-256-CryptoPro-C-ParamSet".equals(paramSetName)) {
            return PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_C;
        }
        else {
            throw new IllegalArgumentException("Unknown params: " + paramSetName);
        }
    }

    private static int paramSetKeySize(String paramSetName) {
        if ("id-tc26-gost-3410-12-512-paramSetA".equals(paramSetName)
                || "id-tc26-gost-3410-12-512-paramSetB".equals(paramSetName)) {
            return 512;
        }
        else if ("id-GostR3410-2012-256-CryptoPro-A-ParamSet".equals(paramSetName)
                || "id-GostR3410-2012-256-CryptoPro-B-ParamSet".equals(paramSetName)
                || "id-GostR3410-2012-256-CryptoPro-C-ParamSet".equals(paramSetName)) {
            return 256;
        }
        else {
            throw new IllegalArgumentException("Unknown params: " + paramSetName);
        }
    }

    /**
     * Requires the slot's stored password to verify first, then destroys the two key objects found
     * by findKeyHandle and, when findObjectHandle returns something other than -1, the slot's data
     * object.
     */
    @Override
    public void deleteKey(int slot) {
        readTokenContents(getUserPin());
        try {
            verifyKeyPass(slot, getKeyPass(slot));
            long key = wrapper.findKeyHandle(slot, true);
            wrapper.C_DestroyObject(key);
            key = wrapper.findKeyHandle(slot, false);
            wrapper.C_DestroyObject(key);
            key = wrapper.findObjectHandle(slot);
            if (key != -1) {
                wrapper.C_DestroyObject(key);
            }
        }
        catch (PKCS11Exception e) {
            rethrowAsSmartCard(e);
        }
        finally {
            clearTokenContents();
        }
    }
    
        
    /**
     * Accepts both the 2012 and 2001 CryptoPro names, while getKeyParamName returns only the 2012
     * names; for example "id-GostR3410-2001-CryptoPro-B-ParamSet" gives 0x30, which maps back to
     * "id-GostR3410-2012-256-CryptoPro-B-ParamSet".
     */
    @Override
    public byte getKeyParamId(String paramSetName) {

        if ("id-tc26-gost-3410-12-512-paramSetA".equals(paramSetName)) {
            return 0x50;
        }
        else if ("id-tc26-gost-3410-12-512-paramSetB".equals(paramSetName)) {
            return 0x60;
        }
        else if ("id-GostR3410-2012-256-CryptoPro-A-ParamSet".equals(paramSetName)
                || "id-GostR3410-2001-CryptoPro-A-ParamSet".equals(paramSetName)) {
            return 0x20;
        }
        else if ("id-GostR3410-2012-256-CryptoPro-B-ParamSet".equals(paramSetName)
                || "id-GostR3410-2001-CryptoPro-B-ParamSet".equals(paramSetName)) {
            return 0x30;
        }
        else if ("id-GostR3410-2012-256-CryptoPro-C-ParamSet".equals(paramSetName)
                || "id-GostR3410-2001-CryptoPro-C-ParamSet".equals(paramSetName)) {
            return 0x40;
        }
        else {
            throw new IllegalArgumentException("Unknown params: " + paramSetName);
        }

    }

    @Override
    public String getKeyParamName(byte paramSetId) {
        switch (paramSetId) {
            case 0x20:
                return "id-GostR3410-2012-256-CryptoPro-A-ParamSet";
            case 0x30:
                return "id-GostR3410-2012-256-CryptoPro-B-ParamSet";
            case 0x40:
                return "id-GostR3410-2012-256-CryptoPro-C-ParamSet";
            case 0x50:
                return "id-tc26-gost-3410-12-512-paramSetA";
            case 0x60:
                return "id-tc26-gost-3410-12-512-paramSetB";
            default:
                throw new IllegalArgumentException("Unknown params: " + paramSetId);
        }
    }
        

    /**
     * Hashes the whole stream on the token with the 512-bit GOST R 34.11-2012 mechanism when
     * outDigestSize is 512 and the 256-bit one otherwise; outDigestSize is in bits, so 256 gives a
     * 32-byte result.
     */
    @Override
    public byte[] digest2012(int outDigestSize, InputStream inToDigest) {

        byte[] digest = new byte[outDigestSize / 8];

        wrapper.checkLoaded();
        try {
            // A session is opened only if none is open, but the finally block closes the session
            // in every case.
            if (wrapper.sessionHandle == -1) {
                // CKF_SERIAL_SESSION | CKF_RW_SESSION
                wrapper.C_OpenSession(6L, null, null);
            }

            // GOST R 34.11-2012 512-bit or 256-bit digest mechanism
            wrapper.C_DigestInit(new CK_MECHANISM(outDigestSize == 512 ? 3560050707L : 3560050706L));
            byte[] buf = new byte[8192];
            int dataLen;
            // The stream is read in 8192-byte pieces until read returns -1, each piece going to
            // C_DigestUpdate with its actual length.
            while ((dataLen = inToDigest.read(buf)) >= 0) {
                wrapper.C_DigestUpdate(0, buf, 0, dataLen);
            }
            wrapper.C_DigestFinal(digest, 0, outDigestSize / 8);
            swapByteOrder(digest, 0, digest, 0, outDigestSize / 8, outDigestSize / 8);

        }
        catch (Exception ex) {
            rethrowAsSmartCard(ex);
        }
        finally {
            try {
                wrapper.C_CloseSession();
            }
            catch (Exception e) {
            }
        }
        return digest;
    }
        
    @Override
    public byte[] sign(int slot, byte[] data) {
        byte[] signature = null;
        readTokenContents(getUserPin());
        try {
            // The password comes from the given slot, which selectKey, key generation and password
            // changes fill, and is checked against that slot before signing.
            storeKeyPass(slot, getKeyPass(slot));
            try {
                long key = wrapper.findKeyHandle(slot, false);
                boolean is512sign;                
                // CKA_GOSTR3410_PARAMS
                byte[] params = wrapper.readAttributeBytes(key, 592L);
                // The key's parameter attribute decides the mechanism: the two TC26 512-bit sets
                // select 512-bit signing, the three CryptoPro sets select CKM_GOSTR3410, and any
                // other value is refused with "6A91".
                if (Arrays.equals(params, PKCS11Wrapper.GOST3410_2012_TC26_A.getByteArray())
                        || Arrays.equals(params, PKCS11Wrapper.GOST3410_2012_TC26_B.getByteArray())) {
                    is512sign = true;
                }
                else if (!Arrays.equals(params, PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_A.getByteArray())
                        && !Arrays.equals(params, PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_B.getByteArray())
                        && !Arrays.equals(params, PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_C.getByteArray())) {
                    throw new SmartCardException("6A91");
                }
                else {
                    is512sign = false;
                }

                // 512-bit signature mechanism or CKM_GOSTR3410
                wrapper.C_SignInit(new CK_MECHANISM(is512sign ? PKCS11Wrapper.CKM_GOSTR3410_512 : PKCS11Wrapper.CKM_GOSTR3410), slot);
                signature = wrapper.C_Sign(data);
                // swapByteOrder runs over the whole signature and then over each half separately;
                // for a 64-byte signature the halves are bytes 0 to 31 and 32 to 63.
                swapByteOrder(signature, 0, signature, 0, signature.length, signature.length);
                swapByteOrder(signature, 0, signature, 0, signature.length / 2, signature.length / 2);
                swapByteOrder(signature, signature.length / 2, signature, signature.length / 2, signature.length / 2, signature.length / 2);
            }
            catch (PKCS11Exception e) {
                rethrowAsSmartCard(e);
            }
        }
        finally {
            clearTokenContents();
        }
        return signature;
    }
    
    /**
     * The slot's stored password is verified again before the public key is returned, so a key
     * must be selected first.
     */
    @Override
    public byte[] getPublicKey(int slot) {
        readTokenContents(getUserPin());
        try {
            storeKeyPass(slot, getKeyPass(slot));
            return readPublicKey(slot);
        }
        finally {
            clearTokenContents();
        }
    }

    /**
     * The public key is the slot's data object, with swapByteOrder applied separately to each
     * half; a 64-byte key is handled as two 32-byte halves.
     */
    protected byte[] readPublicKey(int slot) {
        byte[] publicKey = wrapper.readDataObject(slot);
        int subLen = publicKey.length / 2;
        swapByteOrder(publicKey, 0, publicKey, 0, subLen, subLen);
        swapByteOrder(publicKey, subLen, publicKey, subLen, subLen, subLen);
        return publicKey;
    }

    /**
     * Login failures go through here: an incorrect PIN sends an APDU with instruction 0x20 before
     * the exception is rethrown, and bad arguments become "00A2".
     */
    protected void handleLoginError(Exception e) {
        if ("CKR_PIN_INCORRECT".equals(e.getMessage())) {
            channel.transmit(new CommandAPDU2(0x00, 0x20, 00, 05));
        }
        else if ("CKR_ARGUMENTS_BAD".equals(e.getMessage())) {
            throw new SmartCardException("00A2");
        }
        rethrowAsSmartCard(e);
    }

    /**
     * Maps the PKCS#11 message through PKCS11Wrapper.errorMessages and throws the mapped code, or
     * the raw message when no mapping exists; this method throws on every path.
     */
    protected void rethrowAsSmartCard(Exception e) {
        if ("CKR_PIN_INCORRECT".equals(e.getMessage())) {
            channel.transmit(new CommandAPDU2(0x00, 0x20, 00, 05));
        }
        if (PKCS11Wrapper.errorMessages.containsKey(e.getMessage())) {
            throw new SmartCardException(PKCS11Wrapper.errorMessages.getProperty(e.getMessage()));
        }
        else {
            throw new SmartCardException(e.getMessage());
        }
    }

    /**
     * Returns the slot whose token serial matches, ignoring case, or -1 when the library is not
     * loaded, no token is present, nothing matches or any error occurs.
     */
    static long findSlot(PKCS11Wrapper wrapper, String serial) {
        if (wrapper.pkcs11 == null) {
            return -1;
        }
        try {
            long[] slots = wrapper.C_GetSlotList(true);
            if (slots.length == 0) {
                return -1;
            }
            for (int i = 0; i < slots.length; i++) {
                CK_TOKEN_INFO info = wrapper.C_GetTokenInfo(slots[i]);
                String charSerial = new String(info.serialNumber).trim();
                // Drops everything up to and including the first dash; "AB-12F4" becomes "12F4",
                // and a serial with no dash is kept whole because indexOf returns -1.
                charSerial = charSerial.substring(charSerial.indexOf("-") + 1);
                if (serial.equalsIgnoreCase(charSerial)) {
                    return slots[i];
                }
            }
            return -1;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The current password must come from selectKey or key generation and pass verification before
     * the new one is written.
     */
    @Override
    public void changeKeyPass(int slot, char[] newPass) {
        readTokenContents(getUserPin());
        try {
            verifyKeyPass(slot, getKeyPass(slot));
            writeKeyPass((byte) slot, newPass);
        }
        finally {
            clearTokenContents();
        }
    }

    /** Verifies the key password and remembers it for the slot. */
    protected void storeKeyPass(int slot, char[] pass) {
        verifyKeyPass(slot, pass);        
        fileSlots.set(slot, pass.clone());
    }
    
    /**
     * A wrong password throws in verifyKeyPass before anything is stored, so only a verified
     * password ends up in the slot.
     */
    @Override
    public void selectKey(int slot, char[] pass) {
        readTokenContents(getUserPin());
        try {
            storeKeyPass(slot, pass);
        }
        finally {
            clearTokenContents();
        }
    }

    /**
     * Stores the UTF-8 hash of the password as the block identifier and sets the failure counter
     * to 0, then remembers the password for the slot.
     */
    protected void writeKeyPass(byte slot, char[] pass) {
        ContainerBlock info = wrapper.getPrivateKeyInfoOrEmpty(slot);
        info.setIdentifier(hashChars(pass, "UTF-8"));
        info.resetType();
        info.setFlags(0);
        wrapper.savePrivateKeyInfo(slot, info);
        fileSlots.set(slot, pass.clone());
    }

    /**
     * The block's type acts as the allowed number of attempts and its flags as the failure count;
     * for example with type 10 and flags 7, a wrong password raises flags to 8 and throws "63C2",
     * and once the count reaches the type every call throws "6983". A correct password resets the
     * count to 0.
     */
    protected void verifyKeyPass(int slot, char[] pass) {
        if (pass == null) {
            throw new SmartCardException(String.format("Ключ с идентификатором %#x не выбран", slot));
        }
        ContainerBlock info = wrapper.getPrivateKeyInfo(slot);
        if (info != null) {
            if (info.getType() > info.getFlags()) {
                byte[] digested_pass = hashChars(pass, "UTF-8");
                if (Arrays.equals(digested_pass, info.getIdentifier())) {
                    info.setFlags(0);
                    wrapper.savePrivateKeyInfo(slot, info);
                }
                else {
                    boolean found = false;
                    
                    // passwords stored with the legacy windows-1251 encoding are rewritten as UTF-8
                    if (!Charset.forName("US-ASCII").newEncoder().canEncode(new String(pass))
                            && Arrays.equals(hashChars(pass, "windows-1251"), info.getIdentifier())) {
                        this.writeKeyPass((byte) slot, pass);
                        found = true;
                    }
                    
                    if (!found) {
                        info.setFlags(info.getFlags() + 1);
                        wrapper.savePrivateKeyInfo(slot, info);
                        byte iretries = (byte) (info.getType() - info.getFlags());
                        // The remaining tries are appended in upper-case hex, so 12 tries left
                        // give "63CC".
                        String s = iretries <= 0 ? "6983" : "63C" + Integer.toHexString(iretries).toUpperCase();
                        throw new SmartCardException(s);
                    }
                }
            }
            else {
                throw new SmartCardException("6983");
            }
        }
        else {
            throw new SmartCardException("6982");
        }
    }
        
    /**
     * Index 127 of fileSlots is reserved for the user PIN, set by readTokenContents after a
     * successful login.
     */
    protected char[] getUserPin() {
        return (char[]) fileSlots.get(127);
    }

    protected char[] getKeyPass(int slot) {
        return (char[]) fileSlots.get(slot);
    }
    
    @Override
    protected void writeTokenInfo(byte[] tokenInfo) {
    }

    @Override
    public void initToken() {
    }

    /**
     * This checks slot i, where selectKey stores the password.
     */
    @Override
    public boolean isKeySelected(int i) {
        return fileSlots.get(i) != null;
    }

    
    /**
     * Feeds the encoded password to the shared hash engine and finalizes it; toBytes returns null
     * if the charset is not supported, and only UTF-8 is required on every Java platform.
     */
    private byte[] hashChars(char[] chars, String charset) {
        byte[] data = toBytes(chars, charset);
        cardReader.update(data, 0, data.length);
        return cardReader.doFinal();
    }

    private static byte[] toBytes(char[] chars, String charset) {
        byte[] data = null;
        try {
            data = new String(chars).getBytes(charset);
        }
        catch (UnsupportedEncodingException ex) {
        }
        return data;
    }
    
        
    @Override
    public byte[] digest(byte[] data){                       
        byte[] result = null;
        // Two commands with instruction byte 0x22 are sent before any data, the second carrying
        // the fixed 6-byte block above.
        channel.transmit(new CommandAPDU2(0, 0x22, 0xF3, 0));
        byte[] apdu = new byte[]{(byte) 0x80, 1, 0x11, (byte) 0x8B, 1, 0};

        channel.transmit(new CommandAPDU2(0, 0x22, 0xc1, 0xaa, apdu));
        
        
        // Data is sent in chunks of at most chunkSize (127) bytes. For example, 300 bytes go as
        // 127, 127 and 46. Every chunk but the last is sent with class 0x10, the last with 0x00.
        for (int offset = 0; offset < data.length; offset += chunkSize){
            int l = ((data.length - offset) < chunkSize ? (data.length - offset) : chunkSize);
            byte[] chunk = new byte[l];
            System.arraycopy(data, offset, chunk, 0, l);             
            ResponseApdu resp = channel.transmit(new CommandAPDU2(offset + l < data.length ? 0x10 : 0x00, 0x2a, 0x90, 0x80, chunk));            
            // Only the response to the final chunk is kept; it holds the digest, whose byte order
            // is then swapped over its full length.
            result = resp.getData();            
        }   
        swapByteOrder(result, 0, result, 0, result.length, result.length);
        return result;                
    }            
    
    /**
     * Both global info files are set to the same fixed XML byte array; the key list is read from
     * the token only when no cached list exists.
     */
    @Override
    protected void parseTokenContents() {
        try {
            globalInfoFile = "<Keystore Version=\"2.013\"/>".getBytes("UTF-8");
            secondGlobalInfoFile = globalInfoFile;
        }
        catch (UnsupportedEncodingException ex) {
        }
        if (keysLocalInfo == null) {
            keysLocalInfo = readKeyFilesInfo(channel);
        }
    }
}
