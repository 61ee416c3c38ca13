package com.melrinia.security.token;

/**
 * One implementation per token driver; DeviceStorageHelper finds them by class name (a list or a
 * class-path scan for *DeviceHelper classes), instantiates them reflectively and asks them, in
 * ascending order, for the devices now connected.
 */
public interface DeviceHelper {

	/**
	 * Position in the poll order; helpers of 30 and more are polled after free terminals are
	 * released.
	 */
	int getOrder();

	/**
	 * Name shown to the user: vendor and product of the driver.
	 */
	String getName();

	/**
	 * True if the driver (native library or card service) this helper needs is present.
	 */
	boolean isDriverInstalled();

	/**
	 * Devices now connected; the same Device object is returned for a device while it stays
	 * connected.
	 */
	Device[] listConnectedDevices();

	/**
	 * Drops the sessions opened on the devices.
	 */
	void reset();

	/**
	 * Releases the driver's handles of all devices.
	 */
	void cleanUp();
}
