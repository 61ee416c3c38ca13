/*
 * Plugs this key-store format into FileStorageHelper. isMyStorageFormat tries FileKeyStore.open on
 * the stream and reports whether it threw, and the name getters each ask a new
 * MelriniaFileStorage.
 */
package com.melrinia.security.file.melrinia;

import com.melrinia.security.file.FileStorage;
import com.melrinia.security.file.FileStorageHelper;

import java.io.InputStream;

public class MelriniaFileStorageHelper extends FileStorageHelper {
	
    private static final boolean DEBUG_ENABLED = false;

    private static final byte[] DEFAULT_PASSWORD = "111111".getBytes();

    static void trace(String msg) {
    }


    @Override
    public FileStorage createStorage() {
	return new MelriniaFileStorage();
    }

    /**
     * A null stream still gives true, since open then returns an empty store without reading
     * anything.
     */
    @Override
    public boolean isMyStorageFormat(InputStream stream, char[] password) {
	trace("isMyStorageFormat()");
	try {
	    FileKeyStore.open(stream, toPasswordBytes(password));
	    trace("true");
	    return true;
	} catch (Exception ex) {
	    trace("false");
	    return false;
	}
    }


    @Override
    public String getVendorName() {
	return (new MelriniaFileStorage()).getVendorName();
    }

    @Override
    public String getProductName() {
	return (new MelriniaFileStorage()).getProductName();
    }

    @Override
    public String getStorageName() {
	return (new MelriniaFileStorage()).getStorageName();
    }

    /**
     * Uses the platform default charset; a null password falls back to a clone of
     * DEFAULT_PASSWORD, so the shared constant itself is never handed out.
     */
    private byte[] toPasswordBytes(char[] password) {
	return password != null ? (new String(password)).getBytes().clone() : DEFAULT_PASSWORD.clone();
    }

}
