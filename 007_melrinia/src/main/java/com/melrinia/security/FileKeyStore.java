/*
 * Reads a password-protected key container from a URL or stream and recognises its layout (version
 * 11, 201, 206, 2013 or 2019) from the first eight bytes. It decrypts the body as that layout
 * requires, then parses it either as fixed text lines or as an XML tree whose elements become
 * entries in keyEntries under their alias. Each entry's private key stays encrypted until
 * recoverKey decrypts it with a key hashed from the key id and password; storeKey does the
 * reverse. saveStream writes every entry back as XML, either behind a 2013 header with a
 * whole-body cipher or through KeystoreIo when the loaded version is 2019. The version field set
 * by loadStream decides both how recoverKey decrypts legacy keys and which layout saveStream
 * writes.
 */
package com.melrinia.security;

import com.melrinia.ui.ParamCodec;
import com.melrinia.util.XmlElement;
import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.GostCipherMode;
import com.melrinia.security.gost.RandomSource;
import com.melrinia.security.gost.GostKeyFactory;
import com.melrinia.security.gost.GostHash;
import com.melrinia.security.gost.Gost2001ParamSet;
import com.melrinia.security.gost.GostKeyInfo;
import com.melrinia.security.gost.GostPrivateKey2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Enumeration;

/**
 * Простой ключевой носитель.
 * Хранит ключи установленных форматов: 2019, 2013, 206, 201, 11 
 */
public final class FileKeyStore extends AbstractKeyStore
{
    // инициализационный вектор, фиксированный для всех версий формата
    private static final byte[] DEFAULT_IV = 
        {90, 90, 90, 90, 90, 90, 90, 90};

    /**
     * Only records the URL, which later sets ksURL on entries and is opened by isLoaded; no bytes
     * are read here and keyEntries is left as it is.
     */
    @Override
    public void load( URL url )
        throws IOException
    {
        storeUrl = url;
    }

    @Override
    public void loadProtected( URL url, char[] pass )
        throws IOException, ParseException
    {
        storeUrl = url;
        // The stream is closed in the finally block, so it is released even when loadStream throws
        // ParseException on a bad container.
        InputStream stream = url.openConnection().getInputStream();
        try
        {
            loadStream( stream, pass );
        }
        finally
        {
            stream.close();
        }
    }

    /**
     * Чтение из входного потока с паролем.
     * 
     * @param in поток чтения 
     * @param pass пароль
     */
    public void loadStream( InputStream in, char[] pass )
        throws IOException, ParseException
    {
        // A null stream returns early, leaving keyEntries and version unchanged.
        if( in == null )
            return;

        // поток с возможностью вернуть до 108 байт заголовка
        PushbackInputStream pin = new PushbackInputStream(in, 108);

        // читаем заголовок файла
        byte[] header = new byte[8];
        // Loops because read may return fewer bytes than asked; at end of stream it stops, and the
        // unfilled header bytes stay zero, so a short input matches none of the fixed signatures
        // and falls through to the 2019 check.
        for( int j, offs = 0; offs < 8; offs += j )
        {
            j = pin.read(header, offs, 8-offs);
            if( j < 0 ) 
                break;
        }
        int version;
        if( header[0] == 49 && header[1] == 49 &&
            (header[2] == 13 || header[2] == 10) && 
            (header[3] == 10 || Character.isDigit((char)header[3])) && 
            Character.isDigit((char)header[4]) && 
            Character.isDigit((char)header[5]) && 
            Character.isDigit((char)header[6]) && 
            Character.isDigit((char)header[7]))
        {   // формат 11
            version = 11;
            // The header is pushed back because the version-11 body is plain text that starts at
            // byte 0, and readLegacy must see its first line.
            pin.unread(header);
        }
        else if( header[0]==105 && header[1]==124 && header[2]==11 &&
                 (header[3]&0xFF)==136 && (header[4]&0xFF)==211 && 
                 header[5]==45 && header[6]==100 && (header[7]&0xFF)==154 ) 
        {   // формат 201
            version = 201;
            // Pushed back as well, since for 201 the OFB cipher below runs over the whole stream
            // from byte 0, header included.
            pin.unread(header);
        }
        else if( header[0]==105 && header[1]==66 && header[2]==75 && 
            header[3]==83 && header[4]==2 && header[5]==0 && 
            header[6]==6 && header[7]==0 ) 
        {   // формат 206
            // For 206 and 2013 the header is not pushed back, so the body that is read and
            // decrypted below starts right after these eight bytes.
            version = 206;
        }
        else if( header[0]==105 && header[1]==66 && header[2]==75 && 
            header[3]==83 && header[4]==2 && header[5]==0 && 
            header[6]==19 && header[7]==0 ) 
        {   // формат 2013
            version = 2013;
        }
        else
        {	// новый формат
            // Reads up to 108 bytes in total, starting with the 8 already read, so KeystoreIo can
            // check them against the password before any parsing.
            byte[] keything = new byte[108];
            System.arraycopy(header, 0, keything, 0, 8);
            for( int j, offs = 8; offs < keything.length; offs += j )
            {
                j = pin.read(keything, offs, keything.length - offs);
                if( j < 0 ) break;
            }
            // проверяем на корректность ключевого носителя
            if( !KeystoreIo.isValidKeystore(keything, pass) )
                throw new ParseException("Not keystore.", 0);
            version = 2019;
            // The PushbackInputStream was sized to 108 bytes so that this whole array fits;
            // pushing back more would throw IOException. After the push-back, decryptBody receives
            // the file from its first byte.
            pin.unread(keything);
        }
        
        // читаем ключевой носитель целиком
        byte[] readbuf = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		
        // Copies the rest of the stream into memory; for 206 and 2013 this starts after the
        // header, for the other versions at byte 0.
        for( int cnt; (cnt = pin.read(readbuf)) >= 0; )
            bos.write(readbuf, 0, cnt);
		
        // дешифруем зашифрованную часть носителя 
        byte[] keysbuf = bos.toByteArray();
		
        if( version == 2019 )
        {
            keysbuf = KeystoreIo.decryptBody(keysbuf, pass);
        }
        else if( version == 201 )
        {
            // The key id is null, so the body key depends only on the password (see deriveKey).
            byte[] key = deriveKeyForVersion(version, null, pass);
                
            OfbStreamCipher ofbCipher = new OfbStreamCipher( GOST28147CipherParams.DEFAULT_1 );
            ofbCipher.initWithIndex( 0, key, DEFAULT_IV );
            // Decrypts in place over the same array, so keysbuf holds plain text afterwards.
            ofbCipher.processInto( keysbuf, 0, keysbuf, 0, keysbuf.length );
        }
        else if( version != 11 && version != 2019 )
        {
            // Of the versions set above, only 206 and 2013 reach this branch, and both satisfy
            // version >= 206, so they are decrypted with newCipherOFB.
            byte[] key = deriveKeyForVersion(version, null, pass);
            GostCipherMode cipher = 
                (version >= 206)? 
                    newCipherOFB(key):
                    newCipherOFB18(key);
            cipher.transform(keysbuf, 0, keysbuf, 0, keysbuf.length);
        }
        // else version==11 version==2019 - ничего не делаем
		
        // читаем записи из зашифрованной части в режиме строк
        BufferedReader reader = null;
        // Versions 11 and 201 are decoded with the platform charset; 206, 2013 and 2019 use UTF-8,
        // which matches the charset saveStream writes.
        if( version < 206 ) // в старом формате используется стандартная кодировка платформы
            reader = new BufferedReader( new InputStreamReader(
                    new ByteArrayInputStream(keysbuf)));
        else // в новом формате используем кодировку UTF-8
            reader = new BufferedReader( new InputStreamReader(
                    new ByteArrayInputStream(keysbuf), "UTF8"));
		
        // Version 11 holds a single key in fixed lines; every other version holds an XML tree of
        // entries.
        if( version == 11 ) // старый формат
            readLegacy( reader );
        else
            readEntries( reader, pass );
		
        // Set only after parsing succeeds, so a ParseException or IOException keeps the earlier
        // version.
        this.version = version;
    }


    @Override
    public void unlockKey( String alias, char[] pass )
    {
        // Re-protects a key that is already held in decrypted form by storing it again under the
        // given password. In the shown code only storeKey and recoverKey attach that key object;
        // without it, an IllegalStateException is thrown.
        AbstractKeyParams akp = findEntry(alias);
            // проверить наличие защищённого ключа
        if( akp.getKeyProtection() != null )
            storeKey( akp.getKeyInfo(), akp.getKeyProtection(), pass );
        else
            throw new IllegalStateException("key not selected");
    }

    @Override
    public void storeKey( KeyInfo kInfo, GostKeyBase gKey,
        char[] pass )
    {
        // The key id and alias are required because the id becomes part of the encryption key and
        // the alias is the map key.
        if( kInfo == null )
            throw new NullPointerException("key info");
        if( kInfo.system_name == null )
            throw new NullPointerException("system name");
        if( kInfo.key_id == null )
            throw new NullPointerException("key id");
        if( kInfo.key_alias == null )
            throw new NullPointerException("key alias");
        if( kInfo.crypto_type == null )
            throw new NullPointerException("crypto type");

        kInfo = kInfo.copy();
        // формируем ключ шифрования
        byte[] key = deriveKeyForVersion(2013, kInfo.key_id, pass);
        // шифруем объект
        GostCipherMode cipher = newCipherOFB(key);
        byte[] enc = gKey.getKeyBytes();

        // For GostPrivateKey2 the container built from the password is encrypted instead of the
        // raw key bytes; recoverKey reverses this by passing pass to the GostPrivateKey2
        // constructor for type "crc2".
        if( gKey instanceof GostPrivateKey2 )
            enc = ((GostPrivateKey2) gKey).makeKeyContainer( pass );

        // OFB is its own inverse, so recoverKey applies the same transform to decrypt.
        enc = cipher.transform(enc);
        CryptoSettings crSet = null;
        // A GostKeyInfo brings its own context for the crypto settings; any other key gets
        // settings built from the crypto_type name.
        if( gKey instanceof GostKeyInfo )
        {
            GostKeyInfo tmpKey = (GostKeyInfo) gKey;
            crSet = new CryptoSettings( tmpKey.getContext() );
        }
        else
            crSet = new CryptoSettings( kInfo.crypto_type );

        AbstractKeyParams oldkey =
            new AbstractKeyParams( kInfo, crSet, enc, gKey.getParamSpec() );
        // The entry keeps the live key object, which is what unlockKey later checks for.
        oldkey.setKeyProtection( gKey );
        keyEntries.put( kInfo.key_alias, oldkey );
    }

    @Override
    public boolean supportsAlias( String alias )
    {
        return findEntry( alias ) != null;
    }

    @Override
    public GostKeyBase recoverKey( String alias, char[] pass )
    {
        AbstractKeyParams akp = findEntry(alias);
        KeyInfo kInfo = akp.getKeyInfo();
        byte[] keybuf = akp.getEncodedKey();
        int kVersion = akp.getVersion();
        // расшифровка закрытого ключа
        GostCipherMode cipher = null;
        // Legacy keys, meaning a store loaded as version 11 or a 201 entry with legacy parameters,
        // use a key hashed with the Digest18 engine and a GostEngine in mode 1. Other 201 entries
        // use a stream cipher that is applied at once, leaving cipher null. Entries of version 206
        // and up use the OFB cipher. Any other pairing throws; for example, entry version 150 in a
        // 2013 store gives the message "2013.150".
        if( version == 11 || 
            kVersion == 201 && akp.getAlgParams().isLegacy() )
        {   
            // старый формат или старый ключ в новом формате
            byte[] key = deriveDigest18Key(kInfo.key_id, pass);
            cipher = new GostEngine(this);
            cipher.init(1, key, DEFAULT_IV);
        }
        else if( kVersion == 201 )
        {
            byte[] key = deriveKeyForVersion(kVersion, kInfo.key_id, pass);
            
            OfbStreamCipher ofbCipher = new OfbStreamCipher( GOST28147CipherParams.DEFAULT_1 );
            ofbCipher.initWithIndex( 0, key, DEFAULT_IV );
            keybuf = ofbCipher.process(keybuf);
        }
        else if( kVersion >= 206 )
        {
            // новый формат
            byte[] key = deriveKeyForVersion(kVersion, kInfo.key_id, pass);

            cipher = newCipherOFB(key);
        }
        else
            throw new RuntimeException(version + "." + kVersion);
           
        // Null only after the 201 stream-cipher branch, which has already decrypted keybuf.
        if( cipher != null )
        {
            keybuf = cipher.transform(keybuf);
        }

        GostKeyBase gostKey;
        AlgParamSpec params = akp.getAlgParams();
        CryptoSettings crypto = akp.getCryptoAlgorithm();
        String type = crypto.getType();
        
        // The type decides the key class. A prefix "ccom" (case-sensitive) gives GostKeyInfo with
        // the settings' key material, "crc2" (any case) gives GostPrivateKey2, which needs the
        // password again, and anything else goes to GostKeyFactory.
        if( type.startsWith("ccom") )
            gostKey = new GostKeyInfo(params, keybuf, 
                crypto.getKeyMaterial());
        else if( "crc2".equalsIgnoreCase(type) )
            gostKey = new GostPrivateKey2(params, keybuf, pass);
        else
            gostKey = GostKeyFactory.createPrivateKey(params, keybuf);

        // Caches the decrypted key on the entry, so unlockKey can re-protect it afterwards.
        akp.setKeyProtection(gostKey);
            
        return gostKey;
    }

    @Override
    public void save()
    {
        // Always throws; writing is done through loadFromUrl or saveStream.
        throw new IllegalArgumentException("create cryptopro container not supported");
    }

    /**
     * Despite the name, this writes: the store goes to the local file path of the URL, and
     * FileOutputStream creates or truncates that file.
     */
    @Override
    public void loadFromUrl( URL url, char[] pass ) throws IOException
    {
        storeUrl = url;
        OutputStream out = 
            new FileOutputStream(url.getFile());
        try
        {
            saveStream( out, pass );
        }
        finally
        {
            if( out != null )
                out.close();
        }
    }

    /**
     * Запись в выходной поток.
     * 
     * @param pass пароль
     */
    public void saveStream( OutputStream out, char[] pass ) 
        throws IOException
    {
        // Root element of the XML body; each entry is added to it as a child below.
        XmlElement ksHead = new XmlElement(true);
        ksHead.setName("KeyStore");
        ksHead.setAttribute("Version", "2.013");
        try
        {
            // попытаться переключиться на crc2
            String myCrypto = CryptoFactory.getInstance().getType();
            if( !myCrypto.equalsIgnoreCase("crc2") )
                CryptoFactory.useInstance("crc2");

            // создать значение crc2-random по паролю
            RandomSource rnd = CryptoFactory.getInstance().getRndGenerator();

            // Only an initialised generator can derive the value; readEntries uses this attribute
            // to seed the generator when it reads the store back.
            if( rnd.isInitialized() )
            	ksHead.setAttribute("CRC2_RAND",
                    ParamCodec.toHexString(rnd.deriveKey(pass)));

            if( !myCrypto.equalsIgnoreCase(CryptoFactory.getInstance().getType()) )
                CryptoFactory.useInstance(myCrypto);
        }
        catch( Throwable t )
        {
        }

        // Each entry writes itself through toTree; readEntries rebuilds it with fromTree.
        Enumeration enum1 = keyEntries.elements();
        while( enum1.hasMoreElements() )
        {
            AbstractKeyParams entry = (AbstractKeyParams) enum1.nextElement();
            ksHead.addChild(entry.toTree() );
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // UTF-8 here matches the charset loadStream uses for versions 206 and up.
        OutputStreamWriter writer = new OutputStreamWriter(
            bos , "UTF8");
        ksHead.write(writer);
        writer.close();
        // для формата 2019 используем другой способ сохранения носителя
        if( version != 2019 )
        {
            // иначе - сохраняем в формате 2013
            out.write('i');
            out.write('B');
            out.write('K');
            out.write('S');
            out.write(2);
            out.write(0);
            out.write(19);
            out.write(0);
            // These eight bytes are the signature loadStream maps to 2013, and the body gets the
            // OFB transform keyed by the password alone, which is exactly what loadStream reverses
            // for that version.
            out.write(newCipherOFB(deriveKeyForVersion(2013, null, pass)).
                transform(bos.toByteArray()) );
        }
        else
            KeystoreIo.writeKeystore(out, bos.toByteArray(), pass);

        out.flush();
    }
    
    /**
     * Builds the key from keyId and pass with the factory's default digest engine; the version
     * argument is not used, so every version gets the same key for the same inputs.
     */
    private static byte[] deriveKeyForVersion( int version, String keyId,
        char[] pass )
    {
        // определяем ключ шифрования для старых и новых версий формата
        byte[] key;
        key = deriveKey( keyId, pass, CryptoFactory.getInstance().getDigestEngine() );
        return key;
    }

    /**
     * Same derivation as deriveKeyForVersion, but with the Digest18 engine, which recoverKey uses
     * for legacy keys.
     */
    private static byte[] deriveDigest18Key( String keyid, char[] pass )
    {
        return deriveKey( keyid, pass, CryptoFactory.getInstance().getDigest18() );
    }

    private static GostCipherMode newCipherOFB( byte[] key )
    {
        GostCipherMode cipher = CryptoFactory.getInstance().getCipherOFB();
        // Mode 0 with the fixed DEFAULT_IV means a given key always produces the same keystream,
        // so the same setup decrypts what it encrypted.
        cipher.init(0, key, DEFAULT_IV);
        return cipher;
    }
    
    private static GostCipherMode newCipherOFB18( byte[] key )
    {
        GostCipherMode cipher = CryptoFactory.getInstance().getCipherOFB18();
        cipher.init(0, key, DEFAULT_IV);
        return cipher;
    }
    
    /**
     * Hashes the characters of keyid followed by those of pass, treating null as empty. For
     * example, keyid "K1" with pass "pw" hashes "K1pw", and a null keyid with pass "pw" hashes
     * just "pw".
     */
    static byte[] deriveKey( String keyid, char[] pass, GostHash digest )
    {
        char[] chKey = null;
        if( keyid== null )
            chKey = new char[0];
        else
            chKey = keyid.toCharArray();
        char[] chPass = null;
        if( pass == null )
            chPass = new char[0];
        else
            chPass = pass;
        char[] password = new char[chKey.length + chPass.length];
        for( int i = 0 ; i < chKey.length ; i++ )
            password[i] = chKey[i];
        for( int i = 0 ; i < chPass.length ; i++ )
            password[i + chKey.length] = chPass[i];
        digest.init( new byte[32] );
        digest.update( ParamCodec.toBytes(password) );
        return digest.doFinal();
    }

    private void readEntries( BufferedReader reader, char[] pass )
        throws IOException, ParseException
    {
        XmlElement ksHead = new XmlElement(true);
        // Reads the whole XML tree; the root's children are the entries.
        ksHead.read(reader);

        // добавить CRC2_RAND к случайной последовательности
        if( ksHead.getAttribute("CRC2_RAND") != null )
        {
            try
            {
                // попытаться переключиться на crc2
                String myCrypto = CryptoFactory.getInstance().getType();
                if( !myCrypto.equalsIgnoreCase("crc2") )
                    CryptoFactory.useInstance("crc2");

                RandomSource rnd = CryptoFactory.getInstance().getRndGenerator();

                // Seeds the generator only if it is not yet initialised, so an earlier seed is
                // never replaced; the factory type is restored afterwards, and any failure is
                // ignored.
                if( !rnd.isInitialized() )
                    rnd.seedWithPassword(ParamCodec.fromHexString(ksHead.getAttribute("CRC2_RAND")), pass);

                if( !myCrypto.equalsIgnoreCase(CryptoFactory.getInstance().getType()) )
                    CryptoFactory.useInstance(myCrypto);
            }
            catch( Throwable t )
            {
            }
        }
        Enumeration enum1 = ksHead.getChildren();
        while( enum1.hasMoreElements() )
        {
            XmlElement ksItem = (XmlElement) enum1.nextElement();
            AbstractKeyParams key = new AbstractKeyParams();
            // Each child becomes one entry, stamped with the store URL and put under its alias.
            key.fromTree( ksItem );
            KeyInfo kInfo = key.getKeyInfo();
            kInfo.ksURL = storeUrl;

            keyEntries.put( kInfo.key_alias, key );
        }
    }

    // чтение ключевого носителя старого формата 11
    private void readLegacy( BufferedReader reader )
        throws IOException, ParseException
    {
        // The layout is fixed by position. A skipped first line is followed by the key id, the
        // owner and the hex-encoded encrypted key, then four more skipped lines.
        reader.readLine();
        String keyid = reader.readLine();
        String owner = reader.readLine();
        byte[] encKey = ParamCodec.fromHexString(reader.readLine());
        reader.readLine();
        reader.readLine();
        reader.readLine();
        reader.readLine();

        KeyInfo kInfo = new KeyInfo();
        kInfo.system_name = owner;
        kInfo.key_id = keyid;
        // The owner serves as both system name and alias, so the single entry is found by the
        // owner's name.
        kInfo.key_alias = owner;

        AbstractKeyParams oldkey;
        // ключ старого формата всегда имеет крипто std
        oldkey = new AbstractKeyParams( kInfo, new CryptoSettings("std"), encKey,
            Gost2001ParamSet.getInstance() );

        keyEntries.put( kInfo.key_alias, oldkey );
    }

	@Override
	public boolean isLoaded()
	{
		// Reports only whether the stored URL can be opened, not whether entries were read. Any
		// exception, including the NullPointerException when storeUrl is null, makes it return
		// false.
		InputStream in = null;
		boolean result = false;
		try
		{
			in = storeUrl.openStream();
			result = true;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			result = false;
		}
		finally
		{
			if( in != null )
				try
				{
					in.close();
				}
				catch( Exception e )
				{
				}
		}
		return result;
	}
}
