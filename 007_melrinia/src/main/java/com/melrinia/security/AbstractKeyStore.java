package com.melrinia.security;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.melrinia.security.token.TokenKeyStore;

/** <h1>Класс для хранения ключевой информации</h1>
 *  <p>
 *  Может хранить ключи различного типа: 
 *  Файлы, ключи, хранящиеся на <code>mskey.*</code> носителях.
 *  </p>
 *  <p>
 *  Поиск ключа производится по имени (<code>getKeyInfo(keyAlias)</code>).
 *  </p>
 */
public abstract class AbstractKeyStore
{
    /** Path prefix for file keystores */
    public static final String FILE_STORE = "file";
    /** Path prefix for <code>mskey.*</code> keystores */
    public static final String MSKEY_STORE = "mskey";
    /** Path prefix for iBank2 keystores */
    public static final String IBANK2_STORE = "ibank2key";

    protected Hashtable keyEntries = new Hashtable();

    static final int
        VERSION_MINOR = 11, 

        FORMAT_201 = 201, FORMAT_206 = 206, FORMAT_2013 = 2013,
        FORMAT_2019 = 2019;

    int version = FORMAT_2019;

    private static boolean pcscSupported;

    static {
        String jVersion = System.getProperty("java.version");
        // The URL factory is replaced through reflection, so the key URL schemes can be opened
        // with java.net.URL; a Java 1.1 runtime is skipped, and any failure is only printed,
        // leaving the default handlers in place.
        if (jVersion != null && !jVersion.startsWith("1.1"))
            try {
                Class urlClass = URL.class;
                Field factory = urlClass.getDeclaredField("factory");
                factory.setAccessible(true);
                // The factory is swapped in only if it is not already ours; the check keeps
                // repeated class loading from replacing it.
                if (!(factory.get(urlClass) instanceof KeyUrlStreamHandlerFactory)) 
                    factory.set(urlClass, new KeyUrlStreamHandlerFactory());
            } catch (Exception x) {
                x.printStackTrace();
            }
    
        storeTypes = new Vector();
        activeStoreTypes = new Vector();
        instances = new Hashtable();
		try {
			// CardFinder is looked up by name, so this class still loads when it is absent; any
			// error, or a result that is not a Boolean, counts as no PC/SC support.
			Class cl = Class.forName("com.melrinia.security.gost.CardFinder");
			Method m = cl.getMethod("isPCSCSuppored", null);
			Object res = m.invoke(null, null);
			if (res instanceof Boolean) {
                Boolean b = (Boolean)res;
                pcscSupported = b.booleanValue();
            } else {
                pcscSupported = false;
            }
		} catch (Throwable t) {
			pcscSupported = false;
		}
        // The mskey type is listed first, and only when PC/SC is supported; the file type is
        // always present.
        if (pcscSupported) {
            AbstractKeyStore.storeTypes.addElement(MSKEY_STORE);
            AbstractKeyStore.activeStoreTypes.addElement(MSKEY_STORE);
        }
        AbstractKeyStore.storeTypes.addElement(FILE_STORE);
        AbstractKeyStore.activeStoreTypes.addElement(FILE_STORE);
    }

    /**
     * @return версия формата keystore
     */
    public int getVersion() {
        return version;
    }
	/**
     * Creates keystore instance from url.
     * @param storeUrl locator of keystore
     */
    public static AbstractKeyStore getInstance(URL storeUrl) {
        // One instance is cached per URL string, so later calls with the same URL return the same
        // store whatever its state.
        AbstractKeyStore res = (AbstractKeyStore)instances
            .get(storeUrl.toString());
        if (res != null) return res;

        // Only the mskey protocol gives a token store; every other protocol, ibank2key included,
        // falls back to a file store.
        if (MSKEY_STORE.equals(storeUrl.getProtocol())) {
		    res = new TokenKeyStore();
		} else {
            res = new FileKeyStore();
        }

		res.storeUrl = storeUrl;
		instances.put(storeUrl.toString(), res);
		return res;
    }
    /**
     * Load keystore from the locator.
     * @param storeUrl locator of keystore
     * @exception IOException в случае ошибки чтения
     */
    public abstract void load(URL storeUrl) throws IOException;

    /**
     * Load keystore from the locator with the given password (if needed).
     * @param storeUrl locator of keystore
     * @param password password for keystore
     * @exception IOException в случае ошибки чтения
     */
    public abstract void loadProtected(URL storeUrl, char[] password) 
        throws IOException, ParseException;
    /**
     * @return <code>true</code> если keystore был проинициализирован и
     * <code>false</code> для keystore, кторая еще не загрузилась. 
     */
    public abstract boolean isLoaded();
    /**
     * Save keystore.
     * @exception IOException в случае ошибки сохранения
     */
    public abstract void save() throws IOException;
    /**
     * Adds key pair to the keystore.
     * @param keyInfo information about key pair, that will be added
     * @param key key to add
     * @param password password for stored key
     */
    public abstract void storeKey(KeyInfo keyInfo, GostKeyBase key, char[] password);
    /**
     * Decrypts key by name.
     * @param keyAlias name of the key
     * @param password password for stored key
     * @return recovered key
     */
    public abstract GostKeyBase recoverKey(String keyAlias, char[] password);
    /**
     * Checks the keystore for support of the keypair name.
     * @param alias key pair name
     * @return <code>true</code> if use of the keyAlias is allowed and
     * <code>false</code> otherwise
     */
    public abstract boolean supportsAlias(String alias);

    /**
     * @return <code>true</code> если keystore готова к работе и 
     * <code>false</code> иначе.
     */
    public boolean isAvailable() {
        return true;
    }

	/** вызывает loadFromUrl */
    public void openUrl(URL url, char[] password) throws IOException {
        loadFromUrl(url, password);
    }

    /**
     * Returns information about the key entry.
     * @param keyAlias entry name
     * @return key information
     */
    public KeyInfo getKeyInfo(String keyAlias) {
        // A copy is returned, so callers cannot change the stored entry through it; an unknown
        // alias throws IllegalArgumentException.
        return findEntry(keyAlias).getKeyInfo().copy();
    }

    protected AbstractKeyParams findEntry(String keyAlias) {
        AbstractKeyParams entry = (AbstractKeyParams)keyEntries.get(keyAlias);
        if (entry == null) throw new IllegalArgumentException("No key alias: " + keyAlias); 
        return entry; 
    }

    protected void addEntry(AbstractKeyParams entry) {
        // Entries are keyed by their alias, so adding a second entry with the same alias replaces
        // the first.
        keyEntries.put(entry.keyInfo.key_alias, entry);
    }

    /**
     * Returns all keys aliases from the keystore
     * @return <code>Enumeration</code> of aliases
     */
    public Enumeration keyAliases() {
        return keyEntries.keys();
    }

    /**
     * @return <code>Enumeration</code> of keystore key ID's
     */
    public Enumeration keyIds() {
        Vector res = new Vector();
        Enumeration e = keyEntries.elements();
        while (e.hasMoreElements())  { 
            res.addElement(((AbstractKeyParams)e.nextElement())
                .getKeyInfo().key_id);
        }
        return res.elements();
    }

    /** очищает и удаляет все пары */
    public void clearKeys() {
        // Each entry is cleared before the table is emptied, so key material is wiped as well as
        // dropped.
        for (Enumeration e = keyEntries.keys(); e.hasMoreElements(); ) {
            final AbstractKeyParams entry = (AbstractKeyParams)keyEntries.get(e.nextElement());
            entry.wipeKey();
        }
        keyEntries.clear();
    }

    /**
     * @return количество ключей хранится в keystore
     */
    public int keyCount() {
        return keyEntries.size();
    }

    /**
     * @param alias name of required key
     * @return <code>true</code> if а key with such name are stored in keystore and
     * <code>false</code> otherwise
     */
    public boolean containsAlias(String alias) {
        return keyEntries.containsKey(alias);
    }

    /** переименование пары */
    public void renameAlias(String keyAlias, String newAlias) {
        // An unknown keyAlias throws NullPointerException; if newAlias is already used, that entry
        // is overwritten.
        final AbstractKeyParams entry = (AbstractKeyParams)keyEntries.get(keyAlias);
        keyEntries.remove(keyAlias); 
        entry.keyInfo.key_alias = newAlias;
        keyEntries.put(newAlias, entry);
    }

    /** разблокирует ключ по имени с паролем */
    public abstract void unlockKey(String keyAlias, char[] keyPass);

    /** удаляет ключевую пару по имени */
    public void removeEntry(String alias) {
        keyEntries.remove(alias);
    }

    /** загружает keystore по url с паролем */
    public abstract void loadFromUrl(URL url, char[] keyPass) throws IOException;
    /** возвращает url keystore */
    public URL getUrl() {
        return storeUrl;
    }
    /** возвращает список типов для располагаемых ключевых носителей
     * 
     * @return список типов
     */
    public static Vector getStoreTypes() {
        return storeTypes;
    }
    /** возвращает список типов для доступных ключевых носителей
     * 
     * @return список типов
     */
    public static Vector getActiveStoreTypes() {
        return activeStoreTypes;
    }
    /** активизация дополнительного типа ключевых носителей
     * 
     * @param type тип
     */
    public static void activateStoreType(String type) {
        // Types are matched in lower case, and only types already in storeTypes can be activated,
        // each at most once.
        type = type.toLowerCase();
        if (storeTypes.contains(type) && !activeStoreTypes.contains(type))
            activeStoreTypes.addElement(type);
    }
    /** деактивизация всех типов ключевых носителей
     * 
     */
    public static void clearActiveStoreTypes() {
        activeStoreTypes.removeAllElements();
    }

    private static Vector storeTypes;
    private static Vector activeStoreTypes;

    /** keystore URL */
    protected URL storeUrl;

    private static Hashtable instances;
}
