package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.core.ContentEncryptionInfo;
import com.melrinia.security.core.Gost28147Mac;
import com.melrinia.security.core.HashEngine;
import com.melrinia.security.core.SBox;
import com.melrinia.security.core.SeededRandomGenerator;
import com.melrinia.security.gepard.Cipher;
import com.melrinia.security.gepard.CryptoFactory;

import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.Utils;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Processor card session implementation.
 */
final class SecureCardSession {

    /** Card logical channel. */
	private CardChannel channel = null;
	
    private String productName = "unknown product name";

    /** CBC cipher to use for secure messaging. */
    private Cipher cipher = null;

    /** CBC-MAC to use for secure messaging. */
    private Gost28147Mac mac = null;
    
    /** Flag indicates whether session is secured. */
    private boolean secureActive = false;

    /** Pin file sid. */
    private byte pinSid = -1;

    // ==========================================================================

    /** Exclusive-use channels. */
    private static volatile HashSet exclusiveChannels = new HashSet();
    
    // ==========================================================================
    
    /** Brings session back to non-secure mode. */
    private void clearSecureState() {
        cipher = null;
        mac = null;
        secureActive = false;
    }

    // ==========================================================================

    protected final CardChannel getChannel() {
        return channel;
    }

    /**
     * The session moves off basic channel 0 onto a new logical channel and stays there until
     * returnToBasicChannel is called.
     */
    final void openLogicalChannel2() {
        if (channel.getChannelNumber() == 0) {
            try {
                channel = channel.getCard().openLogicalChannel();
            } catch (CardException e) {
                throw new DeviceException(210);
            }
        }
    }

    final void returnToBasicChannel() {
        if (channel.getChannelNumber() != 0) {
            Card card = channel.getCard();
            try {
                channel.close();
            } catch (CardException e) {
            }
            // A failure to close is ignored, and the session falls back to the basic channel in
            // any case.
            channel = card.getBasicChannel();
        }
    }

    // ==========================================================================

    /**
     * Creates session.
     * 
     * @param ch CardChannel
     */
    protected SecureCardSession(CardChannel ch) {
        channel = ch;
        
        // The product name is read right away in plain mode, and it is attached to every card
        // error that transmit reports later.
        productName = readProductName();
    }

    // ==========================================================================


    /**
     * Stores the sid of the PIN file.
     * 
     * @param keySid Sid of the file
     */
    final void setPinSid(byte keySid) {
        pinSid = keySid;
    }

    // ==========================================================================

    /**
     * Sends commands to assistive file.
     * 
     * @param key Assistive data, containing both commands and data
     * @return result of command execution.
     */
    protected final synchronized byte[] exchangeData(byte[] key) {
    	System.currentTimeMillis();
        return transmit(
                new CommandAPDU(0x00, 0xF1, 0x00, 0x00,
                		key, 0x01));
    }

    /** Terminates secure session.*/
    // ====================== ==========================================================
    protected final synchronized void resetSession() {
    	System.currentTimeMillis();
        clearSecureState();
        returnToBasicChannel();
    }

    
    
    /** Deselects applet and terminates secure session. */
    protected final synchronized void deactivateApplet() {
    	System.currentTimeMillis();
        clearSecureState();
        transmit(new CommandAPDU(0x00, 0xF2, 0x00, 0x00));
    }

    /**
     * Reads applet data.
     * 
     * @param dataId Data identifier sent as P1/P2
     * @return Data returned by applet
     */
    private synchronized byte[] readData(int dataId) {
        return transmit(
                new CommandAPDU(0x00, 0xF5,
                        (byte) (dataId >> 8), (byte) dataId,
                        0x01));
    }
    
    /**
     * Reads applet info. 
     * 
     * @return applet info.
     */
    protected final synchronized String readProductName() {
    	System.currentTimeMillis();
        byte data[] = readData(0x02);
        return new String(data);
    }

    
    // ==========================================================================
    /**
     * Reads cryptocard serial number. 
     * 
     * @return serial number.
     */
    protected final synchronized String readSerialNumber() {
    	System.currentTimeMillis();
        byte data[] = readData(6);
        return Utils.toHex(data);
    }

    /**
     * Reads applet version. 
     * 
     * @return applet version.
     */
    protected final synchronized String readVersion() {
    	System.currentTimeMillis();
        byte data[] = readData(0x03);
        String verMajor = Byte.toString(data[0]);
        String verMinor = Byte.toString(data[1]);
        String verBuild = Utils.toHex(readData(4)).toUpperCase();
        return new String(verMajor + "." + verMinor + "." + verBuild);
    }

    /**
     * Reads a counter. 
     * 
     * @param cn Counter number
     * @return Counter value
     */
    protected final synchronized byte[] readCounter(byte cn) {
    	System.currentTimeMillis();
        return transmit(new CommandAPDU(0x00, 0xCA, 0x02, cn,
                0x01));
    }

    /**
     * Writes a transparent EF. 
     * 
     * @param keySid SID of the file
     * @param contents File contents
     */
    protected final synchronized void writeRecord(byte keySid, byte[] contents) {
    	System.currentTimeMillis();
        transmit(new CommandAPDU(0x00, 0x24, (byte) 0x01,
                keySid, contents));
    }

    /**
     * Sends contents as a raw APDU body.
     * 
     * @param sid SID of the file (not used)
     * @param contents File contents
     */
    protected final synchronized void writeLargeRecord(byte sid, byte[] contents) {
    	System.currentTimeMillis();
        // The command is built as raw bytes with a one-byte Lc, so contents must be at most 255
        // bytes.
        byte[] rawData = ByteUtils.concat(
                                new byte[][] {
                                {
                                          0x00,
                                          0x20,
                                          0x00,
                                          0x00,
                                          (byte) contents.length
                              }, contents});

        
        transmit(new CommandAPDU(rawData));
    }

    // ==========================================================================
    /**
     * Requests a 32 byte random challenge from the card. 
     * 
     * @return ключ длиной 32 байта
     */
    private synchronized byte[] getChallenge(int length) {
    	System.currentTimeMillis();
        return transmit(new CommandAPDU(0x00, 0x84, 0,
                0, 0x20));
    }

    /**
     * Opens secure session. 
     * 
     * @param keySid Index of authentification key.
     * @param key Authentification key.
     */
    protected final synchronized void openSecureChannel(byte keySid, byte[] key) {
        // The whole handshake runs under one exclusive hold. The APDUs inside it see the channel
        // already held and do not release it early.
        boolean exclusive = acquireExclusive(channel);

        try {
            // Читаем ключ, удостоверяющий хозяина карты
            byte[] challenge = getChallenge(0x20);

            System.currentTimeMillis();

            // Создаем генератор случайных чисел
            byte[] seed = new byte[40];

            // A 40-byte seed from SecureRandom seeds the local generator that makes the 32-byte
            // client random.
            new SecureRandom().nextBytes(seed);

            SeededRandomGenerator rnd = new SeededRandomGenerator(seed);

            // Формируем клиентский challenge
            byte [] clientRandom = new byte[0x20];
            rnd.nextBytes(clientRandom);

            // Define hmac constants
            byte[] ipad = new byte[0x20];
            Arrays.fill(ipad, (byte) 0x36);

            byte[] opad = new byte[0x20];
            Arrays.fill(opad, (byte) 0x5c);

            // Calculate client shared cbc transmission key
            HashEngine hmac = new HashEngine(SBox.sBox1);
            hmac.init(new byte[0x20]);
            hmac.update(key, 0, key.length);
            hmac.update(challenge, 0, 0x20);
            hmac.update(clientRandom, 0, 0x20);
            hmac.update(ipad, 0, ipad.length);
            byte[] transmissionKey = hmac.doFinal();

            // Calculate client shared hmac key
            hmac.init(new byte[0x20]);
            hmac.update(key, 0, key.length);
            hmac.update(challenge, 0, 0x20);
            hmac.update(clientRandom, 0, 0x20);
            hmac.update(opad, 0, opad.length);
            byte[] hmacKey = hmac.doFinal();

            // The proof MAC covers challenge||clientRandom under the MAC key. It is sent after the
            // client random, so the card can derive the same keys and check that the host knows
            // the key.
            Gost28147Mac cbc = new Gost28147Mac(SBox.sBox1);
            cbc.init(new ContentEncryptionInfo(hmacKey));
            cbc.update(challenge, 0, 0x20);
            cbc.update(clientRandom, 0, 0x20);

            byte[] mac = cbc.doFinal();

            byte[] data = new byte[0x20 + mac.length];
            System.arraycopy(clientRandom, 0, data, 0, 0x20);
            System.arraycopy(mac, 0, data, 0x20, mac.length);

            // This is sent straight on the channel rather than through transmit, so no wrapping
            // happens and the status is checked here. Only 9000 and 6200 are accepted.
            ResponseAPDU response = channel.transmit
                                        (new CommandAPDU(0x00,
                                                         0xF3,
                                                         0,
                                                         keySid,
                                                         data));

            int sw = response.getSW();
            if (sw != 0x9000) {
                if ((sw != 0x6200)) {
                    throw new IntegraException2(sw);
                }
            }

            // Setup session keys
            byte[] iv = new byte[8];
            // The CBC IV is the first 8 bytes of the card challenge, so the card must use the same
            // IV.
            System.arraycopy(challenge, 0, iv, 0, 8);

            Cipher transmission = CryptoFactory.getInstance().getCipherOFB18();
            transmission.init(Cipher.ENCRYPT, transmissionKey, iv);

            // A fresh MAC instance is created so that the running session MAC does not carry over
            // the handshake state.
            cbc = new Gost28147Mac(SBox.sBox1);
            cbc.init(new ContentEncryptionInfo(hmacKey));

            cipher = transmission;

            this.mac = cbc;

            // Activate security
            secureActive = true;

        } catch (CardException e) {
        	throw new IntegraException2();

        } finally {

            if (exclusive) {
                releaseExclusive(channel);
            }

        }

    }

    // ==========================================================================
    /**
     * Checks applet passcode. 
     * 
     * @param keySid Index of passcode to check.
     * @return 0x0F if passcode is correct,
     *         otherwise the remaining retry count reported by the card
     */
    protected final synchronized int verifyPin(byte keySid) {
    	System.currentTimeMillis();
        // A successful verify returns 0x0F. This is used as the "correct" value and is not a real
        // retry count.
        int count = 0x0F;
        try {
            transmit(new CommandAPDU(0x00, 0x20, 0, keySid));
            count = 0x0F;
        } catch (IntegraException2 e) {
            int code = e.getDeviceCode();
            // A 63Cx status gives the remaining tries in its low nibble. Any other error is passed
            // on.
            if ((code & 0xFFF0) == 0x63C0) {
                count = code & 0x000F; 
            } else {
                throw e;
            }
        }

        return count;
    }

    // ============================ ==============================================
    /**
     * Deletes card file system.
     */
    protected final synchronized void deleteFile() {
    	System.currentTimeMillis();
        transmit(new CommandAPDU(0x00, 0xE4, 0, 0));
    }

    /**
     * Creates new file in a filesystem. 
     * 
     * @param data Filesystem data
     */
    private synchronized void createFile(byte[] data) {
        transmit(new CommandAPDU(0x00, 0xE0, 0x00, 0x00, data));
    }


    /**
     * Stores or updates key info. 
     * 
     * @param keyType Type of the key
     * @param pv Privilege level
     * @param pvUsage Key usage permissions
     * @param keyData Contents of the key
     * @param checksum Key checksum
     */
    private synchronized void sendKeyData
        (byte keyType, int pv, int pvUsage, byte[] keyData, byte[] checksum) {
        byte[] fControl = new byte[] {(byte) 0x82,
                                      0x06,
                                      keyType,
                                      (byte) 0xE1,
                                      (byte) (pv >> 8),
                                      (byte) pv,
                                      (byte) (pvUsage >> 8),
                                      (byte) pvUsage};

        byte[] fContents = ByteUtils.concat(new byte[][] {
            {(byte) 0x83, (byte) keyData.length}, keyData});

        byte[] checksumTlv =
            ByteUtils.concat(new byte[][] {{(byte) 0x86, (byte) checksum.length}, checksum});

        // The FCP length is a single byte, so the nested TLVs must total at most 255 bytes. Each
        // inner length is also truncated to one byte.
        byte[] contents =
            ByteUtils.concat(new byte[] {
                       (byte) 0x62, (byte) (fControl.length
                                                    + fContents.length
                                                    + checksumTlv.length)
                   }, fControl, fContents, checksumTlv);

        createFile(contents);
    }


    /**
     * Stores public key.
     * 
     * @param data Contents of the key
     * @param checksum Key checksum
     */
    protected final synchronized void storePublicKey(byte[] data, byte[] checksum) {
    	System.currentTimeMillis();
    	
        byte[] fControl =
            new byte[] {(byte) 0x82, 0x01, (byte) 0x41};

        byte[] fContents =
            ByteUtils.concat(new byte[][] {{(byte) 0x83, (byte) data.length}, data});

        byte[] checksumTlv =
            ByteUtils.concat(new byte[][] {{(byte) 0x86, (byte) checksum.length}, checksum});
        byte[] contents =
            ByteUtils.concat(new byte[] {
                       (byte) 0x62, (byte) (fControl.length
                                                    + fContents.length
                                                    + checksumTlv.length)
                   }, fControl, fContents, checksumTlv);

        createFile(contents);
    }

    /**
     * Stores private key. 
     * 
     * @param data Contents of the key
     * @param checksum Key checksum
     */
    protected final synchronized void storePrivateKey(byte[] data, byte[] checksum) {
    	System.currentTimeMillis();

    	byte[] fControl =
            new byte[] {(byte) 0x82, 0x01, (byte) 0x78};

        byte[] fContents =
            ByteUtils.concat(new byte[][] {{(byte) 0x83, (byte) data.length}, data});

        byte[] checksumTlv =
            ByteUtils.concat(new byte[][] {{(byte) 0x86, (byte) checksum.length}, checksum});
        byte[] contents =
            ByteUtils.concat(new byte[] {
                       (byte) 0x62, (byte) (fControl.length
                                                    + fContents.length
                                                    + checksumTlv.length)
                   }, fControl, fContents, checksumTlv);

        createFile(contents);
    }

    /**
     * Stores private key with audit data. 
     * 
     * @param data Contents of the key
     * @param signature Key signature
     * @param checksum Key checksum
     */
    protected final synchronized void storeKeyAndSignature(byte[] data, byte[] signature, byte[] checksum) {
    	System.currentTimeMillis();
    	
        byte[] fControl =
            new byte[] {(byte) 0x82, 0x01, (byte) 0x78};

        byte[] fContents =
            ByteUtils.concat(new byte[][] {{(byte) 0x83, (byte) data.length}, data});

        byte[] sign =
            ByteUtils.concat(new byte[][] {{(byte) 0x84, (byte) signature.length},
                                 signature});

        byte[] checksumTlv =
            ByteUtils.concat(new byte[][] {{(byte) 0x86, (byte) checksum.length}, checksum});
        byte[] contents =
            ByteUtils.concat(new byte [] {
                      (byte) 0x62, (byte) (fControl.length
                                                    + fContents.length
                                                    + sign.length
                                                    + checksumTlv.length)
                   }, fControl, fContents, sign, checksumTlv);

        createFile(contents);
    }


    /**
     * Stores encryption key. 
     * 
     * @param keyIndex Index of the key (not used)
     * @param pvIndex Privilege index (not used)
     * @param data Contents of the key
     * @param checksum Key checksum
     */
    protected final synchronized void putEncryptionKey(int keyIndex, int pvIndex, byte[] data, byte[] checksum) {
    	System.currentTimeMillis();
    	
        this.sendKeyData((byte) 0x46, 64, 1, data, checksum);
    }

    /**
     * Stores HMAC key. 
     * 
     * @param keyIndex Index of the key (not used)
     * @param pvIndex Privilege index (not used)
     * @param data Contents of the key
     * @param checksum Key checksum
     */
    protected final synchronized void putMacKey(int keyIndex, int pvIndex, byte[] data, byte[] checksum) {
    	System.currentTimeMillis();
    	
        this.sendKeyData((byte) 0x42, 64, 0x36, data, checksum);
    }

    /**
     * Stores key usage contol data. 
     * 
     * @param data Contents of the key
     * @param checksum Key checksum
     */
    protected final synchronized void storeKeyCheck(byte[] data, byte[] checksum) {
    	System.currentTimeMillis();
    	
        byte[] fControl =
            new byte[] {(byte) 0x82, 0x01, (byte) 0x45};

        byte[] fContents =
            ByteUtils.concat(new byte[][] {{(byte) 0x83, (byte) data.length}, data});

        byte[] checksumTlv =
            ByteUtils.concat(new byte[][] {{(byte) 0x86, (byte) checksum.length}, checksum});
        byte[] contents =
            ByteUtils.concat(new byte[] {
                       (byte) 0x62, (byte) (fControl.length
                                                    + fContents.length
                                                    + checksumTlv.length)
                   }, fControl, fContents, checksumTlv);

        createFile(contents);
    }


    /**
     * Stores elliptic curve key along with domain parameters. 
     * 
     * @param publicKey Public key point
     * @param privateKey Private key value
     * @param publicKeyEncoded Public key point (DER encoded)
     * @param privateKeyEncoded Private key value (DER encoded)
     * @param keyUsage Key usage (not used, fixed usage is stored)
     * @param checksum Key checksum
     */
    protected final synchronized void storeEcKey(byte[] publicKey, 
    		                  byte[] privateKey,
                              byte[] publicKeyEncoded, 
                              byte[] privateKeyEncoded,
                              int keyUsage,
                              byte[] checksum) {
    	System.currentTimeMillis();
    	
        byte[] fControl =
            new byte[] {(byte) 0x82, 0x01, (byte) 0x51};

        byte[] publicKeyTlv =
            ByteUtils.concat(new byte[][] {{(byte) 0x83, (byte) publicKey.length}, publicKey});

        byte[] privateKeyTlv =
            ByteUtils.concat(new byte[][] {{(byte) 0x86, (byte) privateKey.length}, privateKey});

        byte[] pubKeyEncodedTlv =
            ByteUtils.concat(new byte[][] {{(byte) 0x80, (byte) publicKeyEncoded.length},
								 publicKeyEncoded});

        byte[] privKeyEncodedTlv =
            ByteUtils.concat(new byte[][] {{(byte) 0x82, (byte) privateKeyEncoded.length},
								   privateKeyEncoded});
        byte[] usageTlv = {(byte) 0x83, 0x01, (byte) 0x0F};
        byte[] checksumTlv =
            ByteUtils.concat(new byte[][] {{(byte) 0x86, (byte) checksum.length}, checksum});

        byte[] keyDetails =
            ByteUtils.concat(new byte[] {
            		(byte) 0xA5,
            		(byte) (pubKeyEncodedTlv.length
                            + privKeyEncodedTlv.length
                            + usageTlv.length
                            + checksumTlv.length)
            }, pubKeyEncodedTlv, privKeyEncodedTlv, usageTlv, checksumTlv);

        byte[] contents =
            ByteUtils.concat(new byte[] {
                       (byte) 0x62, (byte) (fControl.length
                                                    + publicKeyTlv.length
                                                    + privateKeyTlv.length
                                                    + keyDetails.length )
                   }, fControl, publicKeyTlv, privateKeyTlv, keyDetails);

        
        createFile(contents);
    }

    /**
     * Stores elliptic curve domain parameters. 
     * 
     * @param publicKey Public key point
     * @param privateKey Private key value
     * @param keyUsage Key usage (not used, fixed usage is stored)
     * @param publicKeyEncoded Public key point (DER encoded)
     * @param privateKeyEncoded Private key value (DER encoded)
     */
    protected final synchronized void storeEcParams(byte[] publicKey, 
    		                  byte[] privateKey,
    		                  int keyUsage,
                              byte[] publicKeyEncoded, 
                              byte[] privateKeyEncoded) {
    	System.currentTimeMillis();
    	
        byte[] fControl =
            new byte[] {(byte) 0x82, 0x01, (byte) 0x51};

        byte[] publicKeyTlv =
            ByteUtils.concat(new byte[][] {{(byte) 0x83, (byte) publicKey.length}, publicKey});

        byte[] privateKeyTlv =
            ByteUtils.concat(new byte[][] {{(byte) 0x86, (byte) privateKey.length}, privateKey});

        byte[] pubKeyEncodedTlv =
            ByteUtils.concat(new byte[][] {{(byte) 0x84, (byte) publicKeyEncoded.length},
								 publicKeyEncoded});

        byte[] privKeyEncodedTlv =
            ByteUtils.concat(new byte[][] {{(byte) 0x85, (byte) privateKeyEncoded.length},
								   privateKeyEncoded});
        byte[] usageTlv = {(byte) 0x80, 0x01, (byte) 0x40};

        byte[] keyDetails =
            ByteUtils.concat(new byte[] {
            		(byte) 0xA5,
            		(byte) (pubKeyEncodedTlv.length
                            + privKeyEncodedTlv.length
                            + usageTlv.length
            )
            }, usageTlv, pubKeyEncodedTlv, privKeyEncodedTlv);

        byte[] contents =
            ByteUtils.concat(new byte[] {
                       (byte) 0x62, (byte) (fControl.length
                                                    + publicKeyTlv.length
                                                    + privateKeyTlv.length
                                                    + keyDetails.length )
                   }, fControl, publicKeyTlv, privateKeyTlv, keyDetails);

        
        createFile(contents);
    }

    /**
     * Sets key and usage permissions. 
     * 
     * @param keyData Key index
     * @param checksum Key checksum
     * @param keyUsage Key usage permissions
     */
    protected final synchronized void storeKeyUsage(byte[] keyData, byte[] checksum, int keyUsage) {
    	System.currentTimeMillis();
    	
        
        byte[] fControl =
            new byte[] {(byte) 0x82, 0x01, (byte) 0x59};

        byte[] idAttrs =
            ByteUtils.concat(new byte[][] {{(byte) 0x83, (byte) keyData.length}, keyData});

        byte[] checksumTlv =
            ByteUtils.concat(new byte[][] {{(byte) 0x86, (byte) checksum.length}, checksum});

        byte[] usageTlv = { (byte) 0x80, 0x01, (byte) keyUsage };

        byte[] keyDetails =
            ByteUtils.concat(new byte[][] { { (byte) 0xA5, (byte) usageTlv.length }, usageTlv});

        byte[] contents =
            ByteUtils.concat(new byte[] {
                (byte) 0x62, (byte) (fControl.length + idAttrs.length
                                             + checksumTlv.length + keyDetails.length)
            }, fControl, idAttrs, checksumTlv, keyDetails);

        
        createFile(contents);
    }


    /**
     * Stores certificate.  
     * 
     * @param certData certificate data
     * @param checksum certificate checksum
     * @param keyUsage key usage attribute (not used, fixed usage is stored)
     * @param certDataEncoded DER encoded certificate
     */
    protected final synchronized void storeCertificateChain(byte[] certData, 
                                         byte[] checksum,
                                         int keyUsage,
                                         byte[] certDataEncoded) {
    	System.currentTimeMillis();
    	
        
        byte[] fControl =
            new byte[] {(byte) 0x82, 0x01, (byte) 0x57};

        byte[] certDataTlv =
            ByteUtils.concat(new byte[][] {
                       {(byte) 0x83, (byte) certData.length}, certData
                   });

        byte[] checksumTlv =
            ByteUtils.concat(new byte[][] {{(byte) 0x86, (byte) checksum.length}, checksum});

        byte[] usage =
            new byte[] {(byte) 0x80, 0x01, (byte) 0x40};

        byte[] certDataEncodedTlv =
            ByteUtils.concat(new byte[][] {
                       {(byte) 0x84, (byte) certDataEncoded.length},
                       certDataEncoded
                   });

        byte[] keyDetails =
            ByteUtils.concat(new byte[] {
                       (byte) 0xA5,
                       (byte) (usage.length + certDataEncodedTlv.length)
                   }, usage, certDataEncodedTlv);

        byte[] contents =
            ByteUtils.concat(new byte[] {
                       (byte) 0x62,
                       (byte) (fControl.length
                               + certDataTlv.length
                               + checksumTlv.length
                               + keyDetails.length)
                   }, fControl, certDataTlv, checksumTlv, keyDetails);

        
        createFile(contents);

    }


    /**
     * Reads certificate (uncomplete data).
     * 
     * @return certificate data copied from card storage.
     */
    protected final synchronized byte[] readCertificate() {
    	System.currentTimeMillis();
        
        byte select[] = transmit(
                new CommandAPDU(0x00, 0xA4, 0x09, 0x04,
                        new byte[] {0x00, 0x00}, 0x01));
        // File size is taken from tag 0x80 inside the FCP template (tag 0x62)
        select = ByteUtils.getTlvValue(select, (byte) 0x62);
        select = ByteUtils.getTlvValue(select, (byte) 0x80);

        // The file size inside the FCP must be exactly 4 bytes, otherwise 6400 is raised.
        if (select.length != 4) throw new IntegraException2(0x6400);
        int len = Utils.getIntValue(select);
        if (len == 0) new IntegraException2(0x6282); 
        byte res[] = new byte[len];

        // Фрагментируем считывание данных по блокам 
        for (int offset = 0; offset < res.length; ) {

            // The file is read in blocks of at most 0xF0 bytes, with the offset in P1/P2. For
            // example, 500 bytes are read as 240, then 240, then 20.
            int blockSize = 0xF0 < (res.length - offset) ? 0xF0 : (res.length - offset);

            byte[] block = new byte[] {
                0x00, (byte) 0xB0,
                (byte) (offset >> 8), (byte) offset,
                (byte) blockSize,
            };

            byte[] b = transmit(new CommandAPDU(block));

            // This copies whatever the card returns at the current offset. A longer block than
            // requested would overflow res.
            System.arraycopy(b, 0, res, offset, b.length);
            
            offset += blockSize;

        }

        return res;

    }


    // ============================ ==============================================

    /**
     * Writes certificate in transparent EF. 
     * 
     * @param certData certificate data
     */
    protected final synchronized void writeCertificate(byte[] certData) {
    	System.currentTimeMillis();

        // Each 0xF0-byte chunk goes out as an UPDATE BINARY with P1/P2 set to zero.
        for (int offset = 0; offset < certData.length; ) {

            int blockSize = 0xF0 < (certData.length - offset) ? 0xF0 : (certData.length - offset);


            byte[] data = Arrays.copyOfRange(certData, offset, offset + blockSize);

            byte[] rawData = ByteUtils.concat(new byte[][] {{
                    0x00, (byte) 0xD6, 0x00, 0x00,
                    (byte) data.length
                }, data
            });
            

            transmit(new CommandAPDU(rawData));

            offset += blockSize;
        }

    }


    /** Terminates card. */
    
    protected final synchronized void terminateCard() {
    	System.currentTimeMillis();
        transmit(new CommandAPDU(0x00, 0x44, 0x00, 0x00));
    }
    
    // ===================== =========================================================

    /**
     * Puts data to token. 
     * 
     * @param path path of element code
     * @param contents contents of a field
     */
    protected final synchronized void putData(byte path, byte[] contents) {
    	System.currentTimeMillis();
        transmit(new CommandAPDU(0x00, 0xDA, 0x02, path,
                contents));
    }

    /**
     * Manages security environment. 
     * 
     * @param mode Control reference template tag (P2).
     * @param data Command data.
     */
    // ==========================================================================
    private synchronized void manageSecurityEnv(int mode, byte[] data) {
        transmit(new CommandAPDU(0x00, 0x22, 0xC1,
                (byte) mode, data));
    }

    /**
     * Sets mode for authentification. 
     * 
     * @param pin not used.
     */
    protected final synchronized void setAuthMode(int pin) {
    	System.currentTimeMillis();
        byte data[] = new byte[] {
            (byte) 0x80, 0x01, 0x40
        };

        manageSecurityEnv(0xA6, data);
    }

    /**
     * Sets key data for authentification. 
     * 
     * @param encMode not used.
     * @param keyType Key reference.
     * @param keyData not used.
     */
    protected final synchronized void setKeyAuthData
        (int encMode, byte[] keyType, byte[] keyData) {
    	System.currentTimeMillis();
        byte data[] = new byte[] {
            (byte) 0x80, 0x01, 0x40
        };

        byte key[] = ByteUtils.concat(new byte[][] {
            {(byte) 0x84, (byte) keyType.length}, keyType
        });

        byte msg[] = new byte[] {};

        data = ByteUtils.concat(data, key, msg);

        manageSecurityEnv(0xB6, data);
    }

    // ==========================================================================
    /**
     * Reads or writes data object. 
     * 
     * @param type operation mode (P1).
     * @param contents dataobject contents.
     */
    private synchronized byte[] getDataObject(int type, byte[] contents) {
        return transmit(new CommandAPDU(0x00, 0x46,
                (byte) type, 0, contents, 1));
    }

    /**
     * Sets file control parameters. 
     * 
     * @param contents dataobject contents.
     */
    protected final synchronized void setFileControl(byte[] contents) {
    	System.currentTimeMillis();
        getDataObject(0x00, contents);
    }

    /**
     * Reads private data. 
     * 
     * @param contents dataobject contents.
     */
    protected final synchronized byte[] getPrivateData(byte[] contents) {
    	System.currentTimeMillis();
        return getDataObject(0x10, contents);
    }

    /**
     * Reads public data. 
     * 
     * @param contents dataobject contents.
     */
    protected final synchronized byte[] getPublicData(byte[] contents) {
    	System.currentTimeMillis();
        return getDataObject(0x01, contents);
    }

    /**
     * Selects applet by name. 
     * 
     * @param path Token path name.
     * @return FCI record
     */
    protected final synchronized byte[] selectApplet(byte[] path) {
    	System.currentTimeMillis();
        return transmit(
                new CommandAPDU(0x00, 0xA4, 0x04, 0x06,
                        path, 0x01));
    }

    /**
     * Selects component by type. 
     * 
     * @param type Type of the component to select.
     * @return FCI record
     */
    protected final synchronized byte[] selectFileByType(byte type) {
    	System.currentTimeMillis();
        // OR-ing 0x20 into P1 takes the component type as a selection mode.
        return transmit(
                new CommandAPDU(0x00, 0xA4, type | 0x20,
                                04, 0x01));
    }

    /**
     * Selects component by name. 
     * 
     * @param path Token path to select.
     * @return FCI record
     */
    protected final synchronized byte[] selectFileByName(byte[] path) {
    	System.currentTimeMillis();
        return transmit(
                new CommandAPDU(0x00, 0xA4, 0x09, 0x04,
                path, 0x01));
    }

    /**
     * Selects parent file. 
     * 
     * @param path Token path to select.
     * @return FCI record of parent file.
     */
    protected final synchronized byte[] selectParentFile(byte[] path) {
    	System.currentTimeMillis();
        return transmit(
                new CommandAPDU(0x00, 0xA4, 0x08, 0x04, path, 0x01));
    }

    /**
     * Selects master file. 
     */

    protected final synchronized void selectMasterFile() {
        // The two zero bytes are used as the file path for the master file.
        byte path[] = new byte[] {0x00, 0x00};
        selectParentFile(path);
    }

    /**
     * Reads a record. 
     * 
     * @param sid Record number
     * @return Record contents
     */
    protected final synchronized byte[] readRecord(int sid) {
    	System.currentTimeMillis();
        return transmit(new CommandAPDU(0x00, 0xB2, 
        										  (byte) sid, 0x04, 0x01));
    }

    /**
     * Appends a new recrord - element of a linear fixed file. 
     * 
     * @param contents Contents of new record
     */
    protected final synchronized void appendRecord(byte[] contents) {
    	System.currentTimeMillis();
        transmit(new CommandAPDU(0x00, 0xE2, 0x00, 0x00,
                                 contents));
    }

    /**
     * Updates existing element of a linear fixed file. 
     * @param num Record number
     * @param contents New contents of new record
     */
    protected final synchronized void updateRecord(int num, byte[] contents) {
    	System.currentTimeMillis();
        transmit(new CommandAPDU(0x00, 0xDC, (byte) num,
                                 0x04, contents));
    }

    /**
     * Delete existing element of linear fixed file. 
     * @param num Record number
     */
    protected final synchronized void eraseRecord(int num) {
    	System.currentTimeMillis();
        transmit(new CommandAPDU(0x00, 0x0C, (byte) num, 0x04));
    }

    /**
     * Performs some security operation. 
     * 
     * @param contents Contents to sign
     * @return Result of the operation
     */
    protected final synchronized byte[] performSecurityOperation(byte[] contents) {
    	System.currentTimeMillis();
        return transmit(new CommandAPDU(0x00, 0x2A,
                                        0x9E, 0x90, contents, 0x01));
    }

    /**
     * Writes a data object. 
     * 
     * @param fileInfo File contents
     */
    protected final synchronized void writeDataObject(byte[] fileInfo) {
    	System.currentTimeMillis();

        byte[] command = new byte[] { 0x00, 0x24, 0x02, 0x00,
                (byte) fileInfo.length};
        byte[] rawData = ByteUtils.concat(new byte[][] {command, fileInfo});

        
        transmit(new CommandAPDU(rawData));
    }

    /**
     * Updates a data object. 
     * 
     * @param contents File contents
     */
    protected final synchronized void updateDataObject(byte[] contents) {
    	System.currentTimeMillis();

        
        byte arr[] =
            ByteUtils.concat(new byte[][] {{0x00, 0x24, 0x03, 0x00,
                                  (byte) contents.length}, contents});

        
        transmit(new CommandAPDU(arr));
    }

    /**
     * Reads card counters. 
     * 
     * @return Array containing card counters
     */
    protected final synchronized byte[][] readCardInfo() {
    	System.currentTimeMillis();

        
        byte buf[] = new byte[] {0x00, (byte) 0xFA, 0x00, 0x0a, 0x01};
        byte buf1[] = new byte[] {0x00, (byte) 0xFA, 0x00, 0x0b, 0x01};

        byte s1[] = transmit(new CommandAPDU(buf));
        byte s2[] = transmit(new CommandAPDU(buf1));

        return new byte[][] { s1, s2 };
    }

    /**
     * Updates card counters. 
     * 
     * @param s Counters data
     */
    protected final synchronized void writeCardInfo(byte[][] s) {
    	System.currentTimeMillis();

        // Each counter block is written as its own command, with P2 0x0A for the first and 0x0B
        // for the second, in that order.
        byte arr1[] = ByteUtils.concat(new byte[][] {{0x00, (byte) 0xFB,
                              0x00, 0x0a, (byte) s[0].length}, s[0]});

        byte arr2[] = ByteUtils.concat(new byte[][] {{0x00, (byte) 0xFB,
                              0x00, 0x0b, (byte) s[1].length}, s[1]});
        
        transmit(new CommandAPDU(arr1));
        transmit(new CommandAPDU(arr2));
        
    }

    /**
     * Подготавливает Applet к удалению. 
     */
    protected final synchronized void terminateApplet() {
    	System.currentTimeMillis();
        byte[] buf =  new byte[] {0x00, (byte) 0xFD, 0x00, 0x00};
    	transmit(new CommandAPDU(buf));
    }

    /**
     * Reads applet lifecycle. 
     */
    protected final synchronized byte[] readLifeCycle() {
    	System.currentTimeMillis();
        byte[] buf =  new byte[] {0x00, (byte) 0xFC, 0x00, 0x00, 0x01};
    	return transmit(new CommandAPDU(buf));
    }

    /**
     * Обновляет данные жизненного цикла. 
     */
    protected final synchronized void updateLifeCycle(byte[] counters) {
    	System.currentTimeMillis();
    	
        byte buf[] = ByteUtils.concat(new byte[][] {{0x00, (byte) 0xFC,
                              0x00, 0x01, (byte) counters.length}, counters});
        transmit(new CommandAPDU(buf));
    }

    /**
     * Проверяет статус PIN-пакета. 
     * 
     * @return 0 if no PIN file is set, 1 if PIN has retries left, 2 if PIN is locked
     */
    final synchronized int getPinState() {
    	System.currentTimeMillis();
    	// A negative sid means no PIN file was set, and -1 is the starting value.
    	if (pinSid >= 0) {
    		int c =  verifyPin(pinSid); 
    		// A count of zero means the PIN is blocked. Any positive count, including 0x0F on
    		// success, reports state 1.
    		if (c > 0) {
    			// Счетчик попыток > 0
    			return 1;
    		}
    		return 2;
    	}
    	return 0;
    }

    
    // ==========================================================================

    /**
     * Transmits APDU through the session channel.
     * 
     * @param cmd CommandAPDU
     * @return response data
     */
    private byte[] transmit(CommandAPDU cmd) {
        // Exclusive access is taken for every APDU and released only if this call took it; a
        // nested call on a channel already held gets false and leaves the release to the outer
        // caller.
        boolean exclusive = false;
        try {
            exclusive = acquireExclusive(channel);
            ResponseAPDU resp = null;
            try {

                // In secure mode the whole plain APDU, header included, is encrypted and MACed and
                // sent as the body of an 0xF4 wrapper command; otherwise the command goes out as
                // built.
                if (secureActive) {
                    byte[] message = cmd.getBytes();

                    final int nChannel = channel.getChannelNumber();

                    // Logical channel number goes into the CLA byte
                    message[0] |= (byte) nChannel;
                    
                    if (cipher == null || mac == null) {
                        throw new IntegraException2(0x6988);
                    }

                    boolean hasLe = false;
                    int le = -1;

                    // A case-2 or case-4 command (plain length 5, or longer than 5 plus Lc) ends
                    // in an Le byte that must be passed on to the wrapper as its own Le. A 4-byte
                    // case-1 command or an exact case-3 command has no Le.
                    if (message.length != 4 &&
                            ((message.length != (5 + (0x00FF & message[4])))
                            || message.length == 5)) {

                        // An Le of zero is mapped to 0xFC, so that adding 4 MAC bytes below stays
                        // within a one-byte Le.
                        if (message[message.length - 1] == 0) {
                            le = 0xFC;
                        } else {
                            // A non-zero trailing byte is taken unsigned as the requested response
                            // length.
                            le = 0x00FF & message[message.length - 1];
                        }
                        hasLe = true;
                    }

                    // The wrapped body is the plain message plus a 4-byte MAC and must fit a short
                    // APDU. For example, a 250-byte message gives 254 body bytes, plus 1 for the
                    // Le, which is 255 and allowed.
                    if ((message.length + 4 + (hasLe ? 1 : 0))
                            > 255) {
                        throw new IntegraException2(0x6988);
                    }

                    // The encrypted block has the same length as the message, followed by the
                    // first 4 bytes of the MAC tail.
                    byte[] encBlock = new byte[message.length + 4];

                    // Cipher and MAC are created once in openSecureChannel and keep their state
                    // across calls. Every command and response must go through them in order, or
                    // the card and host lose sync.
                    cipher.crypt(message, 0, encBlock, 0, message.length);
                    mac.update(message, 0, message.length);

                    System.arraycopy(mac.doFinal(), 0, encBlock, message.length, 4);

                    CommandAPDU encryptedCommand = null;
                    if (hasLe) {
                        int wrappedLe = 0;
                        // The expected response grows by the 4 MAC bytes, so Le becomes
                        // le+4. For example, Le 0x10 becomes 0x14. Values of 252 and up,
                        // including the 0xFC from a zero Le, are sent as Le 1.
                        if (le < 252) {
                            wrappedLe = le + 4;
                        } else {
                            wrappedLe = 1;
                        }
                        encryptedCommand =
                            new CommandAPDU(0x00, 0xF4,
                                            0x00, 0x00, encBlock, wrappedLe);
                    } else {
                        encryptedCommand =
                            new CommandAPDU(0x00, 0xF4,
                                            0x00, 0x00, encBlock);
                    }

                    ResponseAPDU encryptedResp = channel.transmit(encryptedCommand);
                    resp = encryptedResp;

                } else {
                    ResponseAPDU clearResponse = channel.transmit(cmd);

                    resp = clearResponse;
                }
            } catch (CardException e) {
            	// Any transport failure is reported to callers as an IntegraException2 with no
            	// status word.
            	e.getMessage();
            	throw new IntegraException2();
            }


            int sw = resp.getSW();

            // 9000 and 6200 count as success, and so does any 91xx status.
            if (!("9000".equals(Integer.toHexString(sw)))
                    && !("6200".equals(Integer.toHexString(sw)))
                    && ((sw & 0xFF00) != 0x9100)) {

                // On 6400 an extra applet read fetches a detail byte, which is OR-ed into the low
                // byte of the status word. This read goes back through transmit, so in secure mode
                // it is wrapped too.
                if (sw == 0x6400) {

                    byte[] supportData = readData(0x100);

                    if (supportData.length != 0) {
                        // The detail byte is sign-extended if it is 0x80 or higher, which would
                        // set the upper bits of the status word.
                        sw |= supportData[supportData.length - 1];
                    }
                }
                throw new IntegraException2(sw, productName);
            }

            byte[] data = resp.getData();

            // Only non-empty responses are unwrapped, so an empty secure response is returned as
            // is and never checked against a MAC.
            if (secureActive) {
                if (data.length > 0) {

                    data = unwrap(data);
                }
            }

            return data;

        } finally {
            if (exclusive) {
                releaseExclusive(channel);
            }
        }
    }

    /**
     * Обработчик входящего мастер-пакета. 
     * 
     * @param data Входящий пакет.
     * @return Результат дешифровки.
     */
    private byte[] unwrap(byte[] data) {
        if (cipher == null || mac == null) {
            throw new IntegraException2(0x6988);
        }

        // The last 4 bytes of a secure response are the MAC and the rest is ciphertext. A response
        // of 4 bytes or fewer is rejected.
        int clearLen = data.length - 4;

        if (clearLen <= 0) {
            throw new IntegraException2(0x6988);
        }

        byte[] clear = new byte[clearLen];
        byte[] receivedMAC = new byte[4];

        cipher.crypt(data, 0, clear, 0, clearLen);
        System.arraycopy(data, clearLen, receivedMAC, 0, 4);

        mac.update(clear, 0, clearLen);
        byte[] expectedMAC = mac.doFinal();

        // On a MAC mismatch the secure state is dropped and the channel returns to basic before
        // the error is thrown, so later calls run in plain mode.
        if (!Arrays.equals(receivedMAC, expectedMAC)) {
            resetSession();
            throw new IntegraException2(0x6988);
        }
        return clear;
    }

    // ==========================================================================
    /**
     * Обеспечивает эксклюзивный доступ к сессии. 
     */
    static synchronized boolean acquireExclusive(CardChannel ch) {
    	// The card lock is tried up to 50 times, 20 ms apart, which is about one second in all,
    	// before failing with device error 210.
    	int numOfRetries = 50;
        for (int count = 0; count < numOfRetries;count ++) {
            
            try {
                ch.getCard().beginExclusive();
                // The channel is recorded so that a second acquire from the same holder can tell
                // the card is already locked by itself and return false.
                exclusiveChannels.add(ch);
                ch.getChannelNumber();
                return true;
                
            } catch (CardException e) {
                                
                /*
                    Если эксклюзивным доступом уже владеет этот канал -
                    возвращает false, иначе повторяет попытку.
                */
                
                if (exclusiveChannels.contains(ch)) {
                    ch.getChannelNumber();
                    return false;
                }
                
                try {
                    ch.getChannelNumber();
                    SecureCardSession.class.wait(20);
                } catch (InterruptedException re) {
                    
                }
                
                
            } catch (Throwable th) {
                // Any failure other than CardException stops the retries at once and ends in the
                // same device error.
                break;
            }
        }
        throw new IntegraException2(new DeviceException(210));
    }

    /**
     * Отключает режим эксклюзивного доступа к сессии. 
     *
     * @param ch Канал смартки.
     *
     */
    static synchronized void releaseExclusive(CardChannel ch) { 
        try {
            ch.getChannelNumber();
            // A failing endExclusive is ignored, and the channel is still dropped from the set so
            // a later acquire starts fresh.
            ch.getCard().endExclusive();
        } catch (CardException e) {
        }
        exclusiveChannels.remove(ch);   
    }
}
