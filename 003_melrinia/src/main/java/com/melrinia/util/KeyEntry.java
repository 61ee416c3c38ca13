package com.melrinia.util;

import com.melrinia.security.PrivateKey;

import java.io.File;

/**
 * A sub-client key found by ClientKeyRegistry: its keypair id and either the key file with the
 * key's alias in it, or the key on a device.
 */
class KeyEntry {
    private final String id;
    private final File file;
    private final String keyAlias;
    private final PrivateKey deviceKey;

    KeyEntry(String id, File file, String keyAlias) {
        this.id = id;
        this.file = file;
        this.keyAlias = keyAlias;
        this.deviceKey = null;
    }

    KeyEntry(String id, PrivateKey deviceKey) {
        this.id = id;
        this.file = null;
        this.keyAlias = null;
        this.deviceKey = deviceKey;
    }

    boolean isOnDevice() {
        return deviceKey != null;
    }

    File getFile() {
        return file;
    }

    String getKeyAlias() {
        return keyAlias;
    }

    PrivateKey getDeviceKey() {
        return deviceKey;
    }
}
