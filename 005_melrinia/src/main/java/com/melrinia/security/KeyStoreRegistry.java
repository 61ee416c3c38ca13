/*
 * Holds key-store state per registry (a key store manager, a backup copy and a 32-byte session
 * key), with one current registry and an optional table of named ones. getInstance() lazily
 * creates the default current registry; createContext adds a named registry with its own store,
 * and selectContext makes it current. Lookups by an unknown name fall back to the current
 * registry, and clearAll closes the stores and drops the session keys of the current registry and
 * of every named one.
 */
package com.melrinia.security;

import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.scard.MultiSoftToolkit;

import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;

public class KeyStoreRegistry {
    private KeyStoreManager keyStore = new KeyStoreManager();
    private KeyStoreManager backupStore = null;
    private byte[] sessionKey = null;
    private static KeyStoreRegistry current;
    private static Hashtable contexts;

    private KeyStoreRegistry() {
    }

    public static KeyStoreRegistry getInstance() {
        if (current == null) {
            current = new KeyStoreRegistry();
        }

        return current;
    }

    public static KeyStoreManager getKeyStore() {
        return getInstance().keyStore;
    }

    public byte[] getSessionKey() {
        // Callers get a copy, so changing the returned array does not alter the stored key.
        if (sessionKey == null) {
            return null;
        } else {
            byte[] copy = new byte[sessionKey.length];
            System.arraycopy(sessionKey, 0, copy, 0, copy.length);
            return copy;
        }
    }

    public void generateSessionKey() {
        if (sessionKey == null) {
            sessionKey = new byte[32];
        }

        try {
            this.keyStore.fillRandom(sessionKey);
        } catch (Exception e) {
            // If the store's random source throws, the fallback provider's generator fills the key
            // instead.
            CryptoFactory.getFallbackInstance().getRndGenerator().nextBytes(sessionKey);
        }

    }

    public void initSessionKey(byte[] keyPart) {
        byte[] randomPart = new byte[16];

        try {
            this.keyStore.fillRandom(randomPart);
        } catch (Exception e) {
            CryptoFactory.getFallbackInstance().getRndGenerator().nextBytes(randomPart);
        }

        if (sessionKey == null) {
            sessionKey = new byte[32];
        }

        // The first 16 bytes come from keyPart, which must hold at least 16 bytes, and the last 16
        // are fresh random bytes.
        System.arraycopy(keyPart, 0, sessionKey, 0, 16);
        System.arraycopy(randomPart, 0, sessionKey, 16, 16);
    }

    public void clearSessionKey() {
        sessionKey = null;
    }

    public void backupKeyStore() throws ParseException {
        if (keyStore != null) {
            backupStore = keyStore.copy();
        }

    }

    public void restoreKeyStore() {
        if (backupStore != null) {
            // The backup object itself becomes the store, so later changes to it also change what
            // a second restore would bring back.
            keyStore = backupStore;
        }

    }

    public static KeyStoreManager getKeyStore(String name) {
        return getInstance(name).keyStore;
    }

    public static KeyStoreRegistry getInstance(String name) {
        if (contexts == null) {
            contexts = new Hashtable();
        }

        KeyStoreRegistry registry = (KeyStoreRegistry)contexts.get(name);
        if (registry == null) {
            // A name never passed to createContext resolves to the current registry rather than to
            // null.
            registry = getInstance();
        }

        return registry;
    }

    public static void createContext(String name) {
        if (contexts == null) {
            contexts = new Hashtable();
        }

        if (!contexts.containsKey(name)) {
            contexts.put(name, new KeyStoreRegistry());
        }

    }

    public static void selectContext(String name) {
        // An unknown name leaves current as it is, because getInstance(name) returns the current
        // registry for it.
        current = getInstance(name);
    }

    public static void clearAll() {
        MultiSoftToolkit.clear();
        KeyStoreRegistry registry;
        if (current != null) {
            registry = current;
            registry.keyStore.close();
            registry.clearSessionKey();
        }

        if (contexts != null) {
            Enumeration keys = contexts.keys();

            while(keys.hasMoreElements()) {
                Object key = keys.nextElement();
                registry = (KeyStoreRegistry)contexts.get(key);
                if (registry.keyStore != null) {
                    registry.keyStore.close();
                }

                registry.clearSessionKey();
            }
        }

    }
}
