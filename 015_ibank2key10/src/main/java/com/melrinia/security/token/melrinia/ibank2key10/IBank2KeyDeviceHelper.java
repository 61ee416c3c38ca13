package com.melrinia.security.token.melrinia.ibank2key10;

import com.melrinia.security.token.DeviceHelperBase;

/**
 * Хэлпер драйвера IBank2KeyDevice, найденный DeviceStorageHelper по имени класса.
 */
public class IBank2KeyDeviceHelper extends DeviceHelperBase {
	public IBank2KeyDeviceHelper() {
		super(IBank2KeyDevice.getInstance(), 10);
	}
}
