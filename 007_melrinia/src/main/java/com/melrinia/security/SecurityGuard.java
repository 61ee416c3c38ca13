/*
 * Keeps a process-wide current SecurityGuard plus a table of named ones, each owning a
 * KeyStoreManager, an optional backup copy and a 32-byte master key. selectInstance repoints the
 * global instance, so the static getKeyStore() follows that choice afterwards. Master-key
 * randomness comes from the key store; if that fails while the crypto type starts with "ccom", the
 * code switches CryptoFactory to "std" for the call and then back. clearAll closes card sessions
 * and every known store and drops the master keys.
 */
package com.melrinia.security;

import com.melrinia.security.gost.CardSession;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.GostHash;
import com.melrinia.ui.HostInfo;
import com.melrinia.ui.ParamCodec;

import java.io.IOException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Хранит ключевой носитель (KeyStoreManager) и мастер-ключ:
 * глобальный экземпляр и множество именованных экземпляров.
 */
public class SecurityGuard
{

    // текущий ключевой носитель
    private KeyStoreManager keyStore = null;

    // сохранённая копия ключевого носителя
    private KeyStoreManager savedStore = null;

    /**
     * Null until generateMasterKey or setMasterKey runs; then 32 bytes.
     */
    private byte[] masterKey = null;

    private static SecurityGuard instance;

    /**
     * Static, so it is computed once per process and shared by every instance.
     */
    private static String machineId;

    // помимо текущего, поддерживается ещё множество именованных носителей
    private static Hashtable namedInstances;

    // конструктор для использования только из данного класса
    private SecurityGuard()
    {
        keyStore = new KeyStoreManager();
    }

    /**
     * @return единственный, глобальный экземпляр защитника носителей
     */
    public static SecurityGuard getInstance()
    {
        // Created lazily on first use; selectInstance may later replace it with a named instance.
        if( instance == null )
            instance = new SecurityGuard();
        return instance;
    }

    /**
     * @return существующий носитель ключей
     */
    public static KeyStoreManager getKeyStore()
    {
        return (SecurityGuard.getInstance()).keyStore;
    }

    public byte[] getMasterKey()
    {
        if( masterKey == null )
            return null;

        // Returns a copy, so a caller cannot change the stored key through the result.
        byte[] mKey = new byte[masterKey.length];
        System.arraycopy(masterKey, 0, mKey, 0, mKey.length);
        return mKey;
    }

    public void generateMasterKey()
    {
        // An existing array is reused and overwritten in place.
        if( masterKey == null )
            masterKey = new byte[32];
        try
        {
            keyStore.fillRandom( masterKey );
        }
        catch( RuntimeException e )
        {
            String myCrypto = CryptoFactory.getInstance().getType();
            if( myCrypto.startsWith( "ccom" ) )
            {
                // The "std" type is first allowed and then selected; the previous type is restored
                // once the random bytes are drawn. Other crypto types rethrow the original
                // exception.
                CryptoFactory.allowCrypto( "std" );
                CryptoFactory.useInstance( "std" );
                CryptoFactory.getInstance().getRndGenerator().
                    fillRandom( masterKey );
                CryptoFactory.useInstance( myCrypto );
            }
            else
                throw e;
        }
    }
    
    // присвоить мастер-ключ (первая половина из аргумента, вторая - случайная)
    public void setMasterKey( byte[] key )
    {
        // The second half of the master key is random; only the first 16 bytes of key are used, so
        // a key shorter than 16 bytes makes arraycopy throw IndexOutOfBoundsException.
        byte[] sub = new byte[16];
        try
        {
            keyStore.fillRandom( sub );
        }
        catch( RuntimeException e )
        {
            String myCrypto = CryptoFactory.getInstance().getType();
            if( myCrypto.startsWith( "ccom" ) )
            {
                CryptoFactory.allowCrypto( "std" );
                CryptoFactory.useInstance( "std" );
                CryptoFactory.getInstance().getRndGenerator().
                    fillRandom( sub );
                CryptoFactory.useInstance( myCrypto );
            }
            else
                throw e;
        }
        if( masterKey == null )
            masterKey = new byte[32];
        System.arraycopy( key, 0, masterKey, 0, 16 );
        System.arraycopy( sub, 0, masterKey, 16, 16 );
    }

    public void clearMasterKey()
    {
        masterKey = null;
    }

    /**
     * @return идентификатор машины: начало хэша имени компьютера и пользователя
     */
    public String getMachineId()
    {
        if( machineId == null )
        {
            HostInfo host = new HostInfo();
            GostHash digest = CryptoFactory.getInstance().getDigestEngine();
            digest.init( new byte[32] );
            digest.update( ParamCodec.toBytes( (host.getHostName2() + "/" + host.getUserName()).toCharArray() ) );
            // Hashes "host/user" and keeps the first 16 hex characters, meaning the first 8 bytes
            // of the digest.
            machineId = ParamCodec.toHexString( digest.doFinal() ).substring( 0, 16 );
        }
        return machineId;
    }

    /**
     * Сохраняет копию текущего носителя до последующего вызова restoreStore().
     */
    public void backupStore() throws IOException, ParseException
    {
        // Stores a copy, so later changes to the live store do not reach the backup.
        if( keyStore != null )
            savedStore = keyStore.copy();
    }

    /**
     * Восстанавливает носитель из сохранённой копии.
     */
    public void restoreStore() throws IOException, ParseException
    {
        // The backup is not cleared, so a second restore without a new backup puts the same object
        // back, including any changes made to it after the first restore.
        if( savedStore != null )
            keyStore = savedStore;
    }


    public static KeyStoreManager getKeyStore( String name )
    {
        return getInstance( name ).keyStore;
    }

    public static SecurityGuard getInstance( String name )
    {
        if( namedInstances == null )
            namedInstances = new Hashtable();
        SecurityGuard guard = (SecurityGuard) namedInstances.get( name );
        // An unregistered name falls back to the global instance instead of creating a new one.
        if( guard == null )
            guard = getInstance();
        return guard;
    }

    public static void registerInstance( String name )
    {
        if( namedInstances == null )
            namedInstances = new Hashtable();
        // Registering an existing name keeps the first instance and its store.
        if( !namedInstances.containsKey( name ) )
            namedInstances.put( name, new SecurityGuard() );
    }

    public static void selectInstance( String name )
    {
        // For an unregistered name this keeps, or lazily creates, the current global instance.
        instance = getInstance( name );
    }

    public static void clearAll()
    {
    	// Card sessions are closed first, before each store is closed.
    	CardSession.closeAllSessions();
        if( instance != null )
        {
            instance.keyStore.close();
            instance.clearMasterKey();
        }
        if( namedInstances != null )
        {
            for( Enumeration en = namedInstances.keys(); en.hasMoreElements(); /**/ )
            {
                Object key = en.nextElement();
                SecurityGuard guard = (SecurityGuard) namedInstances.get( key );
                // Each named store is closed and its master key cleared; the entries themselves
                // stay in the table.
                if( guard.keyStore != null )
                    guard.keyStore.close();
                guard.clearMasterKey();
            }
        }
    }

}
