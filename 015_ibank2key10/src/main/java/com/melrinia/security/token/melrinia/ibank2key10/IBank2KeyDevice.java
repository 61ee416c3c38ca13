/*
 * Drives the iBank2Key 1.0 USB token for the DeviceAPI framework by turning each call into
 * CardCommands operations on a javax.smartcardio Card. refreshCards fills the cached card list
 * from matching terminals, and index-based calls resolve against that list. Session operations
 * share one pattern: authenticate with the session's current id, act on the card, then store the
 * card's new session id back in the SessionContext. The data area keeps a 40-byte device name at
 * offset 0, a keys-present flag at 40 and the slot of a generated but not yet stored key at 41,
 * while a separate key-data area holds one 52-byte record per slot.
 */
package com.melrinia.security.token.melrinia.ibank2key10;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.token.DeviceAPI;
import com.melrinia.security.token.DeviceContext;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.DeviceStorageHelper;
import com.melrinia.security.token.KeypairInfo;
import com.melrinia.security.token.SessionContext;
import com.melrinia.security.token.Utils;
import com.melrinia.security.token.author.securetoken318.NibbleMatrix;
import com.melrinia.security.token.author.securetoken318.ParameterSets;
import com.melrinia.security.token.author.securetoken318.ParamsFactory;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.smartcardio.Card;

/**
 * Device API implementation for the "iBank2Key 1.0" USB token, accessed through javax.smartcardio.
 * <br>
 * Singleton; use {@link #getInstance()} to obtain the instance.
 */
public final class IBank2KeyDevice extends DeviceAPI {


    private static IBank2KeyDevice INSTANCE = new IBank2KeyDevice();

    /**
     * 3328 bytes is 64 records of 52 bytes, the whole key-data area that enumKeypairs reads at
     * once.
     */
    private static final int STORE_SIZE;
    private static CardCommands cardCommands;

    /**
     * Cards found by the last refreshCards call; device indexes passed to getDeviceContext and
     * matchesDevice are positions in this list.
     */
    private final Vector cards = new Vector<>();

    static {
        cardCommands = CardCommands.getInstance();
        CardCommands.getMaxKeypairsCount();
        STORE_SIZE = 3328;
    }

    private IBank2KeyDevice() {}

    /**
     * Returns an instance of this class.
     */
    public static IBank2KeyDevice getInstance() {
        return INSTANCE;
    }

    public final boolean canBeUsed() {
        return DeviceStorageHelper.isTerminalFactoryAvaliable();
    }

    public final int maxKeypairsCount() {
        return CardCommands.getMaxKeypairsCount();
    }

    public final boolean canUseManyConnections() {
        return true;
    }

    public final String getType(DeviceContext context) {
        return "USB-Token";
    }

    public final String getVendorName() {
        return "EXAMPLESOFT";
    }

    public final String getProductName(DeviceContext context) {
        return "iBank2Key 1.0";
    }

    public final String getStorageName() {
        return "ibank2key10";
    }

    public final int getPINAttempts() {
        return CardCommands.getPinAttempts();
    }

    public final int getPUKAttempts() {
        return CardCommands.getPukAttempts();
    }

    public final boolean hasPUKCode() {
        return true;
    }

    public final int getKeyLength() {
        return 257;
    }

    public final String getiBankParamsId() {
        return "DEFAULT_1";
    }

    /**
     * Usage is increased for every terminal with the token's name prefix, even when getCard
     * returns null, while the return value counts only cards actually added.
     */
    protected final int refreshCards() {
        cards.clear();
        Iterator iter = DeviceStorageHelper.getTerminalNames(0).iterator();
        while (iter.hasNext()) {
            String terminalName = (String) iter.next();
            if (terminalName.startsWith("MELRINIA USB-Token iBank2key")) {
                Card card = DeviceStorageHelper.getCard(terminalName);
                if (card != null) {
                    cards.add(card);
                }
                DeviceStorageHelper.increaseCardUsing(terminalName);
            }
        }
        return cards.size();
    }

    /**
     * Returns the count from the last refreshCards without rescanning terminals.
     */
    public final synchronized int enumDevices() {
        return cards.size();
    }

    public synchronized final DeviceContext getDeviceContext(int i) {
        if ((i < cards.size()) && (i >= 0)) {
            Card card = (Card) cards.get(i);
            return new DeviceContext(card);
        } else {
            throw new IllegalArgumentException("Illegal argument i");
        }
    }

    /**
     * Card handles are compared by reference, so a context matches only the very object stored at
     * index i; an index outside the list makes Vector.get throw.
     */
    public synchronized final boolean matchesDevice(int i, DeviceContext deviceContext) {
        if (((Card) deviceContext.getDevHandle()) == cards.get(i)) {
            return true;
        }
        return false;
    }

    protected synchronized final void cleanUp(DeviceContext context) {
    }

    public synchronized final int getState(DeviceContext context) {
        return cardCommands.getState((Card) context.getDevHandle());
    }

    public synchronized final String getSerialNumber(DeviceContext context) {
        return cardCommands.getSerialNumber((Card) context.getDevHandle());
    }

    public synchronized final String getFirmwareVersion(DeviceContext context) {
        return cardCommands.getFirmwareVersion((Card) context.getDevHandle());
    }

    public synchronized final String getDriverVersion(DeviceContext context) {
        return null;
    }

    public synchronized final void format(DeviceContext context) {
        cardCommands.erase((Card) context.getDevHandle());
        cardCommands.reset((Card) context.getDevHandle());
    }

    /**
     * Sets the new codes, authenticates with the new PIN, writes the zero-padded name into the
     * first 40 bytes of the data area, then logs out. A name encoding to more than 40 bytes makes
     * arraycopy throw after the codes are set but before the name is written.
     */
    public synchronized final void init(DeviceContext context, String deviceName, byte[] pinText, byte[] pukText) {
        byte[] name = new byte[40];
        byte[] pin = Utils.getCompressed8(pinText);
        byte[] puk = Utils.getCompressed8(pukText);
        Card card = (Card) context.getDevHandle();
        cardCommands.setCodes(card, pin, puk);
        cardCommands.authenticate(card, pin);
        System.arraycopy(Utils.getBytesFromString(deviceName), 0, name, 0, Utils.getBytesFromString(deviceName).length);
        cardCommands.writeData(card, 0, name, 0, 40);
        cardCommands.logout(card);

    }

    /**
     * Changes PIN.
     */
    public synchronized final void changePin(DeviceContext context, byte[] oldPinText, byte[] newPinText) {
        byte[] oldPIN = Utils.getCompressed8(oldPinText);
        byte[] newPIN = Utils.getCompressed8(newPinText);
        cardCommands.changePin((Card) context.getDevHandle(), oldPIN, newPIN);
    }

    public synchronized final void changePuk(DeviceContext context, byte[] oldPukText, byte[] newPukText) {
        byte[] oldPUK = Utils.getCompressed8(oldPukText);
        byte[] newPUK = Utils.getCompressed8(newPukText);
        cardCommands.changePuk((Card) context.getDevHandle(), oldPUK, newPUK);
    }

    public synchronized final void unlock(DeviceContext context, byte[] pukText, byte[] newPinText) {
        byte[] pukCode = Utils.getCompressed8(pukText);
        byte[] newPinCode = Utils.getCompressed8(newPinText);
        cardCommands.unlock((Card) context.getDevHandle(), pukCode, newPinCode);
    }

    /**
     * Returns null when the state is 0 or reading throws DeviceException. trim also removes the
     * zero bytes padding a shorter name, since String.trim strips characters up to U+0020; without
     * cp1251 the platform default charset is used.
     */
    public synchronized final String getName(DeviceContext context) {
        byte[] name = new byte[40];
        int i = cardCommands.getState((Card) context.getDevHandle());
        if (i == 0) {
            return null;
        }
        try {
            cardCommands.readData((Card) context.getDevHandle(), 0, name, 0, 40);
        } catch (DeviceException de) {
            return null;
        }
        try {
            return new String(name, "cp1251").trim();
        } catch (UnsupportedEncodingException ex) {
            return new String(name).trim();
        }
    }

    /**
     * Throws a DeviceException if the card is blocked or stores no keypair.
     */
    public synchronized final void checkAnyKeyStored(DeviceContext context) {
        byte[] buffer = new byte[1];
        // Each check calls getState again, so the card may be queried three times.
        if (getState(context) == 0) {
            throw new DeviceException(211);
        }
        if (getState(context) == 2) {
            throw new DeviceException(208);
        }
        if (getState(context) == 3) {
            throw new DeviceException(209);
        }
        // A flag value of 0xFF means no key is stored; storePrivateKey sets it to 0, and
        // removePrivateKey resets it to 0xFF when the last cached key goes.
        cardCommands.readData((Card) context.getDevHandle(), 40, buffer, 0, 1);
        if (buffer[0] == (byte) (0xFF)) {
            throw new DeviceException(211);
        }
    }

    /**
     * The PIN is packed with Utils.getCompressed8, as init and changePin pack theirs; later calls
     * on this session authenticate with the session id obtained here.
     */
    public synchronized final SessionContext openSession(DeviceContext deviceContext, byte[] pin) {
        Card card = (Card) deviceContext.getDevHandle();
        byte[] pinArray = Utils.getCompressed8(pin);
        cardCommands.authenticate(card, pinArray);
        return new SessionContext(deviceContext, cardCommands.getSessionId(card));
    }

    /**
     * Logout follows an authentication with the current session id, and the context's id is not
     * updated afterwards.
     */
    public synchronized final void closeSession(SessionContext context) {
        Card card = (Card) context.getDeviceContext().getDevHandle();
        cardCommands.authenticate(card, context.getSessionId());
        cardCommands.logout(card);
    }

    /**
     * Writes the same zero-padded 40-byte name field as init, then saves the card's new session id
     * in the context.
     */
    public synchronized final void rename(SessionContext context, String name) {
        byte[] res = new byte[40];
        Card card = (Card) context.getDeviceContext().getDevHandle();
        cardCommands.authenticate(card, context.getSessionId());
        System.arraycopy(Utils.getBytesFromString(name), 0, res, 0, Utils.getBytesFromString(name).length);
        cardCommands.writeData(card, 0, res, 0, 40);
        context.updateSessionId(cardCommands.getSessionId(card));
    }

    public final boolean isInsertNewKeySupported() {
        return true;
    }

    /**
     * Byte 41 holds the slot of a key generated but not yet stored; a leftover slot is deleted and
     * the byte reset to 0xFF first, so an unstored key from an earlier call does not linger. The
     * card returns the new slot number, 0 meaning failure (DeviceException 212), and the session
     * id is refreshed on both paths; & 0xFF keeps slots 128–255 positive.
     */
    public synchronized final int generateKeypair(SessionContext context) {
        byte[] buf = new byte[1];
        DeviceContext deviceContext = context.getDeviceContext();
        Card card = (Card) deviceContext.getDevHandle();
        cardCommands.authenticate(card, context.getSessionId());
        cardCommands.readData(card, 41, buf, 0, 1);
        if (buf[0] != (byte) (0xFF)) {
            cardCommands.deleteKey(card, (int) buf[0] & 0xFF);
            buf[0] = (byte) (0xFF);
            cardCommands.writeData(card, 41, buf, 0, 1);
        }
        buf[0] = (byte) cardCommands.generateKeypair(card);
        if (buf[0] == 0) {
            context.updateSessionId(cardCommands.getSessionId(card));
            throw new DeviceException(212);
        }
        cardCommands.writeData(card, 41, buf, 0, 1);
        context.updateSessionId(cardCommands.getSessionId(card));
        return ((int) buf[0] & 0xFF);
    }

    /**
     * Reads the whole key-data area and rebuilds the cached list. Each 52-byte record holds an
     * 8-byte key id at offset 0 (−1 marks an empty slot), a 4-byte size at 8 and a 40-byte cp1251
     * name at 12; record i becomes slot i+1, so slot 3 starts at byte 104.
     */
    public synchronized final int enumKeypairs(SessionContext context) {
        byte[] buf = new byte[STORE_SIZE];
        Card card = (Card) context.getDeviceContext().getDevHandle();
        cardCommands.authenticate(card, context.getSessionId());
        cardCommands.readKeyData(card, 0, buf, 0, STORE_SIZE);
        context.clearKeyPairsInfo();
        for (int i = 0; i < CardCommands.getMaxKeypairsCount(); i++) {
            int key_pos = i * 52;
            byte[] id_buf = new byte[8];
            System.arraycopy(buf, key_pos, id_buf, 0, 8);
            long keyId = Utils.getLongValue(id_buf);
            if (keyId != -1L) {
                byte[] size_buf = new byte[4];
                System.arraycopy(buf, key_pos + 8, size_buf, 0, 4);
                int key_size = Utils.getIntValue(size_buf);
                byte[] name_buf = new byte[40];
                System.arraycopy(buf, key_pos + 12, name_buf, 0, 40);
                String name;
                try {
                    name = new String(name_buf, "cp1251").trim();
                } catch (UnsupportedEncodingException e) {
                    name = new String(name_buf).trim();
                }
                context.addKeyPairInfo(new KeypairInfo(i + 1, name, key_size, getiBankParamsId(), keyId));
            }
        }
        context.updateSessionId(cardCommands.getSessionId(card));
        return context.getKeyPairsNum();
    }

    public final KeypairInfo getKeypairInfo(SessionContext context, int i) {
        return context.getKeyPairInfo(i);
    }

    /**
     * Writes the record for slot key_id at (key_id−1)*52, for example byte 156 for slot 4. The
     * cache is loaded first when empty so the duplicate-name check sees the card's entries; a name
     * already held by an entry whose key id differs from key_id gives DeviceException 102.
     */
    public synchronized final void storePrivateKey(SessionContext context, int key_id, int key_size, long keyId, String name) {
        if (key_id <= 0) {
            throw new IllegalArgumentException("Wrong key ID.");
        }
        if (context.getKeyPairsNum() == 0) {
            enumKeypairs(context);
        }
        for (int i = 0; i < context.getKeyPairsNum(); i++) {
            if (context.getKeyPairInfo(i).getName().equals(name) && (context.getKeyPairInfo(i).getKeyId() != key_id)) {
                throw new DeviceException(102);
            }
        }
        DeviceContext deviceContext = context.getDeviceContext();
        Card card = (Card) deviceContext.getDevHandle();
        int pos = (key_id - 1) * 52;
        byte[] data = new byte[52];
        System.arraycopy(Utils.getBytesFromInt(key_size), 0, data, 8, 4);
        System.arraycopy(Utils.getBytesFromLong(keyId), 0, data, 0, 8);
        // A name encoding to more than 40 bytes overruns the record and makes arraycopy throw
        // before anything reaches the card.
        System.arraycopy(Utils.getBytesFromString(name), 0, data, 12, Utils.getBytesFromString(name).length);
        cardCommands.authenticate(card, context.getSessionId());
        cardCommands.writeKeyData(card, pos, data, 0, 52);
        // Resetting byte 41 to 0xFF marks the generated key as stored, so the next generateKeypair
        // does not delete it.
        cardCommands.writeData(card, 41, new byte[]{(byte) (0xFF)}, 0, 1);
        // Code 211 here means the flag still says no keys (or the state is 0), so it is set to 0;
        // codes 208 and 209 are rethrown, leaving the record written but the session id not
        // updated.
        try {
            checkAnyKeyStored(deviceContext);
        } catch (DeviceException e) {
            if (e.getCode() != 211) {
                throw e;
            }
            cardCommands.writeData(card, 40, new byte[1], 0, 1);
        }
        context.updateSessionId(cardCommands.getSessionId(card));
    }

    /**
     * Unlike storePrivateKey, the name check rejects a match on any cached entry, including the
     * slot being renamed, and uses the cache as is without loading it. Only the 40-byte name field
     * at offset 12 of the record is rewritten, then the matching cached entry is renamed in place.
     */
    public synchronized final void renamePrivateKey(SessionContext context, int key_id, String name) {
        if (key_id <= 0) {
            throw new IllegalArgumentException("Wrong key ID.");
        }
        for (int i = 0; i < context.getKeyPairsNum(); i++) {
            if (context.getKeyPairInfo(i).getName().equals(name)) {
                throw new DeviceException(102);
            }
        }
        Card card = (Card) context.getDeviceContext().getDevHandle();
        byte[] name_buf = new byte[40];
        System.arraycopy(Utils.getBytesFromString(name), 0, name_buf, 0, Utils.getBytesFromString(name).length);
        cardCommands.authenticate(card, context.getSessionId());
        cardCommands.writeKeyData(card, (key_id - 1) * 52 + 12, name_buf, 0, 40);
        context.updateSessionId(cardCommands.getSessionId(card));
        for (int i = 0; i < context.getKeyPairsNum(); i++) {
            KeypairInfo info = context.getKeyPairInfo(i);
            if (info.getKeyId() == key_id) {
                info.rename(name);
                context.updateKeyPairInfo(info, i);
                return;
            }
        }
    }

    /**
     * Deletes the key on the card and overwrites its 52-byte record with 0xFF bytes. When the
     * cached list becomes empty, byte 40 goes back to 0xFF so checkAnyKeyStored reports that no
     * key is stored.
     */
    public synchronized final void removePrivateKey(SessionContext context, int key_id) {
        if (key_id <= 0) {
            throw new IllegalArgumentException("Wrong key ID.");
        }
        Card card = (Card) context.getDeviceContext().getDevHandle();
        int pos = (key_id - 1) * 52;
        byte[] data = new byte[52];
        Arrays.fill(data, (byte) (0xFF));
        cardCommands.authenticate(card, context.getSessionId());
        cardCommands.deleteKey(card, key_id);
        cardCommands.writeKeyData(card, pos, data, 0, 52);
        for (int i = 0; i < context.getKeyPairsNum(); i++) {
            KeypairInfo info = context.getKeyPairInfo(i);
            if (info.getKeyId() == key_id) {
                context.removeKeyPairInfo(i);
                if (context.getKeyPairsNum() == 0) {
                    cardCommands.writeData(card, 40, new byte[]{(byte) (0xFF)}, 0, 1);
                }
                break;
            }
        }
        context.updateSessionId(cardCommands.getSessionId(card));
    }

    /**
     * Future-key operations always throw RuntimeException.
     */
    public final void addFutureKey(SessionContext context, int key_id, int ver_level) {
        throw new RuntimeException("Unimplemented method");
    }

    public final KeypairInfo getFutureKeypairInfo(SessionContext context, int key_id) {
        throw new RuntimeException("Unimplemented method");
    }

    public final void activateFutureKey(SessionContext context, int key_id, int ver_level) {
        throw new RuntimeException("Unimplemented method");
    }

    public synchronized final byte[] getPublicKey(SessionContext context, int key_id) {
        if (key_id <= 0) {
            throw new IllegalArgumentException("Wrong key ID.");
        }
        byte[] key;
        Card card = (Card) context.getDeviceContext().getDevHandle();
        cardCommands.authenticate(card, context.getSessionId());
        key = cardCommands.getPublicKey(card, key_id);
        context.updateSessionId(cardCommands.getSessionId(card));
        return key;
    }

    /**
     * The hash goes to the card unchanged; like getPublicKey, the call authenticates with the
     * session id and stores the refreshed one, and key_id is the 1-based slot number.
     */
    public synchronized final byte[] signHash(SessionContext context, int key_id, byte[] hash) {
        if (key_id <= 0) {
            throw new IllegalArgumentException("Wrong key ID.");
        }
        byte[] sign;
        Card card = (Card) context.getDeviceContext().getDevHandle();
        cardCommands.authenticate(card, context.getSessionId());
        sign = cardCommands.signHash(card, key_id, hash);
        context.updateSessionId(cardCommands.getSessionId(card));
        return sign;
    }

    /**
     * The seed is ignored; the card generates the key.
     */
    public final int generateKeypair(SessionContext context, byte[] seed) {
        return generateKeypair(context);
    }

    /**
     * Returns the same DER-encoded parameter set for every key_id, built from fixed parameter
     * constants.
     */
    public final byte[] getKeypairParams(SessionContext context, int key_id) {
        return DerEncoder.encode(
                ParamsFactory.create(
                ParameterSets.paramA,
                DSTU4145ECParams.DEFAULT_7,
                NibbleMatrix.tableA));
    }

    public final void setCertList(SessionContext context, int key_id, byte[][] certList) {
        throw new RuntimeException("Unsupported method");
    }

    public final byte[] getCert(SessionContext context, int key_id) {
        throw new RuntimeException("Unsupported method");
    }

    public final byte[][] getCertList(SessionContext context, int key_id) {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * Certificate and scp operations are not offered: these checks return false and the matching
     * methods throw RuntimeException.
     */
    protected final boolean isCertificatesSupported(int vendor) {
        return false;
    }

    protected final boolean scpIsSupport(DeviceContext deviceContext) {
        return false;
    }

    protected final byte[] scpPrepare(SessionContext context, byte[] password, byte[] delay_code) {
        throw new RuntimeException("Unsupported method");
    }

    protected final byte[][] scpInit(SessionContext context, byte[] delay_code) {
        throw new RuntimeException("Unsupported method");
    }

    protected final void scpConnect(SessionContext context, byte[][] parameters) {
        throw new RuntimeException("Unsupported method");
    }

    protected final byte[] scpCopy(SessionContext context, int key_id) {
        throw new RuntimeException("Unsupported method");
    }

    protected final int scpPaste(SessionContext context, byte[] info, byte[] ctx) {
        throw new RuntimeException("Unsupported method");
    }

    protected final void scpDisconnect(SessionContext context) {
        throw new RuntimeException("Unsupported method");
    }
}
