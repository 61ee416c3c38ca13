/*
 * Presents a PKCS#11 token as a CardSession. Most public operations follow one pattern: log in
 * with the token PIN cached in recordCache slot 127, work on token objects, then log out and close
 * the session in clearPin from a finally block. Each container slot has a key pair, whose two-byte
 * CKA_ID encodes the slot number, and a CKO_DATA object labelled with the slot in hex. That data
 * object holds a GostContainerHeader carrying the payload, the PIN hash in its IV, the try limit
 * in its version and the failure count in its flags. Token errors become SmartCardException codes
 * through translateError.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.GostDigest;
import com.melrinia.ui.SBox;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_ID;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_LABEL;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_MODIFIABLE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_PRIVATE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_TOKEN;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_VALUE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_RW_SESSION;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_SERIAL_SESSION;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_TOKEN_INITIALIZED;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_USER_PIN_TO_BE_CHANGED;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_DATA;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKS_RO_USER_FUNCTIONS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKS_RW_USER_FUNCTIONS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKU_USER;

public class Pkcs11GostKeystore extends CardSession {

    public static final byte BLOCK_SIZE = 16;
    /**
     * computeMac writes this as the container PIN of every freshly generated slot and caches it
     * under that slot.
     */
    protected static final char[] DEFAULT_PIN = "111111".toCharArray();
    protected Pkcs11Token token;
    private boolean protectedAuthPath = false;
    /**
     * performLogin uses this in place of the caller's PIN when isLocked found the
     * user-PIN-to-be-changed flag set on the token.
     */
    private static final char[] PROTECTED_PATH_PIN = "22223322".toCharArray();

    /**
     * Highest slot number getContainerCount may hand out (0x76 = 118). This keeps generated slots
     * below 127, the recordCache slot that holds the token PIN.
     */
    protected int maxEntries = 0x76;

    /**
     * Largest data length per APDU in signData, 0x7f = 127 bytes.
     */
    int chunkSize = 0x7f;

    /**
     * The order matters: channel and token must be set before isLocked, which reads the token
     * flags to set initialized and protectedAuthPath, and both of those are later read by
     * performLogin and isBlocked.
     */
    Pkcs11GostKeystore(SmartCardAppletBase appletAccessor, Pkcs11Token token){
        channel = appletAccessor;
        this.token = token;
        this.cardDescriptor = cardDescriptor.forToken(appletAccessor);
        this.provider = new GostDigest(SBox.SBOX_1);
        // This digest instance is the one hashPin uses for container PINs, started from a zeroed
        // 32-byte sync value.
        this.provider.setSync(new byte[32]);
        isLocked();
        initRecordCache();
    }

    @Override
    protected void performLogin(char[] pin) {
            // Opens a serial read-write session but logs in only when isLocked has marked the
            // token initialized; otherwise the session stays open without a user login.
            token.ensureInitialized();
            try {
                token.openSession(CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);
                if (initialized) {
                    if (protectedAuthPath)
                        pin = PROTECTED_PATH_PIN.clone();
                    // Clear the cached PIN until the login succeeds
                    recordCache.set(127, null);
                    token.login(CKU_USER, pin);
                    // The PIN is cached only after token.login returns. If login throws, slot 127
                    // stays null, so getCurrentPin returns null and isBlocked reports true unless
                    // protectedAuthPath is set.
                    recordCache.set(127, pin.clone());
                }
            } catch (PKCS11Exception e) {
                handleCardError(e);
            }
   }

    @Override
    protected void clearPin() {
        // Logs out only when the session is in a user-functions state, so a session that never
        // logged in is simply closed. The close in finally swallows its own errors so that it
        // cannot replace an exception already thrown by translateError.
        token.ensureSessionOpen();
        try {
            CK_SESSION_INFO info = token.getSessionInfo();
            if (info.state == CKS_RO_USER_FUNCTIONS
                    || info.state == CKS_RW_USER_FUNCTIONS)
             token.logout();
        } catch (PKCS11Exception e) {
            translateError(e);
        } finally {
            try{token.closeSession();} catch (Exception e) {}
        }

    }

    @Override
    protected boolean isLocked() throws SmartCardException {
        // A null token counts as not locked. Otherwise authenticated mirrors the token-initialized
        // flag and protectedAuthPath mirrors the PIN-change flag. initialized is set to true
        // whenever the token info could be read.
        if (token == null)
            return false;
        token.ensureInitialized();
        try {
            CK_TOKEN_INFO info = token.getTokenInfo();
            authenticated = (info.flags & CKF_TOKEN_INITIALIZED) != 0;
            initialized = true;
            protectedAuthPath = (info.flags & CKF_USER_PIN_TO_BE_CHANGED)
                    != 0;
            return authenticated;
        } catch (PKCS11Exception e) {
            translateError(e);
            return false;
        }

    }

    @Override
    public boolean isBlocked() {
        // With the protected path there is no cached PIN to check. In all other cases the session
        // counts as blocked until performLogin has cached a PIN that succeeded.
        if (protectedAuthPath)
            return false;
        else
            return getCurrentPin() == null;
    }

    @Override
    public void setAdminPin(char[] pin) throws SmartCardException {
        // This keystore never accepts an admin PIN, so every call fails with this code.
        throw new SmartCardException("9500");
    }

    @Override
    protected List listContainers(SmartCardAppletBase channel) throws SmartCardException {
        // Builds one entry per usable data object: the slot byte followed by the header payload.
        // writeEntries reads this same layout back.
        List result = new ArrayList();
        try {
            CK_ATTRIBUTE[] searchAll = new CK_ATTRIBUTE[]{
                    new CK_ATTRIBUTE(CKA_CLASS, CKO_DATA)
            };
            token.findObjectsInit(searchAll);
            // A single search returns at most 128 objects; any further data objects are not
            // listed.
            long[] objects = token.findObjects(128);
            token.findObjectsFinal();
            for (int i = 0; i < objects.length; i++) {
                byte[] value = token.getAttributeBytes(objects[i], CKA_VALUE);
                if (GostContainerHeader.isValid(value)) {
                    String label = token.getAttributeString(objects[i], CKA_LABEL);
                    byte slot = 0;
                    if (label != null) {
                        try {
                            // The label is read as hex. For example "1a" gives slot 26. "ff" gives
                            // 255, whose byteValue is -1, so it fails the slot > 0 test below. A
                            // label that is not hex leaves slot at 0 and is skipped the same way.
                            // Only slots 1 to 0x7f with a non-null payload are listed.
                            slot = Integer.valueOf(label, 16).byteValue();
                        } catch (NumberFormatException ignored) {}


                        GostContainerHeader gostContainerHeader = new GostContainerHeader(value);
                        if (gostContainerHeader.getPayload() != null && slot > 0) {
                            // Prepend the slot number
                            byte[] payload = new byte[gostContainerHeader.getPayload().length + 1];
                            payload[0] = slot;
                            System.arraycopy(gostContainerHeader.getPayload(), 0, payload, 1, gostContainerHeader.getPayload().length);
                            result.add(payload);
                        }
                    }
                }
            }
        } catch (PKCS11Exception e) {
            // On a token error the exception is printed and the entries gathered so far are
            // returned, which may be an empty list.
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void writeData(int slot, byte[] data) throws SmartCardException {
        try {
            performLogin(getCurrentPin());
            // Reuses the stored header when it parses, so the PIN hash and failure counter
            // survive. Only the payload is replaced.
            long handle = token.findObjectByLabel(slot);
            byte[] storedData = token.getAttributeBytes(handle, CKA_VALUE);
            GostContainerHeader gostContainerHeader;
            if (storedData != null && GostContainerHeader.isValid(storedData)) {
                gostContainerHeader = new GostContainerHeader(storedData);
            } else {
                gostContainerHeader = new GostContainerHeader();
            }
            gostContainerHeader.setPayload(data);
            token.setAttributeValue(handle, CKA_VALUE, gostContainerHeader.toBytes());
            // finishLogin rebuilds the container list only when containers is null. This method
            // does not reset it, so a list cached earlier is kept.
            finishLogin();
        } finally {
            clearPin();
        }
    }

    @Override
    public void loadCertificates(byte[] publicKey, byte[] mac, List certificates) {
        try {
            performLogin(getCurrentPin());
            writeEntries(certificates);
        } finally {
            clearPin();
        }
    }

    /**
     * Each entry must hold at least the slot byte, because a zero-length entry makes the copy
     * buffer size negative. Entries whose slot byte is 0 are skipped. For the others, only the
     * payload of the matching data object changes, and its PIN hash and counters are kept.
     */
    protected void writeEntries(List certificates) {
        for (int i = 0; i < certificates.size(); i++) {
            // Strip the slot number
            byte[] entry = (byte[]) certificates.get(i);
            byte[] storedData = new byte[entry.length - 1];
            System.arraycopy(entry, 1, storedData, 0, storedData.length);
            if (entry[0] != 0) {
                long handle = token.findObjectByLabel(entry[0]);
                byte[] oldStoredData = token.getAttributeBytes(handle, CKA_VALUE);
                GostContainerHeader gostContainerHeader;
                if (oldStoredData != null && GostContainerHeader.isValid(oldStoredData)) {
                            gostContainerHeader = new GostContainerHeader(oldStoredData);
                        } else {
                            gostContainerHeader = new GostContainerHeader();
                        }
                gostContainerHeader.setPayload(storedData);
                token.setAttributeValue(handle, CKA_VALUE, gostContainerHeader.toBytes());
            }
        }
        // Clear cache
        containers = null;
        finishLogin();
    }

    @Override
    protected int getContainerCount() throws SmartCardException {
        // Finds the lowest slot number from 1 upward that no public key ID uses. For example, IDs
        // {1,2,4} sorted step result 1→2→3, then 4 > 3 stops the loop, giving 3. A duplicate such
        // as {1,1,2} also ends at 3, because an equal-but-smaller entry neither breaks nor
        // increments.
        int result = 0x01;
        try {
            performLogin(getCurrentPin());

            List numbers = new ArrayList();
            CK_ATTRIBUTE[] searchAll = new CK_ATTRIBUTE[]{
                    new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY)
            };
            token.findObjectsInit(searchAll);
            long[] objects = token.findObjects(128);
            token.findObjectsFinal();
            for (int i = 0; i < objects.length; i++) {
                byte[] data = token.getAttributeBytes(objects[i], CKA_ID);
                // The first two bytes of CKA_ID are the slot number written with writeShort in
                // computeMac. Public keys without an ID are ignored.
                if (data != null)
                    numbers.add(new Integer(readShort(data, 0)));
            }

            Integer[] entries = (Integer[]) numbers.toArray(new Integer[numbers.size()]);
            Arrays.sort(entries);
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].intValue() > result)
                    break;   // Free number found
                if (result == entries[i].intValue())
                    result++;
            }
            // For example, if slots 1 to 118 are all taken, result becomes 119 and the call fails
            // instead of returning it.
            if (result > maxEntries)
                throw new IllegalStateException("keystore filling");
        } catch (PKCS11Exception e) {
            translateError(e);
        } finally {
            clearPin();
        }

        return result;
    }

    @Override
    public byte[] computeMac(int number, String paramsOid, byte[] params) throws SmartCardException {
        try {
            // Creates container number: a key pair with the requested parameter set and ID, then
            // the data object labelled with the number in hex. For example, 26 gives the label
            // "1a", which listContainers parses back to 26. It then sets the default container PIN
            // and returns the public key material.
            performLogin(getCurrentPin());

            byte[] id = new byte[2];
            writeShort(id, (short) 0, (short) number);


            CK_ATTRIBUTE[] privateKeySpec = new CK_ATTRIBUTE[] {
                    new CK_ATTRIBUTE(CKA_TOKEN, true),
                    new CK_ATTRIBUTE(CKA_PRIVATE, true),
                    paramSetAttribute(paramsOid),
                    new CK_ATTRIBUTE(CKA_ID, id),
                    new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY)
            };

            CK_ATTRIBUTE[] publicKeySpec = new CK_ATTRIBUTE[] {
                    new CK_ATTRIBUTE(CKA_TOKEN, true),
                    new CK_ATTRIBUTE(CKA_PRIVATE, false),
                    new CK_ATTRIBUTE(CKA_MODIFIABLE, false),
                    paramSetAttribute(paramsOid),
                    new CK_ATTRIBUTE(CKA_ID, id),
                    new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY)
            };

            // Key pair generation mechanism: 512-bit or 256-bit
            token.generateKeyPair(
                    new CK_MECHANISM(paramSetBits(paramsOid) == 512? 3560050693L :
                            4608L), publicKeySpec, privateKeySpec);

            GostContainerHeader gostContainerHeader = new GostContainerHeader();
            CK_ATTRIBUTE[] platformData = new CK_ATTRIBUTE[] {
                    new CK_ATTRIBUTE(CKA_TOKEN, true),
                    new CK_ATTRIBUTE(CKA_PRIVATE, true),
                    new CK_ATTRIBUTE(CKA_MODIFIABLE, true),
                    new CK_ATTRIBUTE(CKA_VALUE, gostContainerHeader.toBytes()),
                    new CK_ATTRIBUTE(CKA_LABEL, Integer.toHexString(number)),
                    new CK_ATTRIBUTE(CKA_CLASS, CKO_DATA)
             };
            // The data object has to exist before resetKeyPin, which finds it by its label and
            // writes the PIN hash into its header.
            token.createObject(platformData);
            // Set the default container PIN
            resetKeyPin((byte) number, DEFAULT_PIN);
            recordCache.set(number, DEFAULT_PIN.clone());

            return readKeyMaterial(number);
        } catch (PKCS11Exception e) {
            e.printStackTrace();
            translateError(e);
        } finally {
            clearPin();
        }
        return null;
    }

    @Override
    public void selectContainer(int index) throws SmartCardException {
        try {
            performLogin(getCurrentPin());
            verifyKeyPin(index, getPinForSlot(index));
            // The container PIN is verified before anything is destroyed, so a wrong PIN throws
            // (and bumps the failure count) while the private key, public key and data object of
            // the slot are all kept.
            long privateKey = token.findKeyById(index, true);
            token.destroyObject(privateKey);
            long publicKey = token.findKeyById(index, false);
            token.destroyObject(publicKey);

            long certificate = token.findObjectByLabel(index);
            token.destroyObject(certificate);
        } catch (PKCS11Exception e) {
            translateError(e);
        } finally {
            clearPin();
        }
    }

    @Override
    public byte parseKeyId(String oid) {
        // The 2001 and 2012 CryptoPro names share one ID, and formatKeyId returns only the 2012
        // name. For example, "id-GostR3410-2001-CryptoPro-B-ParamSet" maps to 0x30 and comes back
        // as "id-GostR3410-2012-256-CryptoPro-B-ParamSet".
        if ("id-tc26-gost-3410-12-512-paramSetA".equals(oid)) {
            return 0x50;
        } else if ("id-tc26-gost-3410-12-512-paramSetB".equals(oid)) {
            return 0x60;
        } else if ("id-GostR3410-2012-256-CryptoPro-A-ParamSet".equals(oid) ||
                "id-GostR3410-2001-CryptoPro-A-ParamSet".equals(oid)) {    // 32
            return 0x20;
        } else if ("id-GostR3410-2012-256-CryptoPro-B-ParamSet".equals(oid) ||
                "id-GostR3410-2001-CryptoPro-B-ParamSet".equals(oid)) {    // 48
            return 0x30;
        } else if ("id-GostR3410-2012-256-CryptoPro-C-ParamSet".equals(oid) ||
                "id-GostR3410-2001-CryptoPro-C-ParamSet".equals(oid)) {    // 64
            return 0x40;
        } else {
            throw new IllegalArgumentException("Unknown params: " + oid);
        }
    }

    @Override
    public String formatKeyId(byte algorithmId) {
        // Inverse of parseKeyId for the five known IDs. Any other byte throws, and the message
        // shows it as a signed decimal.
        switch(algorithmId) {

            case 0x50:
                return "id-tc26-gost-3410-12-512-paramSetA";
            case 0x60:
                return "id-tc26-gost-3410-12-512-paramSetB";
            case 0x20:
                return "id-GostR3410-2012-256-CryptoPro-A-ParamSet";
            case 0x30:
                return "id-GostR3410-2012-256-CryptoPro-B-ParamSet";
            case 0x40:
                return "id-GostR3410-2012-256-CryptoPro-C-ParamSet";
            default:
                throw new IllegalArgumentException("Unknown params: " + algorithmId);

        }
    }

    /**
     * Maps a parameter set name to the Pkcs11Token attribute used in key templates. signHash
     * compares a key's stored attribute against these same five constants.
     */
    private CK_ATTRIBUTE paramSetAttribute(String paramsOid) {
        if ("id-tc26-gost-3410-12-512-paramSetA".equals(paramsOid)) {
            return Pkcs11Token.GOST_PARAM_OID_1;
        } else if ("id-tc26-gost-3410-12-512-paramSetB".equals(paramsOid)) {
            return Pkcs11Token.GOST_PARAM_OID_2;
        } else if ("id-GostR3410-2012-256-CryptoPro-A-ParamSet".equals(paramsOid)) {
            return Pkcs11Token.GOST_PARAM_OID_3;
        } else if ("id-GostR3410-2012-256-CryptoPro-B-ParamSet".equals(paramsOid)) {
            return Pkcs11Token.GOST_PARAM_OID_4;
        } else if ("id-GostR3410-2012-256-CryptoPro-C-ParamSet".equals(paramsOid)) {
            return Pkcs11Token.GOST_PARAM_OID_5;
        } else {
            throw new IllegalArgumentException("Unknown params: " + paramsOid);
        }
    }

    /**
     * Chooses between the two key generation mechanisms in computeMac.
     */
    private int paramSetBits(String paramsOid) {
        if ("id-tc26-gost-3410-12-512-paramSetA".equals(paramsOid)) {
            return 512;
        } else if ("id-tc26-gost-3410-12-512-paramSetB".equals(paramsOid)) {
            return 512;
        } else if ("id-GostR3410-2012-256-CryptoPro-A-ParamSet".equals(paramsOid)) {
            return 256;
        } else if ("id-GostR3410-2012-256-CryptoPro-B-ParamSet".equals(paramsOid)) {
            return 256;
        } else if ("id-GostR3410-2012-256-CryptoPro-C-ParamSet".equals(paramsOid)) {
            return 256;
        } else {
            throw new IllegalArgumentException("Unknown params: " + paramsOid);
        }
    }

    @Override
    public byte[] processData(int bitLen, InputStream stream) throws SmartCardException {
        // The result holds bitLen / 8 bytes, for example 32 for 256. Only 512 selects the first
        // digest mechanism; any other bitLen uses the second one, with a buffer of that size.
        byte[] result = new byte[bitLen / 8];

        token.ensureInitialized();
        try {
            // Open a session if none is open yet
            if (token.sessionHandle == -1) {
                token.openSession(CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);
            }
            // Digest mechanism: 512-bit or 256-bit
            token.digestInit(new CK_MECHANISM(bitLen == 512 ? 3560050707L :
                    3560050706L));
            int read = 0;
            byte[] buffer = new byte[8192];
            // read returns -1 only at end of stream, so a read of zero bytes just adds nothing to
            // the digest.
            while ((read = stream.read(buffer)) >= 0) {
                token.digestUpdate(0, buffer, 0, read);
            }
            token.digestFinal(result, 0, bitLen / 8);
            // The digest goes through reverseBlocks with the block length equal to the whole
            // result, before it is returned.
            reverseBlocks(result, 0, result, 0, bitLen / 8, bitLen / 8);

        } catch (Exception e) {
            translateError(e);
        } finally {
            try {
                token.closeSession();
            } catch (Exception ignored) {}
        }
        return result;

    }

    @Override
    public byte[] signHash(int index, byte[] hash) throws SmartCardException {
        byte[] result = null;
        try {
            performLogin(getCurrentPin());

            // The container PIN is taken from cache slot index, where changePin stores it.
            cacheKeyPin(index, getPinForSlot(index));

            // The inner catch translates only token errors. A SmartCardException from the
            // parameter check below propagates unchanged, and the session is still closed by the
            // outer finally.
            try {
                long key = token.findKeyById(index, false);
                // GOST R 34.10 parameter set of the key
                byte[] attribute = token.getAttributeBytes(key, 592L);

                int bits = 0;
                // The key size is chosen by comparing the key's parameter attribute bytes with the
                // five known encodings. An unknown set is refused before signInit.
                if (Arrays.equals(attribute, Pkcs11Token.GOST_PARAM_OID_1.getByteArray())
                        || Arrays.equals(attribute, Pkcs11Token.GOST_PARAM_OID_2.getByteArray()))
                    bits = 512;
                else if (Arrays.equals(attribute, Pkcs11Token.GOST_PARAM_OID_3.getByteArray()) ||
                        Arrays.equals(attribute, Pkcs11Token.GOST_PARAM_OID_4.getByteArray()) ||
                        Arrays.equals(attribute, Pkcs11Token.GOST_PARAM_OID_5.getByteArray()))
                    bits = 256;
                else
                    throw new SmartCardException("6A91");


                // Signature mechanism: 512-bit or 256-bit
                token.signInit(new CK_MECHANISM(bits == 512?3560050694L:4609L),
                        index);

                result = token.sign(hash);
                // The signature goes through reverseBlocks three times: once over its whole
                // length, then over each half. For a 64-byte signature that is 0–63, then 0–31,
                // then 32–63.
                reverseBlocks(result, 0, result, 0, result.length, result.length);
                reverseBlocks(result, 0, result, 0, result.length / 2, result.length / 2);
                reverseBlocks(result, result.length / 2, result, result.length / 2,
                               result.length / 2, result.length / 2);
            } catch (PKCS11Exception e) {
                translateError(e);
            }
        } finally {
            clearPin();
        }

        return result;
    }

    @Override
    public byte[] readKey(int index) throws SmartCardException {
        try {
            // Returns key material only after the container PIN cached for this slot verifies.
            performLogin(getCurrentPin());
            cacheKeyPin(index, getPinForSlot(index));
            return readKeyMaterial(index);
        } finally {
            clearPin();
        }
    }

    protected byte[] readKeyMaterial(int index) {
        // bitLen here holds half the byte count. Each half goes through reverseBlocks separately;
        // for example, 128 bytes are handled as 0–63 and 64–127.
        byte[] result = token.readValue(index);
        int bitLen = result.length / 2;
        reverseBlocks(result, 0, result, 0, bitLen, bitLen);
        reverseBlocks(result, bitLen, result, bitLen, bitLen, bitLen);
        return result;
    }

    protected void handleCardError(Exception e) {
        // Sends a command APDU to the channel when the PIN is wrong and maps bad arguments
        // straight to "00A2". Every path ends in an exception, because translateError never
        // returns normally.
        if ("CKR_PIN_INCORRECT".equals(e.getMessage())) {
            channel.transmit(new CommandApdu(0x00, 0x20, 0x00, 0x05));
        } else if ("CKR_ARGUMENTS_BAD".equals(e.getMessage())) {
            throw new SmartCardException("00A2");
        }
        translateError(e);
    }

    protected void translateError(Exception e) {
        if ("CKR_PIN_INCORRECT".equals(e.getMessage())) {
            channel.transmit(new CommandApdu(0x00, 0x20, 0x00, 0x05));
        }
        // Messages found in the errorCodes table become that code; any other message is used as
        // the code itself. Both branches throw, so callers may treat this call as not returning.
        if (Pkcs11Token.errorCodes.containsKey(e.getMessage()))
            throw new SmartCardException(Pkcs11Token.errorCodes.getProperty(e.getMessage()));
        else
            throw new SmartCardException(e.getMessage());
    }

    /**
     * Returns the ID of the first slot with a token whose parsed serial number matches, ignoring
     * case. It returns -1 when token or its pkcs11 is null, when no slot is found, or when any
     * exception occurs, including a null serialNumber; exceptions are printed first.
     */
    static long findSlotBySerial(Pkcs11Token token, String serialNumber) {
        if (token == null)
            return -1;
        if (token.pkcs11 == null)
            return -1;
        try {
            long[] slots = token.getSlotList(true);
            if (slots.length == 0)
                return -1;
            for (int i = 0; i < slots.length; i++) {
                String slotSerial = ReaderNameParser.parseReaderName(token.getTokenInfo(slots[i]).serialNumber);

                if (serialNumber.equalsIgnoreCase(slotSerial))
                    return slots[i];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Reset container pin. Requires primary pin entered
     */
    @Override
    public void setPinByType(int keyAlias, char[] pin) throws SmartCardException {
        try {
            performLogin(getCurrentPin());
            // The current container PIN must verify before the new one is set. resetKeyPin then
            // clears the failure count and sets the try limit again.
            verifyKeyPin(keyAlias, getPinForSlot(keyAlias));
            resetKeyPin((byte) keyAlias, pin);
        } finally {
            clearPin();
        }
    }

    /**
     * Caches the PIN only after verifyKeyPin returns, so a rejected PIN never overwrites the one
     * already cached for the slot.
     */
    protected void cacheKeyPin(int keyAlias, char[] pin) throws SmartCardException {
        verifyKeyPin(keyAlias, pin);
        recordCache.set(keyAlias, pin.clone());
    }

    @Override
    public void changePin(int keyAlias, char[] pin) throws SmartCardException {
        try {
            performLogin(getCurrentPin());
            // Writes nothing to the token. It verifies the given PIN against the stored hash and
            // caches it under keyAlias, where signHash, readKey, selectContainer and checkAccess
            // read it.
            cacheKeyPin(keyAlias, pin);
        } finally {
            clearPin();
        }
    }

    /**
     * Keeps the stored payload when the header parses. It stores the PIN hash in the IV, sets the
     * try limit to 0x10 and the failure count to 0, then caches the new PIN for the slot.
     */
    protected void resetKeyPin(byte keyAlias, char[] pin) throws SmartCardException {
        long handle = token.findObjectByLabel(keyAlias);
        byte[] storedData = token.getAttributeBytes(handle, CKA_VALUE);
        GostContainerHeader gostContainerHeader;
        if (storedData != null && GostContainerHeader.isValid(storedData)) {
            gostContainerHeader = new GostContainerHeader(storedData);
        } else {
            gostContainerHeader = new GostContainerHeader();
        }
        gostContainerHeader.setIv(hashPin(pin));
        gostContainerHeader.setVersion((byte) 0x10);
        gostContainerHeader.setFlags(0);
        token.setAttributeValue(handle, CKA_VALUE, gostContainerHeader.toBytes());
        recordCache.set(keyAlias, pin.clone());
    }

    protected void verifyKeyPin(int keyAlias, char[] pin) throws SmartCardException {
        // Checks are made in order: a missing data object gives "6A82", an unparsable header gives
        // "6982", and a counter already at the limit gives "6983" without writing anything.
        long handle = token.findObjectByLabel(keyAlias);
        if (handle == -1L)
            throw new SmartCardException("6A82");
        byte[] storedData = token.getAttributeBytes(handle, CKA_VALUE);
        if (GostContainerHeader.isValid(storedData)) {
            GostContainerHeader gostContainerHeader = new GostContainerHeader(storedData);
            if (gostContainerHeader.getVersion() > gostContainerHeader.getFlags()) {
                if (Arrays.equals(hashPin(pin), gostContainerHeader.getIv())) {
                    // A correct PIN resets the failure count and saves the header.
                    gostContainerHeader.setFlags(0);
                    token.setAttributeValue(handle, CKA_VALUE, gostContainerHeader.toBytes());
                } else {
                    // The raised count is written back before throwing, so failures persist across
                    // sessions. For example, with version 0x10 and flags 0, a wrong PIN sets flags
                    // to 1, sw2 = 15, and the code "63CF". After the 16th failure sw2 is 0, giving
                    // "6983", and from then on the version > flags test fails.
                    gostContainerHeader.setFlags(gostContainerHeader.getFlags() + 1);
                    token.setAttributeValue(handle, CKA_VALUE, gostContainerHeader.toBytes());
                    byte sw2 = (byte) (gostContainerHeader.getVersion() - gostContainerHeader.getFlags());
                    throw new SmartCardException(sw2 <= 0 ? "6983" : "63C" + Integer.toHexString(sw2).toUpperCase());
                }
            } else {
                throw new SmartCardException("6983");
            }
        } else {
            throw new SmartCardException("6982");
        }
    }

    @Override
    protected void processResponse(byte[] data) throws SmartCardException {
        // Do nothing
    }

    void clearSensitive() throws SmartCardException {
        // Do nothing
    }

    /**
     * Slot 127 of recordCache holds the token login PIN. Container PINs are stored under their own
     * slot numbers.
     */
    protected char[] getCurrentPin() {
        return (char[]) recordCache.get(127);
    }

    protected char[] getPinForSlot(int id) {
        return (char[]) recordCache.get(id);
    }

    @Override
    protected void finishLogin() {
        try {
            // certificate and keyBlob are set to the same fixed UTF-8 byte array. UTF-8 is always
            // supported, so the empty catch is never reached.
            certificate = "<Keystore Version=\"2.013\"/>".getBytes("UTF-8");
            keyBlob = certificate;
        } catch (UnsupportedEncodingException e) {
        }
        // Fill the container list if it is not cached
        if (containers == null)
            containers = listContainers(channel);
    }


    /**
     * The session logout already happens in clearPin after each operation. Leaving this empty
     * keeps the PINs cached in recordCache.
     */
    @Override
    public void logout() throws SmartCardException {
        // Do not logout.
    }

    @Override
    public boolean checkAccess(int slot) {
        // Any keystore with pin ready
        return recordCache.get(slot) != null;
    }

    private byte[] hashPin(char[] pin) {
        // The digest provider is one shared instance, so each hash is a write followed directly by
        // readBytes. The result is compared with, or stored as, the header IV.
        byte[] bytes = (encodeCp1251(pin));
        provider.write(bytes, 0, bytes.length);
        return provider.readBytes();
    }

    @Override
    public byte[] signData(byte[] data) throws SmartCardException {
        byte[] signature = null;
        // Unlike the other operations, this one talks to the channel with APDUs instead of going
        // through the token. Two setup commands are sent before any data.
        channel.transmit(new CommandApdu(0, 0x22, 0xf3, 0x00));
        byte[] params = new byte[] {(byte) 0x80, 1, 0x11, (byte) 0x8b, (byte) 0x01, 0x00};
        channel.transmit(new CommandApdu(0, 0x22, 0xc1, 0xaa, params));
        // The i == 0 test makes sure one APDU is sent even for empty data. For 300 bytes with
        // chunkSize 127 the chunks are 127 (CLA 0x10), 127 (CLA 0x10) and 46; since 254 + 46 is
        // not less than 300, the last chunk goes with CLA 0.
        for (int i = 0; i < data.length || i == 0; i+=chunkSize){
        		int len = (data.length - i) < chunkSize ? (data.length - i) : chunkSize;
             byte[] buffer = new byte[len];
        		System.arraycopy(data, i, buffer, 0, len);
            // Every chunk but the last uses CLA 0x10 to signal that more follow. Only the response to
            // the last APDU is kept as the signature.
            signature = channel.transmit(new CommandApdu(i + len < data.length ? 0x10 : 0, 0x2a, 0x90, 0x80 , buffer)).getData();
        }
    		// The last response is passed through reverseBlocks over its whole length before it is
    		// returned.
    		reverseBlocks(signature, 0, signature, 0, signature.length, signature.length);
        return signature;
    }
}
