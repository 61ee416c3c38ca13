/*
 * Base for key stores that hold key entries by alias in a Hashtable. getInstance hands out one
 * store per URL text and keeps it in the static INSTANCES table. A URL with the "mskey" protocol
 * gets a TokenKeyStore, any other URL gets a CipherParams2, and either way location is set to the
 * URL. The supported-type list is built once at class load: it lists "mskey" only when
 * CardFinder.isPCSCSupported returns true, and it always lists "file". Loading, opening keys and
 * saving are left to subclasses.
 */
package com.melrinia.security;

import com.melrinia.security.provider.ForbiddenCryptoException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public abstract class KeyStoreBase {
	
	public static final String FILE_TYPE = "file";
	public static final String MSKEY_TYPE = "mskey";
	public static final String IBANK2_TYPE = "ibank2key";
	
	Hashtable<String, KeyEntry> entries = new Hashtable<>();
	int formatVersion = 2019;
	
	private static final List<String> SUPPORTED_TYPES = new ArrayList<>();
	
	static {
		// The probe goes through reflection, so the card class need not be present. Any Throwable,
		// such as a missing class or method, leaves hasPcsc false, and then only "file" is listed.
		boolean hasPcsc = false;
		try {
			Class cl = Class.forName("com.melrinia.security.scard.CardFinder");
			Method m = cl.getMethod("isPCSCSupported");
			hasPcsc = (boolean) m.invoke(null);
		} catch (Throwable e) {
			hasPcsc = false;
		}
		if (hasPcsc) {
			SUPPORTED_TYPES.add(MSKEY_TYPE);
		}
		SUPPORTED_TYPES.add(FILE_TYPE);
	}
	
	public int getFormatVersion() {
		return formatVersion;
	}
	
	public static KeyStoreBase getInstance(URL ksUrl) {
		// A cached store is returned as it is, even if it was loaded earlier; two URLs with the
		// same text share one store.
		KeyStoreBase ksb = (KeyStoreBase) INSTANCES.get(ksUrl.toString());
		if (ksb != null) {
			return ksb;
		}
		ksb = (MSKEY_TYPE.equals(ksUrl.getProtocol())) ? new TokenKeyStore() : new CipherParams2();
		ksb.location = ksUrl;
		INSTANCES.put(ksUrl.toString(), ksb);
		return ksb;
	}
	
	public abstract void loadFrom(URL keyStoreUrl) throws IOException;
	
	public abstract void loadFromWithPassword(URL keyStoreUrl, char[] password) throws IOException, ParseException;
	
	public abstract void storeKey(KeyInfo key_info, EncodedKeyView encoded,
			char[] password);
	
	public abstract EncodedKeyView openKey(String key_alias, char[] password)
			throws ForbiddenCryptoException;
	
	public abstract boolean isKeyProtected(String key_alias);
	
	public boolean isPersistent() {
		return true;
	}
	
	/**
	 * Opens keystore.
	 * Simply delegates call to {@link #loadKeyStore} by default.
	 * Subclasses can override if needed.
	 * @param url
	 * @param password
	 * @throws IOException
	 */
	public void open(URL url, char[] password) throws IOException {
		loadKeyStore(url, password);
	}
	
	public KeyInfo getKeyInfo(String alias) {
		// getEntry throws IllegalArgumentException for an unknown alias.
		return getEntry(alias).getKeyInfo().copy();
	}
	
	final KeyEntry getEntry(String alias) {
		KeyEntry keyEntry = entries.get(alias);
		if (null == keyEntry) {
			throw new IllegalArgumentException("No key alias: " + alias);
		}
		return keyEntry;
	}
	
	void putEntry(KeyEntry e) {
		// A new entry whose alias already exists replaces the old one.
		entries.put(e.info.key_alias, e);
	}
	
	public Enumeration<String> aliases() {
		return entries.keys();
	}
	
	public Enumeration<String> keyIds() {
		List<String> keyIds = new ArrayList<>(entries.size());
		entries.values().stream().forEach((e) -> {
			keyIds.add(e.getKeyInfo().key_id);
		});
		return Collections.enumeration(keyIds);
	}
	
	public void removeAll() {
		// Each entry's encoded form is wiped before the table is cleared.
		entries.values().stream().forEach((e) -> {
			e.wipeEncoded();
		});
		entries.clear();
	}
	
	public int size2() {
		return entries.size();
	}
	
	public boolean containsAlias(String alias) {
		return entries.containsKey(alias);
	}
	
	public void renameAlias(String oldKeyAlias, String newKeyAlias) {
		// An unknown old alias gives a null entry: the remove then does nothing and the next line
		// throws NullPointerException. An entry already stored under newKeyAlias is overwritten.
		// The entry's own alias is updated too, so it stays equal to its table key.
		KeyEntry entry = entries.get(oldKeyAlias);
		this.entries.remove(oldKeyAlias);
		entry.info.key_alias = newKeyAlias;
		this.entries.put(newKeyAlias, entry);
	}
	
	public abstract void changePassword(String key_alias, char[] new_password);
	
	public void removeAlias(String key_alias) {
		entries.remove(key_alias);
	}
	
	public abstract void loadKeyStore(URL keyStoreUrl, char[] password)
			throws IOException;
	
	private static Hashtable INSTANCES = new Hashtable();
	
	protected URL location;
	
	public URL getUrl() {
		return location;
	}
	
	public abstract boolean isModified();
	
	public abstract void save() throws IOException;
	
	/**
	 * Callers get a read-only view. isSupportedType checks the same list, so "ibank2key" is never
	 * reported as supported.
	 */
	public static List<String> getSupportedTypes() {
		return Collections.unmodifiableList(SUPPORTED_TYPES);
	}
	
	public static boolean isSupportedType(String protocol) {
		return SUPPORTED_TYPES.contains(protocol);
	}
	
}
