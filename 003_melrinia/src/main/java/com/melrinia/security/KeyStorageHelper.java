package com.melrinia.security;

import com.melrinia.security.file.FileStorage;
import com.melrinia.security.token.Device;

/**
 * Предоставляет единую точку доступа к инстансам {@link KeyStorage} и {@link Device}
 */
public class KeyStorageHelper {
    
	/**
	 * The lazy singleton has no synchronization, so two threads calling getInstance at the same
	 * time may each create an instance.
	 */
	private static KeyStorageHelper instance;
	private KeyStorage keyStorage;

	//Private constructor
	private KeyStorageHelper() {}

    public static KeyStorageHelper getInstance() {
		if (instance == null)
			instance = new KeyStorageHelper();
        return instance;
    }

	/**
	 * A later init call replaces the current storage without calling clear on it.
	 */
	public void init(KeyStorage keyStorage) {
		if (keyStorage == null)
			throw new IllegalStateException("keyStorage must be not null");
		this.keyStorage = keyStorage;
    }

	/**
	 * Возвращает true, если keyStorage является {@link FileStorage}
	 */
	public boolean isFileStorageInited() {
		if (keyStorage == null)
			return false;
		return keyStorage instanceof FileStorage;
	}

	/**
	 * @return keyStorage при условии, что он является {@link FileStorage}
	 */
	public FileStorage getFileStorage() {
		// This also throws when no storage is set, not only when a different kind of storage is
		// set.
		if (isFileStorageInited() == false)
			throw new IllegalStateException("It is not FileStorage");
		return (FileStorage) keyStorage;
	}

	/**
	 * Возвращает true, если keyStorage является {@link Device}
	 */
	public boolean isDeviceStorageInited() {
		if (keyStorage == null)
			return false;
		return keyStorage instanceof Device;
	}

	/**
	 * @return keyStorage при условии, что он является {@link Device}
	 */
	public Device getDeviceStorage() {
		if (isDeviceStorageInited() == false)
			throw new IllegalStateException("It is not Device");
		return (Device) keyStorage;
	}

	public boolean isKeyStorageInited() {
		return keyStorage != null;
	}

	public KeyStorage getKeyStorage() {
		if (keyStorage == null)
			throw new IllegalStateException("KeyStorageHelper not initialized");
		return keyStorage;
	}

	/**
	 * The storage is cleared before the reference is dropped; once this returns, the Inited checks
	 * report false until init is called again.
	 */
	public void clear() {
		if (keyStorage != null) {
			keyStorage.clear();
			keyStorage = null;
		}
	}

}
