package com.melrinia.security.token;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Хэлпер драйвера: перечисляет подключенные устройства; устройство с тем же серийным номером
 * остается тем же объектом Device, пока подключено. The helpers of the drivers that need nothing
 * more (014, 015, 016) extend it with their driver and poll order. Its name does not end in
 * DeviceHelper, so the class-path scan does not try to instantiate it.
 */
public abstract class DeviceHelperBase implements DeviceHelper {
	private final DeviceAPI driver;
	private final int order;
	private Boolean driverInstalled = null;
	private HashMap devicesBySerial = new HashMap();

	protected DeviceHelperBase(DeviceAPI driver, int order) {
		this.driver = driver;
		this.order = order;
	}

	public int getOrder() {
		return order;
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
	 * These drivers keep no sessions of their own: nothing to drop.
	 */
	public synchronized void reset() {
	}
}
