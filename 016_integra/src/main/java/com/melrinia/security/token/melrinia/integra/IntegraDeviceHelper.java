package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.token.DeviceHelperBase;

/**
 * Хэлпер драйвера IntegraDeviceApi, найденный DeviceStorageHelper по имени класса.
 */
public class IntegraDeviceHelper extends DeviceHelperBase {
	public IntegraDeviceHelper() {
		super(IntegraDeviceApi.getInstance(), 20);
	}
}
