/*
 * Implements a smart-card toolkit on top of a PKCS#11 token. Key pair generation, signing,
 * hashing, public-key reading and key deletion go through pkcs11Wrapper, while per-key passwords
 * are checked in software against hashes and retry counters kept in each key's metadata. Most
 * public operations share one bracket: login with the PIN cached in cachedPasswords slot 127 opens
 * a session, the work runs, and logout in a finally block ends the login and closes the session.
 * Key operations need a correct key password already cached under the key number, for example by
 * selectKey or generateKeyPair. PKCS#11 failures become SmartCardException status strings, and
 * digest sends raw APDUs over cardChannel instead.
 */
package com.melrinia.security.scard;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST3411Digest;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class Angara
        extends MultiSoftToolkit
{

  /**
   * Password written into the metadata of every key that generateKeyPair creates, and cached for
   * that key.
   */
  protected static final char[] DEFAULT_PASS = "111111".toCharArray();
  public static final byte MAX_KEYPASS_TRIES = 16;

  /**
   * Holds a single session at a time: login opens it, logout and digest2012 close it.
   */
  protected PKCS11Wrapper pkcs11Wrapper;

  /**
   * Set from bit 0x80000 of the token flags in checkInitialized; when true, login ignores the
   * caller's PIN and isUserPinSet reports false.
   */
  private boolean protectedAuthPath = false;
  private static final char[] protectedPin = "22223322".toCharArray();

  /**
   * Highest key number getNextKeyFileId may hand out; it stays below 127, the cachedPasswords slot
   * reserved for the user PIN.
   */
  protected int MAX_KEY_FILE_ID = 118;
  /**
   * Largest payload per APDU in digest; longer input is split and chained.
   */
  private int chunkSize = 127;

  Angara( CardSession cardChannel, PKCS11Wrapper pkcs11Wrapper )
  {
    this.cardChannel = cardChannel;
    this.pkcs11Wrapper = pkcs11Wrapper;
    apduCommands = CardAdapter.createAdapter( cardChannel );
    digestEngine = new GOST3411Digest( GOST28147CipherParams.DEFAULT_1 );
    digestEngine.init( new byte[32] );

    // Reads the token flags before the password cache is cleared, so a new instance starts with no
    // PIN and no key password cached.
    checkInitialized();
    clearCachedPasswords();

  }

  /**
   * Opens a read-write serial session (PKCS#11 flags 6) and logs in as the normal user (user type
   * 1). Errors are translated by handleLoginPKCS11Exception, which always throws.
   */
  @Override
  protected void login( char[] pin )
  {
    pkcs11Wrapper.checkInitialized();
    try
    {
      // read-write serial session
      pkcs11Wrapper.C_OpenSession( 6L, null, null );
      if ( isUserPinFileExists )
      {
        if ( protectedAuthPath )
          pin = protectedPin.clone();

        // Clearing the cached PIN before C_Login means a rejected PIN leaves nothing cached. The
        // PIN is stored only after a successful login.
        cachedPasswords.set( 127, null );
        // log in as normal user
        pkcs11Wrapper.C_Login( 1L, pin );
        cachedPasswords.set( 127, pin.clone() );
      }
    }
    catch ( PKCS11Exception e )
    {
      handleLoginPKCS11Exception( e );
    }
  }

  /**
   * Calls C_Logout only when the session state is 1 or 3, the two logged-in user states, so
   * logging out of an unauthenticated session raises no error. The session is always closed.
   */
  @Override
  protected void logout()
  {
    pkcs11Wrapper.checkSessionOpen();
    try
    {
      CK_SESSION_INFO info = pkcs11Wrapper.C_GetSessionInfo();
      // user is logged in (read-only or read-write session)
      if ( info.state == 1L || info.state == 3L )
      {
        pkcs11Wrapper.C_Logout();
      }
    }
    catch ( PKCS11Exception e )
    {
      handlePKCS11Exception( e );
    }
    finally
    {
      // Failures while closing are swallowed so they cannot replace an exception already thrown
      // from the try block.
      try
      {
        pkcs11Wrapper.C_CloseSession();
      }
      catch ( Exception e )
      {
      }
    }
  }

  /**
   * Returns false without touching the token when no wrapper exists. Otherwise the result is the
   * token-initialized bit, 0x400 of the token flags.
   */
  @Override
  protected boolean checkInitialized()
  {
    if ( pkcs11Wrapper == null )
      return false;
    pkcs11Wrapper.checkInitialized();
    try
    {
      CK_TOKEN_INFO info = pkcs11Wrapper.C_GetTokenInfo();
      isInitialized = ( info.flags & 0x400L ) != 0L;
      isUserPinFileExists = true;
      protectedAuthPath = ( info.flags & 0x80000L ) != 0L;
    }
    catch ( PKCS11Exception ex )
    {
      handlePKCS11Exception( ex );
      return false;
    }
    return isInitialized;
  }

  /**
   * The ternary binds last, so this reads (protectedAuthPath || PIN cached) ? false : true. It is
   * true only when neither holds.
   */
  @Override
  public boolean isUserPinSet()
  {
    return protectedAuthPath || getCachedPin() != null ? false : true;
  }

  @Override
  public void changeUserPin( char[] newPassword )
  {
    // change pin is not supported
    throw new SmartCardException( "9500" );
  }

  /**
   * Returns the key entries from the wrapper. A PKCS#11 failure is logged and yields the shared
   * immutable empty list.
   */
  @Override
  @SuppressWarnings( "unchecked" )
  final List listKeyObjects( CardSession cardChannel )
  {
    try
    {
      return pkcs11Wrapper.listKeyEntries();
    }
    catch ( PKCS11Exception e )
    {
      Logger.getLogger( RutokenECP2.class.getName() ).log( Level.SEVERE, null, e );
    }
    return Collections.EMPTY_LIST;
  }

  /**
   * Replaces only the data part of one key's metadata, then re-runs readKeysInfoImpl while still
   * logged in.
   */
  @Override
  public void writeKeyInfoFile( int fileId, byte[] data )
  {
    login( getCachedPin() );
    try
    {
      CardDataBuffer meta = pkcs11Wrapper.getKeyMeta( fileId );
      meta.setData( data );
      pkcs11Wrapper.writeKeyMeta( fileId, meta );
      readKeysInfoImpl();
    }
    finally
    {
      logout();
    }
  }


  /**
   * Writes every entry of newInfos through writeKeysInfoImpl within a single login.
   */
  @Override
  @SuppressWarnings( "unchecked" )
  public void writeKeysInfo( byte[] keysInfo, byte[] secondKeysInfo, List newInfos )
  {
    login( getCachedPin() );
    try
    {
      writeKeysInfoImpl( newInfos );
    }
    finally
    {
      logout();
    }
  }

  /**
   * Each entry's first byte is the key number and the remaining bytes are its new metadata data.
   * For example, {5, a, b} stores {a, b} for key 5. Entries with a leading 0 are skipped, and each
   * entry must hold at least one byte.
   */
  protected void writeKeysInfoImpl( List newInfos )
  {
    for ( int i = 0; i < newInfos.size(); i++ )
    {
      byte[] keyInfo = (byte[]) newInfos.get( i );
      byte[] saveKeyInfo = new byte[keyInfo.length - 1];
      System.arraycopy( keyInfo, 1, saveKeyInfo, 0, saveKeyInfo.length );
      if ( keyInfo[0] != 0 )
      {
        byte keyFileId = keyInfo[0];
        CardDataBuffer meta = pkcs11Wrapper.getKeyMeta( keyFileId );
        meta.setData( saveKeyInfo );
        pkcs11Wrapper.writeKeyMeta( keyFileId, meta );
      }
    }
    // Nulling the cache first is what makes readKeysInfoImpl list the key objects again.
    localKeysInfo = null;
    readKeysInfoImpl();
  }

  /**
   * Returns the smallest key number from 1 up that no public key's CKA_ID uses. Only the first 128
   * public-key objects are examined.
   */
  @Override
  protected int getNextKeyFileId()
  {
    int fileId = 1;
    login( getCachedPin() );
    try
    {
      List fileIds = new ArrayList();
      // all public key objects
      CK_ATTRIBUTE[] template =
      {
              new CK_ATTRIBUTE( 0L, 2L )
      };
      pkcs11Wrapper.C_FindObjectsInit( template );

      long[] foundObjects = pkcs11Wrapper.C_FindObjects( 128L );
      pkcs11Wrapper.C_FindObjectsFinal();

      for ( int i = 0; i < foundObjects.length; i++ )
      {
        // Objects without a CKA_ID (258) are skipped. The number is read from the first two bytes
        // of the ID.
        byte[] oid;
        // object id attribute
        if ( ( oid = pkcs11Wrapper.readByteAttribute( foundObjects[i], 258L ) ) != null )
          fileIds.add( new Integer( readShort( oid, 0 ) ) );
      }

      Integer[] fileIdsArray = (Integer[]) fileIds.toArray( new Integer[fileIds.size()] );
      Arrays.sort( fileIdsArray );

      // Walks the sorted IDs while they match the candidate. For IDs [1, 2, 4], the candidate goes
      // 1→2→3, then 4 > 3 stops the loop and 3 is returned. A duplicate such as [1, 1, 2] still
      // yields 3.
      for ( int i = 0; i < fileIdsArray.length; i++ )
      {
        if ( fileIdsArray[i] > fileId )
          break;
        if ( fileId == fileIdsArray[i] )
          fileId++;
      }
      // Thrown inside the try, so the finally still logs out.
      if ( fileId > MAX_KEY_FILE_ID )
        throw new IllegalStateException( "keystore filling" );
    }
    catch ( PKCS11Exception e )
    {
      handlePKCS11Exception( e );

    }
    finally
    {
      logout();
    }
    return fileId;
  }

  /**
   * paramId is used both as the two-byte CKA_ID written to both keys and as the key number for the
   * password and the public-key read. Only the five 2012-style names listed here are accepted.
   */
  @Override
  public byte[] generateKeyPair( int paramId, String paramName, byte[] pass )
  {
    login( getCachedPin() );
    try
    {
      // Sharing this ID between the private key (token, private, sign) and the public key (token,
      // verify) lets findKeyHandle locate either half later.
      byte[] cka_id = new byte[2];
      writeShort( cka_id, (short) 0, (short) paramId );

      CK_ATTRIBUTE paramsTemplate;
      if ( "id-tc26-gost-3410-12-512-paramSetA".equals( paramName ) )
        paramsTemplate = PKCS11Wrapper.GOST3410_2012_TC26_A;
      else if ( "id-tc26-gost-3410-12-512-paramSetB".equals( paramName ) )
        paramsTemplate = PKCS11Wrapper.GOST3410_2012_TC26_B;
      else if ( "id-GostR3410-2012-256-CryptoPro-A-ParamSet".equals( paramName ) )
        paramsTemplate = PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_A;
      else if ( "id-GostR3410-2012-256-CryptoPro-B-ParamSet".equals( paramName ) )
        paramsTemplate = PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_B;
      else if ( "id-GostR3410-2012-256-CryptoPro-C-ParamSet".equals( paramName ) )
        paramsTemplate = PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_C;
      else
        throw new IllegalArgumentException( "Unknown params: " + paramName );

      // token, private, params, id, private key class, sign
      CK_ATTRIBUTE[] privateKeyTemplate = new CK_ATTRIBUTE[]
              {
                      new CK_ATTRIBUTE( 1L, true ),
                      new CK_ATTRIBUTE( 2L, true ),
                      paramsTemplate,
                      new CK_ATTRIBUTE( 258L, cka_id ),
                      new CK_ATTRIBUTE( 0L, 3L ),
                      new CK_ATTRIBUTE( 264L, true )
              };
      // token, id, verify
      CK_ATTRIBUTE[] publicKeyTemplate = new CK_ATTRIBUTE[]
              {
                      new CK_ATTRIBUTE( 1L, true ),
                      new CK_ATTRIBUTE( 258L, cka_id ),
                      new CK_ATTRIBUTE( 266L, true )
              };

      // The 512-bit sets select the vendor mechanism, and the 256-bit sets select mechanism 4608.
      int keyLength;
      if ( "id-tc26-gost-3410-12-512-paramSetA".equals( paramName ) )
        keyLength = 512;
      else if ( "id-tc26-gost-3410-12-512-paramSetB".equals( paramName ) )
        keyLength = 512;
      else if ( "id-GostR3410-2012-256-CryptoPro-A-ParamSet".equals( paramName ) )
        keyLength = 256;
      else if ( "id-GostR3410-2012-256-CryptoPro-B-ParamSet".equals( paramName ) )
        keyLength = 256;
      else if ( "id-GostR3410-2012-256-CryptoPro-C-ParamSet".equals( paramName ) )
        keyLength = 256;
      else
        throw new IllegalArgumentException( "Unknown params: " + paramName );

      // 512-bit key pair generation (vendor mechanism) or 256-bit GOST R 34.10 key pair generation
      CK_MECHANISM mec = new CK_MECHANISM( keyLength == 512 ? 3560050693L : 4608L );
      pkcs11Wrapper.C_GenerateKeyPair( mec, publicKeyTemplate, privateKeyTemplate );

      // The new key gets the default password with a reset retry counter and is cached as
      // selected, so the public key can be returned without a further selectKey.
      setKeyPass( (byte) paramId, DEFAULT_PASS );
      cachedPasswords.set( paramId, DEFAULT_PASS.clone() );

      return getPublicKeyImpl( paramId );
    }
    catch ( PKCS11Exception e )
    {
      e.printStackTrace();
      handlePKCS11Exception( e );
    }
    finally
    {
      logout();
    }
    return null;
  }

  /**
   * The cached password is verified before anything is destroyed, so a wrong or missing password
   * removes nothing. The private key, the public key, and then any data object (a handle of -1
   * means none) are destroyed in that order.
   */
  @Override
  public void deleteKey( int keyNum )
  {
    login( getCachedPin() );
    try
    {
      char[] pass = getCachedPassword( keyNum );
      verifyPassword( keyNum, pass );

      long privHandle = pkcs11Wrapper.findKeyHandle( keyNum, true );
      pkcs11Wrapper.C_DestroyObject( privHandle );
      long publHandle = pkcs11Wrapper.findKeyHandle( keyNum, false );
      pkcs11Wrapper.C_DestroyObject( publHandle );

      long dataObjHandle = pkcs11Wrapper.findObjectHandle( keyNum );
      if ( dataObjHandle != -1 )
        pkcs11Wrapper.C_DestroyObject( dataObjHandle );
    }
    catch ( PKCS11Exception e )
    {
      handlePKCS11Exception( e );
    }
    finally
    {
      logout();
    }
  }

  /**
   * The 2001 and 2012 names of each CryptoPro set share one ID. A round trip through
   * getKeyParamName returns the 2012 name: "id-GostR3410-2001-CryptoPro-B-ParamSet" → 0x30 →
   * "id-GostR3410-2012-256-CryptoPro-B-ParamSet".
   */
  @Override
  public byte getKeyParamId( String paramName )
  {
    if ( "id-tc26-gost-3410-12-512-paramSetA".equals( paramName ) )
      return (byte) 0x50;
    if ( "id-tc26-gost-3410-12-512-paramSetB".equals( paramName ) )
      return (byte) 0x60;
    if ( "id-GostR3410-2012-256-CryptoPro-A-ParamSet".equals( paramName ) ||
            "id-GostR3410-2001-CryptoPro-A-ParamSet".equals( paramName ) )
      return (byte) 0x20;
    if ( "id-GostR3410-2012-256-CryptoPro-B-ParamSet".equals( paramName ) ||
            "id-GostR3410-2001-CryptoPro-B-ParamSet".equals( paramName ) )
      return (byte) 0x30;
    if ( "id-GostR3410-2012-256-CryptoPro-C-ParamSet".equals( paramName ) ||
            "id-GostR3410-2001-CryptoPro-C-ParamSet".equals( paramName ) )
      return (byte) 0x40;

    throw new IllegalArgumentException( "Unknown params: " + paramName );
  }

  @Override
  public String getKeyParamName( byte paramId )
  {
    switch ( paramId )
    {
      case (byte) 0x50:
        return "id-tc26-gost-3410-12-512-paramSetA";
      case (byte) 0x60:
        return "id-tc26-gost-3410-12-512-paramSetB";
      case (byte) 0x20:
        return "id-GostR3410-2012-256-CryptoPro-A-ParamSet";
      case (byte) 0x30:
        return "id-GostR3410-2012-256-CryptoPro-B-ParamSet";
      case (byte) 0x40:
        return "id-GostR3410-2012-256-CryptoPro-C-ParamSet";
      default:
        throw new IllegalArgumentException( "Unknown params: " + paramId );
    }
  }

  /**
   * Hashes the whole stream on the token in 8192-byte reads. 512 selects the 512-bit mechanism,
   * and any other value selects the 256-bit one.
   */
  @Override
  public byte[] digest2012( int hashLenBitOrdinal, InputStream dataSource )
  {
    // The output length comes from the bit count: 512 gives 64 bytes and 256 gives 32.
    byte[] digestValue = new byte[hashLenBitOrdinal / 8];

    pkcs11Wrapper.checkInitialized();
    try
    {
      // Reuses an open session when there is one, but the finally block closes the session in both
      // cases.
      if ( pkcs11Wrapper.sessionId == -1 )
      {
        pkcs11Wrapper.C_OpenSession( 6L, null, null );
      }
      // GOST R 34.11-2012 512-bit or 256-bit digest (vendor mechanisms)
      pkcs11Wrapper.C_DigestInit( new CK_MECHANISM( hashLenBitOrdinal == 512 ? 3560050707L : 3560050706L ) );

      byte[] data = new byte[8192];
      int len;

      while ( ( len = dataSource.read( data ) ) >= 0 )
      {
        pkcs11Wrapper.C_DigestUpdate( 0, data, 0, len );
      }

      pkcs11Wrapper.C_DigestFinal( digestValue, 0, digestValue.length );
      // The finished digest is reordered in place by swapByteOrder over its full length before it
      // is returned.
      swapByteOrder( digestValue, 0, digestValue, 0, digestValue.length, digestValue.length );
    }
    catch ( Exception ex )
    {
      handlePKCS11Exception( ex );
    }
    finally
    {
      try
      {
        pkcs11Wrapper.C_CloseSession();
      }
      catch ( Exception ignored )
      {
      }
    }


    return digestValue;
  }

  /**
   * Requires a correct cached password for keyNum, which setKey re-verifies, counting a retry on
   * mismatch. The hash length and mechanism come from the public key's GOST R 34.10 params
   * attribute (592).
   */
  @Override
  public byte[] sign( int keyNum, byte[] hash )
  {
    byte[] sign = null;
    login( getCachedPin() );
    try
    {
      // Cached passwords are looked up with keyNum here, the slot setKey stores them under.
      char[] pass = getCachedPassword( keyNum );
      setKey( keyNum, pass );

      try
      {
        // GOST R 34.10 params attribute of the public key
        byte[] paramsOid = pkcs11Wrapper.readByteAttribute(
                pkcs11Wrapper.findKeyHandle( keyNum, false ),
                592L );
        int hashLength;
        if ( Arrays.equals( paramsOid, PKCS11Wrapper.GOST3410_2012_TC26_A.getByteArray() ) ||
                Arrays.equals( paramsOid, PKCS11Wrapper.GOST3410_2012_TC26_B.getByteArray() ) )
        {
          hashLength = 512;
        }
        else if ( Arrays.equals( paramsOid, PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_A.getByteArray() ) ||
                Arrays.equals( paramsOid, PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_B.getByteArray() ) ||
                Arrays.equals( paramsOid, PKCS11Wrapper.GOST3410_2001_CRYPTOPRO_C.getByteArray() ) )
        {
          hashLength = 256;
        }
        else
        {
          throw new SmartCardException( "6A91" );
        }
        // 512-bit signature (vendor mechanism) or 256-bit GOST R 34.10 signature
        pkcs11Wrapper.C_SignInit( new CK_MECHANISM( hashLength == 512 ? 3560050694L : 4609L ), keyNum );
        // The signature is reordered in place by three swapByteOrder calls: one over the whole
        // array and then one over each half. If swapByteOrder reverses its range, the net effect
        // is exchanging the two halves while keeping each half's byte order.
        sign = pkcs11Wrapper.C_Sign( hash );

        swapByteOrder( sign, 0, sign, 0, sign.length, sign.length );
        swapByteOrder( sign, 0, sign, 0, sign.length / 2, sign.length / 2 );
        swapByteOrder( sign, sign.length / 2, sign, sign.length / 2, sign.length / 2, sign.length / 2 );
      }
      catch ( PKCS11Exception e )
      {
        handlePKCS11Exception( e );
      }
    }
    finally
    {
      logout();
    }
    return sign;
  }

  /**
   * Re-verifies and re-caches the cached password before reading, so an unselected or blocked key
   * throws here.
   */
  @Override
  public byte[] getPublicKey( int keyNum )
  {
    login( getCachedPin() );
    try
    {
      char[] pass = getCachedPassword( keyNum );
      setKey( keyNum, pass );
      return getPublicKeyImpl( keyNum );
    }
    finally
    {
      logout();
    }
  }

  /**
   * The key comes from the data object stored under keyNum, and each half is passed separately
   * through swapByteOrder.
   */
  protected byte[] getPublicKeyImpl( int keyNum )
  {
    byte[] key;
    {
      key = pkcs11Wrapper.readDataObject( keyNum );
      int offset = key.length / 2;
      swapByteOrder( key, 0, key, 0, offset, offset );
      swapByteOrder( key, offset, key, offset, offset, offset );
    }
    return key;
  }

  /**
   * CKR_ARGUMENTS_BAD is reported as "00A2". Every other error, including an incorrect PIN,
   * continues to handlePKCS11Exception, which always throws.
   */
  protected void handleLoginPKCS11Exception( Exception e )
  {
    if ( "CKR_PIN_INCORRECT".equals( e.getMessage() ) )
    {
      cardChannel.transmit( new CommandApdu( (byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x05 ) );
    }
    else if ( "CKR_ARGUMENTS_BAD".equals( e.getMessage() ) )
    {
      throw new SmartCardException( "00A2" );
    }
    handlePKCS11Exception( e );
  }

  /**
   * Always throws. Messages found in pkcs11CodeMap become the mapped status string, and others are
   * passed through unchanged.
   */
  protected void handlePKCS11Exception( Exception e )
  {
    // check pin
    if ( "CKR_PIN_INCORRECT".equals( e.getMessage() ) )
    {
      // After a wrong PIN, an extra command with class 00, INS 20 and P1/P2 00/05 is sent to the
      // card, and its response is not inspected here.
      cardChannel.transmit( new CommandApdu( (byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x05 ) );
    }

    if ( PKCS11Wrapper.pkcs11CodeMap.containsKey( e.getMessage() ) )
      throw new SmartCardException( PKCS11Wrapper.pkcs11CodeMap.getProperty( e.getMessage() ) );
    throw new SmartCardException( e.getMessage() );
  }


  /**
   * Returns the slot whose token serial, trimmed and stripped of everything up to the first '-',
   * equals slotId ignoring case. "AB-1234" compares as "1234", and a serial without '-' is
   * compared whole. Only slots with a token present are searched, and errors or no match give -1.
   */
  static long findSlotBySerial( PKCS11Wrapper p11Wrapper, String slotId )
  {
    if ( p11Wrapper.engine == null )
      return -1;
    try
    {
      long[] slotList = p11Wrapper.C_GetSlotList( true );
      if ( slotList.length == 0 )
        return -1;
      for ( int j = 0; j < slotList.length; j++ )
      {
        char[] serialBytes = p11Wrapper.C_GetTokenInfo( slotList[j] ).serialNumber;
        String serial = new String( serialBytes ).trim();
        serial = serial.substring( serial.indexOf( "-" ) + 1 );
        if ( slotId.equalsIgnoreCase( serial ) )
          return slotList[j];
      }
    }
    catch ( Exception ex )
    {
      ex.printStackTrace();
    }
    return -1;
  }

  /**
   * The old cached password must verify before the new one is written, and the new one replaces it
   * in the cache.
   */
  @Override
  public void changeKeyPass( int keyNum, char[] pass )
  {
    login( getCachedPin() );
    try
    {
      char[] oldPass = getCachedPassword( keyNum );
      verifyPassword( keyNum, oldPass );
      setKeyPass( (byte) keyNum, pass );
    }
    finally
    {
      logout();
    }
  }


  /**
   * Caches a copy only after verification succeeds, so a rejected password never becomes the
   * selected one.
   */
  protected void setKey( int keyNum, char[] pass )
  {
    verifyPassword( keyNum, pass );
    cachedPasswords.set( keyNum, pass.clone() );
  }

  @Override
  public void selectKey( int keyNum, char[] pass )
  {
    login( getCachedPin() );
    try
    {
      setKey( keyNum, pass );
    }
    finally
    {
      logout();
    }
  }

  /**
   * Stores the UTF-8 hash of the new password, calls resetState and zeroes the failure counter, so
   * a blocked key becomes usable again.
   */
  protected void setKeyPass( byte keyNum, char[] pass )
  {
    CardDataBuffer meta = pkcs11Wrapper.getKeyMeta( keyNum );
    meta.setHash( hashPassword( pass, "UTF-8" ) );
    meta.resetState();
    meta.setCounter( 0 );
    pkcs11Wrapper.writeKeyMeta( keyNum, meta );
    cachedPasswords.set( keyNum, pass.clone() );
  }

  /**
   * The metadata state acts as the attempt limit and the counter as failures so far. A null
   * password, missing metadata, or counter ≥ state all throw before any hash comparison.
   */
  protected void verifyPassword( int keyNum, char[] pass )
  {
    if ( pass != null )
    {
      CardDataBuffer meta = pkcs11Wrapper.loadKeyMeta( keyNum );
      if ( meta != null )
      {
        if ( meta.getState() > meta.getCounter() )
        {
          if ( Arrays.equals( hashPassword( pass, "UTF-8" ), meta.getHash() ) )
          {
            meta.setCounter( 0 );
            pkcs11Wrapper.writeKeyMeta( keyNum, meta );
          }
          else
          {
            boolean retry = false;
            // Migration path: a password with non-ASCII characters whose windows-1251 hash matches
            // is accepted and rewritten under its UTF-8 hash.
            if ( !Charset.forName( "US-ASCII" ).newEncoder().canEncode( new String( pass ) ) &&
                    Arrays.equals( hashPassword( pass, "windows-1251" ), meta.getHash() ) )
            {
              setKeyPass( (byte) keyNum, pass );
              retry = true;
            }
            if ( !retry )
            {
              // The failure is written to the token before throwing, so it persists across
              // sessions.
              meta.setCounter( meta.getCounter() + 1 );
              pkcs11Wrapper.writeKeyMeta( keyNum, meta );
              // Remaining tries. For state 10 and counter 7, a failure raises the counter to 8 and
              // throws "63C2". When nothing is left, "6983" is thrown. Sixteen remaining tries
              // give "63C10".
              byte sw2 = (byte) ( meta.getState() - meta.getCounter() );
              throw new SmartCardException(
                      sw2 <= 0 ? "6983" : ( "63C" + java.lang.Integer.toHexString( sw2 ).toUpperCase() ) );
            }
          }
        }
        else
          throw new SmartCardException( "6983" );
      }
      else
        throw new SmartCardException( "6982" );
    }
    else
      throw new SmartCardException(
              String.format( "Ключ с идентификатором %#x не выбран", keyNum ) );
  }

  /**
   * Slot 127 of cachedPasswords holds the user PIN, and key passwords use their key numbers as
   * slots.
   */
  protected char[] getCachedPin()
  {
    return cachedPasswords.get( 127 );
  }

  protected char[] getCachedPassword( int keyNum )
  {
    return cachedPasswords.get( keyNum );
  }


  @Override
  protected void writeSecondKeysInfoFile( byte[] data )
  {
    //stub
  }

  @Override
  public void initToken()
  {
    //stub
  }

  /**
   * Reflects only the cache. The password is not checked against the token here.
   */
  @Override
  public boolean isKeySelected( int keyNum )
  {
    if ( cachedPasswords.get( keyNum ) == null )
    {
      return false;
    }
    return true;
  }

  /**
   * Encodes the password in the given charset and runs it through the shared digestEngine set up
   * in the constructor.
   */
  private byte[] hashPassword( char[] password, String encoding )
  {
    byte[] encPass = encodePassword( password, encoding );
    digestEngine.update( encPass, 0, encPass.length );
    byte[] digest = digestEngine.doFinal();
    return digest;
  }

  private static byte[] encodePassword( char[] password, String encoding )
  {
    byte[] pass = null;
    try
    {
      pass = new String( password ).getBytes( encoding );
    }
    catch ( UnsupportedEncodingException e )
    {
    }

    return pass;
  }

  /**
   * Hashes on the card through raw APDUs: two setup commands, whose responses are not checked, and
   * then the data in chunks of at most chunkSize bytes. Input must be non-empty, because only the
   * last response supplies the hash.
   */
  @Override
  public byte[] digest( byte[] to_hash )
  {
    CardDataAdapter data;
    byte[] hash = null;
    CommandApdu apdu = new CommandApdu( 0x00, 0x22, 0xF3, 0x00 );
    cardChannel.transmit( apdu );
    byte[] rData = {
            (byte) 0x80, (byte) 0x01, (byte) 0x11, (byte) 0x8b,
            (byte) 0x01, (byte) 0x00
    };
    CommandApdu rcmd = new CommandApdu( 0x00, 0x22, 0xC1, 0xAA,
            rData );
    cardChannel.transmit( rcmd );

    // For 300 bytes the chunks are 127, 127 and 46. The first two carry class 0x10 and the last
    // carries 0x00.
    for ( int i = 0; i < to_hash.length; i = i + chunkSize )
    {
      int data_length = ( to_hash.length - i < chunkSize ) ? to_hash.length - i :
              chunkSize;
      byte[] data_to_send = new byte[data_length];
      System.arraycopy( to_hash, i, data_to_send, 0, data_length );
      // the last chunk is sent without the chaining flag
      rcmd = new CommandApdu( i + data_length < to_hash.length ? 0x10 : 0x00, 0x2A,
              0x90, 0x80, data_to_send );
      data = cardChannel.transmit( rcmd );
      hash = data.getData();
    }
    // The hash is reordered in place by swapByteOrder over its full length before it is returned.
    swapByteOrder( hash, 0, hash, 0, hash.length, hash.length );
    return hash;
  }

  /**
   * Resets both global info arrays to the same fixed XML element. The key objects are listed only
   * when localKeysInfo is null, so callers must null it to force a fresh listing.
   */
  @Override
  @SuppressWarnings( "unchecked" )
  protected void readKeysInfoImpl()
  {
    try
    {
      globalKeysInfo = "<Keystore Version=\"2.013\"/>".getBytes( "UTF-8" );
      globalSecondKeysInfo = globalKeysInfo;
    }
    catch ( UnsupportedEncodingException e )
    {
    }
    if ( localKeysInfo == null )
    {
      localKeysInfo = listKeyObjects( cardChannel );
    }
  }
}
