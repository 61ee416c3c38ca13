/*
 * Implements a GOST keystore on a smart card token by sending APDU commands over a
 * SmartCardAppletBase channel. Key entries are stored as transparent files inside a directory file
 * named by selectKeyPrefix, and each entry's two-byte id starts with keyTag. listContainers turns
 * these files back into byte arrays whose first byte is the entry index, which is the same layout
 * writeEntries consumes. PINs live in recordCache: slot 127 holds the login PIN and the other
 * slots hold the PIN for each index. Many public operations call performLogin with the stored PIN
 * first and clearPin in a finally block, so each one runs in its own card session.
 */
package com.melrinia.security.gost;

import com.melrinia.security.scard.ResponseApdu;

import com.melrinia.ui.GostDigest;
import com.melrinia.ui.SBox;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keystore kept in files on a smart card token, accessed through APDU commands.
 */
class CardKeyStoreBase extends CardSession
{
    /**
     * Two-byte file id of the directory that holds every keystore entry; it is also used as the
     * first two bytes of entry paths passed to getKeyLength.
     */
    private static final byte[] selectKeyPrefix = new byte[] { (byte)0xd0, 1 };
    /**
     * High byte of every entry file id. listContainers keeps only files whose id starts with this
     * byte.
     */
    private static final byte keyTag = (byte)0xc0;

    /**
     * PIN that computeMac installs and verifies for the key index before it issues its key
     * command.
     */
    protected static final char[] defaultPin = "111111".toCharArray();

    /**
     * Largest payload per command in signData's chained transfer (127 bytes).
     */
    int chunkSize = 0x7f;
    /**
     * Highest index getContainerCount may return before it reports the keystore as full.
     */
    int maxEntries = 31;

    CardKeyStoreBase(SmartCardAppletBase channel)
    {
        // The channel must be assigned first, because both TokenHandler.forToken and isLocked send
        // commands over it.
        this.channel = channel;
        cardDescriptor = TokenHandler.forToken(channel);
        provider = new GostDigest(SBox.SBOX_1);
        // The digest is seeded with 32 zero bytes.
        provider.setSync(new byte[0x20]);
        // Set before isLocked and before any later performLogin. performLogin only verifies the
        // PIN once this flag is true, and isBlocked reports false until then.
        initialized = true;
        authenticated = isLocked();
        initRecordCache();
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void setPinByType(int pinType, char[] pin) throws SmartCardException
    {
        try
        {
            performLogin(getStoredPin());
            // Verifies the current PIN of this type from the cache before replacing it.
            selectPin(channel, (byte)pinType, getPinAt(pinType));
            getKeyLength(channel, new byte[] {}, false);
            byte[] pinEncoded = encodeCp1251(pin);
            // The header is 0x80 0x02 0x00 followed by the new length, then 0xa5 and the length
            // again. For the six-character "111111" the packed command data is 80 02 00 06 a5 06
            // plus six bytes. The length is cast to a byte, so lengths above 255 wrap.
            byte[] pinTlv = new byte[] {(byte)0x80, 0x02, 0x00, (byte)pinEncoded.length, (byte)0xa5, (byte)pinEncoded.length};
            byte[] pinPacked = new byte[pinTlv.length+pinEncoded.length];

            System.arraycopy(pinTlv, 0, pinPacked, 0, pinTlv.length);
            System.arraycopy(pinEncoded, 0, pinPacked, pinTlv.length, pinEncoded.length);
            channel.transmit(new CommandApdu(0x00, 0x24, 0x01, 0x00, pinPacked));
            // The cache is updated only after transmit returns, so an exception leaves the old PIN
            // in the slot.
            recordCache.set(pinType, pin.clone());
        } finally
        {
            clearPin();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void setAdminPin(char[] code) throws SmartCardException
    {
        try
        {
            performLogin(getStoredPin());
            byte[] pinEncoded = encodeCp1251(code);
            byte[] pinTlv = new byte[] {(byte)0x80, 0x02, 0x00, (byte)pinEncoded.length, (byte)0xa5, (byte)pinEncoded.length};
            byte[] pinPacked = new byte[pinTlv.length+pinEncoded.length];
            System.arraycopy(pinTlv, 0, pinPacked, 0, pinTlv.length);
            System.arraycopy(pinEncoded, 0, pinPacked, pinTlv.length, pinEncoded.length);
            // Same packing as setPinByType but with P2 0x02. No PIN is verified first and
            // recordCache is not updated, so getStoredPin keeps returning its previous value.
            channel.transmit(new CommandApdu(0x00, 0x24, 0x01, 0x02, pinPacked));
        } finally
        {
            clearPin();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void selectContainer(int index) throws SmartCardException
    {
        try
        {
            performLogin(getStoredPin());
            // Despite its name, this method removes the files for the given index. It first
            // verifies that index's cached PIN.
            selectPin(channel, index, getPinAt(index));

            byte[] fid = new byte[0];

            channel.transmit(new CommandApdu(0, 0xA4, 0x08, 0x04, fid));
            deleteFile(channel, (byte)index);
            fid = new byte[]{};

            channel.transmit(new CommandApdu(0, 0xA4, 0x08, 0x04, fid));
            deleteFile(channel, (byte)index);

            channel.transmit(new CommandApdu(0, 0xA4, 0x08, 0x04, selectKeyPrefix));
            // Inside the keystore directory, the entry file {keyTag, index} is deleted only when
            // getKeyLength finds it, meaning the result is not -1.
            if (getKeyLength(channel, new byte[] {selectKeyPrefix[0], selectKeyPrefix[1], keyTag, (byte)index}, true) != -1)
                deleteFile(channel, new byte[] {keyTag, (byte)index});

            fid = new byte[]{};
            channel.transmit(new CommandApdu(0, 0xA4, 0x08, 0x04, fid));
            deleteFile(channel, (byte)index);
        } finally
        {
            clearPin();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public byte[] signData(byte[] data) throws SmartCardException
    {
        // Tag 0x87 with 32 zero bytes of value, then tag 0x8b with the single byte 0x10, for 37
        // bytes in total.
        byte[] tlv = new byte[] {(byte)0x87, 0x20, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00,
                0x00, 0x00,
                0x00, 0x00,
                (byte)0x8b, 0x01, 0x10};
        channel.transmit(new CommandApdu(0, 0x22, 0x41, 0xaa, tlv));
        ResponseApdu r = null;
        int offset = 0;
        int length = 0;
        for (;offset < data.length; offset += length)
        {
            // Splits data into chunks of at most chunkSize bytes. For 300 bytes the chunks are
            // 127, 127 and 46.
            length = (data.length-offset) < chunkSize ? data.length-offset : chunkSize;
            byte[] chunk = new byte[length];
            System.arraycopy(data, offset, chunk, 0, length);
            // Every chunk except the last has CLA 0x10 and no expected length. The last chunk has
            // CLA 0 and expects 0x20 bytes, and only its response is returned.
            r = channel.transmit(new CommandApdu(offset + length < data.length ? 0x10 : 0, 0x2A, 0x90, 0x80, chunk, offset + length < data.length ? 0 : 0x20));
        }
        // Empty data skips the loop, so the result is null.
        return r == null ? null : r.getData();
    }

    @Override
    public byte[] processData(int keyId, InputStream data) throws SmartCardException
    {
        // This operation is not available on this token and always throws.
        throw new SmartCardException("0000");
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public byte[] computeMac(int keyId, String algId, byte[] data) throws SmartCardException
    {
        try
        {
            performLogin(getStoredPin());

            byte[] df = {};
            createFile(channel, df);

            // Packs defaultPin into the same header layout as setPinByType and installs it for
            // keyId. The cache slot is then set to match, so later getPinAt(keyId) calls return
            // "111111".
            byte[] pinEncoded = encodeCp1251(defaultPin);
            byte[] pinTlv = new byte[] {(byte)0x80, 0x02, 0x00, (byte)pinEncoded.length, (byte)0xa5, (byte)pinEncoded.length};
            byte[] pinPacked = new byte[pinTlv.length+pinEncoded.length];

            System.arraycopy(pinTlv, 0, pinPacked, 0, pinTlv.length);
            System.arraycopy(pinEncoded, 0, pinPacked, pinTlv.length, pinEncoded.length);

            channel.transmit(new CommandApdu(0x00, 0x24, 0x01, 0x00, pinPacked));
            recordCache.set(keyId, defaultPin.clone());

            selectPin(channel, keyId, defaultPin);

            df = new byte[] {};
            createFile(channel, df);

            df = new byte[] {};
            createFile(channel, df);


            // Requests 64 bytes for keyId with P1 0x80. readKey sends the same instruction with P1
            // 0x81.
            ResponseApdu r = channel.transmit(new CommandApdu(0x00, 0x46, 0x80, keyId, 64));
            byte[] resp = r.getData();
            // Each 32-byte half of the response is passed through reverseBlocks separately, in
            // place.
            reverseBlocks(resp, 0, resp, 0, 32, 32);
            reverseBlocks(resp, 32, resp, 32, 32, 32);

            return resp;
        } finally
        {
            clearPin();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public byte[] readKey(int index) throws SmartCardException
    {
        try
        {
            performLogin(getStoredPin());
            selectPin(channel, index, getPinAt(index));

            // Reads 0x40 bytes for the index after verifying its cached PIN, then post-processes
            // the halves exactly as computeMac does.
            ResponseApdu r = channel.transmit(new CommandApdu(0, 0x46, 0x81, index, 0x40));
            byte[] resp = r.getData();
            reverseBlocks(resp, 0, resp, 0, 32, 32);
            reverseBlocks(resp, 32, resp, 32, 32, 32);

            return resp;
        } finally
        {
            clearPin();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void logout() throws SmartCardException
    {
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean isBlocked()
    {
        // After construction, this reports blocked whenever slot 127 is empty. performLogin clears
        // that slot before it verifies, so a failed login leaves the keystore reported as blocked.
        if (!initialized)
            return false;
        else
            return getStoredPin() == null;
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void changePin(int index, char[] pin) throws SmartCardException
    {
        try
        {
            performLogin(getStoredPin());
            // Despite its name, this only verifies the supplied PIN for the index. The PIN is
            // cached only if selectPin returns without throwing.
            selectPin(channel, index, pin);
            recordCache.set(index, pin.clone());
        } finally
        {
            clearPin();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public byte[] signHash(int index, byte[] hash) throws SmartCardException
    {
        try
        {
            performLogin(getStoredPin());
            selectPin(channel, index, getPinAt(index));
            byte[] data = new byte[] {};
            // Two environment-setting commands run before the hash is sent: one without data (P1
            // 0xF4) and one with empty data (P1 0x41, P2 0xb6). The hash then goes in a single
            // command expecting 64 bytes.
            channel.transmit(new CommandApdu(0x00, 0x22, 0xF4, 0x00));
            channel.transmit(new CommandApdu(0x00, 0x22, 0x41, 0xb6, data));
            ResponseApdu r = channel.transmit(new CommandApdu(0x00, 0x2A, 0x9e, 0x9a, hash, 64));
            return r.getData();
        } finally
        {
            clearPin();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean checkAccess(int index)
    {
        // Answers from the cache alone, without card traffic: true once a PIN has been cached for
        // the index by setPinByType, computeMac or changePin.
        return recordCache.get(index) != null;
    }

    /**
     * Checks whether the token answers both probe commands as expected
     */
    //------------------------------------------------------------------------------------------------------------------
    public static boolean isSupported(SmartCardAppletBase channel) throws SmartCardException
    {
        // Both probes are sent before either response is checked.
        ResponseApdu r = channel.transmit(new CommandApdu(0x80, 0x7E, 0x00, 0x00, 4));
        ResponseApdu appResponse = channel.transmit(new CommandApdu(0x80, 0x7E, 0x11, 0x00, 4));
        // The data bytes are read only when the status word is 0x9000, because && short-circuits.
        // A successful reply shorter than four bytes would throw ArrayIndexOutOfBoundsException.
        boolean app = appResponse.getSw() == 0x9000 && appResponse.getData()[0] == 0 && appResponse.getData()[1] == 0
                && appResponse.getData()[2] == 0 && appResponse.getData()[3] == 0;
        return r.getSw() == 0x9000 && app;
    }

    /**
     * keystore entry management
     */
    //------------------------------------------------------------------------------------------------------------------
    private void writeEntry(SmartCardAppletBase channel, byte[] index, byte[] entity) throws SmartCardException
    {
        // Creates the keystore directory if getKeyLength cannot find it. The preceding SELECT with
        // empty data comes before the directory is created.
        if (getKeyLength(channel, selectKeyPrefix, true) == -1)
        {
            channel.transmit(new CommandApdu(0x00, 0xA4, 0x00, 0x00, new byte[] {}));
            writeKeyRecord(channel, selectKeyPrefix);
        }
        // An existing entry with the same id is deleted first, so the new file can be created at
        // the exact payload size.
        if (getKeyLength(channel, new byte[] {selectKeyPrefix[0], selectKeyPrefix[1], index[0], index[1]}, true) != -1)
            deleteFile(channel, index);
        writeKeyMeta(channel, index, entity.length);
        writeBinaryFile(channel, entity);
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void writeData(int index, byte[] data) throws SmartCardException
    {
        try
        {
            performLogin(getStoredPin());
            writeEntry(channel, new byte[] {keyTag, (byte)index}, data);
            // Rebuilds the cached container list from the card, so listContainers(true) sees the
            // new entry.
            containers = listContainers(channel);
        } finally
        {
            clearPin();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void loadCertificates(byte[] keyParams, byte[] CA, List chain)
    {
        try
        {
            performLogin(getStoredPin());
            writeEntries(keyParams, CA, chain);
        } finally
        {
            clearPin();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    protected void writeEntries(byte[] keyParams, byte[] CA, List chain)
    {
        int i = 0;
        for (; i < chain.size(); i++)
        {
            // Each chain element holds the entry index in byte 0 and the payload after it. For
            // example, {0x05, a, b} becomes file {0xc0, 0x05} containing {a, b}. An index of 0
            // skips the element, and a zero-length element throws NegativeArraySizeException.
            byte[] id = (byte[])chain.get(i);
            byte[] data = new byte[id.length-1];
            System.arraycopy(id, 1, data, 0, data.length);
            if (id[0] != 0)
                writeEntry(channel, new byte[] {keyTag, id[0]}, data);
        }
        // Cleared so that finishLogin reads the list back from the card.
        containers = null;
        finishLogin();
    }

    @Override
    protected void processResponse(byte[] response) throws SmartCardException
    {
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected boolean isLocked()
    {
        ResponseApdu r = channel.transmit(new CommandApdu(0, 0xCA, 0x01, 0x83, 0x04));
        // The keystore counts as locked when the first byte of the GET DATA reply is 0x19.
        return r.getData()[0] == 0x19;
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public List listContainers(boolean safe) throws SmartCardException
    {
        try
        {
            performLogin(getStoredPin());
            // The cached list is used only when safe is true and a list exists. The fresh read is
            // not stored back into containers.
            if (safe && containers != null)
                return containers;
            else
                return listContainers(channel);
        } finally
        {
            clearPin();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
	@Override
	protected List listContainers(SmartCardAppletBase channel) throws SmartCardException
	{
		List containers = new ArrayList();
		// Returns an empty list when the keystore directory does not exist.
		if (getKeyLength(this.channel, selectKeyPrefix, true) == -1)
			return containers;

		// Walks the directory's files: P2 0x04 selects the first file and P2 0x02 selects the next
		// one after the given fid. The loop ends when the status word is no longer 0x9000, for
		// example 0x6A82.
		ResponseApdu r = channel.transmit(new CommandApdu(0, 0xA4, 0x00, 0x04, 0x30), 0x6A82);
		while (r.getSw() == 0x9000)
		{
			byte[] response = r.getData();
			byte[] fid = findTlvValue(0x83, response, 2);
			if (fid[0] == keyTag)
			{
				// Reads as many bytes as the low byte of the tag 0x80 size value.
				byte[] data = readBinaryFile(channel, findTlvValue(0x80, response, 2)[1]);
				byte[] entry = new byte[data.length+1];
				entry[0] = fid[1];
				System.arraycopy(data, 0, entry, 1, data.length);
				containers.add(entry);
			}
			r = channel.transmit(new CommandApdu(0, 0xA4, 0x00, 0x02, fid, 0x30), 0x6A82);
		}
		return containers;
	}

    /**
     * aux file management
     */
    //------------------------------------------------------------------------------------------------------------------
    static void writeKeyRecord(SmartCardAppletBase channel, byte[] df) throws SmartCardException
    {
        // 31-byte control parameter template: tag 0x62 with length 0x1d (29, which is 31 minus the
        // tag and length bytes). It carries a 0x80 size of zero, a 0x82 descriptor of 0x38, a 0x83
        // id taken from df, and 15 bytes of 0x86 security attributes.
        byte[] fci = new byte[31];
        fci[0] = (byte)0x62;
        fci[1] = 0x1d;
        fci[2] = (byte)0x80;
        fci[3] = 2;
        fci[4] = 0;
        fci[5] = 0; // data len
        // file descriptor
        fci[6] = (byte)0x82;
        fci[7] = 2;
        fci[8] = 0x38;
        fci[9] = 0;
        // file id
        fci[10] = (byte)0x83;
        fci[11] = 2;
        fci[12] = df[0];
        fci[13] = df[1];
        // security
        fci[14] = (byte)0x86;
        fci[15] = 0x0f;
        fci[16] = 0x5b;
        fci[17] = 3;
        fci[18] = (byte)0xff;
        fci[19] = 0;
        fci[20] = 3;
        fci[21] = 3;
        fci[22] = 0;
        fci[23] = (byte)0xff;
        fci[24] = 0;
        fci[25] = 0;
        fci[26] = 0;
        fci[27] = 0;
        fci[28] = 0;
        fci[29] = 0;
        fci[30] = 0;
        createFile(channel, fci);
    }

    //------------------------------------------------------------------------------------------------------------------
    static void writeKeyMeta(SmartCardAppletBase channel, byte[] df, int len) throws SmartCardException
    {
        byte[] fci = new byte[31];
        fci[0] = (byte)0x62;
        fci[1] = 0x1d;
        fci[2] = (byte)0x80;
        fci[3] = 2;
        // Splits len into high and low bytes. 300 gives 0x01, 0x2C and 200 gives 0x00, 0xC8.
        // Values of 65536 or more wrap the high byte.
        fci[4] = (byte)((len >= 256) ? len / 256 : 0);
        fci[5] = (byte)((len >= 256) ? len % 256 : len); // data len
        fci[6] = (byte)0x82;
        fci[7] = 2;
        fci[8] = 1; // transparent file
        fci[9] = 0;
        fci[10] = (byte)0x83;
        fci[11] = 2;
        fci[12] = df[0];
        fci[13] = df[1]; // key id
        fci[14] = (byte)0x86;
        fci[15] = 0x0f;
        fci[16] = 0x5b;
        fci[17] = 3;
        // The security bytes differ from writeKeyRecord only here and at index 23, where this uses
        // 3 instead of 0xff.
        fci[18] = 3;
        fci[19] = 0;
        fci[20] = 3;
        fci[21] = 3;
        fci[22] = 0;
        fci[23] = 3;
        fci[24] = 0;
        fci[25] = 0;
        fci[26] = 0;
        fci[27] = 0;
        fci[28] = 0;
        fci[29] = 0;
        fci[30] = 0;
        createFile(channel, fci);
    }

    /**
     * aux methods
     */
    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected void performLogin(char[] pin)
    {
        channel.prepareCommands();
        // The applet is selected only when the channel is not already authenticated.
        if (!channel.isAuthenticated()) channel.selectApplet();
        if (initialized)
        {
            // Slot 127 is emptied before verification and refilled only after selectPin returns.
            // Any failure in between therefore leaves no stored PIN, and isBlocked returns true.
            recordCache.set(127, null);
            channel.transmit(new CommandApdu(0x80, 0x40, 0, 0));
            // The login PIN is always verified against reference 2.
            selectPin(channel, 2, pin);
            recordCache.set(127, pin.clone());
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected void clearPin()
    {
        // Sends the same 0x80 0x40 command that performLogin starts with, then closes the channel
        // if it is authenticated and resets the channel's state.
        channel.transmit(new CommandApdu(0x80, 0x40, 0, 0));
        if (channel.isAuthenticated())
            channel.closeChannel();
        channel.onReset();
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected void finishLogin()
    {
        try
        {
            // Java guarantees that UTF-8 is supported, so the empty catch is never reached.
            // certificate and keyBlob end up referring to the same array.
            certificate  = "<Keystore Version=\"2.013\"/>".getBytes("UTF-8");
            keyBlob = certificate;
        } catch (UnsupportedEncodingException e)
        {
        }
        if (containers == null)
            containers = listContainers(channel);
    }

    @Override
    public byte parseKeyId(String keyParams)
    {
        // Maps each GOST R 34.10-2001 parameter set name to its one-byte id; formatKeyId is the
        // exact inverse. Any other name throws IllegalArgumentException.
        if ("id-GostR3410-2001-CryptoPro-B-ParamSet".equals(keyParams))
            return 0x30;
        else if ("id-GostR3410-2001-CryptoPro-A-ParamSet".equals(keyParams))
            return 0x20;
        else if ("id-GostR3410-2001-CryptoPro-C-ParamSet".equals(keyParams))
            return 0x40;
        else if ("id-GostR3410-2001-TestParamSet".equals(keyParams))
            return 0x10;
        else
            throw new IllegalArgumentException("unknown params: "+keyParams);
    }

    @Override
    public String formatKeyId(byte keyParams)
    {
        // An unknown byte is printed as a signed decimal in the exception message, so 0x90 appears
        // as -112.
        if (keyParams == 0x30)
            return "id-GostR3410-2001-CryptoPro-B-ParamSet";
        else if (keyParams == 0x20)
            return "id-GostR3410-2001-CryptoPro-A-ParamSet";
        else if (keyParams == 0x40)
            return "id-GostR3410-2001-CryptoPro-C-ParamSet";
        else if (keyParams == 0x10)
            return "id-GostR3410-2001-TestParamSet";
        else
            throw new IllegalArgumentException("unknown params: "+keyParams);
    }

    /**
     * pin management
     */
    //------------------------------------------------------------------------------------------------------------------
    protected char[] getStoredPin()
    {
        return (char[])recordCache.get(127);
    }

    //------------------------------------------------------------------------------------------------------------------
    protected char[] getPinAt(int index)
    {
        return (char[])recordCache.get(index);
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected int getContainerCount() throws SmartCardException
    {
        // Despite its name, this returns the smallest index of 3 or more that readUsedIndexes does
        // not report.
        List usedContainers = readUsedIndexes(channel);
        Integer[] aux = new Integer[usedContainers.size()];
        usedContainers.toArray(aux);

        Arrays.sort(aux);
        // Worked example: used indexes [1, 3, 4, 6] are sorted. 1 is below i and is skipped, 3 and
        // 4 raise i to 5, and 6 stops the scan, so the result is 5.
        int i = 3;
        for (int f = 0; f < aux.length; f++)
        {
            if (aux[f].intValue() > i)
                break;
            if (i == aux[f].intValue())
                i++;
        }

        // A result above 31 means no free index is left.
        if (i > maxEntries)
            throw new IllegalStateException("keystore filling");

        return i;
    }

    //------------------------------------------------------------------------------------------------------------------
    private List readUsedIndexes(SmartCardAppletBase channel) throws SmartCardException
    {
        List indList = new ArrayList();
        // Issued first with an empty path and false, as in setPinByType, before the files are
        // enumerated.
        getKeyLength(this.channel, new byte[] {}, false);
        ResponseApdu r = channel.transmit(new CommandApdu(0, 0xA4, 0x00, 0x04, 0x30), 0x6A82);
        while (r.getSw() == 0x9000)
        {
            byte[] data = r.getData();
            data = findTlvValue(0x83, data, 2);
            // Both bytes are sign-extended before they are combined. A fid of {0x00, 0x05} yields
            // 5, while {0xc0, 0x05} yields 0xFF05 (65285). For ids whose high byte is below 0x80,
            // the index therefore equals the low byte.
            indList.add(Integer.valueOf(data[0] & 0xff00 | data[1]));
            r = channel.transmit(new CommandApdu(0, 0xA4, 0x00, 0x02, data, 0x30), 0x6A82);
        }
        return indList;
    }

    //------------------------------------------------------------------------------------------------------------------
    protected void selectPin(SmartCardAppletBase channel, int index, char[] pin) throws SmartCardException
    {
        // Indexes above 2 get bit 0x80 set, so index 5 becomes 0x85; indexes 0 to 2 are sent as
        // they are.
        byte level = index > 2 ? (byte)(0x80|(byte)index) : (byte)index;
        ResponseApdu r = channel.transmit(new CommandApdu(0x00, 0x20, 0x00, level, encodeCp1251(pin)), 0x6300);
        // On status 0x6300 after the PIN check, the same VERIFY is sent again without data.
        if (r.getSw() == 0x6300)
            channel.transmit(new CommandApdu(0x00, 0x20, 0x00, level));
    }
}
