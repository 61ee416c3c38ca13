package com.melrinia.security.token;

/**
 * Сканер устройств по умолчанию, использующий список подключенных
 * устройств из DeviceStorageHelper.
 */
public class DefaultDeviceScanner extends AbstractDeviceScanner {

	/**
	 * Single shared scanner; its constructor is package-private, so other packages reach it only
	 * through getInstance.
	 */
	private static DefaultDeviceScanner instance = new DefaultDeviceScanner();
	
	DefaultDeviceScanner() {
		super();
	}
	
	public static DefaultDeviceScanner getInstance() {
		return instance;
	}
	
	/**
	 * The returned instances must stay stable across calls, because the base class compares
	 * devices by reference.
	 */
	protected Device[] listConnectedDevices() {
		return DeviceStorageHelper.listConnectedDevices();
	}

}
