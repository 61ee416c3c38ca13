/*
 * Background thread that only asks the device storage helper to list connected devices.
 */
package com.melrinia.sinker;

import com.melrinia.security.token.DeviceStorageHelper;

final class DeviceListThread extends Thread {
	@Override
	public void run() {
		DeviceStorageHelper.listConnectedDevices();
	}	
}
