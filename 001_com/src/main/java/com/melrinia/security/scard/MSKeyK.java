/*
 * Drives a smart card over APDU commands to hold GOST R 34.10-2001 key pairs in numbered slots,
 * hash data and sign digests. Most slot and key-info operations open a session with login and
 * close it with logout in a finally block. login connects, begins a transaction, selects the
 * application and presents the user PIN, or the built-in PIN bytes when the card reports no user
 * PIN file. The PIN and slot passwords are cached in cachedPasswords as cloned char arrays: the
 * PIN under 0x7F and slot N under N-1. Passwords reach the card as the first eight bytes of a GOST
 * 34.11 digest of their characters.
 */
package com.melrinia.security.scard;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST3411Digest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MSKeyK extends MultiSoftToolkit {

    /**
     * Selected before key info files are looked up, and used as the first two bytes of their
     * paths.
     */
    private static final byte[] mainFileId = new byte[]{(byte) 0xD0, 0x01};

    private final static char[] defaultPin = "111111".toCharArray();

    private static byte[] appName = new byte[] { 0x4D, 0x53, 0x4B, 0x65, 0x79, 0x44, 0x46 }; // "MSKeyDF"

    private static final byte[] defaultPinBytes = new byte[] { 0x35, 0x34, 0x35, 0x34, 0x35, 0x34, 0x35, 0x34 };
    private static final byte[] defaultKeyPassword = new byte[] { 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38 };

    /**
     * Upper bound for the status-table scan in getNextKeyFileId; it is protected and not final, so
     * a subclass may change it.
     */
    protected int MAX_KEY_FILE_ID = 0x76;

    /**
     * Largest chunk, in bytes, sent in each hashing APDU by digest.
     */
    private int blockSize = 127;

    /**
     * Order matters: the digest engine must be ready before any hashPassword call, and
     * checkInitialized sets isUserPinFileExists, which login reads.
     */
    MSKeyK(final CardChannel2 cardChannel) {
        this.cardChannel = cardChannel;

        apduCommands = ApduCommands.createAdapter(cardChannel);

        digestEngine = new GOST3411Digest(GOST28147CipherParams.DEFAULT_1);
        digestEngine.init(new byte[32]);

        checkInitialized();

        clearCachedPasswords();
    }

    @Override
    public void initToken() {
        // Unsupported
    }

    @Override
    protected boolean checkInitialized() {

        final ApduResponse resp = cardChannel.transmit(new ApduCommand(0x00, 0xA4, 0x00, 0x0C, mainFileId));
        // If the main file can't be selected, the GET DATA read is skipped and isUserPinFileExists
        // keeps its previous value.
        if (resp.getStatusWord() != 0x9000) {
            isInitialized = false;
        } else {
            ApduResponse resp1;
            if ((resp1 = cardChannel.transmit(new ApduCommand(0x00, 0xCA, 0x00, 0x01))).getStatusWord() != 0x9000) {
                isInitialized = false;
            } else {
                // A first data byte of 1 means a user PIN file exists; any other value leaves the
                // built-in PIN bytes in use.
                isUserPinFileExists = (resp1.getData()[0] == 1);
                isInitialized = true;
            }
        }
        return isInitialized;
    }

    @Override
    protected void login(final char[] password) {
        cardChannel.connect();

        if (!cardChannel.isInTransaction()) {
            cardChannel.beginTransaction();
        }

        // The cached PIN is dropped before presenting, so if presenting throws, no stale PIN stays
        // cached.
        cachedPasswords.set(0x7F, null);

        selectApplication(cardChannel, appName);

        // Without a user PIN file the password argument is ignored.
        byte[] pinBytes = defaultPinBytes;
        if (isUserPinFileExists) {
            pinBytes = hashPassword(password);
        }

        writeKeyPasswordBytes(cardChannel, (byte) 0x7F, pinBytes);

        cachedPasswords.set(0x7F, password.clone());
    }

    @Override
    public byte getKeyParamId(final String name) {
        // P1 for key generation is 0x50 plus this id, so the A param set gives 0x52;
        // getKeyParamName below is the inverse.
        if ("id-GostR3410-2001-CryptoPro-B-ParamSet".equals(name)) {
            return 1;
        } else if ("id-GostR3410-2001-CryptoPro-A-ParamSet".equals(name)) {
            return 2;
        } else if ("id-GostR3410-2001-CryptoPro-C-ParamSet".equals(name)) {
            return 3;
        } else {
            throw new IllegalArgumentException("unknown params: " + name);
        }
    }

    @Override
    public String getKeyParamName(final byte id) {
        if (id == 1) {
            return "id-GostR3410-2001-CryptoPro-B-ParamSet";
        } else if (id == 2) {
            return "id-GostR3410-2001-CryptoPro-A-ParamSet";
        } else if (id == 3) {
            return "id-GostR3410-2001-CryptoPro-C-ParamSet";
        } else {
            throw new IllegalArgumentException("unknown params: " + id);
        }
    }

    @Override
    protected void logout() {
        if (cardChannel.isInTransaction()) {
            cardChannel.endTransaction();
        }
        cardChannel.disconnect();
    }

    @Override
    protected void readKeysInfoImpl() {
        try {
            // The charset name UTF-8 is always supported, so the catch is not reached; both global
            // fields share one array.
            globalKeysInfo = "<Keystore Version=\"2.013\"/>".getBytes("UTF-8");
            globalSecondKeysInfo = globalKeysInfo;
        } catch (UnsupportedEncodingException ignored) {}

        // Read once and reused until writeKeysInfoImpl or writeKeyInfoFile refreshes it.
        if (localKeysInfo == null) {
            localKeysInfo = getKeyFilesInfo(false);
        }
    }

    @Override
    public void writeKeysInfo(byte[] keysInfo, byte[] secondKeysInfo, List keysInfoFiles) {
        try {
            login(getCachedPin());
            writeKeysInfoImpl(keysInfoFiles);
        } finally {
            logout();
        }
    }

    /**
     * Each entry is one id byte followed by the file contents, the form readKeyFiles builds;
     * entries whose id byte is 0 are skipped, and a zero-length entry throws
     * NegativeArraySizeException.
     */
    protected void writeKeysInfoImpl(final List keyFiles) {
        for (int i = 0; i < keyFiles.size(); ++i) {
            final byte[] keyInfoFileContents = (byte[]) keyFiles.get(i);
            final byte[] keyInfo = new byte[keyInfoFileContents.length - 1];
            System.arraycopy(keyInfoFileContents, 1, keyInfo, 0, keyInfo.length);
            if (keyInfoFileContents[0] != 0) {
                writeKeyData(cardChannel, new byte[]{(byte) 0xC0, keyInfoFileContents[0]}, keyInfo);
            }
        }
        localKeysInfo = null;
        readKeysInfoImpl();
    }

    @Override
    public boolean isUserPinSet() {
        // True only when a user PIN file exists and no PIN has been cached yet.
        if (isUserPinFileExists) {
            if (getCachedPin() == null)
                return true;
        }
        return false;
    }

    @Override
    public boolean isKeySelected(final int number) {
        // number is 1-based, so slot 3 is looked up at index 2.
        if (cachedPasswords.get(number - 1) != null) {
            return true;
        }
        return false;
    }

    @Override
    public void changeUserPin(final char[] newPin) {
        try {
            login(getCachedPin());

            // Before the first user PIN is set, PUT DATA writes 1 to the same tag that
            // checkInitialized reads back with GET DATA.
            if (!isUserPinFileExists) {

                if (cardChannel.transmit(new ApduCommand(0x00, 0xA4, 0x00, 0x0C, mainFileId)).getStatusWord() != 0x9000) {
                    throw new SmartCardException("69A6");
                }
                if (cardChannel.transmit(new ApduCommand(0x00, 0xDA, 0x00, 0x01, new byte[] { 0x01 })).getStatusWord() != 0x9000) {
                    throw new SmartCardException("0000");
                }
            }

            selectApplication(cardChannel, appName);
            // writeKeyPassword also caches newPin under 0x7F, so later sessions log in with it.
            writeKeyPassword(cardChannel, (byte) 0x7F, newPin);
            isUserPinFileExists = true;
        } finally {
            logout();
        }
    }

    @Override
    protected int getNextKeyFileId() {
        // The reply is used as a status table indexed by file id.
        final byte[] freeKeyFilesInfo = cardChannel.transmit(new ApduCommand(0x80, 0x78, 0x00, 0x00)).getData();

        int previous = 0x06;
        // Only odd ids are checked, and the scan stops at the first zero entry; the even id after
        // it is the candidate. Example: if entry 5 is 0, the candidate is 6, which is returned
        // only when its entry is 0x1F. If no odd entry below 0x75 is zero, the candidate is 0x74.
        for (int counter = 0x05; counter < MAX_KEY_FILE_ID - 0x01; ++counter) {
            if (counter % 2 != 0) {
                previous = counter;
                if ((freeKeyFilesInfo[counter] & 0x05) != 0x05) {
                    if (freeKeyFilesInfo[counter] == 0) {
                        break;
                    }
                }
            }
        }

        previous++;

        if (freeKeyFilesInfo[previous] != 0x1F) {
            throw new IllegalStateException("keystore filling");
        } else if (previous > MAX_KEY_FILE_ID) {
            throw new IllegalStateException("keystore filling");
        } else {
            return previous;
        }
    }

    @Override
    final List readKeyFiles(final CardChannel2 cardChannel) {
        final List keyFiles = new ArrayList();
        // Walks the file list by repeated SELECT with P2 4 for the first call and 6 afterwards,
        // until a reply carries no data.
        selectFile(this.cardChannel, mainFileId, false);
        int fid = 4;
        cardChannel.transmit(new ApduCommand(0x00, 0xA4, 0x00, 4), 27266);
        while (true) {
            final byte[] fci = cardChannel.transmit(new ApduCommand(0x00, 0xA4, 0x00, fid), 27266).getData();
            if (fci.length <= 0) {
                break;
            }
            final byte[] fileInfo = findTlvValue(131, fci, 2);
            // Tag 131's first byte 0xC0 marks a key info file; its second byte becomes the entry's
            // leading id byte.
            if (fileInfo[0] == (byte) 0xC0) {
                byte[] keyInfo;
                keyInfo = readKeyFile(cardChannel, findTlvValue(128, fci, 2)[0]);
                final byte[] keyInfoFile = new byte[keyInfo.length + 1];
                keyInfoFile[0] = fileInfo[1];
                System.arraycopy(keyInfo, 0, keyInfoFile, 1, keyInfo.length);
                keyFiles.add(keyInfoFile);
            }
            if (fid == 4) {
                fid = 6;
            }
        }
        return keyFiles;
    }

    /**
     * Null until a login completes.
     */
    protected char[] getCachedPin() {
        return (char[]) cachedPasswords.get(0x7F);
    }

    protected char[] getCachedPassword(final int number) {
        return (char[]) cachedPasswords.get(number);
    }

    @Override
    public byte[] generateKeyPair(final int slot, final String name, final byte[] seed) {
        // The seed must be exactly 32 bytes, otherwise generation is refused before any card
        // access.
        if (seed == null || seed.length != 32) {
            throw new SmartCardException("invalid seed: " + seed);
        }

        try {
            login(getCachedPin());

            // Slots are 1-based while the card's password reference is slot minus one.
            final byte slotId = (byte) (slot - 1);

            // The built-in key password is presented before generation; afterwards it is replaced
            // by the hashed defaultPin, which is also cached for the slot.
            writeKeyPasswordBytes(cardChannel, slotId, defaultKeyPassword);

            final byte[] keyGenParams = new byte[5];
            keyGenParams[0] = 0;
            keyGenParams[1] = (byte) slot;
            keyGenParams[2] = slotId;
            keyGenParams[3] = 1;
            keyGenParams[4] = 9;

            // P1 selects the param set, P2 and the parameter bytes carry the slot.
            cardChannel.transmit(new ApduCommand(0x80, 0x76, 0x50 + getKeyParamId(name), slot, keyGenParams));

            writeKeyPassword(cardChannel, slotId, defaultPin);

            cachedPasswords.set(slotId, defaultPin.clone());

            selectKeyFile(cardChannel, new byte[]{0, (byte) slot});

            clearKeySlot(cardChannel, (byte) slot);

            // Runs after the key file is selected and the security environment set, and returns
            // the card's reply to the caller unchanged.
            return cardChannel.transmit(new ApduCommand(0x00, 0x46, 0x01, 0x00)).getData();
        } finally {
            logout();
        }
    }

    /**
     * The slot byte is also the cache index, so callers pass slot minus one or 0x7F.
     */
    private void writeKeyPassword(final CardChannel2 cardChannel, final byte slot, final char[] password) {
        final byte[] pwd = hashPassword(password);
        cardChannel.transmit(new ApduCommand(0x00, 0x24, 0x01, slot, pwd));
        cachedPasswords.set(slot, password.clone());
    }

    @Override
    public void changeKeyPass(final int slot, final char[] password) {
        try {
            login(getCachedPin());
            final byte slotId = (byte) (slot - 1);

            // The slot's old password must already be cached; if it is not, hashPassword receives
            // null and throws NullPointerException.
            final byte[] oldPassword = hashPassword(getCachedPassword(slotId));
            writeKeyPasswordBytes(cardChannel, slotId, oldPassword);
            writeKeyPassword(cardChannel, slotId, password);
        } finally {
            logout();
        }
    }

    /**
     * Presents the slot password, resetting the security environment if the card rejects it, then
     * selects the key file and loads it into the environment. Caches under slot minus one, like
     * the other callers.
     */
    private void writeSlotPassword(final int slot, final char[] password) {
        final byte slotId = (byte) (slot - 1);
        try {
            final byte[] passwordBytes = hashPassword(password);
            writeKeyPasswordBytes(cardChannel, slotId, passwordBytes);
        } catch (SmartCardException ex) {
            cardChannel.transmit(new ApduCommand(0x00, 0x22, 0xF3, 0x00));
            throw ex;
        }

        selectKeyFile(cardChannel, new byte[] {0, (byte) slot});

        clearKeySlot(cardChannel, (byte) slot);

        cachedPasswords.set(slotId, password.clone());
    }

    @Override
    public void selectKey(final int slot, final char[] password) {
        try {
            login(getCachedPin());
            writeSlotPassword(slot, password);
            cachedPasswords.set(slot - 1, password.clone());
        } finally {
            logout();
        }
    }

    @Override
    public void writeKeyInfoFile(final int slot, final byte[] data) {
        try {
            login(getCachedPin());
            writeKeyData(cardChannel, new byte[] {(byte) 0xC0,(byte) slot}, data);
            localKeysInfo = getKeyFilesInfo(false);
        } finally {
            logout();
        }
    }

    /**
     * Any existing file with this id is deleted, then the file is recreated at the new size,
     * activated and written.
     */
    private void writeKeyData(final CardChannel2 cardChannel, final byte[] id, final byte[] data) {
        selectFile(this.cardChannel,  mainFileId, false);
        // A result other than -1 is taken to mean the file already exists.
        final int fid = selectFile(cardChannel, new byte[]{mainFileId[0], mainFileId[1], id[0], id[1]}, true);
        if (fid != -1) {
            selectFile(this.cardChannel, mainFileId, false);
            deleteKeyFile(cardChannel, id);
        }

        final int len = data.length;
        // The size goes in two big-endian bytes, so 300 becomes 0x01, 0x2C; access bytes are 0x7F
        // when a user PIN file exists, else 0.
        createFile(cardChannel, new byte[]{0x62, 0x13, (byte) 0x80, 2, (byte) (len / 256), (byte) (len % 256),
                (byte) 0x82, 1, 1, (byte) 0x83, 2, id[0], id[1], (byte) 0x86, 6, (byte) (isUserPinFileExists ? 0x7F : 0), (byte) 0xFF, (byte) (isUserPinFileExists ? 0x7F : 0),
                (byte) (isUserPinFileExists ? 0x7F : 0), (byte) (isUserPinFileExists ? 0x7F : 0), (byte) 0xFF});
        activateKeyFile(cardChannel, id);

        writeKeyBody(cardChannel, data);
    }

    @Override
    public void deleteKey(final int slot) {
        try {
            login(getCachedPin());
            final byte slotId = (byte) (slot - 1);
            final byte[] pwd = hashPassword(getCachedPassword(slotId));
            writeKeyPasswordBytes(cardChannel, slotId, pwd);

            // Acts on key file {0, slot} only after the slot password was presented; the key info
            // file 0xC0, slot is then removed if present.
            cardChannel.transmit(new ApduCommand(0x00, 0x04, 0x00, 0x00, new byte[]{0, (byte) slot}));

            final int fid = selectFile(this.cardChannel, new byte[]{mainFileId[0], mainFileId[1], (byte) 0xC0,(byte) slot}, true);
            if (fid != -1) {
                selectFile(this.cardChannel, mainFileId, false);
                deleteKeyFile(cardChannel, new byte[]{(byte) 0xC0,(byte) slot});
            }
        } finally {
            logout();
        }
    }

    /**
     * Resets the security environment, then sets the signature template (0xB6) to the slot key and
     * the hash template (0xAA) to algorithm byte 0x11.
     */
    private static void clearKeySlot(final CardChannel2 cardChannel, final byte slot) {
        cardChannel.transmit(new ApduCommand(0x00, 0x22, 0xF3, 0x00));

        byte[] setKeys2 = new byte[]{(byte) 0x84, 1, slot};
        cardChannel.transmit(new ApduCommand(0x00, 0x22, 0xC1, 0xB6, setKeys2));

        byte[] setKeys1 =  new byte[]{(byte) 0x80, 1, 0x11};
        cardChannel.transmit(new ApduCommand(0x00, 0x22, 0xC1, 0xAA, setKeys1));

    }

    @Override
    public byte[] getPublicKey(final int slot) {
        try {
            login(getCachedPin());
            // Relies on the slot password cached by selectKey or generateKeyPair.
            writeSlotPassword(slot, getCachedPassword(slot - 1));

            return cardChannel.transmit(new ApduCommand(0x00, 0x46, 0x01, 0x00)).getData();
        } finally {
            logout();
        }
    }

    @Override
    public byte[] digest(final byte[] bytes) {

        // Data is sent in blockSize chunks with CLA 0x10 on all but the last. For 300 bytes: 127
        // and 127 with 0x10, then 46 with 0x00. Only the last reply is kept. Empty input leaves
        // digest null and the length read below throws.
        cardChannel.transmit(new ApduCommand(0x00, 0x22, 0xF3, 0x00));

        byte[] setKeys1 = new byte[]{(byte) 0x80, 1, 0x11, (byte) 0x8B, 1, 0};
        cardChannel.transmit(new ApduCommand(0x00, 0x22, 0xC1, 0xAA, setKeys1));
        byte[] digest = null;
        for (int i = 0; i < bytes.length; i = i + blockSize) {
            int size = bytes.length - i < blockSize ? bytes.length - i : blockSize;
            byte[] blocks = new byte[size];
            System.arraycopy(bytes, i, blocks, 0, size);
            digest = cardChannel.transmit(new ApduCommand(i + size < bytes.length ? 0x10 : 0x00, 0x2A, 0x90, 0x80, blocks)).getData();
        }

        swapByteOrder(digest, 0, digest, 0, digest.length, digest.length);
        return digest;
    }

    @Override
    public byte[] digest2012(final int i, final InputStream inputStream) {
        throw new SmartCardException("0000");
    }

    @Override
    public byte[] sign(final int slot, final byte[] digest) {
        final byte[] result;
        try {
            login(getCachedPin());
            writeSlotPassword(slot, getCachedPassword(slot - 1));
            // Works in place on the caller's array, which must hold at least 32 bytes and is left
            // modified.
            swapByteOrder(digest, 0, digest, 0, 32, 32);
            result = cardChannel.transmit(new ApduCommand(0x00, 0x2A, 0x9E, 0x9A, digest)).getData();
        } finally {
            // The security environment is reset before logout even when signing fails.
            cardChannel.transmit(new ApduCommand(0x00, 0x22, 0xF3, 0x00));
            logout();
        }
        // The reply is handled as two 32-byte halves, each swapped separately, so it must hold at
        // least 64 bytes.
        swapByteOrder(result, 0, result, 0, 32, 32);
        swapByteOrder(result, 32, result, 32, 32, 32);
        return result;
    }

    private byte[] hashPassword(final char[] password) {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Each char becomes two bytes, high byte first: '1' (0x0031) gives 0x00, 0x31.
        for (int i = 0; i < password.length; ++i) {
            final char symbol = password[i];
            final byte code1 = (byte) (symbol >>> 8);
            buffer.write(code1);
            final byte code2 = (byte) (symbol);
            buffer.write(code2);
        }

        final byte[] data = buffer.toByteArray();
        digestEngine.update(data, 0, data.length);
        byte[] tmp = digestEngine.doFinal();
        byte[] hash = new byte[8];
        System.arraycopy(tmp,0,hash,0,8);
        return hash;
    }

    @Override
    protected void writeSecondKeysInfoFile(byte[] secondKeysInfo) {
        //Unsupported
    }

    private static void selectApplication(final CardChannel2 channel, final byte[] appId) {
        channel.transmit(new ApduCommand(0x00, 0xA4, 0x04, 0x0C, appId), -1);
    }

    /**
     * P1 0x09 selects by path from the current directory.
     */
    private static void selectKeyFile(final CardChannel2 cardChannel, final byte[] fid) {
        cardChannel.transmit(new ApduCommand(0x00, 0xA4, 0x09, 0x0C, fid), -1);
    }
}
