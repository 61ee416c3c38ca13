/*
 * Manages a token's file-based keystore through a smart-card channel: two gzip-compressed key-info
 * files, per-slot metadata files whose id starts with metaTag, and container pairs made of an odd
 * protection file holding a PIN and the even key file above it. PINs go to the card as the first
 * eight bytes of a GOST digest, and the plain PIN is cached in the inherited recordCache; slot 127
 * holds the session PIN. Most public operations run performLogin(getSessionPin()), then card
 * commands, then clearPin() in a finally block. The inherited fields initialized, authenticated,
 * certificate, keyBlob and containers are shared state that several methods read and reset.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;
import com.melrinia.ui.GostDigest;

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

public class TokenKeystore extends CardSession {

    /**
     * Paths are built as these two bytes followed by a two-byte file id; getKeyLength(channel,
     * masterFileId, false) runs before most file commands in this class.
     */
    static private final byte[] masterFileId = {(byte) 0xD0, (byte) 0x01};
    static private final byte[] keyInfoFileId = {(byte) 0xA0, (byte) 0x01};
    static private final byte[] keyCertFileId = {(byte) 0xA0, (byte) 0x02};
    static private final byte[] keyInfo2FileId = {(byte) 0xA0, (byte) 0x03};
    static private final byte[] keyCert2FileId = {(byte) 0xA0, (byte) 0x04};
    /**
     * First byte of every container metadata file id; the second byte is the slot number, as in
     * writeData and selectContainer.
     */
    static private final byte metaTag = (byte) 0xc0;
    /**
     * Written into each new protection file by computeMac and by the probe in getContainerCount,
     * then cached for that slot so later verifyPin calls can hash it.
     */
    static private final char[] defaultPin = "111111".toCharArray();

    /**
     * getContainerCount stops probing once nextContainerId reaches this value; with steps of 2
     * from an even start, the last probed container id is 0x7c.
     */
    private int fileSlotLimit = 0x7e;
    /**
     * decompressIfGzip unpacks only data whose first ten bytes equal this array exactly; anything
     * else is treated as plain content.
     */
    private static final byte[] gzipHeader =
        {0x1f, (byte) 0x8b, 0x08, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Maximum data length of one APDU in a chained command.
     */
    int chunkSize = 0x7f;

    /**
     * Number of digest bytes kept by pinToHash and sent to the card as the PIN value.
     */
    private static final int blockSize = 8;

    /**
     * The digest provider is set up before anything can hash a PIN. initialized depends on whether
     * file 0x007f exists under the master file, which is the file id setAdminPin creates for slot
     * 127. authenticated is true when either key-info file or its backup exists.
     */
    TokenKeystore(SmartCardAppletBase channel) {
        this.channel = channel;

        cardDescriptor = TokenHandler.forToken(channel);
        provider = new GostDigest(SBox.SBOX_1);
        provider.setSync(new byte[32]);

        // A result of -1 means the file was not found; any other value is its length.
        int certLength = getKeyLength(channel, new byte[]{masterFileId[0], masterFileId[1], 0x00, 0x7f}, true);
        initialized = certLength != -1;
        authenticated = isLocked();
        initRecordCache();
    }

    /**
     * Rebuilds the keystore without the lock check that logout applies.
     */
    void saveKeystore() throws SmartCardException {
        writeKeystore(false);
    }

    /**
     * Passes true, so writeKeystore refuses to run while isLocked() reports existing key-info
     * files.
     */
    @Override
    public void logout() throws SmartCardException {
        writeKeystore(true);
    }

    @Override
    protected boolean isLocked() throws SmartCardException {
        return getKeyLength(channel, new byte[]{masterFileId[0], masterFileId[1], keyInfoFileId[0], keyInfoFileId[1]}, true) != -1 ||
                getKeyLength(channel, new byte[]{masterFileId[0], masterFileId[1], keyCertFileId[0], keyCertFileId[1]}, true) != -1;
    }

    /**
     * Sends one fixed command and accepts the card only when the first byte of the response data
     * is 3; an empty response would make the index throw.
     */
    static public boolean isSupported(SmartCardAppletBase channel) throws SmartCardException {
        return channel.transmit(new CommandApdu(0x80, 0xfe, 5, 0)).getData()[0] == 0x3;
    }

    /**
     * Resets the card, recreates the master file and writes the same small gzip-compressed XML
     * document into both the first and the second key-info file. With finalBlock set and key-info
     * files present, it throws code "0002" with readFileText() as argument instead.
     */
    private void writeKeystore(boolean finalBlock) throws SmartCardException {
        if (finalBlock && isLocked())
            throw new SmartCardException("0002", new Object[]{readFileText()});

        initCardState(channel);
        // Cleared before any createFile call so new files get access byte 0 rather than 0x7f.
        initialized = false;

        createKeystoreFile(channel, masterFileId);
        ByteArrayOutputStream outputBuf = new ByteArrayOutputStream();
        try {
            OutputStreamWriter out = new OutputStreamWriter(outputBuf, "UTF8");
            out.write("<Keystore Version=\"2.013\"/>");
            out.close();
            outputBuf.flush();
        } catch (IOException ex) {
            throw new SmartCardException(ex);
        }

        // Both files receive the compressed bytes, and createFile sizes them from the compressed
        // length.
        byte[] keystoreFile = gzip(outputBuf.toByteArray());

        createFile(channel, keyInfoFileId, keystoreFile.length);
        activateFile(channel, keyInfoFileId);
        writeBinaryFile(channel, keystoreFile);

        createFile(channel, keyInfo2FileId, keystoreFile.length);
        activateFile(channel, keyInfo2FileId);
        writeBinaryFile(channel, keystoreFile);

        // Set only after both files were written; an exception earlier leaves initialized false
        // and authenticated unchanged.
        authenticated = true;
    }

    @Override
    protected void performLogin(char[] pin) {
        channel.prepareCommands();
        if (!channel.isAuthenticated())
            channel.selectApplet();
        if (authenticated)
            getKeyLength(channel, masterFileId, false);
        if (!initialized)
            return;

        // The cached session PIN is removed before verifying. If verifyPin throws, the next line
        // never runs, slot 127 stays null and isBlocked() turns true.
        recordCache.set(127, null);
        getKeyLength(channel, masterFileId, false);
        verifyPin(channel, (byte) 127, pinToHash(pin));
        // A copy is cached so the caller may wipe its own array.
        recordCache.set(127, pin.clone());
    }

    @Override
    public byte parseKeyId(String identifier) {
        if ("id-GostR3410-2001-CryptoPro-B-ParamSet".equals(identifier))
            return 1;
        if ("id-GostR3410-2001-CryptoPro-A-ParamSet".equals(identifier))
            return 2;
        if ("id-GostR3410-2001-CryptoPro-C-ParamSet".equals(identifier))
            return 3;
        if ("id-GostR3410-2001-TestParamSet".equals(identifier))
            return 4;
        throw new IllegalArgumentException("unknown params: " + identifier);
    }

    @Override
    public String formatKeyId(byte identifier) {
        if (identifier == 1)
            return "id-GostR3410-2001-CryptoPro-B-ParamSet";
        if (identifier == 2)
            return "id-GostR3410-2001-CryptoPro-A-ParamSet";
        if (identifier == 3)
            return "id-GostR3410-2001-CryptoPro-C-ParamSet";
        if (identifier == 4)
            return "id-GostR3410-2001-TestParamSet";
        throw new IllegalArgumentException("unknown params");
    }

    @Override
    protected void clearPin() {
        if (channel.isAuthenticated())
            channel.closeChannel();
        channel.onReset();
    }

    @Override
    protected void finishLogin() {
        if (certificate == null)
            certificate = getKeyInfo(false);
        if (keyBlob == null)
            keyBlob = getKeyInfo2(false);
        if (containers == null)
            containers = listContainers(false);
    }

    @Override
    public void loadCertificates(byte[] keystoreFile, byte[] keystoreMetaFile, List metaList) {
        try {
            char[] sessionPin = getSessionPin();
            performLogin(sessionPin);

            writeFileSet(keystoreFile, keystoreMetaFile, metaList);
        } finally {
            clearPin();
        }
    }

    /**
     * An empty array skips its key-info pair. Each metaList entry is a slot byte followed by the
     * file body, the same layout listContainers produces; an entry whose slot byte is 0 is not
     * written, and an empty entry throws NegativeArraySizeException when the body array is sized.
     */
    public void writeFileSet(byte[] keystoreFile, byte[] keystoreMetaFile, List metaList) {
        if (keystoreFile.length > 0)
            writeKeyInfo(keystoreFile);
        if (keystoreMetaFile.length > 0)
            processResponse(keystoreMetaFile);

        for (int i = 0; i < metaList.size(); i++) {
            byte[] meta = (byte[]) metaList.get(i);

            byte[] metaBody = new byte[meta.length - 1];
            System.arraycopy(meta, 1, metaBody, 0, metaBody.length);

            if (meta[0] != 0x0)
                writeFileToCard(channel, new byte[]{metaTag, meta[0]}, metaBody);
        }

        // Clearing all three caches makes finishLogin read back what was just written instead of
        // keeping older values.
        certificate = null;
        keyBlob = null;
        containers = null;

        finishLogin();
    }

    @Override
    public boolean isBlocked() {
        return initialized && (getSessionPin() == null);
    }

    @Override
    public boolean checkAccess(int slotNum) {
        return recordCache.get(slotNum - 1) != null;
    }

    /**
     * Prints the token's file list to standard output.
     */
    void dumpFileList() {
        getKeyLength(channel, masterFileId, false);

        System.out.println("token serial: " + readFileText());
        System.out.println("chip type: " + getCardSerial());

        CommandApdu fileControlReq = new CommandApdu("00A40004023F00");
        // The free-space bytes are the value of tag 0x81 inside the 0xa5 template of the response
        // to the fixed select command.
        byte[] fileDescriptor = CardSession.findTlvValue(0x81, CardSession.findTlvValue(0xa5, channel.transmit(fileControlReq, 0x6a82).getData(), 2), 0);
        // Two bytes read big-endian: 0x12 and 0x34 give 4660.
        int freeSpace = ((fileDescriptor[0] & 0xff) << 8) | (fileDescriptor[1] & 0xff);
        System.out.println("free space: " + freeSpace);

        int pinSize = getKeyLength(channel, new byte[]{masterFileId[0], masterFileId[1], 0, 127}, true);
        System.out.println("pin: " + (pinSize != -1));

        System.out.println("list files");
        System.out.println("=====================");
        System.out.println("name type size access");

        getKeyLength(channel, masterFileId, false);

        int recNum = 0;
        int p1 = 00;
        int p2 = 0xa4;
        int p3 = 00;
        int le = 4;

        int metafileCount = 0;
        int keyfileCount = 0;
        int passfileCount = 0;

        // One command is sent with p3 before the loop; the loop then sends with recNum until a
        // response carries no data, and after the first pass le changes from 4 to 6.
        channel.transmit(new CommandApdu(p1, p2, p3, le), 0x6a82);
        while (true) {
            byte[] fileDescriptorBlock = channel.transmit(new CommandApdu(p1, p2, recNum, le), 0x6a82).getData();
            if (fileDescriptorBlock.length > 0) {
                byte[] fileId = CardSession.findTlvValue(0x83, fileDescriptorBlock, 2);
                byte[] type = CardSession.findTlvValue(0x82, fileDescriptorBlock, 2);

                if (fileId[0] == metaTag) {
                    metafileCount++;
                    byte[] fileAccess = CardSession.findTlvValue(0x80, fileDescriptorBlock, 2);
                    System.out.println(CardSession.toHex(new byte[]{fileId[0], fileId[1]}) + " META " + fileAccess[0] + "   " + (isWritable(channel) ? "rw" : "--"));
                }

                if (fileId[0] == keyInfoFileId[0] && fileId[1] == keyInfoFileId[1]) {
                    byte[] fileAccess = CardSession.findTlvValue(0x80, fileDescriptorBlock, 2);
                    System.out.println(CardSession.toHex(new byte[]{fileId[0], fileId[1]}) + " KI   " + fileAccess[0] + "   " + (isWritable(channel) ? "rw" : "--"));
                }

                if (fileId[0] == keyCertFileId[0] && fileId[1] == keyCertFileId[1]) {
                    byte[] fileAccess = CardSession.findTlvValue(0x80, fileDescriptorBlock, 2);
                    System.out.println(CardSession.toHex(new byte[]{fileId[0], fileId[1]}) + " KCI  " + fileAccess[0] + "   " + (isWritable(channel) ? "rw" : "--"));
                }

                if (fileId[0] == keyInfo2FileId[0] && fileId[1] == keyInfo2FileId[1]) {
                    byte[] fileAccess = CardSession.findTlvValue(0x80, fileDescriptorBlock, 2);
                    System.out.println(CardSession.toHex(new byte[]{fileId[0], fileId[1]}) + " KI2  " + fileAccess[0] + "   " + (isWritable(channel) ? "rw" : "--"));
                }

                if (fileId[0] == keyCert2FileId[0] && fileId[1] == keyCert2FileId[1]) {
                    byte[] fileAccess = CardSession.findTlvValue(0x80, fileDescriptorBlock, 2);
                    System.out.println(CardSession.toHex(new byte[]{fileId[0], fileId[1]}) + " KCI2 " + fileAccess[0] + "   " + (isWritable(channel) ? "rw" : "--"));
                }

                // Type byte 0x11 is the one createKeyFile and createNamedKeyFile write; an even
                // second id byte counts as a key file, an odd one as a PIN file, with 0x7f left
                // out of the count.
                if (type.length == 1 && type[0] == 0x11) {
                    boolean keyfile = (fileId[1] % 2) == 0;
                    if (keyfile) keyfileCount++;
                    else if (fileId[1] != 0x7f) passfileCount++;
                    System.out.println(CardSession.toHex(new byte[]{fileId[0], fileId[1]}) + " " + (keyfile ? "KF" : "PF"));
                }
            } else {
                break;
            }
            if (le == 4)
                le = 6;
        }
        System.out.println("=====================");
        System.out.println("metafiles count: " + metafileCount);
        System.out.println("keyfiles  count: " + keyfileCount);
        System.out.println("passfiles count: " + passfileCount);
    }

    /*
    * checks if current directory writable
    * */
    boolean isWritable(SmartCardAppletBase channel) {
        boolean res = false;
        try {
            readBinaryFile(channel, 0x01);
            res = true;
        } catch (Exception ignored) {
        }
        return res;
    }

    @Override
    public void setAdminPin(char[] pin) throws SmartCardException {
        try {
            char[] sessionPin = getSessionPin();
            performLogin(sessionPin);
            getKeyLength(channel, masterFileId, false);

            if (initialized)
                writePin(channel, (byte) 127, pin);
            else {
                createKeyFile(channel, (byte) 127);
                activateFile(channel, (byte) 127);
                writePin(channel, (byte) 127, pin);
                verifyPin(channel, (byte) 127, pinToHash(pin));

                initialized = true;
                writeFileSet(certificate, keyBlob, containers);
            }
        } finally {
            clearPin();
        }
    }

    @Override
    protected int getContainerCount() throws SmartCardException {
        try {
            performLogin(getSessionPin());
            List keyIds = listKeyIds(channel);
            Integer[] ids = (Integer[]) keyIds.toArray(new Integer[keyIds.size()]);
            Arrays.sort(ids);

            int i = 2;
            for (int idx = 0; idx < ids.length && ids[idx].intValue() <= i; idx++)
                if (i == ids[idx].intValue()) i += 2;
            int nextContainerId = i;

            getKeyLength(channel, masterFileId, false);
            while (nextContainerId < fileSlotLimit) {
                try {
                    int len = getKeyLength(channel, new byte[]{masterFileId[0], masterFileId[1], 0, (byte) (nextContainerId - 1)}, true);
                    if (len < 0) {
                        // A missing protection file is created, given the default PIN, verified
                        // and deleted again, so the slot stays empty; only its id is returned.
                        createKeyFile(channel, (byte) (nextContainerId - 1)); activateFile(channel, (byte) (nextContainerId - 1));
                        writePin(channel, (byte) (nextContainerId - 1), defaultPin);
                        verifyPin(channel, (byte) (nextContainerId - 1), pinToHash(defaultPin));
                        deleteFile(channel, (byte) (nextContainerId - 1));

                        i = nextContainerId;
                        break;
                    } else nextContainerId += 2;
                } catch (SmartCardException rex) {
                    // An error whose raw message is "6A94" moves on to the next even id; any other
                    // error ends the search and propagates.
                    if (!"6A94".equalsIgnoreCase(rex.getRawMessage())) throw rex;
                    nextContainerId += 2;
                }
            }

            // A slot at or past fileSlotLimit was never probed. A value above the limit, or a
            // search that found no free probed slot, throws here; i equal to the limit is still
            // returned.
            if (i > fileSlotLimit || i < nextContainerId) throw new IllegalStateException("keystore filling");
            return i;
        } finally {
            clearPin();
        }
    }

    /**
     * Returns one entry for each key-type file (type byte 0x11) under the master file. An odd id
     * is raised to the next even one, so the protection file 0x07 and the key file 0x08 both give
     * 8 and the list can hold duplicates.
     */
    private List listKeyIds(SmartCardAppletBase channel) throws SmartCardException {
        List res = new ArrayList();
        // Selection goes through the field this.channel while commands use the parameter; callers
        // here pass the same channel.
        getKeyLength(this.channel, masterFileId, false);

        int p1 = 00;
        int p2 = 0xa4;
        int p3 = 00;
        int le = 4;

        while (true) {
            byte[] fileDescriptorBlock = channel.transmit(new CommandApdu(p1, p2, p3, le), 0x6a82).getData();
            if (fileDescriptorBlock.length > 0) {
                byte[] type = CardSession.findTlvValue(0x82, fileDescriptorBlock, 2);
                if (type.length == 1 && type[0] == 0x11) {
                    byte[] fileId = CardSession.findTlvValue(0x83, fileDescriptorBlock, 2);
                    int fileIdI = (fileId[0] & 0xff00) | fileId[1];
                    if (fileIdI % 2 != 0) fileIdI++;
                    res.add(new Integer(fileIdI));
                }
            } else {
                break;
            }
            // Every command in this loop uses p3 0, changing only le from 4 to 6 after the first
            // response.
            if (le == 4)
                le = 6;
        }
        return res;
    }

    @Override
    protected List listContainers(SmartCardAppletBase channel) throws SmartCardException {
        List res = new ArrayList();
        getKeyLength(this.channel, masterFileId, false);

        int recNum = 0;
        int p1 = 00;
        int p2 = 0xa4;
        int p3 = 00;
        int le = 4;

        channel.transmit(new CommandApdu(p1, p2, p3, le), 0x6a82);
        while (true) {
            byte[] fileDescriptorBlock = channel.transmit(new CommandApdu(p1, p2, recNum, le), 0x6a82).getData();
            if (fileDescriptorBlock.length > 0) {
                byte[] fileId = CardSession.findTlvValue(0x83, fileDescriptorBlock, 2);

                if (fileId[0] == metaTag) {
                    byte[] fileAccess = CardSession.findTlvValue(0x80, fileDescriptorBlock, 2);
                    // The read length is the two-byte value of tag 0x80 taken big-endian: 0x01 and
                    // 0x00 read 256 bytes.
                    byte[] fileContents = readBinaryFile(channel, ((fileAccess[0] & 0xff) << 8) | (fileAccess[1] & 0xff));

                    byte[] record = new byte[fileContents.length + 1];
                    record[0] = fileId[1];
                    System.arraycopy(fileContents, 0, record, 1, fileContents.length);
                    res.add(record);
                }
            } else {
                break;
            }
            if (le == 4)
                le = 6;
        }
        return res;
    }

    /**
     * Slot 127 holds the PIN cached by performLogin and writePin for file 127; it is null before a
     * successful login.
     */
    protected char[] getSessionPin() {
        return (char[]) recordCache.get(127);
    }

    /**
     * Indexes the cache directly; callers pass slotNum - 1 to get the PIN of a container's
     * protection file.
     */
    protected char[] getPin(int slotNum) {
        return (char[]) recordCache.get(slotNum);
    }

    /*
    * Creates a key container and generates its key from the given 32-byte seed.
    * */
    @Override
    public byte[] computeMac(int containerId, String paramsId, byte[] seed) throws SmartCardException {
        if (seed == null || seed.length != 32)
            throw new SmartCardException("invalid seed: " + seed);

        try {
            performLogin(getSessionPin());
            getKeyLength(channel, masterFileId, false);

            byte storagePid = (byte) (containerId - 1);
            createKeyFile(channel, storagePid); activateFile(channel, storagePid);
            writePin(channel, storagePid, defaultPin);
            createNamedKeyFile(channel, (byte) containerId, storagePid, paramsId); activateFile(channel, (byte) containerId);
            verifyPin(channel, storagePid, pinToHash(defaultPin));

            byte[] mseCommand = new byte[4 + seed.length];
            System.arraycopy(seed, 0, mseCommand, 4, seed.length);
            mseCommand[0] = (byte) 0xa6;
            // The template length covers the inner tag and length bytes plus the seed: 32 + 2 =
            // 34, so a 32-byte seed is sent after the header a6 22 94 20.
            mseCommand[1] = (byte) (seed.length + 2);
            mseCommand[2] = (byte) 0x94;
            mseCommand[3] = (byte) seed.length;
            channel.transmit(new CommandApdu(0, 0x46, 2, 0, mseCommand));

            // Cached under the protection file id so getPin(containerId - 1) can verify it later.
            recordCache.set(storagePid, defaultPin.clone());
            return channel.transmit(new CommandApdu(0, 0x46, 1, 0)).getData();
        } finally {
            clearPin();
        }
    }

    /**
     * Sends the eight-byte hash of the PIN for the given file and caches a copy of the plain PIN
     * at that same index.
     */
    private void writePin(SmartCardAppletBase channel, byte slotNum, char[] pin) throws SmartCardException {
        byte[] pinHash = pinToHash(pin);
        channel.transmit(new CommandApdu(0, 0x24, 1, slotNum, pinHash));
        recordCache.set(slotNum, pin.clone());
    }

    @Override
    public void setPinByType(int slotNum, char[] newPin) throws SmartCardException {
        try {
            char[] sessionPin = getSessionPin();
            performLogin(sessionPin);
            getKeyLength(channel, masterFileId, false);
            byte filePid = (byte) (slotNum - 1);
            verifyPin(channel, filePid, pinToHash(getPin(filePid)));
            writePin(channel, filePid, newPin);
        } finally {
            clearPin();
        }
    }

    /**
     * Verifies the PIN on protection file slotNum - 1, selects the container's key file under the
     * master file and binds it through lockSlot. A failed verify sends the environment reset
     * command before rethrowing, so the card is not left half set up.
     */
    protected void writeSlotPin(int slotNum, char[] pin) throws SmartCardException {
        getKeyLength(channel, masterFileId, false);
        byte filePid = (byte) (slotNum - 1);
        try {
            verifyPin(channel, filePid, pinToHash(pin));
        } catch (SmartCardException e) {
            channel.transmit(new CommandApdu(0, 0x22, 0xf3, 0));
            throw e;
        }

        byte[] mfCommandFileId = new byte[]{masterFileId[0], masterFileId[1], 0x0, (byte) slotNum};
        getKeyLength(channel, mfCommandFileId, false);
        {
            lockSlot(channel, (byte) slotNum);
        }

        // Cached at slotNum, the key file index, not at the protection file index.
        recordCache.set(slotNum, pin.clone());
    }

    @Override
    public void changePin(int slotNum, char[] pin) throws SmartCardException {
        try {
            char[] sessionPin = getSessionPin();
            performLogin(sessionPin);
            writeSlotPin(slotNum, pin);
            recordCache.set(slotNum - 1, pin.clone());
        } finally {
            clearPin();
        }
    }

    /**
     * With checkCache true a cached value is returned; finishLogin passes false, so it always
     * reads from the card.
     */
    private byte[] getKeyInfo(boolean checkCache) throws SmartCardException {
        return checkCache && certificate != null ? certificate : readFileByIds(keyInfoFileId, keyCertFileId);
    }

    private byte[] getKeyInfo2(boolean checkCache) throws SmartCardException {
        return checkCache && keyBlob != null ? keyBlob : readFileByIds(keyInfo2FileId, keyCert2FileId);
    }

    /**
     * The backup file is tried first because writeFilePair keeps one only while a rewrite is in
     * progress, so its presence means the primary may be incomplete. Backup contents that fail to
     * unpack or to pass the XML check come back empty and the primary is read instead; if neither
     * file exists, an empty array is returned.
     */
    private byte[] readFileByIds(byte[] defaultFileId, byte[] backupFileId) throws SmartCardException {
        byte[] fileContents;

        int fileSize = getKeyLength(channel, new byte[]{masterFileId[0], masterFileId[1], backupFileId[0], backupFileId[1]}, true);
        if (fileSize != -1) {
            fileContents = decompressIfGzip(readBinaryFile(channel, fileSize), true);

            if (fileContents.length > 0) return fileContents;
        }

        fileSize = getKeyLength(channel, new byte[]{masterFileId[0], masterFileId[1], defaultFileId[0], defaultFileId[1]}, true);
        return fileSize != -1 ? decompressIfGzip(readBinaryFile(channel, fileSize), false) : new byte[0];
    }
    /**
     * Checks only the order of '<', '>' and '/' characters. "<a></a>" passes: the first tag raises
     * depth to 1 and '/' right after '<' lowers it to 0. A self-closing "<x/>" leaves depth
     * unchanged; input must end on '>' with depth 0, so an empty array fails.
     */
    private boolean isWellFormedXml(byte[] xml) {
        int depth = 0;
        byte prevCh = 0;

        for (int i = 0; i < xml.length; i++) {
            if (xml[i] == '<' || xml[i] == '>' || xml[i] == '/')
                switch (xml[i]) {
                    case '<':
                        if (prevCh == '>' || prevCh == 0) prevCh = '<';
                        else return false;
                        break;
                    case '>':
                        if (prevCh == '>') return false;
                        if (prevCh == '<') depth++;
                        prevCh = '>';
                        break;
                    case '/':
                        // When '/' is the first byte, prevCh is still 0 and the condition fails
                        // before xml[i - 1] is read.
                        if (prevCh == '<' && (xml[i - 1] == '<' || (i + 1 != xml.length && xml[i + 1] == '>'))) {
                            if (xml[i - 1] == '<') depth--;
                            prevCh = '/';
                        } else return false;
                        break;
                }
        }

        return depth == 0 && prevCh == '>';
    }

    /**
     * Unpacks gzip content; plain content may be checked for well-formed XML instead.
     */
    private byte[] decompressIfGzip(byte[] fileContentsIn, boolean checkFormat) throws SmartCardException {
        // Input shorter than the header cannot be gzip and is returned as is, or empty when the
        // check is requested and fails.
        if (fileContentsIn.length < gzipHeader.length)
            return checkFormat && !isWellFormedXml(fileContentsIn) ? new byte[0] : fileContentsIn;

        byte[] magicBuf = new byte[gzipHeader.length];
        System.arraycopy(fileContentsIn, 0, magicBuf, 0, gzipHeader.length);

        if (!Arrays.equals(gzipHeader, magicBuf))
            return checkFormat && !isWellFormedXml(fileContentsIn) ? new byte[0] : fileContentsIn;

        ByteArrayOutputStream outputBuf = new ByteArrayOutputStream();
        try {
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(fileContentsIn));
            try {
                byte[] buf = new byte[0x400];
                int len;
                while ((len = in.read(buf, 0, buf.length)) >= 0)
                    outputBuf.write(buf, 0, len);
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            // Without the format check an unpacking error becomes a SmartCardException; with it,
            // partial output is discarded and an empty array is returned.
            if (!checkFormat) throw new SmartCardException(ex);
            else outputBuf.reset();
        }

        return outputBuf.toByteArray();
    }

    /**
     * Writes the first key-info file, using the key-cert file id as the temporary backup.
     */
    private void writeKeyInfo(byte[] data) throws SmartCardException {
        writeFilePair(data, keyInfoFileId, keyCertFileId);
    }

    @Override
    protected void processResponse(byte[] data) throws SmartCardException {
        writeFilePair(data, keyInfo2FileId, keyCert2FileId);
    }

    /**
     * Writes the metadata file of a container.
     */
    @Override
    public void writeData(int slotNum, byte[] data) throws SmartCardException {
        try {
            performLogin(getSessionPin());

            writeFileToCard(channel, new byte[]{metaTag, (byte) slotNum}, data);
            containers = listContainers(false);
        } finally {
            clearPin();
        }
    }

    /**
     * If no backup exists, the current primary bytes, already compressed, are copied to the backup
     * before the new data is compressed and written; the backup is deleted afterwards. A backup
     * left by an earlier interrupted write is kept until the new write completes. With neither
     * file present, nothing is deleted.
     */
    private void writeFilePair(byte[] data, byte[] fileId, byte[] backupId) throws SmartCardException {
        boolean backupCopyExists = true;
        int fileSize = getKeyLength(channel, new byte[]{masterFileId[0], masterFileId[1], backupId[0], backupId[1]}, true);
        if (fileSize == -1) {
            fileSize = getKeyLength(channel, new byte[]{masterFileId[0], masterFileId[1], fileId[0], fileId[1]}, true);
            if (fileSize != -1) {
                byte[] oldData = readBinaryFile(channel, fileSize);
                writeFileToCard(channel, backupId, oldData);
                backupCopyExists = true;
            } else {
                backupCopyExists = false;
            }
        }

        byte[] newData = gzip(data);
        writeFileToCard(channel, fileId, newData);

        if (backupCopyExists) {
            deleteFile(channel, backupId);
        }
    }

    /**
     * Closing the stream writes the gzip trailer, so the buffer is read only after close.
     */
    private byte[] gzip(byte[] data) throws SmartCardException {
        ByteArrayOutputStream fileContentsBuf = new ByteArrayOutputStream();
        try {
            GZIPOutputStream out = new GZIPOutputStream(fileContentsBuf);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            throw new SmartCardException(ex);
        }

        return fileContentsBuf.toByteArray();
    }

    /**
     * An existing file is deleted and recreated with exactly data.length bytes rather than
     * overwritten, and the master file is selected again before the delete.
     */
    private void writeFileToCard(SmartCardAppletBase channel, byte[] fileId, byte[] data) throws SmartCardException {
        getKeyLength(this.channel, masterFileId, false);
        if (getKeyLength(channel, new byte[]{masterFileId[0], masterFileId[1], fileId[0], fileId[1]}, true) != -1) {
            getKeyLength(this.channel, masterFileId, false);
            deleteFile(channel, fileId);
        }
        createFile(channel, fileId, data.length);
        activateFile(channel, fileId);
        writeBinaryFile(channel, data);
    }

    @Override
    public void selectContainer(int slotNum) throws SmartCardException {
        try {
            performLogin(getSessionPin());

            byte filePid = (byte) (slotNum - 1);
            verifyPin(channel, filePid, pinToHash(getPin(filePid)));
            deleteFile(channel, filePid);
            deleteFile(channel, (byte) slotNum);

            if (getKeyLength(channel, new byte[]{masterFileId[0], masterFileId[1], metaTag, (byte) slotNum}, true) != -1) {
                getKeyLength(channel, masterFileId, false);
                deleteFile(channel, new byte[]{metaTag, (byte) slotNum});
            }
        } finally {
            clearPin();
        }
    }

    /**
     * Resets the environment, sets a template that refers to the key file through tag 0x84, then
     * sets a second template with value 0x11, the same bytes signData sends.
     */
    private void lockSlot(SmartCardAppletBase channel, byte slotNum) throws SmartCardException {
        channel.transmit(new CommandApdu(0, 0x22, 0xf3, 0));

        byte[] unblockData = new byte[]{(byte) 0x84, 0x01, slotNum};
        channel.transmit(new CommandApdu(0, 0x22, 0xc1, 0xb6, unblockData));

        byte[] blockData = new byte[]{(byte) 0x80, 0x01, 0x11};
        channel.transmit(new CommandApdu(0, 0x22, 0xc1, 0xaa, blockData));
    }

    @Override
    public byte[] readKey(int slotNum) throws SmartCardException {
        try {
            performLogin(getSessionPin());

            writeSlotPin(slotNum, getPin(slotNum - 1));
            return channel.transmit(new CommandApdu(0, 0x46, 1, 0)).getData();
        } finally {
            clearPin();
        }
    }

    @Override
    public byte[] signData(byte[] msg) throws SmartCardException {
        byte[] reversedAnswer = null;
        channel.transmit(new CommandApdu(0, 0x22, 0xf3, 0));

        byte[] mseCommand = new byte[]{(byte) 0x80, 0x01, 0x11, (byte) 0x8b, 0x01, 0x02};
        channel.transmit(new CommandApdu(0, 0x22, 0xc1, 0xaa, mseCommand));

        for (int offset = 0; offset < msg.length; offset += chunkSize) {
            int curCommandLen = msg.length - offset < chunkSize ? msg.length - offset : chunkSize;
            byte[] curCommandData = new byte[curCommandLen];

            System.arraycopy(msg, offset, curCommandData, 0, curCommandLen);
            // chaining bit is set on every chunk except the last one
            boolean continuation = offset + curCommandLen < msg.length;
            CommandApdu computeCertRequest = new CommandApdu(continuation ? 0x10 : 0, 0x2a, 0x90,
                    0x80, curCommandData);
            reversedAnswer = channel.transmit(computeCertRequest).getData();
        }
        CardSession.reverseBlocks(reversedAnswer, 0, reversedAnswer, 0, reversedAnswer.length, reversedAnswer.length);
        return reversedAnswer;
    }

    @Override
    public byte[] processData(int operation, InputStream input) throws SmartCardException {
        /* not implemented */
        throw new SmartCardException("0000");
    }

    /*
    * Signs the hash with the key of the given container.
    * */
    @Override
    public byte[] signHash(int slotNum, byte[] hash) throws SmartCardException {
        byte[] res;

        try {
            performLogin(getSessionPin());

            writeSlotPin(slotNum, getPin(slotNum - 1));

            CommandApdu signRequest = new CommandApdu(0, 0x2a, 0x9e, 0x9a, hash);
            res = channel.transmit(signRequest).getData();

            CommandApdu deleteFileRequest = new CommandApdu(0, 0x22, 0xf3, 0);
            channel.transmit(deleteFileRequest);
        } finally {
            clearPin();
        }
        return res;
    }

    // first 8 bytes of the GOST digest of the PIN's big-endian UTF-16 bytes
    private byte[] pinToHash(char[] pin) {
        // Uses the single provider set up in the constructor for every PIN hash.
        byte[] pinBytes = charsToBytes(pin);
        provider.write(pinBytes, 0, pinBytes.length);

        byte[] digest = provider.readBytes();
        byte[] pinHash = new byte[blockSize];
        System.arraycopy(digest, 0, pinHash, 0, blockSize);

        return pinHash;
    }

    /**
     * Two bytes per char, high byte first: '1' (0x0031) gives 00 31, so "111111" becomes 12 bytes.
     */
    private byte[] charsToBytes(char[] pin) {
        ByteArrayOutputStream pinBytes = new ByteArrayOutputStream();
        for (int i = 0; i < pin.length; i++) {
            char pinChar = pin[i];
            pinBytes.write((byte) ((pinChar >>> 8) & 0xff));
            pinBytes.write((byte) (pinChar & 0xff));
        }
        return pinBytes.toByteArray();
    }

    /**
     * Sends two fixed commands in this order; the response data of either is not checked.
     */
    private void initCardState(SmartCardAppletBase channel) throws SmartCardException {
        byte[] resetParams =
                new byte[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x10, 0x0};
        CommandApdu resetKeyRequest = new CommandApdu(0x80, 0x0A, 0, 0, resetParams);
        channel.transmit(resetKeyRequest);
        channel.transmit(new CommandApdu(0, 0x44, 0, 0));
    }

    /**
     * Builds a fixed descriptor in which only the two file id bytes after tag 0x83 vary.
     */
    static void createKeystoreFile(SmartCardAppletBase channel, byte[] fileId) throws SmartCardException {
        byte[] fileDescription =
                new byte[]{0x62, 0x17, (byte) 0x80, 0x02, 0x00, 0x00, (byte) 0x82, 0x01, (byte) 0x38, (byte) 0x83, 0x02, fileId[0], fileId[1], (byte) 0x86, 0x05, 0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x00, (byte) 0xA5, 0x03, (byte) 0x8D, 0x01, (byte) 0x02};
        createFile(channel, fileDescription);
    }

    /**
     * The size goes in big-endian after tag 0x80: 300 gives 0x01 and 0x2C. The access bytes are
     * 0x7f, the same number as the session PIN slot, once the token is initialized, and 0 before
     * that.
     */
    private void createFile(SmartCardAppletBase channel, byte[] fileId, int size) throws SmartCardException {
        int access = initialized ? 0x7f : 0;
        byte[] fileDescription =
                new byte[]{0x62, 0x13, (byte) 0x80, 0x02, (byte) (size / 256), (byte) (size % 256), (byte) 0x82, 0x01, (byte) 0x01, (byte) 0x83, 0x02, fileId[0], fileId[1], (byte) 0x86, 0x06, (byte) access, (byte) 0xff, (byte) access, (byte) access, (byte) access, (byte) 0xff};
        createFile(channel, fileDescription);
    }

    /**
     * Writes file type 0x11, the value listKeyIds and dumpFileList filter on, and repeats filePid
     * in the access and template bytes.
     */
    private void createKeyFile(SmartCardAppletBase channel, byte filePid) throws SmartCardException {
        int access = initialized ? 0x7f : 0;
        byte[] fileDescription =
                new byte[]{0x62, 0x21, (byte) 0x82, 0x01, (byte) 0x11, (byte) 0x83, 0x02, 0, filePid, (byte) 0x86, 0x07,
                        (byte) access, (byte) 0xff, filePid, (byte) access, (byte) access, filePid, (byte) 0xff,
                        (byte) 0xa5, 0x0f, (byte) 0x85, 0x01, 0x0, (byte) 0x86, 0x01, 2, (byte) 0x87, 0x01, filePid,
                        (byte) 0x88, 0x01, filePid, (byte) 0x89, 0x01, 0x10};
        createFile(channel, fileDescription);
    }

    /**
     * The protection file id fills several access bytes, the key file id appears at tags 0x83,
     * 0x87 and 0x88, and the last byte is the parseKeyId result, which throws for an unknown name
     * before the descriptor reaches the card.
     */
    private void createNamedKeyFile(SmartCardAppletBase channel, byte containerId, byte protectionKey, String keyId) throws SmartCardException {
        byte[] fileDescription =
                new byte[]{0x62, 0x27, (byte) 0x82, 0x01, (byte) 0x11, (byte) 0x83, 0x02, 0, containerId, (byte) 0x86, 0x0A,
                        0, (byte) 0xff, protectionKey, protectionKey, (byte) 0xff, (byte) 0xff, (byte) 0xff, protectionKey,
                        protectionKey, (byte) 0xff, (byte) 0xa5, 0x12, (byte) 0x85, 0x01, 0x21, (byte) 0x86, 0x01, 0x8,
                        (byte) 0x87, 0x01, containerId, (byte) 0x88, 0x01, containerId, (byte) 0x89, 0x01, 0x01,
                        (byte) 0x8E, 0x01, parseKeyId(keyId)};
        createFile(channel, fileDescription);
    }

}
