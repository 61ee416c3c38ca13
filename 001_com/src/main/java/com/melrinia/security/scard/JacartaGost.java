/*
 * Drives a smart card applet that holds GOST R 34.10-2001 key containers, their metadata and
 * host-checked key passwords, for the MultiSoftToolkit base class. Each public operation opens a
 * session with login using the cached user PIN, sends proprietary APDUs (class 0x80, INS 0x10 to
 * 0x15) and calls logout in a finally block, so the card transaction is always closed. The shared
 * cachedPasswords list keeps the user PIN in slot 127 and key passwords under key ids. Key
 * passwords are not checked by the card: their GOST 34.11 hash and a retry counter sit in file
 * attributes, and verifyPassword compares them here.
 */
package com.melrinia.security.scard;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST3411Digest;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JacartaGost extends MultiSoftToolkit {
    
    /**
     * Four-byte attribute types go into bytes 2 to 5 of every attribute read or write request
     * built by readAttribute and writeAttribute.
     */
    protected static final byte[] CPUBLIC_KEY_DATA_ATTR = new byte[] { 0x11, 0x00, 0x00, 0x00 };
    protected static final byte[] META_INF_ATTR = new byte[] { (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0 };
    
    protected static final byte[] PASS_HASH_ATTR = new byte[] { (byte) 0xC1, (byte) 0xC1, (byte) 0xC1, (byte) 0xC1 };
    protected static final byte[] PASS_COUNTER_ATTR = new byte[] { (byte) 0xC2, (byte) 0xC2, (byte) 0xC2, (byte) 0xC2 };

    /**
     * setKeyPass stores this password for every key that generateKeyPair creates, until
     * changeKeyPass replaces it.
     */
    protected static final char[] DEFAULT_PASS = "111111".toCharArray();
    /**
     * Becomes the first byte of the retry counter attribute, the limit that verifyPassword
     * compares the failure count against.
     */
    protected static final byte MAX_KEYPASS_TRIES = (byte) 16;

    /**
     * The digest engine is initialised once here and then reused by hashPassword for every key
     * password, so it has to exist before any verification runs.
     */
    JacartaGost(CardSession session) {

        this.cardChannel = session;
        this.apduCommands = CardAdapter.createAdapter(session);
        this.digestEngine = new GOST3411Digest(
                GOST28147CipherParams.DEFAULT_1);
        this.digestEngine.init(
                new byte[32]);
        // checkInitialized must run before login, because it also sets isUserPinFileExists, which
        // login and isUserPinSet read.
        this.isInitialized = checkInitialized();
        clearCachedPasswords();
    }

    @Override
    public void initToken() {
    }

    @Override
    protected boolean checkInitialized() {
        // Example: appType 0x0408 sets the PIN-file flag and returns true; 0x0008 sets the flag
        // but returns false, because bit 0x400 is clear.
        short appType = readShort(cardChannel.getIdentity(), 0x0E);
        // бит 0x08 - файл пользовательского PIN, бит 0x400 - признак инициализации
        isUserPinFileExists = 0x08 == (
                appType & 0x08);
        return (0x400 != (appType & 0x400)) ? false : true;
    }

    @Override
    protected void login(char[] userPin) {
        // The transaction is only begun when none is open, so nested calls do not start a second
        // one; logout ends it.
        cardChannel.connect();
        if (!cardChannel.isInTransaction()) {
            cardChannel.beginTransaction();
        }
        ((JacartaCardAdapter) apduCommands).isJacartaApplet();

        // Without a user PIN file the supplied PIN is ignored and may be null.
        if (isUserPinFileExists) {
            // The slot is cleared before verification so that a rejected PIN, which throws in
            // sendUserPin, leaves no stale PIN cached.
            cachedPasswords.set(127, null);
            this.clearSecurityStatus();
            this.sendUserPin(userPin);
            cachedPasswords.set(127, userPin.clone());
        }
    }

    @Override
    protected void logout() {
        clearSecurityStatus();
        if (cardChannel.isInTransaction()) {
            cardChannel.endTransaction();
        }
        cardChannel.disconnect();
    }

    @Override
    public boolean isUserPinSet() {
        // Returns true only when the card has a PIN file and no PIN is cached yet in slot 127.
        if (isUserPinFileExists) {
            return (getCachedPin() == null) ? true : false;
        }
        return false;
    }

    @Override
    public boolean isKeySelected(int keyIdx) {
        // Reads slot keyIdx - 1, which selectKey fills in addition to slot keyIdx.
        return (cachedPasswords.get(keyIdx - 1) != null);
    }

    protected char[] getCachedPin() {
        return (char[]) cachedPasswords.get(127);
    }

    protected char[] getCachedPassword(int keyIdx) {
        return (char[]) cachedPasswords.get(keyIdx);
    }

    @Override
    public void changeUserPin(char[] userPin) {

        try {
            // The session is opened with the old cached PIN, which also goes into the command as
            // the current PIN.
            login(getCachedPin());
            byte[] buffer = charToBytes(getCachedPin());
            byte[] pinBuf = charToBytes(userPin);
            // Layout: tag 0x01, old length, new length, old PIN bytes, new PIN bytes; an old PIN
            // of 4 bytes and a new one of 6 gives 13 bytes. Each length fits in a single byte.
            byte[] command = new byte[3 + buffer.length + pinBuf.length];

            command[0] = 0x01;
            command[1] = (byte) buffer.length;
            command[2] = (byte) pinBuf.length;

            System.arraycopy(buffer, 0, command, 3, buffer.length);
            System.arraycopy(pinBuf, 0, command, 3 + buffer.length,
                    pinBuf.length);
            checkResponse(cardChannel.transmit(new CommandApdu(0x80,
                    0x10, (byte) 0x10, (byte) 0x00, command),
                    (short) 0xa0
            ));
            // The new PIN is presented right away and cached only if the card accepts it.
            sendUserPin(userPin);
            cachedPasswords.set(127, userPin.clone());
            isUserPinFileExists = true;        // если файл не существует

        } finally {
            logout();
        }
    }

    @Override
    protected void readKeysInfoImpl() {

        try {
            // The global info is a fixed XML string; the second global info refers to the same
            // array.
            globalKeysInfo = "<Keystore Version=\"2.013\"/>"
                    .getBytes("UTF-8");
            globalSecondKeysInfo = globalKeysInfo;
        } catch (UnsupportedEncodingException ex) {
            // не будет
        }

        // Local info is read from the card only once and kept until a writer sets it back to null.
        if (localKeysInfo == null) {
            localKeysInfo = getKeyFilesInfo(false);
        }
    }

    @Override
    List listMetaInfo(CardSession cardChannel) {

        List<byte[]> metaInfoList = new ArrayList<byte[]>();

        ApduResponse resp;
        // считаем контейнеры в EF_KEYLIST
        if ((resp = this.cardChannel.transmit(new CommandApdu(
                (byte) 0x80, 0x11, (byte) 0x10, (byte) 0x00))).getStatusWord()
                == 0x9000) {
            byte[] list = resp.getData();
            // The list response holds the entry count as a short at offset 1, then 3-byte entries
            // from offset 3: a 2-byte file id and a type byte. Entry 2, for example, uses bytes 9
            // to 11.
            short files = readShort(list, 1);

            for (int i = 0; i < files; i++) {    // по кол-ву транспортных файлов
                int offset = 3 + 3 * i;
                short fileId = readShort(list, offset);
                byte dest = list[offset + 2];

                if (dest == 0x01) {              // нас интересуют только
                    // контейнеры
                    // аттрибут метаинформация
                    byte[] metaInfo = readAttribute(fileId, META_INF_ATTR, true);
                    // Containers without a metadata attribute are skipped, because readAttribute
                    // returns null for them. A failed list request yields an empty list.
                    if (metaInfo != null) {
                        metaInfoList.add(metaInfo);
                    }
                }
            }
        }
        return metaInfoList;
    }

    @Override
    protected void writeSecondKeysInfoFile(byte[] secondKeysInfo) {
    }

    /**
     * Записывается только локальная информация о контейнерах.
     */
    @Override
    public void writeKeysInfo(byte[] globalKeysInfo,
            byte[] globalSecondKeysInfo, List localKeysInfo) {

        // The two global arguments are not used; only the list is written.
        try {
            login(getCachedPin());
            writeKeysInfoImpl(localKeysInfo);
        } finally {
            logout();
        }
    }

    /**
     * Записывает локальную информацию о контейнерах. Первым байтом каждого
     * элемента указывается номер файла, оставшиеся байты -- метаинформация.
     */
    protected void writeKeysInfoImpl(List localKeysInfo) {

        for (int i = 0; i < localKeysInfo.size(); i++) {
            byte[] metaInfo = (byte[]) localKeysInfo.get(i);
            // Each element needs at least one byte, or the array size becomes negative and the
            // call throws.
            byte[] data = new byte[metaInfo.length - 1];
            System.arraycopy(metaInfo, 1, data, 0, data.length);
            // Elements whose file number byte is 0 are skipped.
            if (metaInfo[0] != 0) {
                writeAttribute(metaInfo[0], META_INF_ATTR, data);
            }
        }
        // Dropping the cache makes readKeysInfoImpl reload the local info from the card, so it
        // reflects what was just written.
        this.localKeysInfo = null;  // uncache
        readKeysInfoImpl();
    }

    @Override
    public void writeKeyInfoFile(int keyId, byte[] metaInfoFile) {
        try {
            login(getCachedPin());
            writeAttribute((short) keyId, META_INF_ATTR, metaInfoFile);
            this.localKeysInfo = getKeyFilesInfo(false);
        } finally {
            logout();
        }
    }

    @Override
    public void deleteKey(int id) {
        try {
            login(getCachedPin());
            // The cached key password must verify before anything is deleted; on failure the retry
            // counter rises and nothing is removed.
            verifyPassword(id, getCachedPassword(id));
            byte[] fileId = new byte[2];

            writeShort(fileId, (short) 0, (short) id);
            ApduResponse resp;
            if ((resp = cardChannel.transmit(new CommandApdu((byte) 0x80,
                    0x12, (byte) 0x30, (byte) 0x00, fileId))).getStatusWord()
                    != 0x9000) {
                checkStatus(resp);
            }
            // A key takes two files, id and id + 1 (getPublicKeyImpl reads the public key from id
            // + 1), so both are deleted; id 3, for example, removes files 3 and 4.
            writeShort(fileId, (short) 0, (short) (id + 1));

            if ((resp = cardChannel.transmit(new CommandApdu((byte) 0x80,
                    0x12, (byte) 0x30, (byte) 0x00, fileId))).getStatusWord()
                    != 0x9000) {
                checkStatus(resp);
            }
        } finally {
            logout();
        }
    }

    @Override
    protected int getNextKeyFileId() {
        try {
            login(getCachedPin());
            ApduResponse resp;
            // считаем контейнеры в EF_KEYLIST
            if ((resp = cardChannel.transmit(new CommandApdu(
                    (byte) 0x80, 0x11, (byte) 0x10, (byte) 0x00))).getStatusWord()
                    != 0x9000) {
                // 0 is returned when the container list cannot be read.
                return 0;
            }
            byte[] list = resp.getData();
            short files = readShort(list, 1);
            short[] usedKeyIds = new short[files];
            for (int i = 0; i < files; i++) {
                // по кол-ву транспортных файлов
                int offset = 3 + 3 * i;
                short fileId = readShort(list, offset);
                byte dest = list[offset + 2];

                if (dest == 0x01) { // нас интересуют только контейнеры
                    // Entries of other types leave 0 in their slot, which the sort moves to the
                    // front, below point.
                    usedKeyIds[i] = fileId;
                }
            }
            Arrays.sort(usedKeyIds);
            int point = 1;

            // Walks the sorted ids, moving point forward by 2 each time it is taken. Stops at the
            // first id above point. Example: containers 1, 3 and 7 move point 1 to 3 to 5, and 7
            // stops the loop, giving 5.
            for (int i = 0; i < files; i++) {
                if (usedKeyIds[i] <= point) {
                    if (point == usedKeyIds[i]) {
                        point += 2;
                    }
                } else {
                    break;
                }
            }
            return point;
        } finally {
            logout();
        }
    }

    @Override
    public byte[] generateKeyPair(int id, String spec, byte[] init) {
        // The seed has to be exactly 32 bytes; any other length, or null, throws.
        if (init == null || init.length != 32) {
            throw new SmartCardException("invalid seed: " + init);
        } else {
            try {
                login(getCachedPin());
                ApduResponse resp;
                if ((resp = cardChannel.transmit(new CommandApdu(0x80,
                        0x11, (byte) 0x20, (byte) 0x00,
                        new byte[] {getKeyParamId(spec)}), (short) 0x6f00)).getStatusWord()
                        != 0x9000) {
                    throw new SmartCardException("9108");
                }
                // The card picks the file id itself, in the first two response bytes, and any
                // difference from the requested id aborts the call.
                short fileId = readShort(resp.getData(), 0);

                if (id != fileId) {
                    System.out.println(
                            "ASSERTION FAILED " + id + "!=" + fileId);
                    throw new SmartCardException("0000");
                }
                // A new key starts with the default password and a full retry counter.
                setKeyPass((byte) fileId, DEFAULT_PASS);
                cachedPasswords.set(id, DEFAULT_PASS.clone());

                return getPublicKeyImpl(fileId);
            } finally {
                logout();
            }
        }
    }

    @Override
    public byte[] getPublicKey(int id) {
        try {
            login(getCachedPin());
            // setKey verifies the cached key password before the public key is read.
            setKey(id, getCachedPassword(id));
            return getPublicKeyImpl(id);
        } finally {
            logout();
        }
    }

    @Override
    public byte[] digest(byte[] message) {
        throw new SmartCardException("0000");
    }

    @Override
    public byte[] digest2012(int keyId, InputStream message) {
        throw new SmartCardException("0000");
    }

    @Override
    public byte[] sign(int id, byte[] digest) {
        byte[] resp = null;

        try {
            login(getCachedPin());
            setKey(id, getCachedPassword(id));

            // Request layout: 2-byte key id followed by the 32 digest bytes, which pass through
            // swapByteOrder. Only the first 32 bytes of digest are used, so it must hold at least
            // that many.
            byte[] data = new byte[2 + 32];

            writeShort(data, (short) 0, (short) id);
            System.arraycopy(digest, 0, data, 2, 32);
            swapByteOrder(data, 2, data, 2, 32, 32);
            resp = cardChannel.transmit(new CommandApdu(0x80,
                    0x14, (byte) 0x10, (byte) 0x00, data)).getData();
        } finally {
            logout();
        }
        // The response is treated as two 32-byte halves, at offsets 0 and 32, each passed through
        // swapByteOrder; it must hold at least 64 bytes.
        swapByteOrder(resp, 0, resp, 0, 32, 32);
        swapByteOrder(resp, 32, resp, 32, 32, 32);

        return resp;
    }

    @Override
    public byte getKeyParamId(String keyParams) {
        // Maps the three CryptoPro parameter set names to ids 1 to 3, the inverse of
        // getKeyParamName; any other name throws.
        if ("id-GostR3410-2001-CryptoPro-A-ParamSet".equals(keyParams)) {
            return 1;
        }else if ("id-GostR3410-2001-CryptoPro-B-ParamSet".equals(keyParams)) {
            return 2;
        }else if ("id-GostR3410-2001-CryptoPro-C-ParamSet".equals(keyParams)) {
            return 3;
        }else {
            throw new IllegalArgumentException(
                    "unknown params: " + keyParams);
        }
    }
    
        @Override
    public String getKeyParamName(byte keyParamId) {
        // Any id outside 1 to 3 throws IllegalArgumentException.
        if (keyParamId == 1) {
            return "id-GostR3410-2001-CryptoPro-A-ParamSet";
        } else if (keyParamId == 2) {
            return "id-GostR3410-2001-CryptoPro-B-ParamSet";
        } else if (keyParamId == 3) {
            return "id-GostR3410-2001-CryptoPro-C-ParamSet";
        } else {
            throw new IllegalArgumentException("unknown params: " +
                    keyParamId);
        }
    }

    private void sendUserPin(char[] userPin) {
        byte[] buffer = charToBytes(userPin);
        // Layout: tag 0x01, PIN length, PIN bytes, sent with P1 0x20 where changeUserPin uses
        // 0x10.
        byte[] command = new byte[2 + buffer.length];

        command[0] = 0x01;
        command[1] = (byte) buffer.length;
        System.arraycopy(buffer, 0, command, 2, buffer.length);
        checkResponse(cardChannel.transmit(new CommandApdu(0x80,
                0x10, (byte) 0x20, (byte) 0x00, command),
                (short) 0xa0
        ));
    }

    /**
     * Если нет ошибки, ничего не делает; если ошибка верификации - 63Cx, где
     * x остаток попыток; иначе - код ответа карты.
     */
    private void checkResponse(ApduResponse resp) {

        if (resp.getStatusWord() != 0x9000) {
            // Status 0xa0 counts as a failed verification. The tries left are byte 11 minus byte
            // 12 of the adapter's key info, so 10 and 3 give "63C7". The hex digit stays
            // lowercase, so 11 left gives "63Cb".
            if (resp.getStatusWord() == 0xa0) {
                byte[] keyInfo = ((JacartaCardAdapter) apduCommands)
                        .readKeyInfo();
                byte left = (byte) ((keyInfo)[11] - keyInfo[12]);
                String sw12 = "63C" + Integer.toHexString(left);

                throw new SmartCardException(sw12);
            } else {
                checkStatus(resp);
            }
        }
    }

    private static void checkStatus(ApduResponse resp) {
        if (resp.getStatusWord() != 0x9000) {
            // The status word becomes four uppercase hex digits, padded with zeros on the left:
            // 0x6A82 gives "6A82", 0xA0 gives "00A0".
            String sw12 = Integer.toHexString(resp.getStatusWord()).toUpperCase();

            while (sw12.length() < 4) {
                sw12 = "0" + sw12;
            }
            throw new SmartCardException(sw12);
        }
    }

    /**
     * Сбрасываем статус безопасности карты
     */
    private void clearSecurityStatus() {
        // The reset command is sent only when the first byte of the key info is nonzero, and its
        // response is not checked.
        if (((JacartaCardAdapter) apduCommands).readKeyInfo()[0] != 0x00) {
            cardChannel.transmit(new CommandApdu(0x80,
                    0x15, (byte) 0x20, (byte) 0x00));
        }
    }

    protected byte[] getPublicKeyImpl(int fileId) {
        // Public keys live in the file after the container, fileId + 1; a missing attribute throws
        // instead of returning null.
        return readAttribute(fileId + 1, CPUBLIC_KEY_DATA_ATTR, false);
    }

    /**
     * @param fileId идентификатор файла, из которого читается атрибут.
     * @param attr аттрибут, содержимое которого своертывается из структуры в
     * массив.
     * @param allowNulls do not throw if file had not been found
     * @return содержимое атрибута.
     */
    protected byte[] readAttribute(int fileId, byte[] attr, boolean allowNulls) {

        // Request: 2-byte file id followed by the 4-byte attribute type.
        byte[] attrId = new byte[6];

        writeShort(attrId, (short) 0, (short) fileId);
        System.arraycopy(attr, 0, attrId, 2, 4);

        ApduResponse resp;
        if ((resp = cardChannel.transmit(new CommandApdu((byte) 0x80,
                0x13, (byte) 0x20, (byte) 0x00, attrId))).getStatusWord()
                == 0x9000) {
            byte[] tlv = resp.getData();
            // The response has an 8-byte header whose body length is a short at offset 6; a length
            // of 0x0040 copies bytes 8 to 71.
            short len = readShort(tlv, 6);
            byte[] attrBody = new byte[len];

            System.arraycopy(tlv, 8, attrBody, 0, len);
            return attrBody;
        } else {
            if (!allowNulls) {
                checkStatus(resp);
            }
        }
        return null;
    }

    protected void writeAttribute(int keyId, byte[] attributeType,
            byte[] attributeBody) {

        // Same header as readAttribute returns: file id, type, body length, then the body; sent
        // with P1 0x30 where a read uses 0x20.
        byte[] attrTLV = new byte[8 + attributeBody.length];

        writeShort(attrTLV, (short) 0, (short) keyId);
        System.arraycopy(attributeType, 0, attrTLV, 2, 4);
        writeShort(attrTLV, (short) 6, (short) attributeBody.length);
        System.arraycopy(attributeBody, 0, attrTLV, 8, attributeBody.length);

        ApduResponse resp;
        if ((resp = cardChannel.transmit(new CommandApdu((byte) 0x80,
                0x13, (byte) 0x30, (byte) 0x00, attrTLV))).getStatusWord()
                != 0x9000) {
            checkStatus(resp);
        }
    }

    protected void setKeyPass(byte keyId, char[] pass) {
        // Counter attribute: byte 0 is the try limit, byte 1 the failure count, which starts at 0.
        byte[] keyAttributes = new byte[2];
        keyAttributes[0] = MAX_KEYPASS_TRIES;

        // The counter is written before the hash, and the password is cached only after both
        // writes succeed.
        writeAttribute((byte) keyId, PASS_COUNTER_ATTR, keyAttributes);
        writeAttribute((byte) keyId, PASS_HASH_ATTR, hashPassword(pass));
        cachedPasswords.set(keyId, pass.clone());
    }

    @Override
    public void changeKeyPass(int keyId, char[] pass) {
        try {
            login(getCachedPin());
            // The old cached password must pass verification before setKeyPass overwrites it and
            // resets the counter.
            verifyPassword(keyId, getCachedPassword(keyId));
            setKeyPass((byte) keyId, pass);
        } finally {
            logout();
        }
    }

    protected void setKey(int keyId, char[] pass) {

        // The password is cached only if verifyPassword returns; any mismatch throws first.
        verifyPassword(keyId, pass);
        cachedPasswords.set(keyId, pass.clone());
    }

    @Override
    public void selectKey(int keyId, char[] pass) {
        try {
            login(getCachedPin());
            setKey(keyId, pass);
            // Also fills slot keyId - 1, the slot isKeySelected checks.
            cachedPasswords.set(keyId - 1, pass.clone());
        } finally {
            logout();
        }
    }

    /**
     * @param keyId FileID тот же, что в KEYLIST
     * @param pass -- проверяемый пароль
     * @throws SmartCardException если проверка не удалась.
     */
    protected void verifyPassword(int keyId, char[] pass) {

        byte[] keyAttributes;

        if ((keyAttributes = readAttribute(keyId, PASS_COUNTER_ATTR, true))
                != null) {
            // Checking goes on while failures do not exceed the limit. With a limit of 16 and 5
            // failures, a wrong password raises the count to 6, leaving 10 tries: "63CA".
            if (keyAttributes[0] >= keyAttributes[1]) {
                byte[] hash;
                if ((hash = readAttribute(keyId, PASS_HASH_ATTR, true)) == null) {
                    throw new SmartCardException("6982"); // NO PASS INST
                }
                // локально считаем ХЭШ
                if (Arrays.equals(hashPassword(pass), hash)) {
                    keyAttributes[1] = 0;
                    // The counter is written back before returning or throwing, so the result
                    // persists on the card.
                    writeAttribute(keyId, PASS_COUNTER_ATTR, keyAttributes);
                } else {
                    keyAttributes[1] += 1;
                    writeAttribute(keyId, PASS_COUNTER_ATTR, keyAttributes);
                    byte left = (byte) (keyAttributes[0] - keyAttributes[1]);
                    String sw12;
                    // Example: at 15 failures against a limit of 16, a miss makes 16 and leaves 0,
                    // so "6983".
                    if (left <= 0) {
                        sw12 = "6983";
                    } else {
                        sw12 = "63C"
                                + Integer.toHexString(left).toUpperCase();
                    }
                    throw new SmartCardException(sw12);
                }
            } else {
                // Authentication method blocked
                throw new SmartCardException("6983");
            }
        } else {
            // Referenced data not found
            throw new SmartCardException("6982");
        }
    }

    private byte[] hashPassword(char[] pass) {
        // The password bytes go through the shared digest engine, and doFinal returns the hash
        // that is compared with the stored one.
        byte[] buf = charToBytes(pass);

        digestEngine.update(buf, 0, buf.length);

        return digestEngine.doFinal();
    }
}
