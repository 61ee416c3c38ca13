/*
 * Implements a card-backed keystore session over APDU commands sent through a SmartCardAppletBase.
 * Most public operations log in with the PIN cached at index 127 of recordCache, do their card
 * work, and call clearPin in a finally block, so the channel is reset even when a step fails. PIN
 * character arrays reach the card only as 8-byte keys made by derivePinKey with the shared
 * GostDigest. Each cache index keeps a clone of the PIN last stored or verified there. Key slot N
 * uses PIN reference N-1, and data entries live in files named by entryTag and the slot byte under
 * the key file.
 */
package com.melrinia.security.gost;

import com.melrinia.security.scard.ResponseApdu;

import com.melrinia.ui.GostDigest;
import com.melrinia.ui.SBox;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class GostKeystoreCard extends CardSession {
    /**
     * Path of the key file. It is selected before record work and forms the first two bytes of
     * each entry path probed in writeRecord and selectContainer.
     */
    private static final byte[] keyFileId = new byte[] {(byte) 0xD0, 1};
    /**
     * First byte of each entry file ID, followed by the slot byte. listContainers keeps only files
     * whose tag 131 value starts with this byte.
     */
    private static final byte entryTag = (byte) 0xC0;
    private static final char[] defaultPin = "111111".toCharArray();
    /**
     * Name passed to selectByName to select the container before PIN verification or PIN changes.
     */
    static byte[] containerId = new byte[] {77, 83, 75, 101, 121, 68, 70};
    /**
     * Raw verification data that performLogin sends while the card is not initialized, in place of
     * a derived PIN key.
     */
    private static final byte[] fallbackPin = new byte[] {0x35, 0x34, 0x35, 0x34, 0x35, 0x34, 0x35, 0x34};
  /**
   * Raw data that computeMac verifies against PIN reference slot-1 before it replaces that PIN
   * with defaultPin.
   */
  private static final byte[] altPin = new byte[] {0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38};
  /**
   * Upper bound for the odd-index scan in getContainerCount and for the value it may return.
   */
  protected int recordLimit = 118;
  /**
   * Data length of one chained signing command in signData; the last block is sent unchained.
   */
  int chunkSize = 127;
    private static final int syncLength = 8;

    /**
     * The digest gets a fresh 32-byte sync before any PIN is derived. isLocked then sets
     * authenticated and initialized from the card, so both flags hold card values before the first
     * login.
     */
    GostKeystoreCard(SmartCardAppletBase channel) {
        this.channel = channel;
        this.cardDescriptor = TokenHandler.forToken(channel);
        provider = new GostDigest(SBox.SBOX_1);
        byte[] iv = new byte[32];
        provider.setSync(iv);
        isLocked();
      initRecordCache();
  }

    void reset() throws SmartCardException {
    }

    @Override
    public void logout() throws SmartCardException {
    }

    @Override
    protected boolean isLocked() throws SmartCardException {
        CommandApdu selectCmd = new CommandApdu(0, 164, 0, 12, keyFileId);
        ResponseApdu selectResponse = channel.transmit(selectCmd);
        if (selectResponse.getStatus() != 36864)
            authenticated = false;
        else {
            ResponseApdu verifyResponse = channel.transmit(new CommandApdu(0, 202, 0, 1));
            if (verifyResponse.getStatus() != 36864) {
                authenticated = false;
            } else {
                // The first data byte of the reply is the initialized flag; it is read only when
                // the status check above succeeded.
                initialized = verifyResponse.getData()[0] == 1;
                authenticated = true;
            }
        }
        return authenticated;
    }

    public static boolean isSupported(SmartCardAppletBase channel) throws SmartCardException {
        ResponseApdu response = channel.transmit(new CommandApdu(128, 254, 5, 0));
        // Reads only the first data byte; an empty reply returns false.
        byte[] data = response.getData();
        return data.length > 0 && data[0] == 3;
    }

    @Override
    protected void performLogin(char[] pin) {
        channel.prepareCommands();
        if (!channel.isAuthenticated())
            channel.selectApplet();
        // The cached session PIN is cleared before verification and set again only after verifyPin
        // returns. A throw in any step in between leaves the entry null, and isBlocked then
        // reports true for an initialized card.
        recordCache.set(127, null);
        selectByName(channel, containerId, false);
        // Before initialization the card is verified with the fixed fallbackPin bytes; afterwards
        // it is verified with the key derived from pin. pin is cloned at the end in both cases, so
        // it must not be null.
        byte[] pinData = fallbackPin;
        if (initialized)
            pinData = derivePinKey(pin);
        verifyPin(channel, (byte) 127, pinData);
        recordCache.set(127, pin.clone());
    }

    @Override
    public byte parseKeyId(String usage) {
        if ("id-GostR3410-2001-CryptoPro-B-ParamSet".equals(usage)) {
            return 1;
        }
        if ("id-GostR3410-2001-CryptoPro-A-ParamSet".equals(usage)) {
            return 2;
        }
        if ("id-GostR3410-2001-CryptoPro-C-ParamSet".equals(usage)) {
            return 3;
        }
        throw new IllegalArgumentException("unknown params: " + usage);
    }

    @Override
    public String formatKeyId(byte usage) {
        if (usage == 1) {
            return "id-GostR3410-2001-CryptoPro-B-ParamSet";
        }
        if (usage == 2) {
            return "id-GostR3410-2001-CryptoPro-A-ParamSet";
        }
        if (usage == 3) {
            return "id-GostR3410-2001-CryptoPro-C-ParamSet";
        }
        throw new IllegalArgumentException("unknown params: " + usage);
    }

    @Override
    protected void clearPin() {
        if (channel.isAuthenticated()) {
          channel.closeChannel();
        }
        channel.onReset();
    }

    @Override
    protected void finishLogin() {
        try {
            certificate = "<Keystore Version=\"2.013\"/>".getBytes("UTF-8");
            keyBlob = certificate;
        } catch (UnsupportedEncodingException e) {
        }
        if (containers == null) {
            containers = listContainers(false);
        }
    }

    @Override
    public void loadCertificates(byte[] certificate, byte[] keyBlob, List entries) {
        try {
            performLogin(getSessionPin());
            writeEntries(entries);
        } finally {
            clearPin();
        }
    }

    /**
     * Each entry is a slot byte followed by file data. For example, {2, a, b} writes {a, b} to
     * file {entryTag, 2}, the same layout listContainers returns. Entries with slot 0 are skipped,
     * and an empty array throws because the copy length becomes -1.
     */
    protected void writeEntries(List entries) {
        for (int i = 0; i < entries.size(); i ++) {
            byte[] oid = (byte[]) entries.get(i);
            byte[] entry = new byte[oid.length - 1];
            System.arraycopy(oid, 1, entry, 0, entry.length);
            long slot = oid[0];
            if (slot != 0) {
                writeRecord(channel, new byte[] {entryTag, oid[0]}, entry);
            }
        }
        // Clearing the list forces finishLogin to read the containers again after the write.
        containers = null;
        finishLogin();
    }

    @Override
    public boolean isBlocked() {
        return initialized ? getSessionPin() == null : false;
    }

    @Override
    public boolean checkAccess(int length) {
        return recordCache.get(length - 1) != null;
    }

    /**
     * Any exception from reading file 1 marks the card as unusable; the exception is not rethrown.
     */
    boolean probeCard(SmartCardAppletBase channel) {
        boolean valid = true;
        try {
            readBinaryFile(channel, 1);
        } catch (Exception e) {
            valid = false;
        }
        return valid;
    }

    @Override
    public void setAdminPin(char[] pin) throws SmartCardException {
        try {
            performLogin(getSessionPin());
            // On an uninitialized card, the key file is selected and a single byte 1 is written
            // with the same P1 and P2 that isLocked reads back, where a first byte of 1 means
            // initialized. Either step throws on any status other than 36864.
            if (!initialized) {
                ResponseApdu response = channel.transmit(new CommandApdu(0, 164, 0, 12, keyFileId));
                if (response.getStatus() != 36864) {
                    throw new SmartCardException("69A6");
                }
                response = channel.transmit(new CommandApdu(0, 218, 0, 1, new byte[] {1}));
                if (response.getStatus() != 36864) {
                    throw new SmartCardException("0000");
                }
            }
            selectByName(channel, containerId, false);
            // The new admin PIN goes to reference 127, the same index that performLogin verifies
            // and caches.
            storePin(channel, (byte) 127, pin);
            initialized = true;
        } finally {
            clearPin();
        }
    }

    @Override
    protected int getContainerCount() throws SmartCardException {
        byte[] responseData = channel.transmit(new CommandApdu(128, 120, 0, 0)).getData();
        int slot = 6;
        for (int i = 5; i < recordLimit - 1; i ++) {
            if (i % 2 != 0) {
                slot = i;
                long status = responseData[i];
                if ((status & 5) != 5 && status == 0) {
                    break;
                }
            }
        }
        if (responseData[slot + 1] != 31) {
            throw new IllegalStateException("keystore filling");
        }
        slot ++;
        if (slot > recordLimit) {
            throw new IllegalStateException("keystore filling");
        }
        return slot;
    }

    @Override
    protected List listContainers(SmartCardAppletBase channel) throws SmartCardException {
        List blobs = new ArrayList();
        getKeyLength(this.channel, keyFileId, false);
        channel.transmit(new CommandApdu(0, 164, 0, 4), 27266);
        int p2 = 4;
        byte[] responseData;
        while ((responseData = channel.transmit(new CommandApdu(0, 164, 0, p2), 27266).getData()).length > 0) {
            byte[] containerTlv = findTlvValue(131, responseData, 2);
            if (containerTlv[0] == entryTag) {
                byte[] container = readBinaryFile(channel, findTlvValue(128, responseData, 2)[0]);
                byte[] blob = new byte[container.length + 1];
                blob[0] = containerTlv[1];
                System.arraycopy(container, 0, blob, 1, container.length);
                blobs.add(blob);
            }
            if (p2 == 4) {
                p2 = 6;
            }
        }
        return blobs;
    }

    /**
     * Index 127 holds the PIN last verified at login. getPin reads any other index, where the PIN
     * for slot N sits at N-1.
     */
    protected char[] getSessionPin() {
        return (char[]) recordCache.get(127);
    }

    protected char[] getPin(int operand) {
        return (char[]) recordCache.get(operand);
    }

    @Override
    public byte[] computeMac(int slot, String variant, byte[] input) throws SmartCardException {
        try {
            if ((input == null) || (input.length != 32)) {
                throw new SmartCardException("invalid seed: " + input);
            }
            try {
                performLogin(getSessionPin());
                // Steps for slot N: verify reference N-1 with altPin, then send the command built
                // from parseKeyId(variant) and N. Next, set that reference's PIN to defaultPin and
                // cache it, select file {0, N} and set up the key. Finally, return the data of the
                // last reply. Example: slot 2 with variant C uses reference 1, P1 83, P2 2 and
                // file {0, 2}.
                byte pinKey1 = (byte) (slot - 1);
                verifyPin(channel, pinKey1, altPin);
                byte[] pinKey = new byte[] {0x00, (byte) slot, pinKey1, 0x01, 0x09};
                CommandApdu command = new CommandApdu(128, 118, 80 + parseKeyId(variant), slot, pinKey);
                channel.transmit(command);
                storePin(channel, pinKey1, defaultPin);
                recordCache.set(pinKey1, defaultPin.clone());
                byte[] paramData = new byte[] {0x00, (byte) slot};
                selectByFileId(channel, paramData, false);
                activateKey(channel, (byte) slot);
                command = new CommandApdu(0, 70, 1, 0);
                return channel.transmit(command).getData();
            } finally {
                clearPin();
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * The derived key is sent as the new PIN for reference slot. A clone is cached so later
     * changes to the caller's array do not reach the cache. Nothing is cached if derivation or
     * transmit throws.
     */
    private void storePin(SmartCardAppletBase channel, byte slot, char[] pin) throws SmartCardException {
        try {
            byte[] pinKey = derivePinKey(pin);
            CommandApdu command = new CommandApdu(0, 36, 1, slot, pinKey);
            channel.transmit(command);
            recordCache.set(slot, pin.clone());
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    @Override
    public void setPinByType(int slot, char[] newPin) throws SmartCardException {
        try {
            performLogin(getSessionPin());
            byte pinKey1 = (byte) (slot - 1);
            verifyPin(channel, pinKey1, derivePinKey(getPin(pinKey1)));
            storePin(channel, pinKey1, newPin);
        } finally {
            clearPin();
        }
    }

    /**
     * If verification fails, the command that activateKey sends first is issued before the
     * exception is rethrown. On success, file {0, keyType} is selected, the key is set up and the
     * PIN is cached at keyType-1. readKey and signHash call this method with the PIN cached for
     * that slot.
     */
    private void writeKeyWithPin(int keyType, char[] pin) throws SmartCardException {
        try {
            byte code = (byte) (keyType - 1);
            try {
                verifyPin(channel, code, derivePinKey(pin));
            } catch (SmartCardException e) {
                channel.transmit(new CommandApdu(0, 34, 243, 0));
                throw e;
            }
            byte[] path = new byte[] {0x00, (byte) keyType};
            selectByFileId(channel, path, false);
            activateKey(channel, (byte) keyType);
            recordCache.set(code, pin.clone());
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    @Override
    public void changePin(int slot, char[] pin) throws SmartCardException {
        try {
            try {
              performLogin(getSessionPin());
              writeKeyWithPin(slot, pin);
              recordCache.set(slot - 1, pin.clone());
            } finally {
              clearPin();
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    @Override
    public void writeData(int pinType, byte[] fileData) throws SmartCardException {
        try {
            performLogin(getSessionPin());
            writeRecord(channel, new byte[] {-64, (byte) pinType}, fileData);
            containers = listContainers(false);
        } finally {
            clearPin();
        }
    }

    /**
     * A getKeyLength result of -1 for the key file path plus payload means the file is absent.
     * Otherwise the key file is selected again and the old file is deleted. A new file is then
     * created with a header carrying the data length, activated, and written.
     */
    protected void writeRecord(SmartCardAppletBase applet, byte[] payload, byte[] certificateData) throws SmartCardException {
        getKeyLength(channel, keyFileId, false);
        if (getKeyLength(applet, new byte[] {keyFileId[0], keyFileId[1], payload[0], payload[1]}, true) != -1) {
            getKeyLength(channel, keyFileId, false);
            deleteFile(applet, payload);
        }
        sendKeyHeader(applet, payload, certificateData.length);
        activateFile(applet, payload);
        writeBinaryFile(applet, certificateData);
    }

    @Override
    public void selectContainer(int slotId) throws SmartCardException {
        try {
            performLogin(getSessionPin());
            byte keyType = (byte) (slotId - 1);
            verifyPin(channel, keyType, derivePinKey(getPin(keyType)));
            CommandApdu command = new CommandApdu(0, 4, 0, 0, new byte[] {0x00, (byte) slotId});
            channel.transmit(command);
            if (getKeyLength(channel, new byte[] {keyFileId[0], keyFileId[1], entryTag, (byte) slotId}, true) != -1) {
                getKeyLength(channel, keyFileId, false);
                deleteFile(channel, new byte[] {entryTag, (byte) slotId});
            }
        } finally {
            clearPin();
        }
    }

    /**
     * Sends three commands in a fixed order: the first has no data, the second carries fileId, and
     * the third carries a fixed byte string. signData sends the same first command and a longer
     * form of the third.
     */
    private void activateKey(SmartCardAppletBase applet, byte fileId) throws SmartCardException {
        applet.transmit(new CommandApdu(0, 34, 243, 0));
        byte[] path = new byte[] {-124, 1, fileId};
        CommandApdu command = new CommandApdu(0, 34, 193, 182, path);
        applet.transmit(command);
        byte[] algorithm = new byte[] {-128, 1, 17};
        command = new CommandApdu(0, 34, 193, 170, algorithm);
        applet.transmit(command);
    }

    @Override
    public byte[] readKey(int size) throws SmartCardException {
        try {
            performLogin(getSessionPin());
            writeKeyWithPin(size, getPin(size - 1));
            CommandApdu command = new CommandApdu(0, 70, 1, 0);
            return channel.transmit(command).getData();
        } finally {
            clearPin();
        }
    }

    @Override
    public byte[] signData(byte[] data) throws SmartCardException {
        byte[] signature = null;
        ResponseApdu response = null;
        channel.transmit(new CommandApdu(0, 34, 243, 0));
        byte[] size = new byte[] {-128, 1, 17, -117, 1, 0};
        CommandApdu command = new CommandApdu(0, 34, 193, 170, size);
        channel.transmit(command);
        for (int iblock = 0; iblock < data.length; iblock += chunkSize) {
            int length = data.length - iblock < chunkSize ? data.length - iblock : chunkSize;
            byte[] block = new byte[length];
            System.arraycopy(data, iblock, block, 0, length);
            // A class byte of 16 marks command chaining, so every block but the last is sent as
            // chained and the last block ends the chain. Empty data makes response null.
            response = channel.transmit(new CommandApdu(iblock + length < data.length ? 16 : 0, 42, 144, 128, block));
        }
        signature = response.getData();
        reverseBlocks(signature, 0, signature, 0, signature.length, signature.length);
        return signature;
    }

    @Override
    public byte[] processData(int slot, InputStream data) throws SmartCardException {
        throw new SmartCardException("0000");
    }

    @Override
    public byte[] signHash(int size, byte[] hash) throws SmartCardException {
        byte[] result = null;
        try {
            performLogin(getSessionPin());
            writeKeyWithPin(size, getPin(size - 1));
            reverseBlocks(hash, 0, hash, 0, 32, 32);
            CommandApdu command = new CommandApdu(0, 42, 158, 154, hash);
            result = channel.transmit(command).getData();
        } finally {
            channel.transmit(new CommandApdu(0, 34, 243, 0));
            clearPin();
        }
        reverseBlocks(result, 0, result, 0, 32, 32);
        reverseBlocks(result, 32, result, 32, 32, 32);
        return result;
    }

    /**
     * Feeds the encoded PIN into the shared digest and keeps the first 8 bytes of its output.
     * Every verify and store path that takes a PIN array uses this method.
     */
    private byte[] derivePinKey(char[] pin) {
        byte[] data = encodePin(pin);
        provider.write(data, 0, data.length);
        byte[] mac = provider.readBytes();
        byte[] pinKey = new byte[8];
        System.arraycopy(mac, 0, pinKey, 0, 8);
        return pinKey;
    }

    /**
     * Each char becomes two bytes, high byte first. '1' (0x31) gives 00 31, U+0416 gives 04 16,
     * and "12" encodes to 00 31 00 32.
     */
    private byte[] encodePin(char[] pin) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i = 0; i < pin.length; i ++) {
            long ch = pin[i];
            buffer.write((byte) ((ch >>> 8) & 0xFF));
            buffer.write((byte) (ch & 0xFF));
        }
        return buffer.toByteArray();
    }

    private void sendKeyHeader(SmartCardAppletBase applet, byte[] payload, int container) throws SmartCardException {
        // The access byte is 127 once initialized and 0 before. The length is split into a high
        // byte container/256 and a low byte container%256, so 300 gives 1 and 44, and only lengths
        // up to 65535 fit. The two payload bytes follow as the file ID.
        int pin = initialized ? 127 : 0;
        byte[] tmp = new byte[] {(byte) 98, (byte) 19, (byte) -128, 2, (byte) (container / 256), (byte) (container % 256), (byte) -126, 1, 1, (byte) -125, 2, payload[0], payload[1], (byte) -122, 6, (byte) pin, -1, (byte) pin, (byte) pin, (byte) pin, -1};
        createFile(applet, tmp);
    }

    @Override
    protected void processResponse(byte[] data) throws SmartCardException {
    }

    /**
     * raExtended chooses between passing 27266 and -1 as the second argument to transmit.
     * selectByFileId makes the same choice with P1 9.
     */
    static void selectByName(SmartCardAppletBase channel, byte[] fileId, boolean raExtended) throws SmartCardException {
        channel.transmit(new CommandApdu(0, 164, 4, 12, fileId), raExtended ? 27266 : -1);
    }

    static void selectByFileId(SmartCardAppletBase applet, byte[] pinKey, boolean state) throws SmartCardException {
        applet.transmit(new CommandApdu(0, 164, 9, 12, pinKey), state ? 27266 : -1);
    }
}
