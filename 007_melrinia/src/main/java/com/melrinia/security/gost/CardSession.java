package com.melrinia.security.gost;

import com.melrinia.security.scard.ResponseApdu;

import com.melrinia.ui.GostDigest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Represents smart card session.
 * Sessions are cached by the card serial number taken from the URL path.
 * A cached session that is no longer valid is dropped and an
 * <em>exception</em> is thrown.
 */
public abstract class CardSession {
  /**
   * MAX_BYTE = 127
   */
  protected static final byte MAX_BYTE = 127;

  private static Hashtable sessionCache = new Hashtable();

  /**
   * Complete desynchronization - close all open sessions for all cards.
   */
  public static void closeAllSessions() {
    // Each cached session gets its record cache reset and its channel state reset before the map
    // is cleared, so no old state stays with a channel that is opened again.
    for (Enumeration e = sessionCache.elements(); e.hasMoreElements();) {
      CardSession session = (CardSession)e.nextElement();
      session.initRecordCache();
      session.channel.resetState();
      session = null;
    }
    sessionCache.clear();
  }
  
  /**
   * Finds smart card session for the serial number taken from the URL path.
   * Opens a new session if none is cached.
   * @param url card serial number uses as URN name
   * @return smart card session
   */
  public static CardSession findSession(URL url) {
    // The serial number is the URL path with its leading character removed, so a path of "/1234"
    // gives "1234"; an empty path throws StringIndexOutOfBoundsException.
    String sn = url.getFile().substring(1);
    CardSession session = (CardSession)sessionCache.get(sn);
    if (session == null) {
      // try to open and see...
      return openSession(url);
    } else if (!session.isSessionValid()) {
      sessionCache.remove(sn);
      session.initRecordCache();
      session.channel.resetState();
      session = null;
      throw new SmartCardException("0001", new Object[] {sn});
    } else {
      return session;
    }
  }
  
  public abstract byte parseKeyId(String param);
  
  public abstract String formatKeyId(byte param);

  /**
  * Returns the first response data of the given channel.
  */
  public static byte[] readFileBytes(SmartCardAppletBase channel) throws SmartCardException {
    return channel.getFirstResponse();
  }
  
  /**
  * Returns the first response data of the given channel
  * in hexadecimal string representation.
  */
  public static String readFileText(SmartCardAppletBase channel) throws SmartCardException {
    return channel.toHexString(channel.getFirstResponse());
  }
  
  /**
   * Opens session with the smart card identified by the URL path.
   * A cached valid session is reused; otherwise a session matching the
   * card type is created and cached.
   * @return opened smart card session with the smart card
   */
  public static CardSession openSession(URL url) throws SmartCardException {
    CardSession session;
    String sn = url.getFile().substring(1);
    session = (CardSession)sessionCache.get(sn);
    if (session != null) {
      if (session.isSessionValid()) {
        return session;
      } else {
        sessionCache.remove(sn);
        session.initRecordCache();
        session.channel.resetState();
        session = null;
        throw new SmartCardException("0001", new Object[] {sn});
      }
    }
  
    // session not opened, determine the card type
    SmartCardAppletBase channel = CardFinder.getInstance().getChannel(url);
    TokenHandler handler = TokenHandler.forToken(channel);
    String tokenType = handler.decodeBytes(channel.getSecondResponse());
    // The order of checks matters: the first test that matches picks the session class, and
    // anything that matches none of them gets TokenKeystore.
    if (isRutokenEcp(channel.getAppletName(), tokenType)) {
      session = new CardKeyStoreBase(channel);
    } else if (isRutokenEcp2(channel.getAppletName(), tokenType)) {
      Pkcs11Token token = new Pkcs11Token("rtPKCS11ECP");
      long slot = GostCardKeyStore.findSlotBySerial(token, sn);
      // if token PKCS#11 slot is available, create session, otherwise
      // session cannot be created
      if (slot >= 0) {
        token.slotId = slot;
        token.tokenLabel = sn;
        session = new GostCardKeyStore(channel, token);
      }
    } else if (isMultisoft(channel.getAppletName())) {
      session = new GostKeystoreCard(channel);
    } else if (isJaCartaGost(channel.getAppletVersion())) {
      Pkcs11Token token = new Pkcs11Token("jcPKCS11");
      long slot = Pkcs11SmartCard.findSlotBySerial(token, sn);
      if (slot >= 0) {
        token.slotId = slot;
        token.tokenLabel = sn;
        session = new Pkcs11SmartCard(channel, token);
      } else {
        session = new SmartCardKeystore(channel);
      }
    } else if (isTrustScreen(channel.getAppletName())) {
      session = new GostKeystoreCardUpdate(channel);
    } else if (isMelriniaAngara(channel.getAppletName())) {
      Pkcs11Token token = new Pkcs11Token("pkcs11-angara");
      long slot = Pkcs11GostKeystore.findSlotBySerial(token, sn);
      if (slot > -1) {
        token.slotId = slot;
        token.tokenLabel = sn;
        session = new Pkcs11GostKeystore(channel, token);
      }
    } else {
      session = new TokenKeystore(channel);
    }
    sessionCache.put(sn, session);
    return session;
  }
  
  /**
   * Determines whether the applet name and token type represent
   * Rutoken ECP.
   */
  protected static boolean isRutokenEcp(String appletName, String tokenType) {
    // Rutoken ECP and ECP 2.0 share the same applet name and are told apart only by an exact match
    // on the decoded token type.
    return appletName.toLowerCase().indexOf("aktiv rutoken ecp") != -1 &&
      tokenType.equals("RUTOKEN_ECP");
  }

  /**
   * Determines whether the applet name and token type represent
   * Rutoken ECP 2.0.
   */
  protected static boolean isRutokenEcp2(String appletName, String tokenType) {
    return appletName.toLowerCase().indexOf("aktiv rutoken ecp") != -1 &&
      tokenType.equals("RUTOKEN_ECP_2");
  }

  /**
   * Determines whether the applet name represents
   * a Multisoft token.
   */
  protected static boolean isMultisoft(String appletName) {
    return appletName.toLowerCase().indexOf("multisoft") != -1;
  }

  /**
   * Determines whether the applet name represents
   * MELRINIA Angara token.
   */
  protected static boolean isMelriniaAngara(String appletName) {
    return appletName.toLowerCase().indexOf("melrinia angara") != -1;
  }

  /**
   * Determines whether the applet ATR denotes JaCarta with GOST
   * support
   */
  protected static boolean isJaCartaGost(String atr) {
    if (atr != null) {
      // The ATR is looked up in CardFinder.atrNameOverrides; an ATR with no entry maps to "" and
      // so never matches.
      return CardFinder.atrNameOverrides.getProperty(atr, "").
        equalsIgnoreCase("jacarta gost");
    }
    return false;
  }

  /**
   * Determines whether the applet name represents
   * MELRINIA TrustScreen.
   */
  protected static boolean isTrustScreen(String appletName) {
    return appletName.toLowerCase().indexOf("melrinia trustscreen") != -1;
  }

  /**
   * Returns <em>true</em> if the session uses a secure
   * channel token.
   */
  public boolean usesSecureChannel() {
    return false;
  }

  /**
   * Creates instance of session object
   */
  CardSession() {
  }
  
  /**
   * Performs login with the given PIN code.
   * @param pin user PIN code
   */
  protected abstract void performLogin(char[] pin);
  
  protected abstract void clearPin();
  
  protected abstract void finishLogin();
  
  /**
   * Login for the current user.
   */
  public void login(char[] pin) throws SmartCardException {
    // clearPin runs in the finally block, so the PIN is cleared even when login or finishLogin
    // throws.
    try {
      performLogin(pin);
      finishLogin();
    } finally {
      clearPin();
    }
  }
  
  /**
   * Changes the pin of the card.
   * @param pinid pin id to change
   * @param newpin new pin value
   */
  public abstract void setPinByType(int pinid, char[] newpin) throws SmartCardException;

  /**
   * Sets new administrator PIN.
   * @param pin Next administrator PIN
   */
  public abstract void setAdminPin(char[] pin) throws SmartCardException;

  /**
   * Sets container for future smart card operations.
   */
  public abstract void selectContainer(int container) throws SmartCardException;

  /**
   * Signs data with the currently selected container.
   */
  public abstract byte[] signData(byte[] data) throws SmartCardException;
  
  public byte[] processData(int keyid, byte[] data) throws SmartCardException {
    return processData(keyid, new ByteArrayInputStream(data));
  }
  
  public abstract byte[] processData(int keyid, InputStream data) throws SmartCardException;

  /**
   * Computes MAC of specified data.
   */
  public abstract byte[] computeMac(int paramid, String algname, byte[] data) throws SmartCardException;

  /**
   * Returns serial number of smart card associated with this session.
   */
  public String getCardSerial() {
    return cardDescriptor.decodeBytes(channel.getSecondResponse());
  }
  
  /**
   * Returns smart card type code that tells which smart card
   * is inserted into the reader.
   */
  public String getTokenTypeCode() {
    String appName = channel.getAppletName().toLowerCase();
    String appVersion = channel.getAppletVersion();
    String sn = cardDescriptor.decodeBytes(channel.getSecondResponse());
    // The order of these checks matches openSession only in part: here TrustScreen is tested after
    // the JaCarta ATR check, and any card not matched ends with null.
    if (appName.indexOf("ibank2key") != -1) {
      if (sn.startsWith("ST19"))
        return "003";
      if (sn.startsWith("ST23"))
        return "004";
    } else if (appName.indexOf("ft scr2000") != -1 ||
      appName.indexOf("feitian scr301") != -1) {
      if (sn.startsWith("ST19"))
        return "001";
      if (sn.startsWith("ST23"))
        return "002";
    } else if (appName.indexOf("rutoken magistra") != -1) {
      return "001"; // Rutoken Magistra
    } else if (appName.indexOf("aktiv rutoken ecp") != -1 && sn.equals("RUTOKEN_ECP")) {
      return "101"; // Rutoken ECP
    } else if (appName.indexOf("aktiv rutoken ecp") != -1 && sn.equals("RUTOKEN_ECP_2")) {
      return "401"; // Rutoken ECP 2.0
    } else if (appName.indexOf("multisoft") != -1) {
      return "201";
    } else if (appName.indexOf("melrinia angara") != -1) {
      return "202"; //MELRINIA Angara token 
    } else if (appVersion != null && CardFinder.atrNameOverrides.containsKey(appVersion)) {
      String name = CardFinder.atrNameOverrides.getProperty(appVersion);
      // Unlike isJaCartaGost, this is a case-sensitive substring test, so an override name in
      // different letter case gives no JaCarta code.
      if (name.indexOf("jacarta gost") != -1) {
        // PKCS#11-based JaCarta sessions get their own code
        return this instanceof Pkcs11SmartCard ? "302" : "301"; // JaCarta
      }
    } else if (appName.indexOf("melrinia trustscreen") != -1) {
      return "005";
    } else if (CardFinder.isUnlistedReader(appName)) {
      if (sn.startsWith("ST19"))
        return "011";
      if (sn.startsWith("ST23"))
        return "014";
    }
    return null;
  }
  
  /**
   * Returns certificate data read from the card.
   */
  public byte[] getCertificate() {
    return certificate;
  }

  /**
   * Returns encoded key blob.
   */
  public byte[] getKeyBlob() {
    return keyBlob;
  }

  /**
   * Returns the cached list of containers on the card.
   */
  public List getContainers() {
    return containers;
  }

  /**
   * Returns list of containers on the card,
   * using the cached list if present.
   */
  public List listContainers() throws SmartCardException {
    return listContainers(true);
  }
  
  /**
   * Returns list of containers on the card.
   */
  public List listContainers(boolean lazyLoad) throws SmartCardException {
    // With lazyLoad set, a cached list is returned without contacting the card; when it is false
    // the card is always queried, and that result is not stored here.
    if (lazyLoad && containers != null) {
      return containers;
    } else {
      return listContainers(channel);
    }
  }
  
  /**
   * Helper - returns the number of containers for the session.
   * @return 0 if no container exists, or number of containers in the session
   */
  protected abstract int getContainerCount() throws SmartCardException;
  
  /**
   * Enumerates the contents of all the containers.
   */
  protected abstract List listContainers(SmartCardAppletBase channel) throws SmartCardException;

  /**
   * Reads key blob from the card.
   */
  public abstract byte[] readKey(int keyId) throws SmartCardException;

  /**
   * Returns the first response data of the session channel.
   */
  public byte[] readFileBytes() throws SmartCardException {
    return readFileBytes(channel);
  }
  
  /**
   * Returns the first response data of the session channel
   * in hexadecimal string representation.
   */
  public String readFileText() throws SmartCardException {
    return readFileText(channel);
  }

  /**
   * Closes any smart card authentication opened earlier
   */
  public abstract void logout() throws SmartCardException; 
  
  /**
   * This implementation uses channel validity to determine whether
   * session is still available.
   */
  public boolean isSessionValid() throws SmartCardException {
    return channel.isSessionValid();
  }
  
  /**
   * @return whether the session is authenticated.
   */
  public boolean isAuthenticated() {
    return authenticated;
  }
  
  /**
   * Determines if session will not allow special operations
   * because of some reasons, such as pin was blocked
   */
  protected abstract boolean isLocked();
  
  /**
   * Checks pin state for specified pin id.
   */
  public abstract boolean checkAccess(int pinid);
  
  /**
   * Checks whether the PIN, currently supplied, is blocked.
   * @return <code>true</code> if pin is blocked 
   */
  public abstract boolean isBlocked();
  
  /**
   * Sets PIN for specified user.
   */
  public abstract void changePin(int pinid, char[] pin) throws SmartCardException;

  /**
   * Signs specified hash using smart card.
   */
  public abstract byte[] signHash(int keyId, byte[] data) throws SmartCardException;

  /**
   * Helper - checks if this card/reader combination is supported.
   * @return <code>true</code> if card can be used 
   */
  public boolean isSupported() throws SmartCardException {
    return isSupported(channel);
  }
  
  /**
   * Helper - checks if this card/reader combination is supported.
   * @return <code>true</code> if card can be used 
   */
  public static boolean isSupported(SmartCardAppletBase channel) throws SmartCardException {
    TokenHandler handler = TokenHandler.forToken(channel);
    String token = handler.decodeBytes(channel.getSecondResponse());
    // Only Rutoken ECP has its own support check; every other token, including the PKCS#11 types,
    // is checked as a TokenKeystore.
    if (isRutokenEcp(channel.getAppletName(), token)) {
      return CardKeyStoreBase.isSupported(channel);
    } else {
      return TokenKeystore.isSupported(channel);
    }
  }
  
  /**
   * Stores data onto smart card.
   * @param recNo record number
   * @param data data to store
   */
  public abstract void writeData(int recNo, byte[] data) throws SmartCardException;
  
  public abstract void loadCertificates(byte[] crtbytes, byte[] xchgbytes, List containers);
  
  /**
   * Creates the key containers on the smart card.
   */
  public void initializeCard() throws IOException {
    try {
      String type = getTokenTypeCode();
      // Only type codes "003" and "201" may proceed; any other code, including null from
      // getTokenTypeCode, ends with MESSAGE_1.
      if (!"003".equalsIgnoreCase(type) && !"201".equalsIgnoreCase(type)) {
        throw new IOException(MESSAGE_1);
      }

      // the container must not exist yet
      ResponseApdu resp = channel.transmit(new CommandApdu("00a4040C054350435350"),
        0x6A82);
      // Status 0x6A82 is passed as accepted, so a missing container comes back as a response
      // instead of an error; 0x9000 means the container is already there.
      if (resp.getStatus() == 0x9000) {
        throw new IOException(MESSAGE_2);
      }
      // type 201 tokens are checked for a differently named container
      if ("201".equalsIgnoreCase(type)) {
        resp = channel.transmit(new CommandApdu("00a4040C0743505F50524E54"),
        0x6A82);
        if (resp.getStatus() == 0x9000) {
          throw new IOException(MESSAGE_2);
        } else {
          throw new IOException(MESSAGE_1);
        }
      }


      // select the master file
      resp = channel.transmit(new CommandApdu("00A40004023F00"),
          0x6A82);
      if (resp.getStatus() != 0x9000) {
        throw new IOException(MESSAGE_1);
      }

      // free space of 16K or less is not enough
      byte[] fcp = CardSession.findTlvValue(0xA5, resp.getData(), 2);
      byte[] data = CardSession.findTlvValue(0x81, fcp, 0);
      
      // The first two bytes of the 0x81 value are read as a big-endian size; for example bytes
      // 0x40 0x01 give 0x4001 (16385), which passes, while 0x40 0x00 (16384) is rejected. The
      // value must hold at least two bytes, or the index throws and is rethrown as an IOException.
      if (((data[0] & 0xff) << 8 | (data[1] & 0xff)) <= 0x4000) {
        throw new IOException(MESSAGE_3);
      }
      // The commands below are sent in a fixed order and each one depends on the file selected or
      // the state set by the one before it, so they must not be reordered or dropped.
      channel.transmit(new CommandApdu("00E000002C622A8001528101878201388302F00084054350435350860500FF00FF008A0105A50A8202C0BF8A01008D0100"));

      channel.transmit(new CommandApdu("00E000002362218201118302000186077BFF7B00007BFFA50F85010086010287017B88017B890110"));

      channel.transmit(new CommandApdu("00440000020001"));

      channel.transmit(new CommandApdu("00240100083131313131313131"));

      channel.transmit(new CommandApdu("002281A40383017B"));

      channel.transmit(new CommandApdu("00a4040C054350435350"));

      channel.transmit(new CommandApdu("00E000001E621C8201138302F002860500FFFF00008A0105A5098301018401018C0101"));

      channel.transmit(new CommandApdu("0022F201"));

      channel.transmit(new CommandApdu("00a4040C054350435350"));

      channel.transmit(new CommandApdu("00200000083131313131313131"));

      channel.transmit(new CommandApdu("00a4040C054350435350"));

      channel.transmit(new CommandApdu("00E000001F621D80010481012482010183020100860600FFFF00FF7B8A0103A503830100"));

      channel.transmit(new CommandApdu("00a4000c020100"));

      // Only the first four bytes of the descriptor certificate data are written; the data must
      // hold at least four bytes, or arraycopy throws and the failure is reported as an
      // IOException.
      byte[] ans = cardDescriptor.getCertificate();
      byte[] dDates = new byte[4];

      System.arraycopy(ans, 0, dDates, 0, 4);

      channel.transmit(new CommandApdu("00D0000004" + toHex(dDates)));

      channel.transmit(new CommandApdu("00440000"));

      channel.transmit(new CommandApdu("00a4040C054350435350"));

      channel.transmit(new CommandApdu("00E000001F621D80013E81015E82010183020101860600FFFF7B7BFF8A0105A503830100"));

      channel.transmit(new CommandApdu("00E000001F621D80014881016882010183020102860600FFFF7B7BFF8A0105A503830100"));

      channel.transmit(new CommandApdu("00E0000021621F80021C0081021C2082010183020103860600FFFF007BFF8A0105A503830100"));

      channel.transmit(new CommandApdu("00E000001F621D80013E81015E82010183020104860600FFFF7B7BFF8A0105A503830100"));

      channel.transmit(new CommandApdu("00E000001F621D80014881016882010183020105860600FFFF7B7BFF8A0105A503830100"));

      channel.transmit(new CommandApdu("00E000001F621D80013E81015E82010183020106860600FFFF007BFF8A0105A503830100"));

      channel.transmit(new CommandApdu("00E000001F621d80011081013082010183020107860600FFFF0000FF8a0105a503830100"));

      channel.transmit(new CommandApdu("00E000001F621D80013E81015E82010183020111860600FFFF7B7BFF8A0105A503830100"));

      channel.transmit(new CommandApdu("00E000001F621D80014881016882010183020112860600FFFF7B7BFF8A0105A503830100"));

      channel.transmit(new CommandApdu("00E0000021621F80021C0081021C2082010183020113860600FFFF007BFF8A0105A503830100"));

      channel.transmit(new CommandApdu("00E000001F621D80013E81015E82010183020114860600FFFF7B7BFF8A0105A503830100"));

      channel.transmit(new CommandApdu("00E000001F621D80014881016882010183020115860600FFFF7B7BFF8A0105A503830100"));

      channel.transmit(new CommandApdu("00E000001F621D80013E81015E82010183020116860600FFFF007BFF8A0105A503830100"));

      // 0x6A84 is passed as an accepted status for this last command, so that status does not end
      // the initialization.
      channel.transmit(new CommandApdu("00DA5F520A8031C0610072F7418107"),0x6A84);

    } catch (Exception e) {
      // Every failure, including the IOExceptions thrown above, is rewrapped with its message
      // only, so callers see one exception type and the original stack trace is lost.
      throw new IOException(e.getMessage());
    }


  }

  public boolean checkStatus(byte swb) throws IOException {
    return false;
  }

  // -------------------------------------------------------------------------
  // ----- implementation ----------------------------------------------------
  // -------------------------------------------------------------------------
  
  /**
   * Processes file data read from the card.
   */
  protected abstract void processResponse(byte[] fileData) throws SmartCardException;

  /**
   * Resets the record cache of the session.
   */
  protected void initRecordCache() {
    recordCache = new Vector();
    // The cache is filled with 128 null slots, so record numbers 0 to 127 can be set by index
    // without growing it; 128 is one more than MAX_BYTE.
    for (int i = 0; i < 128; i++) {
      recordCache.add(null);
    }
  }
  
  /**
   * Changes order of items in the array (used by public-key algorithms).
   * Block size must be greater than 1.
   * @param src source array
   * @param srcIndex offset in source array
   * @param dst destination array
   * @param dstIndex offset in destination array
   * @param length data length
   * @param blockSize block size of data
   */
  public static void reverseBlocks(byte[] src, int srcIndex, byte[] dst, int dstIndex, int length, int blockSize) {
    // A length that is not a whole number of blocks is rejected, because the loop processes
    // complete blocks only.
    if (blockSize <= 1) {
      throw new IllegalArgumentException("block size: " + blockSize);
    } else if ((length % blockSize) != 0) {
      throw new IllegalArgumentException("(Length % BlockSize) != 0");
    }
    
    int sourceIndex1 = srcIndex + blockSize - 1;
    int destinationIndex1 = dstIndex + blockSize - 1;
    int divider = blockSize / 2;
    // After the swap loop srcIndex has moved by divider, so adding correction (blockSize minus
    // divider) lands on the start of the next block; for an odd block size the middle byte is
    // skipped and not copied into dst.
    int correction = divider + blockSize % 2;
    int range = srcIndex + length;
    
    // Each pass mirrors one block, swapping bytes from both ends toward the middle, then moves
    // both offsets to the next block. For example, with blockSize 4 the input 01 02 03 04 05 06 07
    // 08 becomes 04 03 02 01 08 07 06 05.
    while (sourceIndex1 < range) {
      for (int i = 0; i < divider; i++) {
        byte temp = src[srcIndex++];
        dst[dstIndex++] = src[sourceIndex1];
        dst[destinationIndex1] = temp;
        sourceIndex1--;
        destinationIndex1--;
      }
      
      srcIndex      += correction;
      dstIndex      += correction;
      sourceIndex1   = srcIndex + blockSize - 1;
      destinationIndex1 = dstIndex + blockSize - 1;
    }
  }
  
  /**
   * Transcodes byte array into hex string (upcase).
   */
  static String toHex(byte[] array) {
    if (array == null) {
      return "";
    }
    StringBuffer buffer = new StringBuffer(array.length << 1);
    for (int i=0; i < array.length; i++) {
      // Single-digit values are padded with a zero, so each byte always gives exactly two
      // characters; null input gives an empty string.
      String s = Integer.toHexString(array[i] & 0xff);
      if (s.length() == 1) {
        buffer.append('0');
      }
      buffer.append(s);
    }
    return buffer.toString().toUpperCase();
  }

  /**
   * Transcodes hex string into byte array.
   */
  static byte[] fromHex(String str) {
    int length = str.length();
    // An odd-length string drops its last character from the array size, and the loop then throws
    // StringIndexOutOfBoundsException on charAt(i + 1); a character that is not a hex digit gives
    // -1 and produces a wrong byte with no error.
    byte[] data = new byte[length / 2];
    for (int i = 0; i < length; i += 2) {
      data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) +
        Character.digit(str.charAt(i + 1), 16));
    }
    return data;
  }

  /**
   * Finds particular TLV subrecord value within the source buffer.
   * @return record value
   */
  static byte[] findTlvValue(int tag, byte[] source, int offset) {
    // Each record is one tag byte, one length byte and then the value, so only short-form lengths
    // up to 255 are understood.
    int rtag = source[offset] & 0xff;
    int len  = source[++offset] & 0xff;
    if (rtag == tag) {
      byte[] data = new byte[len];
      System.arraycopy(source, ++offset, data, 0, len);
      return data;
    } else if (offset + len + 1 == source.length) {
      return new byte[] {};
    } else {
      return findTlvValue(tag, source, offset + len + 1);
    }
  }
  
  /**
   * Selects the file and gets the key length from its control parameters.
   * @param channel token channel
   * @param fileid file identifier
   * @param secure whether status 6A82 is accepted as a response
   * @return key length, -1 if the file was not found, 0 if no length is present
   */
  static int getKeyLength(SmartCardAppletBase channel, byte[] fileid, boolean secure) throws SmartCardException {
    ResponseApdu resp = channel.transmit(new CommandApdu(0x00, 0xa4, 0x08, 0x04, fileid),
      secure ? 0x6A82 : -1);
    // This can only be reached when secure is true, since 0x6A82 is then accepted as a status
    // instead of being raised as an error.
    if (resp.getStatus() == 0x6A82) {
      return -1;
    }
    byte[] data = resp.getData();
    int j = 0;
    while (j < data.length && data[j] != (byte)0x80) j++;
    if (j == data.length) {
      return 0;
    }
    // A length byte of 1 means a one-byte key length; any other value is read as two big-endian
    // bytes, for example 80 02 01 00 gives 256.
    return data[j + 1] == 1 ? data[j + 2] & 0xff : (data[j + 2] & 0xff) << 8 | data[j + 3] & 0xff;
  }

  /**
   * Reads transparent binary data file
   * Not all the implementations use.
   * @param channel active smart card channel
   * @param length number of bytes to read
   */
  static byte[] readBinaryFile(SmartCardAppletBase channel, int length) throws SmartCardException {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // The offset goes into P1 and P2 as a 16-bit value, so files must be shorter than 65536 bytes.
    // For example, with length 250 the reads are 100 bytes at 0, 100 at 100 and 50 at 200.
    for (int i = 0; i < length; ) {
      int p1 = i >> 8 & 0xff;
      int p2 = i & 0xff;
      try {
        stream.write(channel.transmit(
            new CommandApdu(0, 0xb0, p1, p2, length - i < CHUNK_SIZE ?
            length - i : CHUNK_SIZE)).getData());
        i += CHUNK_SIZE;
      } catch (IOException ex) {
        throw new SmartCardException(ex);
      }
    }
    return stream.toByteArray();
  }

  /**
   * Writes content of transparent binary data file
   * Not all the implementations use.
   * @param channel active smart card channel
   * @param source source data chunk
   */
  static void writeBinaryFile(SmartCardAppletBase channel, byte[] source) throws SmartCardException {
    byte[] data;
    // Writes use the same 100-byte chunks and the same 16-bit offset in P1 and P2 as
    // readBinaryFile; an empty source sends no command at all.
    for (int i = 0; i < source.length; i += CHUNK_SIZE) {
      int p1 = i >> 8 & 0xff;
      int p2 = i & 0xff;
      int length = source.length - i < CHUNK_SIZE ? source.length - i : CHUNK_SIZE;
      data = new byte[length];
      System.arraycopy(source, i, data, 0, data.length);
      channel.transmit(new CommandApdu(0, 0xd6, p1, p2, data));
    }
  }

  /**
   * Creates one of the smart card objects
   * @param channel active smart card channel
   * @param apdu APDU data
   */
  static void createFile(SmartCardAppletBase channel, byte[] apdu) throws SmartCardException {
    channel.transmit(new CommandApdu(0, 0xe0, 0, 0, apdu));
  }

  /**
   * Deletes specified EF object from current DF (MF)
   * @param channel active smart card channel
   * @param infs ISO name for the file
   */
  static void deleteFile(SmartCardAppletBase channel, byte infs) throws SmartCardException {
    deleteFile(channel, new byte[] {(byte)0x00, infs});
  }

  /**
   * Deletes specified smart card object for specified FILE identifier.
   * @param channel active smart card channel
   * @param fileid file object identifier
   */
  static void deleteFile(SmartCardAppletBase channel, byte[] fileid) throws SmartCardException {
    channel.transmit(new CommandApdu(0, 0xe4, 0, 0, fileid));
  }

  /**
   * Verifies PIN object within the opened channel.
   * @param source PIN data to verify
   */
  static void verifyPin(SmartCardAppletBase channel, byte ifs, byte[] source) throws SmartCardException {
    channel.transmit(new CommandApdu(0, 0x20, 0, ifs, source));
  }
  
  /**
   * Activates opened file. Activates file with specified ISO Name.
   * @param channel active smart card channel
   * @param infs ISO name for the file
   */
  static void activateFile(SmartCardAppletBase channel, byte infs) throws SmartCardException {
    activateFile(channel, new byte[] {(byte)0x00, infs});
  }

  /**
   * Activates opened file. Activates file with specified file identifier.
   * @param channel active smart card channel
   * @param fileid file object identifier
   */
  static void activateFile(SmartCardAppletBase channel, byte[] fileid) throws SmartCardException {
    channel.transmit(new CommandApdu(0x00, 0x44, 0x00, 0x00, fileid));
  }

  /**
  * Reads 16-bit numeric value from the buffer.
  */
  static short readShort(byte[] source, int offset) {
    // The high byte keeps its sign and the low byte is masked, so FF FE reads as -2.
    return (short)(
      ((short)source[offset] << 8) + ((short)source[offset + 1] & 0xff));
  }

  /**
  * Writes 16-bit numeric value to the buffer.
  */
  static void writeShort(byte[] dest, short offset, short value) {
    dest[offset] = (byte)(value >> 8);
    dest[offset + 1] = (byte)(value);
  }
  
  /**
   * Converts from the Java string or character array to
   * array of bytes in CP1251 encoding.
   */
  protected byte[] encodeCp1251(char[] str) {
    byte [] result = null;
    try {
      // When windows-1251 is not available the exception is ignored and null is returned.
      result = new String(str).getBytes("windows-1251");
    } catch (UnsupportedEncodingException e) {
    }
    return result;
  }

  // -------------------------------------------------------------------------
  // ----- resources ---------------------------------------------------------
  // -------------------------------------------------------------------------

static final String MESSAGE_1 = "На данном типе токена нельзя создать контейнер для ключей системы БМ.doc.<p>Вам необходимо обратиться в банк для замены токена.";
static final String MESSAGE_2 = "Токен уже содержит контейнеры для ключей системы БМ.doc.";
static final String MESSAGE_3 = "Для создания контейнера для ключей системы БМ.doc недостаточно места.";

  
  // -------------------------------------------------------------------------
  // ----- constants ---------------------------------------------------------
  // -------------------------------------------------------------------------
  

  /**
   * Chunk size for binary file reads and writes
   */
  private static final int CHUNK_SIZE = 100;
  /**
   * Instance of card channel
   */
  protected SmartCardAppletBase channel;
  /**
   * Provider instance
   */
  protected GostDigest provider;
  /**
   * Card descriptor object
   */
  protected TokenHandler cardDescriptor;
  /**
   * Flag which shows that smart card session is initialized
   */
  protected boolean initialized;
  /**
   * Flag which shows that smart card session is authenticated.
   */
  protected boolean authenticated;
  /**
   * Items cache
   */
  protected transient Vector recordCache;
  /**
   * Certificate data.
   */
  protected byte[] certificate = null;
  /**
   * Encoded key blob.
   */
  protected byte[] keyBlob = null;
  /**
   * Names of containers existing on the card
   */
  protected List containers = null;

} // end of CardSession
