package com.melrinia.security.token.melrinia.ibank2key10;

import com.melrinia.security.token.Device;
import com.melrinia.security.token.DeviceHelperBase;
import com.melrinia.security.token.DeviceStorageHelper;

/**
 * Хэлпер драйвера IBank2KeyDevice, найденный DeviceStorageHelper по имени класса.
 */
public class IBank2KeyDeviceHelper extends DeviceHelperBase {
	public IBank2KeyDeviceHelper() {
		super(IBank2KeyDevice.getInstance(), 10);
	}

	/**
	 * The driver counts the cards of its last terminal scan: the terminals are scanned again when
	 * the storage helper has seen them change (as the Author token's helper reloads its devices).
	 */
	public synchronized Device[] listConnectedDevices() {
		if (DeviceStorageHelper.isNeedRefresh()) {
			IBank2KeyDevice.getInstance().refreshCards();
		}
		return super.listConnectedDevices();
	}
}
