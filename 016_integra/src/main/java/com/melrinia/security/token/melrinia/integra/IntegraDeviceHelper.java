package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.token.Device;
import com.melrinia.security.token.DeviceHelperBase;
import com.melrinia.security.token.DeviceStorageHelper;

/**
 * Хэлпер драйвера IntegraDeviceApi, найденный DeviceStorageHelper по имени класса.
 */
public class IntegraDeviceHelper extends DeviceHelperBase {
	public IntegraDeviceHelper() {
		super(IntegraDeviceApi.getInstance(), 20);
	}

	/**
	 * The driver names its product by each card's model, so the helper takes its storage name.
	 */
	public String getName() {
		return IntegraDeviceApi.getInstance().getVendorName() + " - " + IntegraDeviceApi.getInstance().getStorageName();
	}

	/**
	 * The driver counts the cards of its last terminal scan: the terminals are scanned again when
	 * the storage helper has seen them change (as the Author token's helper reloads its devices).
	 */
	public synchronized Device[] listConnectedDevices() {
		if (DeviceStorageHelper.isNeedRefresh()) {
			IntegraDeviceApi.getInstance().scanDevices();
		}
		return super.listConnectedDevices();
	}
}
