package com.melrinia.security.token.iit.crystal1;

import com.melrinia.security.token.DeviceHelperBase;

/**
 * Хэлпер драйвера CrystalDeviceApi, найденный DeviceStorageHelper по имени класса.
 */
public class CrystalDeviceHelper extends DeviceHelperBase {
	public CrystalDeviceHelper() {
		super(CrystalDeviceApi.getInstance(), 40);
	}
}
