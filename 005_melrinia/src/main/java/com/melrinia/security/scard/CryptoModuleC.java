/*
 * Drives one smart card family through command APDUs inside a keystore directory with file ID D0
 * 01, which holds descriptor files, per-key info files C0 nn, a user PIN record at 127, and for
 * each key a PIN record at keyIndex - 1 beside its key file at keyIndex. The key and info
 * operations follow one bracket: take the cached user PIN from fileSlots, call readTokenContents
 * to connect, open a transaction and verify that PIN, send their commands, then call
 * clearTokenContents in a finally block. PINs reach the card only through hashPin, which keeps the
 * first 8 bytes of a hash from the engine built in the constructor. fileSlots, authRequired,
 * initialized and the three cached info values are instance state shared by all methods;
 * writeKeysInfoImpl clears the caches and parseTokenContents refills whichever are null.
 * Descriptor files are rewritten with a copy kept under an alternate ID, and the reader prefers
 * that copy when it holds usable content.
 */
package com.melrinia.security.scard;

import com.melrinia.security.core.SBox;
import com.melrinia.security.core.HashEngine;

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

/**
 * Card-specific toolkit; the channel, cardReader, chipTypeDecoder, fileSlots and the cached info
 * fields it uses are declared in MultiSoftToolkit.
 */
public class CryptoModuleC extends MultiSoftToolkit
{
    /**
     * Directory holding every file this class touches; four-byte paths are built as these two
     * bytes followed by a two-byte file or record ID.
     */
    private static final byte[] keystoreFileId = new byte[] { (byte)0xD0, 1 };
    private static final byte[] pinFileId = new byte[] { (byte)0xA0, 1 };
    private static final byte[] keyStoreFileId = new byte[] { (byte)0xA0, 2 };
    private static final byte[] keyInfoFileId = new byte[] { (byte)0xA0, 3 };
    private static final byte[] keyInfoAltFileId = new byte[] { (byte)0xA0, 4 };
    private static final char[] defaultPin = "111111".toCharArray();
    /**
     * Upper bound for key slot numbers; getKeyCount searches even slots below it and treats
     * anything above it as a full keystore.
     */
    private int maxKeyCount = 126;
    /**
     * Only content that starts with exactly these ten bytes is treated as gzip data by
     * gunzipIfCompressed.
     */
    private static final byte[] gzipHeader = new byte[] { 0x1F, (byte)0x8B, 8, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Largest data block per hashing command in digest; 300 bytes go as 127, 127 and 46.
     */
    private int chunkSize = 127;

    /**
     * The hasher must exist before any PIN is hashed, and authRequired must be known before
     * initFileSlots and the file-creating helpers, which pick their access bytes from it.
     */
    CryptoModuleC( CardSession channel )
    {
        this.channel = channel;

        chipTypeDecoder = CardAdapter.createAdapter( channel );

        // create GOST hasher
        cardReader = new HashEngine( SBox.sBox1 );
        cardReader.init( new byte[ 32 ] );

        // check user authentication
        final byte[] keystoreRetriesFileId =
                new byte[] { keystoreFileId[0], keystoreFileId[1], (byte)0, (byte) 127 };
        // A value of -1 from readRetryCounter means no user PIN record 127 exists, so the card
        // needs no user PIN yet.
        authRequired = readRetryCounter( channel, keystoreRetriesFileId, true ) != -1;

        // check token initialization
        initialized = isUserLocked();

        initFileSlots();
    }

    /**
     * Инициализация карты (создание ключевого контейнера)
     */
    @Override
    public void initToken()
    {
        // Refuses a card that already carries either descriptor file, with error code 0002 naming
        // the token.
        if( isUserLocked() )
            throw new SmartCardException( "0002", new Object[] { getTokenName() } );

        final byte[] accessMask = new byte[] { 0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x10, (byte)0x00 };
        channel.transmit( new CommandAPDU2(0x80, 0x0A, 0x00, 0x00, accessMask) );

        // authRequired is reset here, so files created below get 0 instead of 127 in their access
        // bytes.
        channel.transmit( new CommandAPDU2(0x00, 0x44, 0x00, 0x00) );
        authRequired = false;

        // create empty keystore file
        createFile( channel, new byte[] {
                0x62, 0x17,
                (byte)0x80, 0x02, 0x00, 0x00,   //  File size
                (byte)0x82, 0x01, 0x38,     //  File descriptor
                (byte)0x83, 0x02, keystoreFileId[0], keystoreFileId[1],     //  File ID
                (byte)0x86, 0x05, 0x00, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x00,     //  File access conditions
                (byte)0xA5, 0x03, (byte)0x8D, 0x01, 0x02 //  Proprietary file attributes
        } );

        // write keystore descriptor
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try
        {
            OutputStreamWriter out = new OutputStreamWriter( buf, "UTF8" );
            out.write( "<Keystore Version=\"2.013\"/>" );
            out.close();
            buf.flush();
        }
        catch( IOException e )
        {
            throw new SmartCardException( e );
        }
        // The same compressed descriptor is written to both the pinFileId and keyInfoFileId files,
        // so readKeyFile finds valid content in each.
        final byte[] fileContents = gzipCompress( buf.toByteArray() );

        createFile( channel, pinFileId, fileContents.length );
        activateFile( channel, pinFileId );
        writeFileData( channel, fileContents );

        // create key info file
        createFile( channel, keyInfoFileId, fileContents.length );
        activateFile( channel, keyInfoFileId );
        writeFileData( channel, fileContents );

        initialized = true;
    }

    /**
     * Проверка наличия файлов с информацией о ключах на карте.
     */
    @Override
    protected boolean isUserLocked()
    {
        // Each existence probe returns -1 when the file is absent, so the token counts as set up
        // once either descriptor file is present.
        final byte[] pinRetriesFileId =
                new byte[] { keystoreFileId[0], keystoreFileId[1], pinFileId[0], pinFileId[1] };
        final boolean pinFileExist = readRetryCounter( channel, pinRetriesFileId, true ) != -1;

        final byte[] keyStoreRetriesFileId =
                new byte[] { keystoreFileId[0], keystoreFileId[1], keyStoreFileId[0], keyStoreFileId[1] };
        final boolean keyStoreFileExist = readRetryCounter( channel, keyStoreRetriesFileId, true ) != -1;

        return pinFileExist || keyStoreFileExist;
    }

    static boolean isCardBlocked( CardSession channel )
    {
        // Only the first data byte of the response is read; an empty response body would fail
        // here.
        final byte extAuthRetriesCounter = channel.transmit( new CommandAPDU2(0x80, 0xFE, 5, 0) ).getData()[ 0 ];
        return extAuthRetriesCounter == 3;
    }

    /**
     * Подключение к карте и проверка пин-кода пользователя
     */
    @Override
    protected void readTokenContents( char[] userPin )
    {
        channel.connect();
        if( !channel.isInTransaction() )
            channel.beginTransaction();

        if( initialized )
            readRetryCounter( channel, keystoreFileId, false );

        // The slot for record 127 is cleared before verification and filled only after verifyPin
        // returns, so a rejected PIN leaves no cached user PIN.
        if( authRequired ) {
            fileSlots.set( 127, null );

            readRetryCounter( channel, keystoreFileId, false );

            // проверка пароля пользователя
            verifyPin( channel, (byte) 127, hashPin( userPin ) );
            fileSlots.set( 127, userPin.clone() );
        }
    }

    @Override
    public byte getKeyParamId( final String params )
    {
        // Inverse of getKeyParamName; the returned number goes into tag 0x8E of the key file built
        // in generateKeyPair, for example the CryptoPro A set gives 2.
        if( "id-GostR3410-2001-CryptoPro-B-ParamSet".equals( params ) )
            return 0x1;
        else if( "id-GostR3410-2001-CryptoPro-A-ParamSet".equals( params ) )
            return 0x2;
        else if( "id-GostR3410-2001-CryptoPro-C-ParamSet".equals( params ) )
            return 0x3;
        else if( "id-GostR3410-2001-TestParamSet".equals( params ) )
            return 0x4;
        else
            throw new IllegalArgumentException( "unknown params: " + params );
    }

    @Override
    public String getKeyParamName( final byte subType )
    {
        switch( subType )
        {
        case 1:
            return "id-GostR3410-2001-CryptoPro-B-ParamSet";
        case 2:
            return "id-GostR3410-2001-CryptoPro-A-ParamSet";
        case 3:
            return "id-GostR3410-2001-CryptoPro-C-ParamSet";
        case 4:
            return "id-GostR3410-2001-TestParamSet";
        default:
            throw new IllegalArgumentException( "unknown params" );
        }

    }

    @Override
    protected void clearTokenContents()
    {
        // Every bracketed operation calls this in its finally block, so the transaction is closed
        // even when a card command throws.
        if( channel.isInTransaction() )
            channel.endTransaction();
        channel.disconnect();
    }

    // чтение файлов с информацией о ключах
    @Override
    protected void parseTokenContents()
    {
        // Each cache is filled only when null; writeKeysInfoImpl nulls all three to force a fresh
        // read from the card.
        if( globalInfoFile == null )
            globalInfoFile = readKeyFile( pinFileId, keyStoreFileId );
        if( secondGlobalInfoFile == null )
            secondGlobalInfoFile = readKeyFile( keyInfoFileId, keyInfoAltFileId );

        if( keysLocalInfo == null )
            keysLocalInfo = getKeyFilesInfo( false );
    }

    // записываем глобальную информацию о ключах на карту
    @Override
    public void writeKeysInfo( final byte[] globalInfo, final byte[] secondGlobalInfo, final List keysLocalInfo )
    {
        try
        {
            final char[] userPin = getUserPin();
            readTokenContents( userPin );
            writeKeysInfoImpl( globalInfo, secondGlobalInfo, keysLocalInfo );
        }
        finally
        {
            clearTokenContents();
        }
    }

    /**
     * Empty global arrays skip their file; each list entry is a byte array whose first byte is the
     * key number and whose remaining bytes are the file content, the same layout readKeyFilesInfo
     * produces.
     */
    public void writeKeysInfoImpl( byte[] globalInfo, byte[] secondGlobalInfo, final List keysLocalInfo )
    {
        if( globalInfo.length > 0 )
            writeKeyFile( globalInfo, pinFileId, keyStoreFileId );

        if( secondGlobalInfo.length > 0 )
            writeTokenInfo( secondGlobalInfo );

        for( int ii = 0; ii < keysLocalInfo.size(); ii ++ )
        {
            final byte[] keyInfo = (byte[]) keysLocalInfo.get( ii );

            final byte[] fileData = new byte[ keyInfo.length - 1 ];
            System.arraycopy( keyInfo, 1, fileData, 0, fileData.length );

            // Entry {4, a, b} writes {a, b} to file C0 04; entries numbered 0 are skipped.
            if( keyInfo[ 0 ] != 0 )
                writeKeyFileOnCard( channel, new byte[] { (byte)0xC0, keyInfo[ 0 ] }, fileData );
        }

        globalInfoFile = null;
        secondGlobalInfoFile = null;
        this.keysLocalInfo = null;

        // перечитываем информацию, записанную на карту устройства
        parseTokenContents();
    }

    @Override
    public boolean isUserPinSet()
    {
        // With no user PIN on the card this is always false; otherwise it reports whether no user
        // PIN is cached in slot 127.
        if( !authRequired )
            return false;
        return getUserPin() == null;
    }

    @Override
    public boolean isKeySelected( int keyIndex )
    {
        // The PIN of key keyIndex is kept under keyIndex - 1, the index of its PIN record.
        return fileSlots.get( keyIndex - 1 ) != null;
    }

    // заталкиваем новый пин-код авторизации
    @Override
    public void changeUserPin( final char[] newPin )
    {
        try
        {
            final char[] oldPin = getUserPin();
            readTokenContents( oldPin );

            readRetryCounter( channel, keystoreFileId, false );

            // With a user PIN already present only record 127 is rewritten; otherwise the record
            // is created and verified first.
            if( authRequired )
                writePin( channel, (byte) 127, newPin );
            else
            {
                // создаем запись ключа
                createKeyRecord( channel, (byte) 127 );

                // включаем запись ключа
                activateFileById( channel, (byte) 127 );

                // записываем пин код
                writePin( channel, (byte) 127, newPin );

                // активируем ключ
                verifyPin( channel, (byte) 127, hashPin( newPin ) );

                // Setting authRequired before the rewrite makes writeKeyFileOnCard recreate every
                // info file with 127 in its access bytes, tying them to the new user PIN.
                authRequired = true;
                writeKeysInfoImpl( globalInfoFile, secondGlobalInfoFile, keysLocalInfo );
            }
        }
        finally
        {
            clearTokenContents();
        }
    }

    /**
     * Returns the number of a free even key slot, despite the name, and leaves that slot empty on
     * the card.
     */
    @Override
    protected int getKeyCount()
    {
        try
        {
            final char[] userPin = getUserPin();
            readTokenContents( userPin );

            final List chipKeys = new ArrayList();
            readRetryCounter( channel, keystoreFileId, false );

            // Directory walk: the first select uses P2 4 and every later one P2 6; status 0x6A82
            // is passed as accepted, and an empty response body ends the loop.
            int step = 4;
            do
            {
                final ResponseApdu response = channel.transmit( new CommandAPDU2( 0x00, 0xA4, 0x00, step ), 0x6A82 );

                final byte[] fcpData = response.getData();
                if( fcpData.length <= 0 )
                    break;

                final byte[] fileType = findTlvValue( 0x82, fcpData, 2 );
                // Only descriptor type 0x11, the type given to key records and key files in this
                // class, counts as a key entry; odd IDs are rounded up to even, so record 5 counts
                // as key 6.
                if( fileType.length == 1 && fileType[ 0 ] == 0x11 )
                {
                    final byte[] fileId = findTlvValue( 0x83, fcpData, 2 );
                    int keyId = (fileId[ 0 ] & 0xFF00) | fileId[ 1 ];
                    keyId = (keyId % 2) == 0 ? keyId : keyId + 1;
                    chipKeys.add( new Integer( keyId ) );
                }
                if( step == 4 )
                    step = 6;
            } while( true );
            final Integer[] list = (Integer[]) chipKeys.toArray( new Integer[ chipKeys.size() ] );
            Arrays.sort( list );

            // Lowest even number not in the sorted run from 2: keys [2, 4, 8] give 2, then 4, then
            // stop at 8 with candidate 6.
            int candidate = 2;
            for( int ii = 0; ii < list.length; ii ++ )
            {
                if( list[ ii ].intValue() > candidate )
                    break;
                if( candidate == list[ ii ].intValue() )
                    candidate += 2;
            }

            readRetryCounter( channel, keystoreFileId, false );

            final int first = candidate;
            candidate = maxKeyCount + 1;
            // Each even slot from the first gap is probed through its PIN record slot - 1; an
            // existing record skips it, otherwise the record is created, given the default PIN,
            // verified and deleted again to prove the slot usable.
            for( int slot = first; slot < maxKeyCount; slot += 2 )
            {
                try
                {
                    final byte[] keyRetriesFile = new byte[] {
                            keystoreFileId[0], keystoreFileId[1], 0, (byte)(slot - 1) };
                    final int retryCounter = readRetryCounter( channel, keyRetriesFile, true );
                    if( retryCounter >= 0 )
                        continue;

                    // создаем запись ключа
                    createKeyRecord( channel, (byte)(slot - 1) );

                    // включаем запись ключа
                    activateFileById( channel, (byte)(slot - 1) );

                    // записываем пин код
                    writePin( channel, (byte)(slot - 1), defaultPin );

                    // активируем ключ
                    verifyPin( channel, (byte)(slot - 1), hashPin( defaultPin ) );

                    // удаляем запись ключа
                    deleteFileById( channel, (byte)(slot - 1) );

                    candidate = slot;
                    break;
                }
                catch( final SmartCardException e )
                {
                    // Status 6A94 from any step moves on to the next slot; any other card error
                    // aborts the search.
                    if( "6A94".equalsIgnoreCase( e.getRawMessage() ) ) {
                        continue;
                    }
                    else
                        throw e;
                }
            }
            // No usable slot leaves candidate at maxKeyCount + 1, here 127.
            if( candidate > maxKeyCount )
                throw new IllegalStateException( "keystore filling" );

            return candidate;
        }
        finally
        {
            clearTokenContents();
        }
    }

    /**
     * Files whose first ID byte is 0xC0 are read, and each is returned with its second ID byte
     * prepended, so file C0 06 with content {a, b} becomes {6, a, b}.
     */
    @Override
    final List readKeyFilesInfo( final CardSession channel )
    {
        final List keyFiles = new ArrayList();
        readRetryCounter( this.channel, keystoreFileId, false );

        int selectMode = 4;
        channel.transmit( new CommandAPDU2( 0x00, 0xA4, 0x00, selectMode ), 0x6A82 );
        while( true )
        {
            // читаем список файлов нашего хранилища, имена которых соответствуют номерам ключей в контейнере
            final ResponseApdu response = channel.transmit( new CommandAPDU2( 0x00, 0xA4, 0x00, selectMode ), 0x6A82 );
            selectMode = 6;

            final byte[] fcpData = response.getData();
            if( fcpData.length <= 0 )
                break;

            final byte[] fileId = findTlvValue( 0x83, fcpData, 2 );
            if( fileId[ 0 ] == (byte)0xC0 )
            {
                final byte[] sizeTag = findTlvValue( 0x80, fcpData, 2 );
                int fileSize = 0;
                // Tag 0x80 holds the size big-endian: bytes 0x01, 0x2C give 300.
                for( int k = 0; k < sizeTag.length; k++ )
                    fileSize = (fileSize << 8) | (sizeTag[ k ] & 0xFF);
                final byte[] fileContents = readFileData( channel, fileSize );

                final byte[] infoFile = new byte[ fileContents.length + 1 ];
                infoFile[ 0 ] = fileId[ 1 ];
                System.arraycopy( fileContents, 0, infoFile, 1, fileContents.length );
                keyFiles.add( infoFile );
            }
        }
        return keyFiles;
    }

    /**
     * Slot 127 holds the user PIN, matching the record number the user PIN is written to.
     */
    protected char[] getUserPin()
    {
        return (char[]) fileSlots.get( 127 );
    }

    protected char[] getKeyPin( final int keyIndex )
    {
        return (char[]) fileSlots.get( keyIndex );
    }

    // создать ключевой контейнер с заданным номером и параметрами
    @Override
    public byte[] generateKeyPair( int keyIndex, String params, byte[] seed )
    {
        // Exactly 32 seed bytes are required; null or any other length is rejected before the card
        // is touched.
        if( seed == null || seed.length != 0x20 )
            throw new SmartCardException( "invalid seed: " + seed );

        try
        {
            final char[] userPin = getUserPin();
            readTokenContents( userPin );
            readRetryCounter( channel, keystoreFileId, false );

            // создаем запись ключа
            createKeyRecord( channel, (byte)(keyIndex - 1) );

            // включаем запись ключа
            activateFileById( channel, (byte)(keyIndex - 1) );

            // записываем пин код
            writePin( channel, (byte)(keyIndex - 1), defaultPin );

            // создаем файл ключа
            createFile( channel,
                        new byte[] {
                                    0x62, 0x27,
                                    (byte)0x82, 0x01, 0x11,     //  File descriptor
                                    (byte)0x83, 0x02, 0x00, (byte)keyIndex,    //  File ID
                                    (byte)0x86, 0x0A, 0x00, (byte)0xFF,     //  File access conditions
                                    (byte)(keyIndex - 1),  (byte)(keyIndex - 1),
                                    (byte)0xFF, (byte)0xFF, (byte)0xFF,
                                    (byte)(keyIndex - 1),  (byte)(keyIndex - 1), (byte)0xFF,
                                    (byte)0xA5, 0x12, //  Proprietary file attributes
                                    (byte)0x85, 0x01, 0x21, (byte)0x86, 0x01, 0x08, (byte)0x87, 0x01, (byte)keyIndex,
                                    (byte)0x88, 0x01, (byte)keyIndex, (byte)0x89, 0x01, 0x01, (byte)0x8E, 0x01,
                                    getKeyParamId( params )
                        } );

            // активируем ключ
            activateFileById( channel, (byte)keyIndex );

            // проверяем пин код ключа
            final char[] keyPin = defaultPin;
            verifyPin( channel, (byte)(keyIndex - 1), hashPin( keyPin ) );

            // генерируем ключевую пару
            final byte[] genKeyPairData = new byte[ seed.length + 4 ];
            System.arraycopy( seed, 0, genKeyPairData, 4, seed.length );
            genKeyPairData[ 0 ] = (byte)0xA6;
            genKeyPairData[ 1 ] = (byte)(seed.length + 2);
            genKeyPairData[ 2 ] = (byte)0x94;
            genKeyPairData[ 3 ] = (byte)(seed.length);

            channel.transmit(new CommandAPDU2( 0x00, 0x46, 0x02, 0x00, genKeyPairData ) );
            fileSlots.set( (byte) (keyIndex - 1), keyPin.clone() );

            // The second 0x46 command, with P1 1, returns the new public key; getPublicKey sends
            // the same command.
            final ResponseApdu response = channel.transmit(new CommandAPDU2( 0x00, 0x46, 0x01, 0x00 ) );
            return response.getData();
        }
        finally
        {
            clearTokenContents();
        }
    }

    /**
     * Only the 8-byte hash goes to the card; the plain PIN is cached in fileSlots under the same
     * index the card record uses.
     */
    private void writePin( final CardSession channel, final byte keyIndex, final char[] newPin )
    {
        final byte[] pinFileContent = hashPin( newPin );
        channel.transmit(new CommandAPDU2( 0x00, 0x24, 0x01, keyIndex, pinFileContent ) );
        fileSlots.set( keyIndex, newPin.clone() );
    }

    @Override
    public void changeKeyPass( int keyIndex, char[] newPassword )
    {
        try
        {
            final char[] userPin = getUserPin();
            readTokenContents( userPin );
            readRetryCounter( channel, keystoreFileId, false );

            // записываем новый пин код
            verifyPin( channel, (byte)(keyIndex - 1), hashPin( getKeyPin( (byte) (keyIndex - 1) ) ) );
            writePin( channel, (byte)(keyIndex - 1), newPassword );

        }
        finally
        {
            clearTokenContents();
        }
    }

    /**
     * After the PIN check the key and hash parameters are set on the card; a failed check resets
     * the card context before rethrowing.
     */
    protected void setKeyPin( final int keyIndex, final char[] keyPin )
    {
        readRetryCounter( channel, keystoreFileId, false );

        // проверяем пин код
        try
        {
            verifyPin( channel, (byte)(keyIndex - 1), hashPin( keyPin ) );
        }
        catch( final SmartCardException e )
        {
            channel.transmit(new CommandAPDU2( 0x00, 0x22, 0xF3, 0x00 ) );
            throw e;
        }

        // проверка ключа
        final byte[] keyRetryCounterFile = new byte[] {
                            keystoreFileId[0], keystoreFileId[1], (byte)0, (byte) keyIndex };
        readRetryCounter( channel, keyRetryCounterFile, false );

        channel.transmit(new CommandAPDU2( 0x00, 0x22, 0xF3, 0x00 ) );

        final byte[] contextKeyId = new byte[] { (byte)0x84, 0x01, (byte)keyIndex };
        channel.transmit(new CommandAPDU2( 0x00, 0x22, 0xC1, 0xB6, contextKeyId ) );

        final byte[] contextPublicKeyHash = new byte[] { (byte)0x80, 0x01, 0x11 };
        channel.transmit(new CommandAPDU2( 0x00, 0x22, 0xC1, 0xAA, contextPublicKeyHash ) );

        // This stores under keyIndex, while selectKey also stores under keyIndex - 1, the slot
        // that getPublicKey, sign, deleteKey and isKeySelected read.
        fileSlots.set( keyIndex, keyPin.clone() );
    }

    @Override
    public void selectKey( int keyIndex, char[] keyPin )
    {
        try
        {
            final char[] userPin = getUserPin();
            readTokenContents( userPin );

            setKeyPin( keyIndex, keyPin );

            fileSlots.set( keyIndex - 1, keyPin.clone() );
        }
        finally
        {
            clearTokenContents();
        }
    }

    /**
     * The alternate copy wins when it exists and yields non-empty content after forced
     * decompression; otherwise the main file is read, and an absent pair gives an empty array.
     */
    private byte[] readKeyFile( final byte[] fileId, final byte[] altFileId )
    {
        byte[] keyFile;
        final int altIndex =
                readRetryCounter( channel, new byte[] { keystoreFileId[0], keystoreFileId[1], altFileId[0], altFileId[1] }, true );
        if( altIndex != -1 ) {
            keyFile = gunzipIfCompressed( readFileData( channel, altIndex ), true );
            if( keyFile.length > 0 )
                return keyFile;
        }

        final int keyFileIndex =
                        readRetryCounter( channel, new byte[] { keystoreFileId[0], keystoreFileId[1], fileId[0], fileId[1] }, true );
        if( keyFileIndex != -1 ) {
            keyFile = readFileData( channel, keyFileIndex );
            keyFile = gunzipIfCompressed( keyFile, false );
            return keyFile;
        }
        return new byte[ 0 ];
    }

    // проверяем что распаковка дала что нибудь похожее на XML
    private static boolean isXmlWellFormed( final byte[] fileContent )
    {
        byte lastChar = 0;
        int level = 0;
        for( int ii = 0; ii < fileContent.length; ii ++ )
        {
            if( fileContent[ ii ] == '<' || fileContent[ ii ] == '>' || fileContent[ ii ] == '/' )
            {
                switch( fileContent[ ii ] )
                {
                case '/':
                    // Short-circuit keeps this safe at index 0: a leading '/' has lastChar 0 and
                    // returns false before fileContent[ii - 1] is read.
                    if( lastChar != '<' || (fileContent[ ii - 1 ] !=
                            '<' && ((ii + 1) == fileContent.length || fileContent[ ii + 1 ] != '>')) )
                        return false;
                    if( fileContent[ ii - 1 ] == '<' )
                        level --;
                    break;
                case '<':
                    if( lastChar != '>' && lastChar != 0 )
                        return false;
                    break;
                case '>':
                    if( lastChar == '>' )
                        return false;
                    if( lastChar == '<' )
                        level ++;
                    break;
                }
                lastChar = fileContent[ ii ];
            }
        }
        return level == 0 && lastChar == '>';
    }

    private static byte[] gunzipIfCompressed( final byte[] fileContent, final boolean forceDecompression )
    {
        // Content shorter than or not starting with the fixed header is returned raw, except under
        // forced mode, where anything not passing the XML check becomes empty.
        if( fileContent.length < gzipHeader.length )
        {
            if( forceDecompression && !isXmlWellFormed( fileContent ) )
                return new byte[ 0 ];
            return fileContent;
        }

        final byte[] fileHeader = new byte[ gzipHeader.length ];
        System.arraycopy( fileContent, 0, fileHeader, 0, fileHeader.length );

        if( !Arrays.equals( gzipHeader, fileHeader ) )
        {
            if( forceDecompression && !isXmlWellFormed( fileContent ) )
                return new byte[ 0 ];
            return fileContent;
        }

        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try
        {
            final GZIPInputStream in = new GZIPInputStream( new ByteArrayInputStream( fileContent ) );
            try
            {
                final byte[] inputBuf = new byte[ 1024 ];
                int readed;
                while( (readed = in.read( inputBuf, 0, inputBuf.length )) >= 0 )
                    buf.write( inputBuf, 0, readed );
            }
            finally
            {
                in.close();
            }
        }
        catch( final IOException e )
        {
            // In forced mode a broken stream yields an empty result rather than an exception,
            // discarding any bytes already inflated.
            if( !forceDecompression )
                throw new SmartCardException( e );

            buf.reset();
        }

        return buf.toByteArray();
    }

    @Override
    protected void writeTokenInfo( final byte[] globalInfo )
    {
        writeKeyFile( globalInfo, keyInfoFileId, keyInfoAltFileId );
    }

    @Override
    public void writeKeyInfoFile( int number, final byte[] keyInfo )
    {
        try
        {
            final char[] userPin = getUserPin();
            readTokenContents( userPin );
            writeKeyFileOnCard( channel, new byte[] { (byte)0xC0, (byte)number }, keyInfo );
            keysLocalInfo = getKeyFilesInfo( false );
        }
        finally
        {
            clearTokenContents();
        }
    }

    /**
     * Ordering keeps a copy on the card throughout: an existing alternate file is left as is,
     * otherwise the current main file is copied there first, then the main file is rewritten
     * compressed, and only then is the alternate deleted.
     */
    private void writeKeyFile( final byte[] data, final byte[] fileId, final byte[] altFileId )
    {
        boolean altFileIdExist = false;
        int fileIndex = readRetryCounter( channel, new byte[] { keystoreFileId[0], keystoreFileId[1], altFileId[0], altFileId[1] }, true );
        if( fileIndex != -1 )
            altFileIdExist = true;
        else
        {
            fileIndex = readRetryCounter( channel, new byte[] { keystoreFileId[0], keystoreFileId[1], fileId[0], fileId[1] }, true );
            if( fileIndex != -1 ) {
                byte[] existFileContents = readFileData( channel, fileIndex );
                writeKeyFileOnCard( channel, altFileId, existFileContents );
                altFileIdExist = true;
            }
        }
        writeKeyFileOnCard( channel, fileId, gzipCompress( data ) );
        if( altFileIdExist ) {
            deleteFile( channel, altFileId );
        }
    }

    private static byte[] gzipCompress( byte[] fileContents )
    {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try
        {
            final GZIPOutputStream out = new GZIPOutputStream( buf );
            try
            {
                out.write( fileContents );
            }
            finally
            {
                out.close();
            }
        }
        catch( final IOException e )
        {
            throw new SmartCardException( e );
        }
        return buf.toByteArray();
    }

    /**
     * Replaces a file whole: any existing file with this ID is deleted, then it is recreated at
     * exactly data.length bytes, activated and filled.
     */
    private void writeKeyFileOnCard( final CardSession channel, final byte[] fileId, final byte[] data )
    {
        readRetryCounter( this.channel, keystoreFileId, false );

        // удаляем предыдущий файл, если обнаружен
        final byte[] keyInfoFile = new byte[] { keystoreFileId[0], keystoreFileId[1], fileId[0], fileId[1] };
        final int keyInfoFileIndex = readRetryCounter( channel, keyInfoFile, true );
        if( keyInfoFileIndex != -1 ) {
            readRetryCounter( this.channel, keystoreFileId, false );
            // удаляем предыдущий файл
            deleteFile( channel, fileId );
        }

        // создаем (обновляем содержимое)  файла
        createFile( channel, fileId, data.length );
        activateFile( channel, fileId );
        writeFileData( channel, data );
    }

    /**
     * удаление записи ключа
     */
    @Override
    public void deleteKey( int keyIndex )
    {
        try
        {
            final char[] userPin = getUserPin();
            readTokenContents( userPin );

            // активируем ключ
            final char[] keyPin = getKeyPin( (byte)(keyIndex - 1) );
            // Fails unless the key's PIN is cached under keyIndex - 1, since that cached value is
            // what is verified before the record and key file are removed.
            verifyPin( channel, (byte)(keyIndex - 1), hashPin( keyPin ) );

            // удаляем файлы ключа
            deleteFileById( channel, (byte)(keyIndex - 1) );
            deleteFileById( channel, (byte)(keyIndex) );

            final byte[] keyInfo = new byte[] { keystoreFileId[0], keystoreFileId[1], (byte)0xC0, (byte)keyIndex };
            final int keyIndexFile = readRetryCounter( channel, keyInfo, true );
            // The info file C0 nn is optional, so it is deleted only when the probe does not
            // return -1.
            if( keyIndexFile != -1 )
            {
                readRetryCounter( channel, keystoreFileId, false );
                deleteFile( channel, new byte[]{ (byte)0xC0, (byte)keyIndex } );
            }
        }
        finally
        {
            clearTokenContents();
        }
    }

    // получаем данные публичного ключа
    @Override
    public byte[] getPublicKey( int keyIndex )
    {
        try
        {
            final char[] userPin = getUserPin();
            readTokenContents( userPin );

            // активируем ключ
            final char[] keyPin = getKeyPin( keyIndex - 1 );
            setKeyPin( keyIndex, keyPin );
            return channel.transmit( new CommandAPDU2( 0x00, 0x46, 0x01, 0x00 ) ).getData();
        }
        finally
        {
            clearTokenContents();
        }
    }

    // хэш данных
    @Override
    public byte[] digest( byte[] buff )
    {
        // The loop always runs at least once, so hash is set from the last response before the
        // byte swap.
        byte[] hash = null;

        // сбрасываем контекст на карте
        channel.transmit(new CommandAPDU2( 0x00, 0x22, 0xF3, 0x00 ) );

        // конфигурируем режим хэширования
        final byte[] hashOid = new byte[] { (byte)0x80, 0x01, 0x11, (byte)0x8B, 0x01, 0x02 };
        channel.transmit(new CommandAPDU2( 0x00, 0x22, 0xC1, 0xAA, hashOid ) );

        // Data goes in chunks of chunkSize bytes; every chunk but the last carries CLA 0x10 to
        // mark command chaining. Empty data goes as one empty last chunk.
        for( int offset = 0; offset < buff.length || offset == 0; offset += chunkSize )
        {
            // Last chunk is the remainder: with 300 bytes the offsets 0, 127 and 254 send 127, 127
            // and 46 bytes.
            final int chunk = ((buff.length - offset) < chunkSize) ? (buff.length - offset) : chunkSize;
            final byte[] chunkData = new byte[ chunk ];
            System.arraycopy( buff, offset, chunkData, 0, chunk );

            // полный блок передается с признаком продолжения цепочки
            hash = channel.transmit(new CommandAPDU2( offset + chunk < buff.length ? 0x10 : 0x00, 0x2A, 0x90, 0x80, chunkData ) ).getData();
        }

        // The card returns the hash in reverse byte order, and it is flipped in place.
        swapByteOrder( hash, 0, hash, 0, hash.length, hash.length );

        return hash;
    }

    @Override
    public byte[] digest2012( final int keyNumber, InputStream data )
    {
        // Unsupported on this card; every call fails with error code 0000.
        throw new SmartCardException( "0000" );
    }

    // записываем дайджест на карту и возвращаем подпись
    @Override
    public byte[] sign( int keyIndex, byte[] digest )
    {
        try
        {
            final char[] userPin = getUserPin();
            readTokenContents( userPin );

            // активируем ключ
            final char[] keyPin = getKeyPin( keyIndex - 1 );
            setKeyPin( keyIndex, keyPin );

            // вычисляем подпись
            final ResponseApdu response = channel.transmit(new CommandAPDU2( 0x00, 0x2A, 0x9E, 0x9A, digest ) );
            byte[] signatureValue = response.getData();

            // The context reset is sent only after a successful signature; a failed signing
            // command skips it.
            channel.transmit(new CommandAPDU2( 0x00, 0x22, 0xF3, 0x00 ) );
            return signatureValue;
        }
        finally
        {
            clearTokenContents();
        }
    }

    /**
     * Each char becomes two big-endian bytes, so "111111" feeds 12 bytes to the hash and the first
     * 8 hash bytes are kept.
     */
    private byte[] hashPin( char[] pin )
    {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for( int ii = 0; ii < pin.length; ii ++ )
        {
            final char code = pin[ ii ];
            buf.write( (byte)( code >>> 8) );
            buf.write( (byte)( code ) );
        }

        byte[] pinCode = buf.toByteArray();
        cardReader.update( pinCode, 0, pinCode.length );
        byte[] hashCode = cardReader.doFinal();

        byte[] hash = new byte[ 8 ];
        System.arraycopy( hashCode, 0, hash, 0, 8 );
        return hash;
    }

    private void createFile(final CardSession channel, final byte[] fileId, final int size)
    {
        // Access bytes name record 127, where the user PIN lives, once a user PIN exists, and 0
        // before that.
        final int mask = authRequired ? 127 : 0;
        // Size goes high byte then low, so 300 gives 0x01, 0x2C; outer length 0x13 is 19, the sum
        // of 4 + 3 + 4 + 8.
        createFile( channel, new byte[] {
               0x62, 0x13,
              (byte)0x80, 0x02, (byte)(size/256), (byte)(size%256),          //  File size
              (byte)0x82, 0x01, 0x01,       //  File descriptor
              (byte)0x83, 0x02, fileId[0], fileId[1],       //  File ID
              (byte)0x86, 0x06, (byte)mask, (byte)0xFF, (byte)mask, (byte)mask, (byte)mask, (byte)0xFF       }
        );
    }

    private void createKeyRecord( final CardSession channel, final byte keyIndex )
    {
        final int mask = authRequired ? 127 : 0;
        // Outer length 0x21 is 33 and the 0xA5 block length 0x0F is 15, the sums of the tags they
        // wrap; the record's file ID is 00 keyIndex.
        createFile( channel,
                    new byte[] {
                                0x62, 0x21,
                                (byte)0x82, 0x01, 0x11, //  File descriptor
                                (byte)0x83, 0x02, 0x00, keyIndex,       //  File ID
                                (byte)0x86, 0x07, (byte)mask, (byte) 0xFF, keyIndex,  (byte) mask, (byte) mask, keyIndex, (byte) 0xFF,
                                (byte)0xA5, 0x0F, //  Proprietary file attributes
                                (byte)0x85, 0x01, 0x00, (byte)0x86, 0x01, 0x02, (byte)0x87, 0x01, keyIndex,
                                (byte)0x88, 0x01, keyIndex, (byte)0x89, 0x01, 0x10 //  Proprietary file attributes
                    } );
    }
}
