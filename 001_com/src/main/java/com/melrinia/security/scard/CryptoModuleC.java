/*
 * Drives a smart-card token over a CardChannel2 with APDU commands. It initializes an application
 * directory holding gzip-compressed keystore XML, manages the user PIN and per-key passwords,
 * creates key records and key pairs, and signs and hashes data on the card. Most public operations
 * call login (connect, begin a transaction, select the directory, present the user PIN) and end
 * with logout in a finally block. Key-info files come in main/backup pairs, and decoded copies are
 * cached in globalKeysInfo, globalSecondKeysInfo and localKeysInfo. cachedPasswords keeps each
 * password by index, with slot 0x7F holding the user PIN.
 */
package com.melrinia.security.scard;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST3411Digest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CryptoModuleC extends MultiSoftToolkit {

    /**
     * Full file paths are built by appending a two-byte file id to these two bytes.
     */
    private static final byte appDirectoryId[] = new byte[] { (byte)0xD0, (byte)0x01 };
    /**
     * Each keys-info file has an A (main) and B (backup) id; readKeysInfo prefers B when it holds
     * usable data, and storeKeysInfo deletes B once A is rewritten.
     */
    private static final byte globalKeysFileIdA[] = new byte[] { (byte)0xA0, (byte)0x01 };
    private static final byte globalKeysFileIdB[] = new byte[] { (byte)0xA0, (byte)0x02 };
    private static final byte secondKeysFileIdA[] = new byte[] { (byte)0xA0, (byte)0x03 };
    private static final byte secondKeysFileIdB[] = new byte[] { (byte)0xA0, (byte)0x04 };
    /**
     * Password given to every newly created key record; generateKeyPair also caches it as the
     * key's password.
     */
    private static final char defaultPin[] = "111111".toCharArray();

    /**
     * Upper bound for the key id search in getNextKeyFileId; a result above it means no free slot
     * was found.
     */
    private int maxKeyFileId = 0x7E;

    /**
     * Compared with the first ten bytes of stored data to decide whether it is compressed; data
     * that does not match is returned as plain bytes.
     */
    private static final byte gzipHeader[] = new byte[] { 0x1F, (byte)0x8B,
            8, 0, 0, 0, 0, 0, 0, 0 };

    private int digestChunkSize = 127;

    /**
     * Probing with the quiet flag makes selectFile return -1 for a missing file instead of
     * failing, so the PIN-record and initialized flags are read without errors; both probes need
     * cardChannel set first.
     */
    CryptoModuleC(CardChannel2 cardService) {
        super();
        this.cardChannel = cardService;
        apduCommands = ApduCommands.createAdapter(cardService);
        digestEngine = new GOST3411Digest(GOST28147CipherParams.DEFAULT_1);
        digestEngine.init(new byte[32]);

        isUserPinFileExists = (selectFile(cardChannel,
                new byte[] {appDirectoryId[0], appDirectoryId[1], 0, 0x7F}, true) != -1);
        isInitialized = checkInitialized();
        clearCachedPasswords();
    }
    
    /**
     * Rejected with error 0002 when either global keys file already exists. Resetting
     * isUserPinFileExists makes createFile use access byte 0 instead of 0x7F for the files created
     * next.
     */
    @Override
    public void initToken() {
        if (checkInitialized())
            throw new SmartCardException("0002", new Object[] {getTokenName()});

        cardChannel.transmit(new ApduCommand(0x80, 0xA, 0, 0,
                new byte[] {0,0,0,0,0,0x10,0}));
        cardChannel.transmit(new ApduCommand(0, 0x44, 0, 0));
        isUserPinFileExists = false;

        // create application directory
        sendCommandData(cardChannel, new byte[] {
                (byte)0x62, 0x17, (byte)0x80, 0x02, 0x00, 0x00, (byte)0x82, // file size
                0x01, 0x38, (byte)0x83, 0x02, appDirectoryId[0],
                appDirectoryId[1], (byte)0x86, 0x05, 00, (byte)0xFF,
                (byte)0xFF, (byte)0xFF, 00, (byte)0xA5, 0x03, (byte)0x8D,
                0x01, 0x02,
        });

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            OutputStreamWriter w = new OutputStreamWriter(os, "UTF8");
            w.write("<Keystore Version=\"2.013\"/>");
            w.close();
            os.flush();
        } catch (IOException e) {
            throw new SmartCardException(e);
        }

        // The global and second keys files each get the same compressed bytes, and each is created
        // exactly that long, then cleared, then written.
        byte keysInfo[] = compressKeysInfo(os.toByteArray());
        createFile(cardChannel, globalKeysFileIdA, keysInfo.length);
        clearFile(cardChannel, globalKeysFileIdA);
        writeKeystore(cardChannel, keysInfo);

        createFile(cardChannel, secondKeysFileIdA, keysInfo.length);
        clearFile(cardChannel, secondKeysFileIdA);
        writeKeystore(cardChannel, keysInfo);

        isInitialized = true;
    }

    /**
     * Either the main or the backup global keys file being selectable counts as initialized.
     */
    @Override
    protected boolean checkInitialized() {
        return (selectFile(cardChannel, new byte[] {appDirectoryId[0], appDirectoryId[1],
                globalKeysFileIdA[0], globalKeysFileIdA[1]}, true) != -1) ||
                (selectFile(cardChannel, new byte[] {appDirectoryId[0], appDirectoryId[1],
                        globalKeysFileIdB[0], globalKeysFileIdB[1]}, true) != -1);
    }

    static boolean isCardInitialized(CardChannel2 cardService)
    {
        // Only a first response byte equal to 0x03 counts as initialized.
        if (cardService.transmit(new ApduCommand(0x80, 0xFE, 5, 0)).getData()[0] == 0x03)
            return true;
        else
            return false;
    }

    /**
     * The cached PIN is set to null before presenting it, so a failing writeKeyData leaves no PIN
     * cached; a clone is cached only after the card accepts it.
     */
    @Override
    protected void login(char[] pin) {
        cardChannel.connect();
        if (! cardChannel.isInTransaction())
            cardChannel.beginTransaction();
        if (isInitialized)
             selectFile(cardChannel, appDirectoryId, false);
        if (isUserPinFileExists) {
            cachedPasswords.set(0x7F, null);
            selectFile(cardChannel, appDirectoryId, false);
            writeKeyData(cardChannel, (byte)0x7F, hashPin(pin));
            cachedPasswords.set(0x7F, pin.clone());
        }
    }

    /**
     * Maps the four supported parameter set names to ids 1 to 4; getKeyParamName below is the
     * exact inverse, and both throw IllegalArgumentException for anything else.
     */
    @Override
    public byte getKeyParamId(String parameterSetOid) {
        if ("id-GostR3410-2001-CryptoPro-B-ParamSet".equals(parameterSetOid))
            return 1;
        else if ("id-GostR3410-2001-CryptoPro-A-ParamSet".equals(parameterSetOid))
            return 2;
        else if ("id-GostR3410-2001-CryptoPro-C-ParamSet".equals(parameterSetOid))
            return 3;
        else if ("id-GostR3410-2001-TestParamSet".equals(parameterSetOid))
            return 4;
        else
            throw new IllegalArgumentException("unknown params: " + parameterSetOid);
    }

    @Override
    public String getKeyParamName(byte paramsId) {
        if (paramsId == 1)
            return "id-GostR3410-2001-CryptoPro-B-ParamSet";
        else if (paramsId == 2)
            return "id-GostR3410-2001-CryptoPro-A-ParamSet";
        else if (paramsId == 3)
            return "id-GostR3410-2001-CryptoPro-C-ParamSet";
        else if (paramsId == 4)
            return "id-GostR3410-2001-TestParamSet";
        else
            throw new IllegalArgumentException("unknown params");
    }

    @Override
    protected void logout() {
        if (cardChannel.isInTransaction())
            cardChannel.endTransaction();
        cardChannel.disconnect();
    }

    @Override
    protected void readKeysInfoImpl() {
        if (globalKeysInfo == null)
            globalKeysInfo = readKeysInfo(globalKeysFileIdA, globalKeysFileIdB);
        if (globalSecondKeysInfo == null)
            globalSecondKeysInfo = readKeysInfo(secondKeysFileIdA, secondKeysFileIdB);
        if (localKeysInfo == null)
            localKeysInfo = getKeyFilesInfo(false);
    }

    @Override
    public void writeKeysInfo(byte[] infoA, byte[] infoB, List filesInfo) {
        try {
            login(getCachedPin());
            writeKeysInfoImpl(infoA, infoB, filesInfo);
        } finally {
            logout();
        }
    }

    /**
     * An empty global or second array leaves that file untouched.
     */
    public void writeKeysInfoImpl(byte[] globalInfo, byte[] secondInfo, List localInfo) {
        if (globalInfo.length > 0)
            storeKeysInfo(globalInfo, globalKeysFileIdA, globalKeysFileIdB);
        if (secondInfo.length > 0)
            writeSecondKeysInfoFile(secondInfo);
        for (int i = 0; i < localInfo.size(); i++) {
            // Each entry is laid out as collectKeyFiles builds it: byte 0 is the low byte of the
            // C0xx file id and the rest is the file content; entries whose id byte is 0 are
            // skipped.
            byte fileInfo[] = (byte[])localInfo.get(i), data[] = new byte[fileInfo.length - 1];
            System.arraycopy(fileInfo, 1, data, 0, data.length);
            if (fileInfo[0] != 0) // key file
                writeFileWithBackup(cardChannel, new byte [] {(byte)0xC0, fileInfo[0]}, data);
        }
        // All three caches are dropped and rebuilt from the card, so they reflect what was
        // actually written.
        globalKeysInfo = globalSecondKeysInfo = null;
        localKeysInfo = null;
        readKeysInfoImpl(); // rebuild cache
    }

    @Override
    public boolean isUserPinSet() {
        if (isUserPinFileExists) {
            if (getCachedPin() != null)
                return false;
            else
                return true;
        } else
            return false;
    }

    @Override
    public boolean isKeySelected(int keyNumber) {
        if (cachedPasswords.get(keyNumber - 1) != null)
            return true;
        else
            return false;
    }

    @Override
    public void changeUserPin(char[] newPin) {
        try {
            login(getCachedPin());
            selectFile(cardChannel, appDirectoryId, false);
            // When no PIN record exists, record 0x7F is created and given the new PIN, and the
            // flag is set before rewriting all keys info, so files recreated by createFile carry
            // 0x7F in their access bytes.
            if (isUserPinFileExists)
                writeKeyPassword(cardChannel, (byte)0x7F, newPin);
            else {
                createKeyRecord(cardChannel, (byte)0x7F); // create file, write password and data
                deleteKeyRecord(cardChannel, (byte)0x7F);
                writeKeyPassword(cardChannel, (byte)0x7F, newPin);
                writeKeyData(cardChannel, (byte)0x7F, hashPin(newPin));
                isUserPinFileExists = true;
                writeKeysInfoImpl(globalKeysInfo, globalSecondKeysInfo, localKeysInfo);
            }
        } finally {
            logout();
        }
    }

    @Override
    protected int getNextKeyFileId() {
        try {
            login(getCachedPin());
            // find all key files, sort ids, remove gaps, and use next one
            CardChannel2 cs = cardChannel;
            byte[] fci;
            List keyIds = new ArrayList();
            int p2 = 4;
            selectFile(cardChannel, appDirectoryId, false);
            // The first select uses P2 4 and later ones P2 6; the loop ends when a select returns
            // no data. Only entries whose tag 0x82 is the single byte 0x11 are counted, and their
            // tag 0x83 gives the id.
            while ((fci = cs.transmit(new ApduCommand(0, 0xA4, 0, p2), 27266).getData()).length > 0) {
                byte tag[] = findTlvValue(0x82, fci, 2);
                if (tag.length == 1 && tag[0] == 0x11) {
                    tag = findTlvValue(0x83, fci, 2);
                    int id = tag[0] & 0xFF00 | tag[1];
                    // Odd ids are rounded up so a record n - 1 and its key n count as one pair.
                    if (id % 2 != 0) // ids are counted in pairs
                        id += 1;
                    keyIds.add(new Integer(id));
                }
                if (p2 == 4) p2 = 6;
            }
            Integer keyIdsArray[] = (Integer[])keyIds.toArray(new Integer[keyIds.size()]);
            Arrays.sort(keyIdsArray);
            int id = 2;
            // search for free key id
            for (int i = 0; i < keyIdsArray.length && keyIdsArray[i].intValue() <= id; i++) { // remove gaps
                if (id == keyIdsArray[i].intValue())
                    id += 2;
            }

            selectFile(cardChannel, appDirectoryId, false); // need to re-select directory
            int startId = id;
            id = maxKeyFileId + 1;
            // Each candidate is probed by selecting record freeId - 1; the first missing one is
            // created with the default password, and a card error whose raw message is 6A94 just
            // skips to the next candidate.
            for (int freeId = startId; freeId < maxKeyFileId; freeId += 2) { // find id for new file
                try {
                    byte fileId[] = new byte[] { appDirectoryId[0], appDirectoryId[1], 0, (byte)(freeId - 1) };
                    if (selectFile(cardChannel, fileId, true) < 0) { // file id not found
                        createKeyRecord(cardChannel, (byte)(freeId - 1));
                        deleteKeyRecord(cardChannel, (byte)(freeId - 1));
                        writeKeyPassword(cardChannel, (byte)(freeId - 1), defaultPin);
                        writeKeyData(cardChannel, (byte)(freeId - 1), hashPin(defaultPin));
                        clearKeyFile(cardChannel, (byte)(freeId - 1));
                        id = freeId;
                        break; // found
                    }
                } catch (SmartCardException e) {
                    if ("6A94".equalsIgnoreCase(e.getRawMessage()))
                        continue;
                    else
                        throw e;
                }
            }
            if (id > maxKeyFileId)
                throw new IllegalStateException("keystore filling");

            return id;

        } finally {
            logout();
        }
    }

    @Override
    final List collectKeyFiles(CardChannel2 cs) {
        List localInfo = new ArrayList();
        byte[] fci;
        int p2 = 4;
        selectFile(cardChannel, appDirectoryId, false);
        cs.transmit(new ApduCommand(0, 0xA4, 0, 4), 27266);
        while ((fci = cs.transmit(new ApduCommand(0, 0xA4, 0, p2), 27266).getData()).length > 0) {
            byte protId[] = findTlvValue(0x83, fci, 2);
            if (protId[0] == (byte)0xC0) { // key info file
                byte sizeTag[] = findTlvValue(0x80, fci, 2);
                int fileSize = 0;
                for (int i = 0; i < sizeTag.length; i++)
                    fileSize = (fileSize << 8) | (sizeTag[i] & 0xFF);
                byte fileInfo[] = readFile(cs, fileSize);
                byte data[];
                data = new byte[fileInfo.length + 1];
                data[0] = protId[1];
                System.arraycopy(fileInfo, 0, data, 1, fileInfo.length);
                localInfo.add(data);
            }
            if (p2 == 4) p2 = 6;
        }
        return localInfo;
    }

    /**
     * The user PIN lives in slot 0x7F of cachedPasswords; key passwords use their numeric slot.
     */
    protected char[] getCachedPin() {
        return (char[])cachedPasswords.get(0x7F);
    }

    protected char[] getCachedPassword(int keyNumber) {
        return (char[])cachedPasswords.get(keyNumber);
    }

    @Override
    public byte[] generateKeyPair(int keyNumber, String parameterSetOid, byte[] seed) {
        if (seed == null || seed.length != 32)
            throw new SmartCardException("invalid seed: " + seed);
        try {
            login(getCachedPin());
            selectFile(cardChannel, appDirectoryId, false);
            byte keyId = (byte)(keyNumber - 1);
            createKeyRecord(cardChannel, keyId); // create file, write password and data
            deleteKeyRecord(cardChannel, keyId);
            writeKeyPassword(cardChannel, keyId, defaultPin);

            int paramsId = getKeyParamId(parameterSetOid);
            sendCommandData(cardChannel, new byte[] {
                (byte)0x62, 0x27, (byte)0x82, 0x01, 0x11,
                (byte)0x83, 0x02, 0x00, (byte)keyNumber, (byte)0x86, 0x0A, 00, (byte)0xFF,
                keyId, keyId, (byte)0xFF, (byte)0xFF, (byte)0xFF, keyId,
                keyId, (byte)0xFF, (byte)0xA5, 0x12, (byte)0x85, 0x01, 0x21,
                (byte)0x86, 0x01, 0x08, (byte)0x87, 0x01, (byte)keyNumber, (byte)0x88, 0x01,
                (byte)keyNumber, (byte)0x89, 0x01, 0x01, (byte)0x8E, 0x01, (byte)paramsId,
            });

            deleteKeyRecord(cardChannel, (byte)keyNumber);
            writeKeyData(cardChannel, keyId, hashPin(defaultPin));

            // A 32-byte seed is wrapped as A6 22 94 20 followed by the seed, 36 bytes in all.
            byte data[] = new byte[seed.length + 4];
            System.arraycopy(seed, 0, data, 4, seed.length);
            data[0] = (byte)0xA6; data[1] = (byte)(seed.length + 2);
            data[2] = (byte)0x94; data[3] = (byte)seed.length;
            cardChannel.transmit(new ApduCommand(0, 0x46, 2, 0, data));
            cachedPasswords.set(keyId, defaultPin.clone());
            return cardChannel.transmit(new ApduCommand(0, 0x46, 1, 0)).getData();
        } finally {
            logout();
        }
    }

    private void writeKeyPassword(CardChannel2 cs, byte id, char[] password)
    {
        byte passwordBytes[] = hashPin(password);
        cs.transmit(new ApduCommand(0x00, 0x24, 0x01, id, passwordBytes));
        cachedPasswords.set(id, password.clone());
    }

    @Override
    public void changeKeyPass(int keyNumber, char[] newPassword) {
        try {
            login(getCachedPin());
            selectFile(cardChannel, appDirectoryId, false);
            byte keyId = (byte)(keyNumber - 1);
            writeKeyData(cardChannel, keyId, hashPin(getCachedPassword(keyId)));
            writeKeyPassword(cardChannel, keyId, newPassword);
        } finally {
            logout();
        }
    }

    /**
     * Presents the password to record keyNumber - 1, then selects key file keyNumber and sets up
     * the environment for it. If the password is refused, the environment reset command is still
     * sent before rethrowing.
     */
    protected void setKey(int keyNumber, char[] password) {
        selectFile(cardChannel, appDirectoryId, false);
        byte keyId = (byte)(keyNumber - 1);
        try {
            writeKeyData(cardChannel, keyId, hashPin(password));
        } catch (SmartCardException e) {
            cardChannel.transmit(new ApduCommand(0, 0x22, 0xF3, 0));
            throw e;
        }
        selectFile(cardChannel, new byte[] {appDirectoryId[0], appDirectoryId[1], 0x00, (byte)keyNumber}, false);
        cardChannel.transmit(new ApduCommand(0, 0x22, 0xF3, 0));
        cardChannel.transmit(new ApduCommand(0, 0x22, 0xC1, 0xB6, new byte[] {
                (byte)0x84, 0x01, (byte)keyNumber }));
        cardChannel.transmit(new ApduCommand(0, 0x22, 0xC1, 0xAA, new byte[] {
                (byte)0x80, 0x01, 0x11 }));
        cachedPasswords.set(keyNumber, password.clone());
    }

    @Override
    public void selectKey(int keyNumber, char[] password) {
        try {
            login(getCachedPin());
            setKey(keyNumber, password);
            // isKeySelected, getPublicKey, sign and deleteKey read the password from slot
            // keyNumber - 1, which this line fills.
            cachedPasswords.set(keyNumber - 1, password.clone());
        } finally {
            logout();
        }
    }

    private byte[] readKeysInfo(byte[] mainFileId, byte[] backupFileId)
    {
        int fileLength;
        byte[] keysInfo;
        if ((fileLength = selectFile(cardChannel, new byte[] {appDirectoryId[0], appDirectoryId[1], backupFileId[0], backupFileId[1]}, true)) != -1) {
            keysInfo = readFile(cardChannel, fileLength);
            keysInfo = unzipKeysInfo(keysInfo, true);
            if (keysInfo.length > 0) // if not empty backup file
                return keysInfo;
        }
        if ((fileLength = selectFile(cardChannel, new byte[] {appDirectoryId[0], appDirectoryId[1], mainFileId[0], mainFileId[1]}, true)) != -1) {
            keysInfo = readFile(cardChannel, fileLength);
            return unzipKeysInfo(keysInfo, false);
        } else
            return new byte[] {};  // empty
    }

    /**
     * Checks only the characters <, > and / and tracks tag depth; the data must end in > with
     * depth back at zero. For "<a></a>" the depth goes 1 after "<a>", back to 0 at "</", and the
     * last character is >, so it passes; text containing / outside a tag fails.
     */
    private static boolean isWellFormedXml(byte[] xmlData) {
        int nestLevel = 0;
        char prevChar = 0;
        for (int i = 0; i < xmlData.length; i++) {
            if (xmlData[i] == '<' || xmlData[i] == '>' || xmlData[i] == '/') {
                switch (xmlData[i]) {
                case '<':
                    // "><>" - invalid data
                    if (! (prevChar == '>' || prevChar == 0)) return false;
                    break;
                case '>':
                    // ">>" - invalid data
                    if (prevChar == '>') return false;
                    // "<...>" - opening tag
                    if (prevChar == '<') nestLevel++;
                    break;
                case '/':
                    // '/' is valid only inside a tag, as "</" or "/>"
                    if (prevChar != '<' || ! (xmlData[i-1] == '<' ||
                            (i+1 != xmlData.length && xmlData[i+1] == '>'))) return false;
                    // "</" - decrease nest level
                    if (xmlData[i-1] == '<') nestLevel--;
                    break;
                }
                prevChar = (char) xmlData[i];
            }
        }
        if (nestLevel != 0 || prevChar != '>')
            return false;
        return true;
    }

    /**
     * Short or headerless input is returned as it is; in unzip-only mode it must also pass
     * isWellFormedXml, or an empty array is returned. A gzip failure throws in strict mode, but in
     * unzip-only mode reset discards partial output and the result is empty.
     */
    private static byte[] unzipKeysInfo(byte[] zipData, boolean isUnzipOnly)
    {
        if (zipData.length < 10) {
            if (! isUnzipOnly || isWellFormedXml(zipData))
                return zipData;
            else
                return new byte[0];
        }
        // data without gzip header is not compressed
        byte header[] = new byte[10];
        System.arraycopy(zipData, 0, header, 0, 10);
        if (! Arrays.equals(gzipHeader, header)) {
            if (! isUnzipOnly || isWellFormedXml(zipData))
                return zipData;
            else
                return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(zipData));
            try {
                byte[] buffer = new byte[1024];
                for (int length; (length = gzipIn.read(buffer, 0, buffer.length)) >= 0;)
                    out.write(buffer, 0, length);
            } finally {
                gzipIn.close();
            }
        } catch (IOException e) {
            if (! isUnzipOnly)
                throw new SmartCardException(e);
            else
                out.reset();
        }
        return out.toByteArray();
    }

    @Override
    protected void writeSecondKeysInfoFile(byte[] keysInfo) {
        storeKeysInfo(keysInfo, secondKeysFileIdA, secondKeysFileIdB);
    }

    @Override
    public void writeKeyInfoFile(int keyId, byte[] keyInfo) {
        try {
            login(getCachedPin());
            writeFileWithBackup(cardChannel, new byte [] {(byte)0xC0, (byte)keyId}, keyInfo);
            localKeysInfo = getKeyFilesInfo(false);
        } finally {
            logout();
        }
    }

    private void storeKeysInfo(byte[] keysInfo, byte[] mainFileId, byte[] backupFileId)
    {
        int fileLength;
        boolean isOldFileExists = (selectFile(cardChannel, new byte[] {appDirectoryId[0], appDirectoryId[1], backupFileId[0], backupFileId[1]}, true) != -1);
        if (! isOldFileExists) {
            if ((fileLength = selectFile(cardChannel, new byte[] {appDirectoryId[0], appDirectoryId[1], mainFileId[0], mainFileId[1]}, true)) != -1) {
                byte[] prevKeysInfo = readFile(cardChannel, fileLength);
                writeFileWithBackup(cardChannel, backupFileId, prevKeysInfo);
                isOldFileExists = true;
            }
        }
        keysInfo = compressKeysInfo(keysInfo);
        writeFileWithBackup(cardChannel, mainFileId, keysInfo);
        if (isOldFileExists)
            deleteFile(cardChannel, backupFileId);
    }

    /**
     * Closing the gzip stream writes its trailer, so it must happen before toByteArray.
     */
    private static byte[] compressKeysInfo(byte[] keysInfo)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzipOut = new GZIPOutputStream(out);
            try {
                gzipOut.write(keysInfo);
            } finally {
                gzipOut.close();
            }
        } catch (IOException e) {
            throw new SmartCardException(e);
        }
        return out.toByteArray();
    }

    /**
     * Any existing file with this id is deleted and created again exactly value.length bytes long.
     * The directory is selected again before deleting because the probe left the file itself
     * selected.
     */
    private void writeFileWithBackup(CardChannel2 client, byte[] id, byte[] value) {
        selectFile(cardChannel, appDirectoryId, false);
        boolean update = (selectFile(client, new byte[] {appDirectoryId[0], appDirectoryId[1], id[0], id[1]}, true) != -1);
        if (update) {
            selectFile(cardChannel, appDirectoryId, false); // select directory
            deleteFile(client, id);
        }
        createFile(client, id, value.length);
        clearFile(client, id);
        writeKeystore(client, value);
    }

    @Override
    public void deleteKey(int keyNumber) {
        try {
            login(getCachedPin());
            byte keyId = (byte)(keyNumber - 1);
            // The cached password of record keyNumber - 1 is presented first, then both the record
            // and key file keyNumber are cleared, and the C0 info file is deleted only if it
            // exists.
            writeKeyData(cardChannel, keyId, hashPin(getCachedPassword(keyId)));

            clearKeyFile(cardChannel, keyId);
            clearKeyFile(cardChannel, (byte)keyNumber);

            if (selectFile(cardChannel, new byte[] {appDirectoryId[0], appDirectoryId[1],
                    (byte)0xC0, (byte) keyNumber}, true) != -1) { // key.info file exists
                selectFile(cardChannel, appDirectoryId, false);
                deleteFile(cardChannel, new byte[] {(byte)0xC0, (byte) keyNumber});
            }
        } finally {
            logout();
        }
    }

    @Override
    public byte[] getPublicKey(int keyNumber) {
        try {
            login(getCachedPin());
            setKey(keyNumber, getCachedPassword(keyNumber - 1));
            return cardChannel.transmit(new ApduCommand(0, 0x46, 1, 0)).getData();
        } finally {
            logout();
        }
    }

    @Override
    public byte[] digest(byte[] data) {
        byte[] hash = null;
        cardChannel.transmit(new ApduCommand(0, 0x22, 0xF3, 0));
        cardChannel.transmit(new ApduCommand(0, 0x22, 0xC1, 0xAA, new byte[] {(byte)0x80, 1, 0x11, (byte)0x8B, 1, (byte)0x02}));
        // Data is sent in chunks of at most 127 bytes, with CLA 0x10 on every chunk but the last.
        // For example, 300 bytes go as 127, 127 and 46. Only the last response holds the hash.
        for (int i = 0; i < data.length || i == 0; i += digestChunkSize) {
            byte chunk[] = new byte[(data.length - i >= digestChunkSize) ?
                digestChunkSize : data.length - i];
            System.arraycopy(data, i, chunk, 0, chunk.length);
            hash = cardChannel.transmit(
                new ApduCommand(i + chunk.length < data.length ? 0x10 : 0, 0x2A, 0x90, 0x80, chunk)).getData();
        }
        swapByteOrder(hash, 0, hash, 0, hash.length, hash.length);
        return hash;
    }

    @Override
    public byte[] digest2012(int keyNumber, InputStream dataStream) {
        throw new SmartCardException("0000");
    }

    @Override
    public byte[] sign(int keyNumber, byte[] data) {
        byte[] signature;
        try {
            login(getCachedPin());
            setKey(keyNumber, getCachedPassword(keyNumber - 1));
            signature = cardChannel.transmit(
                new ApduCommand(0, 0x2A, 0x9E, 0x9A, data)).getData();
            cardChannel.transmit(new ApduCommand(0, 0x22, 0xF3, 0));
        } finally {
            logout();
        }
        return signature;
    }

    /**
     * Each char becomes two big-endian bytes, so "111111" gives twelve bytes with 0x31 as each
     * second byte; the GOST 3411 hash of these is cut to its first 8 bytes.
     */
    private byte[] hashPin(char[] pin) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int i = 0; i < pin.length; i++) {
            int chValue = pin[i];
            bos.write((byte)(chValue >>> 8));
            bos.write((byte)chValue);
        }
        byte[] chars = bos.toByteArray();
        digestEngine.update(chars, 0, chars.length);
        byte[] hash = digestEngine.doFinal();
        byte[] data = new byte[8];
        System.arraycopy(hash, 0, data, 0, 8);
        return data;
    }

    /**
     * The size is split into high and low bytes, for example 300 gives 01 2C; the access bytes use
     * 0x7F once the PIN record exists and 0 before.
     */
    private void createFile(CardChannel2 cs, byte[] fileId, int fileSize) {
        byte pinId = (byte)(isUserPinFileExists ? 0x7F : 0);
        sendCommandData(cs, new byte[] {
                (byte)0x62, 0x13, (byte)0x80, 0x02, (byte)(fileSize / 256),
                (byte)(fileSize % 256), (byte)0x82, 0x01, 0x01, (byte)0x83, 0x02,
                fileId[0], fileId[1], (byte)0x86, 0x06, pinId, (byte)0xFF,
                pinId, pinId, pinId, (byte)0xFF,});
    }

    /**
     * The record id appears both as the file id and inside the access bytes, with the same
     * 0x7F-or-0 choice as createFile.
     */
    private void createKeyRecord(CardChannel2 client, byte fileId) {
        byte pinId = (byte)(isUserPinFileExists ? 0x7F : 0);
        sendCommandData(client, new byte[] {
                (byte)0x62, 0x21, (byte)0x82, 0x01, 0x11,
                (byte)0x83, 0x02, 0x00, fileId, (byte)0x86, 0x07, pinId,
                (byte)0xFF, fileId, pinId, pinId, fileId, (byte)0xFF,
                (byte)0xA5, 0x0F, (byte)0x85, 0x01, 0x00,
                (byte)0x86, 0x01, 0x02, (byte)0x87, 0x01, fileId,
                (byte)0x88, 0x01, fileId, (byte)0x89, 0x01, 0x10,
        });
    }

}
