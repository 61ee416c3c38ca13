/*
 * Loads a key store with a password as soon as the loader is constructed, by calling
 * loadFromWithPassword with the store's own URL. The URL constructor gets the store through
 * KeyStoreBase.getInstance, so loaders for the same URL text share one store.
 */
package com.melrinia.security;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;

public class KeyStoreLoader {
	private KeyStoreBase keyStore;
	
	public KeyStoreLoader(URL keyUrl, char[] password) throws IOException, ParseException {
		this(KeyStoreBase.getInstance(keyUrl), password);
	}
	
	public KeyStoreLoader(KeyStoreBase keyStore, char[] password) throws IOException, ParseException {
		// A null store is rejected with IllegalArgumentException before any call is made on it.
		if (keyStore == null) {
			throw new IllegalArgumentException("keystore");
		}
		this.keyStore = keyStore;
		this.keyStore.loadFromWithPassword(keyStore.getUrl(), password);
	}
	
	public URL getUrl() {
		return keyStore.getUrl();
	}
	
	public KeyStoreBase getKeyStore() {
		return keyStore;
	}
	
}
