package com.melrinia.security.token.iit.crystal1;

import com.melrinia.security.token.Device;
import com.melrinia.security.token.DeviceContext;
import com.melrinia.security.token.DeviceHelper;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Хэлпер драйвера: перечисляет подключенные устройства; устройство с тем же серийным номером
 * остается тем же объектом Device, пока подключено.
 */
public class CrystalDeviceHelper implements DeviceHelper {
	private static CrystalDeviceApi driver = CrystalDeviceApi.getInstance();
	private static Boolean driverInstalled = null;
	private static HashMap devicesBySerial = new HashMap();

	public int getOrder() {
		return 40;
	}

	public String getName() {
		return driver.getVendorName() + " - " + driver.getProductName(null);
	}

	/**
	 * The result is cached after the first check, as for the other drivers.
	 */
	public synchronized boolean isDriverInstalled() {
		if (driverInstalled == null) {
			try {
				driverInstalled = Boolean.valueOf(driver.canBeUsed());
			} catch (Throwable e) {
				e.printStackTrace();
				driverInstalled = Boolean.FALSE;
			}
		}
		return driverInstalled.booleanValue();
	}

	public synchronized Device[] listConnectedDevices() {
		int count = driver.enumDevices();
		HashMap found = new HashMap();
		for (int i = 0; i < count; i++) {
			try {
				DeviceContext context = driver.getDeviceContext(i);
				String serial = driver.getSerialNumber(context);
				Device device = (Device) devicesBySerial.get(serial);
				if (device == null) {
					device = new Device(driver, context);
				} else {
					// the device is known: its first context stays in use
					driver.cleanUp(context);
				}
				found.put(serial, device);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		devicesBySerial = found;
		return (Device[]) found.values().toArray(new Device[found.size()]);
	}

	public synchronized void cleanUp() {
		for (Iterator it = devicesBySerial.values().iterator(); it.hasNext();) {
			driver.cleanUp(((Device) it.next()).getDeviceContext());
		}
		devicesBySerial = new HashMap();
	}

	/**
	 * This driver keeps no sessions of its own: nothing to drop.
	 */
	public synchronized void reset() {
	}
}
