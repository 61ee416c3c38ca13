/*
 * Picks and caches one card-toolkit object per reader and supplies the shared card plumbing that
 * the concrete subclasses build on. A reader name is taken from the URL path and looked up in a
 * static cache. On a miss, initInstance opens a session and tests the reader name, chip identity
 * and ATR alias in a fixed order to choose the subclass. The static helpers wrap select, read,
 * write, create, delete, verify and activate commands over a CardSession, and decode hex, TLV and
 * big-endian data for them. cachedPasswords must be filled by clearCachedPasswords before
 * isUserAuthenticated reads it.
 */
package com.melrinia.security.scard;

import com.melrinia.security.core.GOST3411Digest;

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

public abstract class MultiSoftToolkit
{
  protected GOST3411Digest digestEngine;
  protected CardSession    cardChannel;
  protected CardAdapter    apduCommands;
  /**
   * Filled by subclasses; getGlobalInfoFile and the other getters return these arrays as they are,
   * so they stay null until a subclass loads them.
   */
  protected byte[]         globalKeysInfo        = null;
  protected byte[]         globalSecondKeysInfo  = null;
  protected List           localKeysInfo         = null;
  protected boolean        isUserPinFileExists;
  protected boolean        isInitialized;
  /**
   * Indexed by a one-byte file name (0 to 127); clearCachedPasswords rebuilds it with 128 null
   * slots, and a non-null slot means a password for that file is held.
   */
  protected transient Vector  cachedPasswords;
  /**
   * Keyed by reader name, the URL path without its first character; shared by every caller in the
   * JVM.
   */
  static private Hashtable toolkitCache = new Hashtable(  );
  /**
   * Slot in cachedPasswords, and the name byte, used for the user PIN; 0x7f is the last of the 128
   * slots.
   */
  protected static final byte PIN_FILE_NAME = 0x7f;

  /**
   * Each cached toolkit has its passwords dropped and its session released before the cache is
   * emptied, so no cached object can be reached afterwards.
   */
  public static void clear (  )
  {
    Enumeration toolkits = toolkitCache.elements (  );
    while ( toolkits.hasMoreElements (  ) )
    {
      MultiSoftToolkit toolkit = (MultiSoftToolkit) toolkits.nextElement (  );
      toolkit.clearCachedPasswords (  );
      toolkit.cardChannel.release (  );
    }
    toolkitCache.clear (  );
  }

  public static MultiSoftToolkit getInstance ( URL url )
  {
    MultiSoftToolkit retVal = null;
    // substring(1) drops the leading '/' of a URL path, so "/Reader 0" gives the key "Reader 0".
    String readerName = url.getFile (  ).substring (  1 );
    // A cache miss goes to initInstance; a hit is only returned while its card is still present.
    if ( ( retVal = ( (MultiSoftToolkit) toolkitCache.get ( readerName ) ) ) == null )
      retVal = MultiSoftToolkit.initInstance ( url );
    else if ( !retVal.isCardPresent (  ) )
    {
      // A removed card evicts the entry, wipes its passwords and releases its session before the
      // error, so the next call for this reader builds a fresh toolkit.
      toolkitCache.remove ( readerName );
      retVal.clearCachedPasswords (  );
      retVal.cardChannel.release (  );
      throw new SmartCardException ( "0001", new Object[]{ readerName } );
    }
        
    return retVal;
  }
  
  public abstract byte getKeyParamId ( String s );
  public abstract String getKeyParamName ( byte b );
  
  static String getCardSerial ( CardSession sess )
  { return sess.formatSerial ( sess.getSerial (  ) ); }
    
  /**
   * Repeats the cache check of getInstance, so it can be called directly with the same eviction on
   * a missing card. On a miss the tests run in this order and the first match wins: reader-name
   * test with chip-type choice, second reader-name test, ATR alias, two more reader-name tests,
   * and a default class for any other reader.
   */
  public static MultiSoftToolkit initInstance(URL url) {
        MultiSoftToolkit retVal = null;
        String readerName = url.getFile().substring(1);
        if ((retVal = (MultiSoftToolkit) toolkitCache.get(readerName)) == null) {
            CardSession sess = CardFinder.getInstance().getChannel(url);
            if (isRutokenEcpReader(sess.getReaderName())) {
                String chipType = CardAdapter.createAdapter(sess).formatIdentity(sess.getIdentity());
                // Within this reader family the adapter's formatted identity selects the class;
                // any other chip type is rejected with an exception rather than falling back to
                // the default.
                if ("RUTOKEN_ECP".equals(chipType)) {
                    // Both Rutoken branches and the Angara branch can leave retVal null when no
                    // PKCS#11 slot matches the reader name; that null is not stored in the cache
                    // below.
                    retVal = new RutokenECP(sess);
                } else if ("RUTOKEN_ECP_2".equals(chipType)) {
                    PKCS11Wrapper wrapper = new PKCS11Wrapper("rtPKCS11ECP");
                    long slotId = RutokenECP2.findSlotBySerial(wrapper, readerName);
                    if (slotId >= 0) {
                        wrapper.pkcs11SlotId = slotId;
                        wrapper.tokenName = readerName;
                        retVal = new RutokenECP2(sess, wrapper);
                    }
                } else {
                    throw new SmartCardException("Unknown RUTOKEN ECP chip type: " + chipType);
                }
            } else if (isMultiSoft(sess.getReaderName())) {
                retVal = new MSKeyK(sess);
            } else if (isJacartaGost(sess.getAtr()))  {
                PKCS11Wrapper w;
                // Two PKCS#11 library names are tried in turn; if neither loads, w stays null and
                // the non-PKCS#11 class is used.
                try {
                    w = new PKCS11Wrapper("jcPKCS11-2");
                } catch (SmartCardException e) {
                    try {
                        w = new PKCS11Wrapper("jcPKCS11");
                    } catch (SmartCardException e2) {
                        w = null;
                    }
                }
                if (w != null) {
                    long slotId = CryptoTokenEP.findSlotBySerial(w, readerName);
                    if (slotId >= 0) {
                        w.pkcs11SlotId = slotId;
                        w.tokenName = readerName;
                        retVal = new CryptoTokenEP(sess, w);
                    } else {
                        retVal = new JacartaGost(sess);
                    }
                } else {
                    retVal = new JacartaGost(sess);
                }
            } else if (isTrustScreenReader(sess.getReaderName())) {
                retVal = new TrustScreen(sess);
            } else if (isAngaraReader(sess.getReaderName())) {
                PKCS11Wrapper wrapper = new PKCS11Wrapper("pkcs11-angara");
                long slotId = Angara.findSlotBySerial(wrapper, readerName);
                if (slotId >= 0) {
                    wrapper.pkcs11SlotId = slotId;
                    wrapper.tokenName = readerName;
                    retVal = new Angara(sess, wrapper);
                }
            } else {
                retVal = new CryptoModuleC(sess);
            }
            // Only a constructed toolkit is cached, so a later call for the same reader retries
            // the slot search.
            if (retVal != null)
                toolkitCache.put(readerName, retVal);
        } else if (!retVal.isCardPresent()) {
            CardSession sess = retVal.cardChannel;
            toolkitCache.remove(readerName);
            retVal.clearCachedPasswords();
            sess.release();
            throw new SmartCardException("0001", new Object[]{readerName});
        }
        return retVal;
    }
  
  private static boolean isRutokenEcpReader ( String readerName )
  { return readerName.toLowerCase (  ).contains ( "aktiv rutoken ecp" ); }

  static boolean isMultiSoft ( String readerName )
  { return readerName.toLowerCase (  ).contains ( "multisoft" ); }

  static boolean isAngaraReader ( String readerName )
  { return readerName.toLowerCase (  ).contains ( "melrinia angara" ); }

  /**
   * A missing alias maps to "" and so gives false; the comparison ignores case.
   */
  static boolean isJacartaGost(String readerName) {
      if (readerName != null) {
          return CardFinder.readerAliases.getProperty(readerName, "").equalsIgnoreCase("jacarta gost");
      } else {
          return false;
      }
  }
  
  static boolean isTrustScreenReader ( String readerName )
  { return readerName.toLowerCase (  ).contains ( "melrinia trustscreen" ); }
  
  public boolean isTrustScreen (  )
  { return false; }
  
  MultiSoftToolkit (  )
  { }
  
  protected abstract void login(char [] password);
  protected abstract void logout(  );
  protected abstract void readKeysInfoImpl(  );
  /**
   * logout runs in the finally block even if login or the key-info read throws.
   */
  public void loadTokenContents(char [] password)
  {
    try {
      login(password);
      readKeysInfoImpl(  );
    }
    finally
    { logout(  ); }
  }
  
  public abstract void changeKeyPass(int keyNum, char[] oldPass);
  
  public abstract void changeUserPin(char [] oldPass);
  
  public abstract void deleteKey(int keyNum);
  public abstract byte[] digest(byte [] data);
  public byte[] digest2012(final int digestOid, final byte [] data)
  { return digest2012 ( digestOid, new ByteArrayInputStream ( data ) ); }
  public abstract byte[] digest2012 ( int digestOid, InputStream inputFile );
  public abstract byte[] generateKeyPair(int keyNum, String secondKeyPass, byte [] parameters);
  
  public String getChipType(  )
  {
    return apduCommands.formatIdentity ( cardChannel.getIdentity() );
  }  
  
  /**
   * Maps the reader name and chip type to a three-character package code. Only the first
   * reader-name branch that matches is examined; if its chip-type test then fails, no later branch
   * is tried and null is returned. For example a reader name containing "ibank2key" with a chip
   * type starting "ST23" gives "004", and with "ST21" gives null.
   */
  public String getPackage(  )
  {
    // Lower-cased once so every substring test below is case-insensitive.
    String readerName = cardChannel.getReaderName(  ).toLowerCase(  );
    String atr = cardChannel.getAtr(  );
    byte [] identity = cardChannel.getIdentity(  );
    String chipType = apduCommands.formatIdentity ( identity );
    if ( readerName.indexOf( "ibank2key" ) != -1 )
    {
      if ( chipType.startsWith( "ST19" ) )
        return "003";
      else if ( chipType.startsWith( "ST23" ) )
        return "004";
    }
    else if (   readerName.indexOf( "ft scr2000" ) != -1 
                ||  readerName.indexOf( "feitian scr301" ) != -1 )
    {
      if ( chipType.startsWith( "ST19" ) )
        return "001";
      else if ( chipType.startsWith( "ST23" ) )
        return "002";
    }
    else if ( readerName.indexOf( "rutoken magistra" ) != -1 )
      return "001";
    else if ( readerName.indexOf( "aktiv rutoken ecp" ) != -1 
              && chipType.equals( "RUTOKEN_ECP" ) )
      return "101";
    else if ( readerName.indexOf( "aktiv rutoken ecp" ) != -1 
              && chipType.equals( "RUTOKEN_ECP_2" ) )
      if ( identity[1] == 54 )
        return "402";
      else
        return "401";
    else if ( readerName.indexOf( "multisoft" ) != -1 )
      return "201";
    else if ( readerName.indexOf( "melrinia angara" ) != -1 )
      return "202";
    else if (atr != null && CardFinder.readerAliases.containsKey(atr))
    {
      if ( CardFinder.readerAliases.getProperty( atr ).indexOf( "jacarta gost" ) != -1 )
        if (this instanceof CryptoTokenEP)
            return "302";
        else
            return "301";
    }
    else if (readerName.indexOf( "melrinia trustscreen" ) != -1 )
      return "005";
    else if ( CardFinder.isAllowedReader(readerName) )
      if ( chipType.startsWith( "ST19" ) )
        return "011";
      else if ( chipType.startsWith( "ST23" ) )
        return "014";
    return null;
  }  
  
  public byte[] getGlobalInfoFile (  )
  { return globalKeysInfo; }
  
  public byte[] getSecondGlobalInfoFile (  )
  { return globalSecondKeysInfo; }
  
  public List getKeysLocalInfo (  )
  { return localKeysInfo; }
  
  public List getKeyFilesInfo (  )
  { return getKeyFilesInfo ( true ); }
  
  /**
   * The cached list is returned only once a subclass has loaded localKeysInfo; a fresh listing is
   * not stored back.
   */
  public List getKeyFilesInfo ( boolean useCache )
  {
    if ( useCache )
      return localKeysInfo != null ? localKeysInfo : listKeyFiles ( cardChannel );
    return listKeyFiles ( cardChannel );
  }  

  protected abstract int getNextKeyFileId ( );
  abstract List listKeyFiles( CardSession cardChannel );
  public abstract byte[] getPublicKey(int keyCount);
  public byte[] getSerialData(){return cardChannel.getSerial();  }
  public String getTokenName()
  { return getCardSerial ( cardChannel ); }
  
  public abstract void initToken();
  public boolean isCardPresent()
  { return cardChannel.isPresent(  ); }
  public boolean isInitialized()
  { return isInitialized; }
  protected abstract boolean checkInitialized();
  public abstract boolean isKeySelected(int keyNum);
  public abstract boolean isUserPinSet();
  /**
   * With no user PIN file the user counts as authenticated; otherwise slot PIN_FILE_NAME must hold
   * a cached password.
   */
  public boolean isUserAuthenticated (  ) 
  {
    if ( isUserPinFileExists )
      if ( cachedPasswords.get( PIN_FILE_NAME ) != null ) return true;
      else return false;
    else return true;
  }
  
  public abstract void selectKey(int keyNum, char[] keyPass);
  public abstract byte[] sign(int keyNum, byte [] data);
  /**
   * Builds its own adapter from the session instead of using apduCommands. For the chip type
   * checked first the result is whether the token is empty; for every other token it is whether
   * the card is initialized.
   */
  public boolean validateToken(  ) 
  {
    CardSession sess = cardChannel;
    CardAdapter apduCommands = CardAdapter.createAdapter ( sess );
    String chipType = apduCommands.formatIdentity ( sess.getIdentity() );
    if ( isRutokenEcpReader ( sess.getReaderName() ) 
         && "RUTOKEN_ECP".equals( chipType ) )
      if ( RutokenECP.isTokenEmpty( sess ) ) return true;
      else return false;
    else if ( CryptoModuleC.isCardInitialized ( sess ) ) return true;
    return false;
  } 

  public abstract void writeKeyInfoFile(int keyNum, byte [] data);
  
  public abstract void writeKeysInfo(byte [] mainFile, byte [] addFile, List localList);
  
  /**
   * Every failure, including the IOExceptions thrown inside, is rethrown as an IOException
   * carrying only the message.
   */
  public void createCryptoProContainer ( ) throws IOException
  {
    try
    {
      String version = getPackage(  );
      // Only package codes "003" and "201" pass this check, and the "201" branch below always
      // throws, so only "003" reaches the creation steps.
      if ( !"003".equalsIgnoreCase( version ) 
            && !"201".equalsIgnoreCase( version ) )
        throw new IOException ( "На данном типе токена нельзя создать контейнер для ключей системы БМ.doc.<p>" +
                                "Вам необходимо обратиться в банк для замены токена." );
      // 0x6A82 is named as an acceptable status so the status word can be tested here; 0x9000
      // means the selection succeeded and the container already exists.
      ApduResponse response = cardChannel.transmit( new CommandApdu("00a4040C054350435350"), 0x6A82 );
      if ( response.getStatusWord() == 0x9000 )
        throw new IOException ( "Токен уже содержит контейнеры для ключей системы БМ.doc." );
      if ( "201".equalsIgnoreCase( version ) )
      {
        response = cardChannel.transmit( new CommandApdu("00a4040C0743505F50524E54"), 0x6A82 );
        if ( response.getStatusWord() == 0x9000 )
          throw new IOException ( "Токен уже содержит контейнеры для ключей системы БМ.doc." );
        else
            throw new IOException ( "На данном типе токена нельзя создать контейнер для ключей системы БМ.doc.<p>" +
                                "Вам необходимо обратиться в банк для замены токена." );
      }
      response = cardChannel.transmit( new CommandApdu("00A40004023F00"), 0x6A82  );
      if ( response.getStatusWord() != 0x9000 )
          throw new IOException ( "На данном типе токена нельзя создать контейнер для ключей системы БМ.doc.<p>" +
                                "Вам необходимо обратиться в банк для замены токена." );
      // The response data is parsed as TLV from offset 2, skipping the outer tag and length bytes,
      // to reach the 0xa5 record and then its 0x81 record.
      byte [] main = findTlvValue( 0xa5, response.getData(), 2 );
      byte [] quotas =findTlvValue( 0x81, main, 0 );
      // The first two bytes of the 0x81 value form an unsigned big-endian count; bytes 0x40 0x01
      // give 16385, which passes the check below, while 0x40 0x00 gives 16384 and is rejected.
      int max = (((short)quotas[0] & 0xff) << 8) | ((short)quotas[1] & 0xff);
      if ( max <= 0x4000 )
          throw new IOException ( "Для создания контейнера для ключей системы БМ.doc недостаточно места." );
      
      // A fixed command sequence whose order is kept as written; each command depends on the
      // selections and verifications before it.
      cardChannel.transmit( new CommandApdu("00E000002C622A8001528101878201388302F00084054350435350860500FF00FF008A0105A50A8202C0BF8A01008D0100"));
      cardChannel.transmit( new CommandApdu("00E000002362218201118302000186077BFF7B00007BFFA50F85010086010287017B88017B890110"));
      cardChannel.transmit( new CommandApdu("00440000020001"));
      cardChannel.transmit( new CommandApdu("00240100083131313131313131"));
      cardChannel.transmit( new CommandApdu("002281A40383017B"));  
      cardChannel.transmit( new CommandApdu("00a4040C054350435350"));
      cardChannel.transmit( new CommandApdu("00E000001E621C8201138302F002860500FFFF00008A0105A5098301018401018C0101"));
      cardChannel.transmit( new CommandApdu("0022F201"));
      cardChannel.transmit( new CommandApdu("00a4040C054350435350"));
      cardChannel.transmit( new CommandApdu("00200000083131313131313131"));
      cardChannel.transmit( new CommandApdu("00a4040C054350435350"));
      cardChannel.transmit( new CommandApdu("00E000001F621D80010481012482010183020100860600FFFF00FF7B8A0103A503830100"));
      
      cardChannel.transmit( new CommandApdu("00a4000c020100"));
      // The first four serial bytes are appended in hex, via toHexString, to a fixed command
      // header.
      byte [] serial = apduCommands.readSerial(  );
      byte [] temp = new byte [4];
      System.arraycopy( serial, 0, temp, 0, 4 );
      
      cardChannel.transmit( new CommandApdu ( "00D0000004" + toHexString( temp ) ) );
      cardChannel.transmit( new CommandApdu ( "00440000" ) );
      
      cardChannel.transmit( new CommandApdu("00a4040C054350435350"));
      cardChannel.transmit( new CommandApdu("00E000001F621D80013E81015E82010183020101860600FFFF7B7BFF8A0105A503830100") );
      cardChannel.transmit( new CommandApdu("00E000001F621D80014881016882010183020102860600FFFF7B7BFF8A0105A503830100") );
      cardChannel.transmit( new CommandApdu("00E0000021621F80021C0081021C2082010183020103860600FFFF007BFF8A0105A503830100") );
      cardChannel.transmit( new CommandApdu("00E000001F621D80013E81015E82010183020104860600FFFF7B7BFF8A0105A503830100") );
      cardChannel.transmit( new CommandApdu("00E000001F621D80014881016882010183020105860600FFFF7B7BFF8A0105A503830100") );
      cardChannel.transmit( new CommandApdu("00E000001F621D80013E81015E82010183020106860600FFFF007BFF8A0105A503830100") );
      cardChannel.transmit( new CommandApdu("00E000001F621d80011081013082010183020107860600FFFF0000FF8a0105a503830100") );
      cardChannel.transmit( new CommandApdu("00E000001F621D80013E81015E82010183020111860600FFFF7B7BFF8A0105A503830100") );
      cardChannel.transmit( new CommandApdu("00E000001F621D80014881016882010183020112860600FFFF7B7BFF8A0105A503830100") );
      cardChannel.transmit( new CommandApdu("00E0000021621F80021C0081021C2082010183020113860600FFFF007BFF8A0105A503830100") );
      cardChannel.transmit( new CommandApdu("00E000001F621D80013E81015E82010183020114860600FFFF7B7BFF8A0105A503830100") );
      cardChannel.transmit( new CommandApdu("00E000001F621D80014881016882010183020115860600FFFF7B7BFF8A0105A503830100") );
      cardChannel.transmit( new CommandApdu("00E000001F621D80013E81015E82010183020116860600FFFF007BFF8A0105A503830100") );
      
      // 0x6A84 is accepted as a possible status for this last command.
      cardChannel.transmit( new CommandApdu("00DA5F520A8031C0610072F7418107"), 0x6A84);
    }
    catch ( Exception ex )
    { throw new IOException ( ex.getMessage (  ) ); }
  }
  
  public boolean setTrustSignDeviceFontSize ( byte size ) { return false; }
  
  protected abstract void writeSecondKeysInfoFile(byte [] data);

  /**
   * Replaces the vector rather than clearing it, so the list is always 128 slots long afterwards.
   */
  protected void clearCachedPasswords(  )
  {
    cachedPasswords = new Vector(  );
    for ( int i = 0; i < 128; i++ )
      cachedPasswords.add ( null );
  }
  
  /**
   * Reverses the byte order of each blockSize-byte block of src into dst. For blockSize 4, bytes 1
   * 2 3 4 5 6 7 8 become 4 3 2 1 8 7 6 5. The swapped byte is held in tmp, so src and dst may be
   * the same array at the same offset.
   */
  public static void swapByteOrder(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length, int blockSize)
      throws IllegalArgumentException {
    if (blockSize <= 1)
      throw new IllegalArgumentException("block size: " + blockSize);

    // length must be a whole number of blocks, e.g. 8 with blockSize 4.
    if ((length % blockSize) != 0)
      throw new IllegalArgumentException("(Length % BlockSize) != 0");

    int block = blockSize - 1;
    int firstIdx = srcOffset;
    int lastIdx = srcOffset + block;
    int dstFirstIdx = dstOffset;
    int dstLastIdx = dstOffset + block;
    int half = blockSize / 2;
    // After half swaps firstIdx has moved half places; adding tail (half plus the odd middle byte)
    // moves it one whole block in total. For blockSize 4: half 2, tail 2.
    int tail = half + (blockSize % 2);
    int boundary = srcOffset + length;

    // lastIdx is the last byte of the current block, so the loop stops once a block would pass
    // srcOffset + length.
    while (lastIdx < boundary) {
      for (int i = 0; i < half; i++) {
        byte tmp = src[firstIdx];
        dst[dstFirstIdx] = src[lastIdx];
        dst[dstLastIdx] = tmp;
        firstIdx++;
        dstFirstIdx++;
        lastIdx--;
        dstLastIdx--;
      }

      firstIdx += tail;
      dstFirstIdx += tail;
      lastIdx = firstIdx + block;
      dstLastIdx = dstFirstIdx + block;
    }
  }
  
  /**
   * Two upper-case hex digits per byte, e.g. {0x0A, 0xFF} gives "0AFF"; a null array gives "".
   */
  static String toHexString(byte[] value) {
    if (value == null) return "";

    StringBuffer sb = new StringBuffer(value.length << 1);
    for (int i = 0; i < value.length; i++) {
      // Masking with 0xFF prevents a negative byte from printing as a sign-extended int.
      String s = Integer.toHexString(value[i] & 0xFF);
      if (s.length() == 1) sb.append('0');
      sb.append(s);
    }
    return sb.toString().toUpperCase();
  }
  
  /**
   * Reads pairs of hex digits, so the string must have even length; "0AFF" gives {0x0A,
   * (byte)0xFF}.
   */
  static byte[] hexToBytes(String snum) {
    int len = snum.length();
    byte[] data = new byte[len / 2];

    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(snum.charAt(i), 16) << 4)
          + Character.digit(snum.charAt(i + 1), 16));
    }
    return data;
  }
  
  // walks one-byte tag / one-byte length records starting at offset
  static byte[] findTlvValue( int tag, byte[] source, int offset) {
    int length;
    do {
      // offset points at a tag byte; after the increment it points at the length byte, which is
      // why the loop adds length + 1 to reach the next tag.
      int currentTag = source[offset] & 0xff;
      offset++;
      length = source[offset] & 0xff;
      if (currentTag == tag) {
        byte[] data = new byte[length];
        offset++;
        System.arraycopy(source, offset, data, 0, length);
        return data;
      }
    } while ((offset += length + 1) != source.length);
    return new byte[0];
  }
  
  /**
   * Returns -1 when the select answers 0x6A82, 0 when the returned data holds no 0x80 byte, and
   * otherwise the size following the first 0x80 byte.
   */
  static int readFileSize( CardSession sess, byte [] fileName, boolean useGlobalWarnings )
  {
    ApduResponse response = sess.transmit( new CommandApdu( 0x00, 0xA4, 0x08, 0x04, fileName ), 
                                           useGlobalWarnings ? 0x6A82 : -1);
    if ( response.getStatusWord(  ) == 0x6A82 ) return -1;
    byte fci [] = response.getData(  );
    int i = 0;
    while ( i < fci.length && fci[i] != (byte) 0x80 ) i++;
    if ( i == fci.length ) return 0;
    // A length byte of 1 means a one-byte size; anything else is read as two big-endian bytes,
    // e.g. 80 02 01 2C gives 300.
    if ( fci[i+1] == 0x01 ) return ( fci[i+2] & 0xff );
    return (( fci[i+2] & 0xff ) << 8 ) | ( fci[i+3] & 0xff);
  }
  
  /**
   * Reads in chunks of at most 100 bytes; for size 250 it asks for 100 at 0, 100 at 100 and 50 at
   * 200.
   */
  static byte[] readBinaryFile( CardSession sess, int size )
  {
    final int read = 100;
    int offset = 0;
    ByteArrayOutputStream bos = new ByteArrayOutputStream(  );
    while ( offset < size )
    {
      // The offset is split into a high byte for P1 and a low byte for P2, so offsets above 0xFFFF
      // are cut to 16 bits.
      int upperOffset = ( offset >> 8 ) & 0xff;
      int downOffset = offset & 0xff;
      ApduResponse response;
      try
      {
        response = sess.transmit( new CommandApdu( 0x00, 0xb0, upperOffset, downOffset, 
                                                   size - offset < read ? size - offset : read) );
        bos.write ( response.getData(  ) );
      }
      catch ( IOException ex ) { throw new SmartCardException ( ex ); }
      // Advances by the full chunk size even on the final short chunk, which only ends the loop.
      offset += read;
    }
    return bos.toByteArray(  );
  }

  /**
   * Uses the same 100-byte chunking and offset split as readBinaryFile; empty content sends no
   * command.
   */
  static void writeBinaryFile( CardSession sess, byte[] content )
  {
    final int read = 100;
    for ( int i = 0; i < content.length; i += read )
    {
      byte [] temp = new byte [ content.length - i < read ? content.length - i : read ];
      System.arraycopy( content, i, temp, 0, temp.length );
      int upperOffset = ( i >> 8 ) & 0xff;
      int downOffset = i & 0xff;
      sess.transmit( new CommandApdu( 0x00, 0xd6, upperOffset, downOffset, temp ) );
    }
  }
  
  static void createFile( CardSession sess, byte[] content )
  { sess.transmit( new CommandApdu( 0x00, 0xe0, 0x00, 0x00, content ) ); }
  
  static void deleteFileById( CardSession sess, byte fileId )
  {
    // File id with a zero high byte, e.g. 0x05 gives {0x00, 0x05}.
    byte [] fileName = new byte [] { (byte) 0x00, fileId };
    deleteFile ( sess, fileName );
  }
  static void deleteFile( CardSession sess, byte [] fileName )
  { sess.transmit( new CommandApdu( 0x00, 0xe4, 0x00, 0x00, fileName ) ); }

  /**
   * name goes in P2, e.g. PIN_FILE_NAME for the user PIN.
   */
  static void verifyPin( CardSession sess, byte name, byte [] pin )
  {
    sess.transmit( new CommandApdu( 0x00, 0x20, 0x00, name, pin ) );
  }
  
  static void activateFile( CardSession sess, byte fileId )
  {
    byte [] fileName = new byte [] { (byte) 0x00, fileId };
    activate ( sess, fileName );
  }
  static void activate( CardSession sess, byte [] fileName )
  { sess.transmit( new CommandApdu( 0x00, 0x44, 0x00, 0x00, fileName ) ); }

  /**
   * Signed big-endian: the high byte is sign-extended and the low byte masked, so {0xFF, 0xFE}
   * gives -256 + 254 = -2.
   */
  static short readShort(byte [] data, int offset)
  { return (short)( ( (short)data[offset] << 8 ) + ( (short)data[offset+1] & 0xff ) ); } 

  /**
   * Writes value big-endian at offset and offset + 1, the inverse of readShort.
   */
  static void writeShort(byte [] data, short offset, short value)
  {
    data[offset] = (byte)( value >> 8 );
    data[offset+1] = (byte)( value );
  }
  
  /**
   * Encodes the characters as windows-1251; if the runtime lacks that charset the exception is
   * swallowed and null is returned.
   */
  protected byte [] charToBytes ( char [] source )
  {
    byte [] retVal = null;
    try
    {
      retVal = ( new String ( source ) ).getBytes ( "windows-1251" );
    }
    catch (UnsupportedEncodingException ex){}
    return retVal;
  }
}
